package quarato.tm6.mgc.mwt.border;

import quarato.tm6.mgc.mwt.MwtComponent;

import javax.microedition.lcdui.Graphics;

//! Line-type border.
public final class MwtLineBorder extends MwtAbstractBorder {
	// Constructors
	//
	public MwtLineBorder() {
		this(0x000000, 1);
	}
	public MwtLineBorder(int color) {
		this(color, 1);
	}	
	public MwtLineBorder(int color, int thickness) {
		// Set bounds and thickness
		//
		color_ = color;
		
		// Correct thickness
		//
		thickness = Math.max(1, thickness);
		
		// Setup insets
		//
		insets_.set(thickness, thickness, thickness, thickness);
	}	
	
	// Query for border opaqueness, and paint method
	//
	public boolean isBorderOpaque() {
		return true;
	}
	public void paintBorder(MwtComponent c, Graphics g, int x, int y, int w, int h) {
		// Set color and set draw bounds accordingly
		//
		g.setColor(color_);
		int i;
		int l, r, t, b;
		
		// Draw the vertical lines first
		//
		for (i = 0, l = x, r = x + w - 1; i < insets_.getLeft(); i++, l++, r--) {
			// Draw lines
			//
			g.drawLine(l, y, l, y + h - 1);
			g.drawLine(r, y, r, y + h - 1);
		}		
		
		// Draw the horizontal lines now
		//
		for (i = 0, t = y, b = y + h - 1; i < insets_.getTop(); i++, t++, b--) {
			// Draw lines
			//
			g.drawLine(x, t, x + w - 1, t);
			g.drawLine(x, b, x + w - 1, b);
		}
	}
	
	// Query/set line color
	//
	public int getColor() {
		return color_;
	}
	public void setColor(int color) {
		color_ = color;
	}	
	
	// Query/set line thickness
	//
	public int getThickness() {
		// All four insets are equal, so the left inset is the thickness.
		return insets_.getLeft();
	}
	public void setThickness(int thickness) {
		// Correct thickness
		//
		thickness = Math.max(1, thickness);
		
		// Setup insets
		//
		insets_.set(thickness, thickness, thickness, thickness);
	}
	
	// Data members
	//
	private int color_;
}
