package quarato.tm6.mgc.mwt;

import quarato.tm6.mgc.mwt.tools.MwtRectangle;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

public class MwtRootContainer extends MwtContainer {

	// canvas that this root container is mapped to
	protected Canvas canvas_;
	
	public MwtRootContainer(Canvas canvas) {
		canvas_ = canvas;
	}

	public void fini() {
		super.fini();
		
		canvas_ = null;
	}
	
	/**
	 * Issue a repaint request to the current canvas which will gracefully repaint
	 * the specified area within this MwtComponent
	 */
	public void repaint(int x, int y, int w, int h) {
		if (canvas_ != null &&
		    !repaint_blocked_ &&
		    isVisible()) {
			
			// x and y are relative to this component; the area is shifted by position_ and clipped
			// to its bounds before being passed to the canvas.
			MwtRectangle repaint_area = position_.intersection(
					new MwtRectangle(position_.getX()+x,
								     position_.getY()+y,
								     w, h));
			if (!repaint_area.isEmpty()) {
				canvas_.repaint(repaint_area.getX(), repaint_area.getY(),
				                repaint_area.getWidth(), repaint_area.getHeight());
			}
		}
	}

	public void setVisible(boolean v) {
		super.setVisible(v);
		
		Enumeration i = components_.elements();
		while(i.hasMoreElements()) {
			((MwtComponent)i.nextElement()).setVisible(v);
		}

		// only when it is shown, because we can't put focus on hidden component
		if (v && (active_component_ == -1)) {
			// On showing, focus moves to the first traversable child.
			traverse(Canvas.RIGHT);
		}
	}
	
	public boolean traverse(int dir) {
		// special case: if this container is empty take out
		if (components_.isEmpty()) return false;
		
		boolean initial_traverse = (active_component_ == -1);
		
		if (super.traverse(dir))
			return true;

		// if I stand on the first or last child
		if (!initial_traverse)
			return traverse(dir);
		
		return false;
	}
}
