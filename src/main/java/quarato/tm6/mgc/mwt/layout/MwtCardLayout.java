/*
 * Lays out a container's children as a stack of cards where only the visible one is seen. Every
 * child gets the same bounds and the sizing methods take the largest child size over all children.
 * addComponent hides each new child, and showComponent hides the target's other visible children
 * before showing the chosen one. The layout keeps no list of its own; it always reads the children
 * from the container, so the remove methods have nothing to update.
 */
package quarato.tm6.mgc.mwt.layout;

import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.MwtContainer;
import quarato.tm6.mgc.mwt.border.MwtInsets;
import quarato.tm6.mgc.mwt.tools.MwtDimension;

/**
 * CARD layout.
 * 
 *
 */
public class MwtCardLayout implements MwtLayoutManager
{
	
	/**
	 * added components stay hidden until shown
	 */
	public void addComponent(MwtComponent c)
	{
		c.setVisible(false);
	}
	
	public void addComponent(MwtComponent c,  int constraints)
	{
		c.setVisible(false);
	}


	public void removeComponent(MwtComponent c)
	{
	}
	
	public void removeAll()
	{
	}
	
	/**
	 * The result is the widest width and tallest height over all children, visible or not, plus
	 * the target's insets, which layoutContainer keeps clear.
	 */
	public MwtDimension minimumLayoutSize(MwtContainer target)
	{
		MwtDimension d_layout = new MwtDimension();
		if( target != null )
		{
			MwtDimension d = new MwtDimension();
			for( int i = target.getComponentCount() - 1 ; i >= 0 ; i-- )
			{
				target.getComponent( i ).getMinimumSize(d);
				d_layout.setSize( Math.max( d_layout.getWidth(), d.getWidth() ),
						Math.max( d_layout.getHeight(), d.getHeight() ) );
			}
			MwtInsets insets = target.getInsets();
			d_layout.setSize( d_layout.getWidth() + insets.getLeft() + insets.getRight(),
					d_layout.getHeight() + insets.getTop() + insets.getBottom() );
		}
		return d_layout;
	}
	
	public MwtDimension maximumLayoutSize(MwtContainer target)
	{
		return new MwtDimension( Integer.MAX_VALUE , Integer.MAX_VALUE );
	}
	
	/**
	 * Same as minimumLayoutSize but built from each child's preferred size; a null target gives an
	 * empty dimension.
	 */
	public MwtDimension preferredLayoutSize(MwtContainer target)
	{
		MwtDimension d_layout = new MwtDimension();
		
		if( target != null )
		{
			MwtDimension d = new MwtDimension();
			for( int i = target.getComponentCount() - 1 ; i >= 0 ; i-- )
			{
				target.getComponent( i ).getPreferredSize(d);
				d_layout.setSize( Math.max( d_layout.getWidth(), d.getWidth() ),
						Math.max( d_layout.getHeight(), d.getHeight() ) );
			}
			MwtInsets insets = target.getInsets();
			d_layout.setSize( d_layout.getWidth() + insets.getLeft() + insets.getRight(),
					d_layout.getHeight() + insets.getTop() + insets.getBottom() );
		}
		return d_layout;
	}
	
	public void invalidateLayout(MwtContainer target)
	{
		//do nothing
	}
	
	/**
	 * Each child gets identical bounds, so visibility alone decides which card shows; e.g. a
	 * 100x80 target with insets of 5 on every side places every child at (5, 5, 90, 70).
	 */
	public void layoutContainer(MwtContainer target)
	{
		if( target != null )
		{
			MwtInsets insets = target.getInsets();
			
			int x = insets.getLeft();
			int y = insets.getTop();
			int w = target.getWidth() - ( insets.getLeft() + insets.getRight() );
			int h = target.getHeight() - ( insets.getTop() + insets.getBottom() );
			
			
			for( int i = target.getComponentCount() - 1 ; i >= 0 ; i-- )
			{
				target.getComponent( i ).setBounds( x , y , w , h );
			}
			
		}
	}
	
	/**
	 * Acts only when the component is already a child of the target. The chosen card is skipped in
	 * the loop, so it is not hidden and shown again, and it is repainted after it becomes visible.
	 */
	public void showComponent( MwtContainer target , MwtComponent component )
	{
		if( target != null && component != null && component.getParent() == target )
		{
			for( int i = target.getComponentCount() - 1 ; i >= 0 ; i-- )
			{
				if( target.getComponent(i) != component &&
						target.getComponent(i).isVisible() == true )
				{
					target.getComponent(i).setVisible(false);
				}
			}
			component.setVisible( true );
			component.repaint();
		}
	}
	
	/**
	 * An index outside 0 to getComponentCount() - 1 is ignored without error.
	 */
	public void showComponent( MwtContainer target , int component_idx )
	{
		if( target != null && component_idx >= 0 && component_idx < target.getComponentCount() )
		{
			showComponent( target , target.getComponent( component_idx ) );
		}
	}
}
