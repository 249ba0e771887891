package quarato.tm6.mgc.mwt.layout;

import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.MwtContainer;
import quarato.tm6.mgc.mwt.border.MwtInsets;
import quarato.tm6.mgc.mwt.tools.MwtDimension;

/**
 * Holds at most one component per region. Sizing and layout read only these five fields, never the
 * container's child list.
 */
public class MwtBorderLayout implements MwtLayoutManager
{
	/**
	 * constants that to represent the component location
	 */
	public static final int NORTH = 0, SOUTH = 1, WEST = 2, EAST = 3, CENTER = 4;
	/**
	 * basic gap horizontally
	 */
	public static final int DEFAULT_HGAP = 4;
	/**
	 * basic gap vertically
	 */
	public static final int DEFAULT_VGAP = 4;
	/**
	 * gap horizontally
	 */
	int hgap_;
	/**
	 * gap vertically
	 */
	int vgap_;

	MwtComponent north_, south_, west_, east_, center_;

	public MwtBorderLayout()
	{
		this(DEFAULT_HGAP, DEFAULT_VGAP);
	}

	public MwtBorderLayout(int hgap, int vgap)
	{
		setHgap(hgap);
		setVgap(vgap);
	}

	/**
	 * the value of gap horizontal.
	 * 
	 * @return gap horizontally
	 */
	public int getHgap()
	{
		return hgap_;
	}

	/**
	 * set Horizontal gap. if value is less than 0, then it is set to 0
	 * 
	 * @param hgap
	 *            value of horizontal gap
	 */
	public void setHgap(int hgap)
	{
		hgap_ = Math.max(0, hgap);
	}

	/**
	 * value of gap vertically
	 * 
	 * @return gap vertically
	 */
	public int getVgap()
	{
		return vgap_;
	}

	/**
	 * set vertical gap. if v is less than 0 then it is set to 0
	 * 
	 * @param vgap
	 *            value of vertical gap
	 */
	public void setVgap(int vgap)
	{
		vgap_ = Math.max(0, vgap);
	}

	/**
	 * returns the MwtComponent which is located at [constraits] position. <br>
	 * constraits values can be <br>
	 * MwtBorderLayout.EAST <br> MwtBorderLayout.WEST <br> MwtBorderLayout.NORTH <br> MwtBorderLayout.SOUTH <br> MwtBorderLayout.CENTER <br>
	 * 
	 * @param constraits
	 *            direction of component.
	 * @return is null if failed.
	 */
	public MwtComponent getComponent(int constraits)
	{
		switch (constraits)
		{
			case NORTH:
				return north_;
			case SOUTH:
				return south_;
			case WEST:
				return west_;
			case EAST:
				return east_;
			case CENTER:
				return center_;
			default:
				return null;
		}
	}

	public void addComponent(MwtComponent c)
	{
		addComponent(c, CENTER);
	}

	/**
	 * Keep a MwtComponent at the claimed position. <br> if that location is occupied, then that position is overwritten.
	 * 
	 * @param c
	 *            component that you want add.
	 * @param constraits
	 *            position index which this component put into.
	 */
	public void addComponent(MwtComponent c, int constraits)
	{
		// Null and unknown constraints are ignored. An occupied region is overwritten without
		// notice, and one component may be put into two regions.
		if (c == null)
			return;

		switch (constraits)
		{
			case NORTH:
				north_ = c;
				break;
			case SOUTH:
				south_ = c;
				break;
			case WEST:
				west_ = c;
				break;
			case EAST:
				east_ = c;
				break;
			case CENTER:
				center_ = c;
				break;
			default:
				break;
		}
	}

	/**
	 * Remove a component from the position it occupies. <br>
	 * nothing happens if the component is null or not placed in this layout.
	 * 
	 * @param c
	 *            the component that you want to remove.
	 */
	public void removeComponent(MwtComponent c)
	{
		if (c == null)
			return;

		// Matches by identity and clears only the first region found, in the order north, south,
		// west, east, center.
		if (c == north_)
		{
			north_ = null;
		}
		else if (c == south_)
		{
			south_ = null;
		}
		else if (c == west_)
		{
			west_ = null;
		}
		else if (c == east_)
		{
			east_ = null;
		}
		else if (c == center_)
		{
			center_ = null;
		}
	}

	public void removeAll()
	{
		north_ = south_ = west_ = east_ = center_ = null;
	}

