package quarato.tm6.mgc.mwt;

import quarato.tm6.mgc.mwt.border.MwtInsets;
import quarato.tm6.mgc.mwt.layout.MwtLayoutManager;
import quarato.tm6.mgc.mwt.tools.MwtDimension;
import quarato.tm6.mgc.mwt.tools.MwtPoint;
import quarato.tm6.mgc.mwt.tools.MwtRectangle;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Children keep two orders: components_ is insertion order, used for painting and sizing, and
 * traverse_mapping_ is the focus order that doLayout() re-sorts.
 */
public class MwtContainer extends MwtComponent {

	// vector of added components
	protected Vector components_ = new Vector();
	
	// components traversal order sorted on the X and Y coordinates -
	// from top to bottom, from left to right
	protected Vector traverse_mapping_ = new Vector();
	
	// index of the currently active component stored in traverse_mapping vector
	protected int active_component_ = -1;

	// layout manager; null means the children keep their own bounds
	protected MwtLayoutManager layout_;
	
	public void fini() {
		super.fini();
		
		// kill all children
		Enumeration i = components_.elements();
		while(i.hasMoreElements()) {
			((MwtComponent)i.nextElement()).fini();
		}
		
		// have to be here because the finalization of everything might depend
		// on who is your parent (think about the Mwt repaint lock mechanism followed
		// by the calls to repaint of a component that has a non-zero parent)
 		removeAll();
	}

	/**
	 Add a component to this container. If the component has a parent different
	 from this container, it will be removed from the old parent.
	 @param comp The component to be added.
	 @see #removeComponent(MwtComponent)
	 */
	public void addComponent(MwtComponent comp) {
		addComponent(comp, 0, -1);
	}

	public void addComponent(MwtComponent comp, int constraits) {
		addComponent(comp, constraits, -1);
	}

	public void addComponent(MwtComponent comp, int constraits, int idx) {
		if (comp != null) {
			// verify that this container *is not* a parent of the given comp
			// and that the comp *is not* a parent of this container
			if (comp instanceof MwtContainer) {
				// Silently refuse to add when this container already lies on comp's parent chain
				// (comp is this, or already a descendant of it, including a direct child).
				for(MwtComponent parent = comp; parent != null; parent = parent.parent_) {
					if (parent == this) return;
				}
				// Also refuse when comp lies on this container's parent chain, which would create
				// a cycle.
				for(MwtComponent parent = this; parent != null; parent = parent.parent_) {
					if (parent == comp) return;
				}
			}
			
			// detach from old parent
			if (comp.parent_ != null)
				((MwtContainer)comp.parent_).removeComponent(comp);

			// A negative or out-of-range index appends, so the default of -1 always adds at the
			// end.
			if ((idx < 0) || (idx >= components_.size())) {
				components_.addElement(comp);
			}
			else {
				components_.insertElementAt(comp, idx);
			}

			comp.parent_ = this;
			// Always appended here whatever idx is; its focus position is fixed by the next
			// doLayout().
			traverse_mapping_.addElement(comp);
			
			// Constraints only reach a layout set before the add; setLayout() does not register
			// existing children.
			if (layout_ != null) layout_.addComponent(comp, constraits);
		}
	}

	/**
	 Remove a component from this container. Nothing happens unless this
	 container is the component's parent.
	 @param comp The component to be removed.
	 @see #addComponent(MwtComponent)
	 */
	public void removeComponent(MwtComponent comp) {
		// A component owned by another container is left untouched.
		if ((comp != null) && (comp.parent_ == this)) {
			comp.parent_ = null;
			components_.removeElement(comp);
			// The focus index follows its child down the traverse mapping; a removed focus owner
			// leaves no child active.
			int idx = traverse_mapping_.indexOf(comp);
			if (idx == active_component_)
				active_component_ = -1;
			else if (idx < active_component_)
				active_component_--;
			traverse_mapping_.removeElement(comp);

			if (layout_ != null) layout_.removeComponent(comp);
		}
	}

