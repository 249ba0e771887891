/*
 * Places visible children left to right in rows, starting a new row when the next child would pass
 * the inner width. layoutContainer sizes each child to its preferred size and sums the row width,
 * then moveComponents positions each finished row using the leftover width and the alignment. The
 * sizing methods assume a single row holding every visible child plus insets and a gap margin on
 * each side. The layout keeps only alignment and gaps; children are read from the container, so
 * the add and remove methods do nothing.
 */
package quarato.tm6.mgc.mwt.layout;

import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.MwtContainer;
import quarato.tm6.mgc.mwt.border.MwtInsets;
import quarato.tm6.mgc.mwt.tools.MwtDimension;

/**
 * Lays out visible components in rows, wrapping to a new row when the width runs out. <br>
 * this module follow java.awt.FlowLayout
 * 
 */
public class MwtFlowLayout implements MwtLayoutManager
{
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	public static final int DEFAULT_HGAP = 4;
	public static final int DEFAULT_VGAP = 4;

	int alignment_;
	int hgap_;
	int vgap_;

	public MwtFlowLayout()
	{
		this(LEFT, DEFAULT_HGAP, DEFAULT_VGAP);
	}

	public MwtFlowLayout(int alignment)
	{
		this(alignment, DEFAULT_HGAP, DEFAULT_HGAP);
	}

	public MwtFlowLayout(int alignment, int h_gap, int v_gap)
	{
		setAlignment(alignment);
		setHgap(h_gap);
		setVgap(v_gap);
	}

	public int getAlignment()
	{
		return alignment_;
	}

	/**
	 * Any value outside LEFT to RIGHT (0 to 2) falls back to LEFT.
	 */
	public void setAlignment(int alignment)
	{
		if (alignment >= LEFT && alignment <= RIGHT)
		{
			alignment_ = alignment;
		}
		else
		{
			alignment_ = LEFT;
		}
	}

	public int getHgap()
	{
		return hgap_;
	}

	/**
	 * Negative gaps are clamped to 0.
	 */
	public void setHgap(int v)
	{
		hgap_ = Math.max(0, v);
	}

	public int getVgap()
	{
		return vgap_;
	}

	public void setVgap(int v)
	{
		vgap_ = Math.max(0, v);
	}

	public void addComponent(MwtComponent c)
	{
		//do nothing
	}

	public void addComponent(MwtComponent c, int constraits)
	{
		//do nothing
	}

	public void removeComponent(MwtComponent c)
	{
		//do nothing
	}

	public void removeAll()
	{
		//do nothing
	}

	/**
	 * E.g. two visible children of 20x10 and 30x12 with hgap and vgap 4 and zero insets give width
	 * 20 + 4 + 30 + 8 = 62 and height 12 + 8 = 20; a null target gives an empty dimension.
	 */
	public MwtDimension minimumLayoutSize(MwtContainer target)
	{
		MwtDimension dim_target = new MwtDimension();
		if (target != null)
		{
			MwtDimension dim_component = new MwtDimension();
			int nmembers = target.getComponentCount();
			for (int i = 0; i < nmembers; i++)
			{
				MwtComponent c = target.getComponent(i);
				if (c.isVisible())
				{
					c.getMinimumSize(dim_component);
					dim_target.setHeight(Math.max(dim_target.getHeight(), dim_component.getHeight()));

					// As in layoutContainer, the gap goes before every component but the first placed
					if (dim_target.getWidth() > 0)
						dim_target.setWidth(dim_target.getWidth() + hgap_);
					dim_target.setWidth(dim_target.getWidth() + dim_component.getWidth());
				}
			}
			MwtInsets insets = target.getInsets();
			dim_target.setWidth(dim_target.getWidth() + insets.getLeft() + insets.getRight() + 2 * hgap_);
			dim_target.setHeight(dim_target.getHeight() + insets.getTop() + insets.getBottom() + 2 * vgap_);
			return dim_target;
		}
		return dim_target;
	}