	/**
	 * East, west and center sit side by side, so their widths add and the tallest sets the height.
	 * North and south stack on top, so their heights add and the widest sets the width. With west
	 * 20, center 50, east 30 and gap 4 the width is 20+4+50+30+4 = 108 plus insets.
	 */
	public MwtDimension minimumLayoutSize(MwtContainer target)
	{
		MwtInsets insets = target.getInsets();
		// dim_component is refilled by each call, so it holds only the last component queried.
		MwtDimension dim_target = new MwtDimension(), dim_component = new MwtDimension();

		if (east_ != null)
		{
			east_.getMinimumSize(dim_component);
			dim_target.setWidth(dim_target.getWidth() + dim_component.getWidth() + hgap_);
			dim_target.setHeight(Math.max(dim_target.getHeight(), dim_component.getHeight()));
		}
		if (west_ != null)
		{
			west_.getMinimumSize(dim_component);
			dim_target.setWidth(dim_target.getWidth() + dim_component.getWidth() + hgap_);
			dim_target.setHeight(Math.max(dim_target.getHeight(), dim_component.getHeight()));
		}
		if (center_ != null)
		{
			center_.getMinimumSize(dim_component);
			dim_target.setWidth(dim_target.getWidth() + dim_component.getWidth());
			dim_target.setHeight(Math.max(dim_target.getHeight(), dim_component.getHeight()));
		}
		if (north_ != null)
		{
			north_.getMinimumSize(dim_component);
			dim_target.setWidth(Math.max(dim_target.getWidth(), dim_component.getWidth()));
			dim_target.setHeight(dim_target.getHeight() + dim_component.getHeight() + vgap_);
		}
		if (south_ != null)
		{
			south_.getMinimumSize(dim_component);
			dim_target.setWidth(Math.max(dim_target.getWidth(), dim_component.getWidth()));
			dim_target.setHeight(dim_target.getHeight() + dim_component.getHeight() + vgap_);
		}

		dim_target.setWidth(dim_target.getWidth() + insets.getLeft() + insets.getRight());
		dim_target.setHeight(dim_target.getHeight() + insets.getTop() + insets.getBottom());
		return dim_target;
	}

	public MwtDimension maximumLayoutSize(MwtContainer target)
	{
		return new MwtDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public MwtDimension preferredLayoutSize(MwtContainer target)
	{
		MwtInsets insets = target.getInsets();
		MwtDimension dim_target = new MwtDimension(), dim_component = new MwtDimension();

		if (east_ != null)
		{
			east_.getPreferredSize(dim_component);
			dim_target.setWidth(dim_target.getWidth() + dim_component.getWidth() + hgap_);
			dim_target.setHeight(Math.max(dim_target.getHeight(), dim_component.getHeight()));
		}
		if (west_ != null)
		{
			west_.getPreferredSize(dim_component);
			dim_target.setWidth(dim_target.getWidth() + dim_component.getWidth() + hgap_);
			dim_target.setHeight(Math.max(dim_target.getHeight(), dim_component.getHeight()));
		}
		if (center_ != null)
		{
			center_.getPreferredSize(dim_component);
			dim_target.setWidth(dim_target.getWidth() + dim_component.getWidth());
			dim_target.setHeight(Math.max(dim_target.getHeight(), dim_component.getHeight()));
		}
		if (north_ != null)
		{
			north_.getPreferredSize(dim_component);
			dim_target.setWidth(Math.max(dim_target.getWidth(), dim_component.getWidth()));
			dim_target.setHeight(dim_target.getHeight() + dim_component.getHeight() + vgap_);
		}
		if (south_ != null)
		{
			south_.getPreferredSize(dim_component);
			dim_target.setWidth(Math.max(dim_target.getWidth(), dim_component.getWidth()));
			dim_target.setHeight(dim_target.getHeight() + dim_component.getHeight() + vgap_);
		}

		dim_target.setWidth(dim_target.getWidth() + insets.getLeft() + insets.getRight()); // margin-left & right
		dim_target.setHeight(dim_target.getHeight() + insets.getTop() + insets.getBottom()); // margin-top & bottom
		return dim_target;
	}

	public void invalidateLayout(MwtContainer target)
	{}

	/**
	 * Order matters. North and south take the full inner width first, then east and west get only
	 * the height left between them, and center gets what remains.
	 */
	public void layoutContainer(MwtContainer target)
	{
		MwtInsets insets = target.getInsets();
		int top = insets.getTop();
		int bottom = target.getHeight() - insets.getBottom();
		int left = insets.getLeft();
		int right = target.getWidth() - insets.getRight();
		MwtDimension d = new MwtDimension();

		/** NORTH **/
		if (north_ != null)
		{
			north_.getPreferredSize(d);
			north_.setBounds(left, top, right - left, d.getHeight());
			top += d.getHeight() + vgap_;
		}

		/** SOUTH **/
		if (south_ != null)
		{
			south_.getPreferredSize(d);
			south_.setBounds(left, bottom - d.getHeight(), right - left, d.getHeight());
			// Moves the bottom edge up past the south component and one vertical gap.
			bottom -= d.getHeight() + vgap_;
		}

		/** EAST **/
		if (east_ != null)
		{
			east_.getPreferredSize(d);
			east_.setBounds(right - d.getWidth(), top, d.getWidth(), bottom - top);
			right -= d.getWidth() + hgap_;
		}

		/** WEST **/
		if (west_ != null)
		{
			west_.getPreferredSize(d);
			west_.setBounds(left, top, d.getWidth(), bottom - top);
			left += d.getWidth() + hgap_;
		}

		/** CENTER **/
		if (center_ != null)
		{
			// Center receives the leftover. With a 100-wide container, no insets, east and west 30
			// each and hgap 4, it gets 100-34-34 = 32.
			center_.setBounds(left, top, right - left, bottom - top);
		}
	}

}