	public void removeAll() {
        // Clear every child's parent link before emptying the vectors, because repaint behaviour
        // depends on having a parent.
        Enumeration i = components_.elements();
        while(i.hasMoreElements()) {
            ((MwtComponent)i.nextElement()).parent_ = null;
        }
        components_.removeAllElements();
        traverse_mapping_.removeAllElements();
        active_component_ = -1;

		if (layout_ != null) layout_.removeAll();
	}
	
	
	/**
	 A utility method to get a count of the number of children components
	 this container holds.
	 @return The number of children components this container holds.  Each child is
	 counted, not all descendents of this container.
	 */
	public int getComponentCount() {
		return components_.size();
	}
	
	/**
	 A utility method to get a component contained by this container
	 @param idx The index of the component to get.
	 @return The component at the given index, or null if the index is out of range.

	 @see #getComponentCount()
	 */
	public MwtComponent getComponent(int idx) {
		return ((idx < 0) || (idx >= components_.size())) ? null : (MwtComponent)components_.elementAt(idx);
	}

	public MwtDimension getMinimumSize(MwtDimension d) {
		// Without a layout the size is the bounding box of the children measured from this
		// container's origin. Example: a child at (3,4) sized 10x5 gives 13x9.
		if (layout_ == null) {
			MwtRectangle b = new MwtRectangle();
			d.setSize(0, 0);
			
			Enumeration i = components_.elements();
			while(i.hasMoreElements()) {
				((MwtComponent)i.nextElement()).getBounds(b);
				d.setSize(Math.max(d.getWidth(), b.getX()+b.getWidth()),
						  Math.max(d.getHeight(), b.getY()+b.getHeight()));
			}
	
			if (border_ != null) {
				MwtInsets insets = border_.getBorderInsets();
				// Only right and bottom insets are added, since child positions already include
				// the left and top offset. With insets of 2 the example becomes 15x11.
				d.setSize(d.getWidth()+insets.getRight(), d.getHeight()+insets.getBottom());
			}
			return d;
		}
		d.setSize(layout_.minimumLayoutSize(this));
		return d;
	}

	public MwtDimension getMaximumSize(MwtDimension d) {
		if (layout_ != null) {
			d.setSize(layout_.maximumLayoutSize(this));
		}
		else {
			// Without a layout the maximum is unbounded.
			d.setSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}
		return d;
	}

	public MwtDimension getPreferredSize(MwtDimension d) {
		if (layout_ != null) {
			d.setSize(layout_.preferredLayoutSize(this));
			return d;
		}
		// Without a layout the preferred size equals the minimum size.
		return getMinimumSize(d);
	}

	public MwtLayoutManager getLayout() {
		return layout_;
	}
	
	public void setLayout(MwtLayoutManager layout) {
		layout_ = layout;
	}
	