	public MwtDimension maximumLayoutSize(MwtContainer c)
	{
		return new MwtDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public MwtDimension preferredLayoutSize(MwtContainer target)
	{
		MwtDimension dim_target = new MwtDimension();
		if (target != null)
		{
			MwtDimension dim_component = new MwtDimension();
			int nmembers = target.getComponentCount();
			for (int i = 0; i < nmembers; i++)
			{
				MwtComponent c = target.getComponent(i);
				if (c.isVisible())
				{
					c.getPreferredSize(dim_component);
					dim_target.setHeight(Math.max(dim_target.getHeight(), dim_component.getHeight()));

					// As in layoutContainer, the gap goes before every component but the first placed
					if (dim_target.getWidth() > 0)
						dim_target.setWidth(dim_target.getWidth() + hgap_);
					dim_target.setWidth(dim_target.getWidth() + dim_component.getWidth());
				}
			}
			MwtInsets insets = target.getInsets();
			dim_target.setWidth(dim_target.getWidth() + insets.getLeft() + insets.getRight() + 2 * hgap_);
			dim_target.setHeight(dim_target.getHeight() + insets.getTop() + insets.getBottom() + 2 * vgap_);
			return dim_target;
		}
		return dim_target;
	}

	public void invalidateLayout(MwtContainer target)
	{}

	public void layoutContainer(MwtContainer target)
	{
		if (target != null)
		{
			MwtInsets insets = target.getInsets();
			// Inner width available to a row, less one horizontal gap at each side.
			final int maxwidth = target.getWidth() - (insets.getLeft() + insets.getRight() + hgap_ * 2);
			final int nmembers = target.getComponentCount();
			// x measures the current row's width from the row start, not a screen position; 0
			// means the row is empty.
			int x = 0, y = insets.getTop() + vgap_;
			int rowh = 0;
			MwtDimension dim = new MwtDimension();

			int start = 0;

			for (int i = 0; i < nmembers; i++)
			{
				MwtComponent c = target.getComponent(i);
				if (c.isVisible())
				{
					c.getPreferredSize(dim);
					// The size is set here because moveComponents later reads getWidth and
					// getHeight to place and centre each child.
					c.setSize(dim);

					// An empty row always takes the child even if it is wider than maxwidth. E.g.
					// maxwidth 60, widths 20, 30, 20, hgap 4: x becomes 20, then 54, and the third
					// child (54 + 20 > 60) closes the row with 6 pixels left over.
					if ((x == 0) || ((x + dim.getWidth()) <= maxwidth))
					{
						if (x > 0)
						{
							x += hgap_;
						}
						x += dim.getWidth();
						rowh = Math.max(rowh, dim.getHeight());
					}
					else
					{
						// row is full: place it and start a new one
						moveComponents(target, insets.getLeft() + hgap_, y, maxwidth - x, rowh, start, i);
						// The child that did not fit opens the next row, so start is set to its
						// index.
						x = dim.getWidth();
						y += vgap_ + rowh;
						rowh = dim.getHeight();
						start = i;
					}
				}
			}
			// Places the last, still open row, which runs to the end of the child list.
			moveComponents(target, insets.getLeft() + hgap_, y, maxwidth - x, rowh, start, nmembers);
			return;
		}
	}

	/**
	 * width is the row's leftover space: CENTER shifts the row by half of it and RIGHT by all of
	 * it. Each visible child in rowStart to rowEnd - 1 is centred vertically in the row height,
	 * and hidden children are skipped.
	 */
	private void moveComponents(MwtContainer target, int x, int y, int width, int height, int rowStart, int rowEnd)
	{
		switch (alignment_)
		{
			case LEFT:
				break;
			case CENTER:
				x += width / 2;
				break;
			case RIGHT:
				x += width;
				break;
		}
		for (int i = rowStart; i < rowEnd; i++)
		{
			MwtComponent c = target.getComponent(i);
			if (c.isVisible())
			{
				c.setLocation(x, y + (height - c.getHeight()) / 2);
				x += c.getWidth() + hgap_;
			}
		}
	}
}