	public void doLayout() {
		if (layout_ != null) {
			// Invalidate before laying out so the layout does not reuse cached sizes.
			layout_.invalidateLayout(this);
			layout_.layoutContainer(this);
		}

		// Children are laid out after this container has assigned their bounds.
		Enumeration i = components_.elements();
		while(i.hasMoreElements()) {
			((MwtComponent)i.nextElement()).doLayout();
		}
		
		// need to sort the traverse mapping whenever we do a layout
		// the DELTA should be a small threshold where we consider 2 components
		// being on the same row or column (approximately because they're not
		// exactly on the same row or column, but because this is a mobile phone
		// compensations like that should be managed)
		if (components_.size() > 1) {
// Pixel tolerance under which two components count as being on the same row.
final int SORT_LOCATION_DELTA = 2;
			MwtPoint l1 = new MwtPoint();
			MwtPoint l2 = new MwtPoint();
			// Pairwise swap sort: slot i1 ends up holding the top-most, then left-most remaining
			// child. Example: A at (10,5) and B at (0,6) differ by 1 in y, so B moves ahead of A.
			for(int i1=0; i1<traverse_mapping_.size()-1; i1++) {
				for(int j=i1+1; j<traverse_mapping_.size(); j++) {
					// Re-read both slots on each pass, because a swap replaces the element at i1.
					MwtComponent c1 = (MwtComponent)traverse_mapping_.elementAt(i1);
					MwtComponent c2 = (MwtComponent)traverse_mapping_.elementAt(j);
					c1.getLocation(l1);
					c2.getLocation(l2);
					int delta_x = l2.getX()-l1.getX();
					int delta_y = l2.getY()-l1.getY();
					if (Math.abs(delta_y) <= SORT_LOCATION_DELTA) {
						if ((Math.abs(delta_x) > SORT_LOCATION_DELTA) && (delta_x < 0)) {
							traverse_mapping_.setElementAt(c2, i1);
							traverse_mapping_.setElementAt(c1, j);
						}
					}
					else if (delta_y < 0) {
						traverse_mapping_.setElementAt(c2, i1);
						traverse_mapping_.setElementAt(c1, j);
					}
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// focus traversal
	//////////////////////////////////////////////////////////////////////////////////////
	
	// return true when the traversal should stay on this child - false when the
	// traversal should leave this child (from top or from bottom)
	// RIGHT and DOWN walk the traverse mapping forward, UP and LEFT backward
	public boolean traverse(int dir) {
		// special case: if this container is empty take out
		if (components_.isEmpty()) return false;
		
		// if it's the first time we traverse this container, initialize the
		// traverse index
		if (active_component_ == -1) {
			// -1 means no active child. Forward directions start at the first child and backward
			// ones at the last. Any other direction leaves the state unchanged and returns false.
			switch(dir) {
			case Canvas.RIGHT:
			case Canvas.DOWN:
				active_component_ = 0;
				break;
			case Canvas.UP:
			case Canvas.LEFT:
				active_component_ = components_.size()-1;
				break;
			default:
				return false;
			}
		}			
		
		// Once a child is active, every direction other than RIGHT and DOWN walks backward.
		if ((dir != Canvas.RIGHT) && (dir != Canvas.DOWN)) {
			while(active_component_ >=0 ) {
				MwtComponent c = (MwtComponent)traverse_mapping_.elementAt(active_component_);
				// Hidden or non-traversable children are skipped. A child returning true keeps the
				// focus.
				if (c.isVisible() && c.isTraversable() && c.traverse(dir)) {
					break;
				}
				// Running past the first child leaves -1, so the container gives up focus and
				// starts afresh next time.
				active_component_--;
			}
		}
		else {
			// forward traversal
			while (active_component_ < components_.size()) {
				MwtComponent c = (MwtComponent)traverse_mapping_.elementAt(active_component_);
				if (c.isVisible() && c.isTraversable() && c.traverse(dir)) {
					break;
				}
				active_component_++;
			}
			
			// reset to -1 when we've gone past the last child
			if (active_component_ == components_.size()) {
				active_component_ = -1;
			}
		}
		
		return (active_component_ != -1);
	}
	
	public void actionKeyPressed() {
		if (active_component_ != -1) {
			((MwtComponent)traverse_mapping_.elementAt(active_component_)).actionKeyPressed();
		}
	}

	public void actionKeyReleased() {
		if (active_component_ != -1) {
			((MwtComponent)traverse_mapping_.elementAt(active_component_)).actionKeyReleased();
		}
	}

	/**
	 * Visibility is not checked here; traverse() skips hidden children.
	 */
	public boolean isTraversable() {
		// verify if any of the components is traversable
		Enumeration i = components_.elements();
		while(i.hasMoreElements()) {
			if (((MwtComponent)i.nextElement()).isTraversable()) {
				return true;
			}
		}
		return false;
	}
	
	// only paint the visible children that intersect the graphics' clipping
	protected void paintChildren(Graphics g) {
		if (components_ != null && components_.size() > 0) {
			// Children are painted in insertion order, so later children draw over earlier ones.
			MwtRectangle clipping = new MwtRectangle(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
			MwtRectangle component = new MwtRectangle();
			Enumeration i = components_.elements();
			while(i.hasMoreElements()) {
				MwtComponent c = (MwtComponent)i.nextElement();
				if (c.isVisible()) {
					c.getBounds(component);
					if (clipping.intersects(component)) {
						c.paint(g);
					}
				}
			}
		}
	}
}
