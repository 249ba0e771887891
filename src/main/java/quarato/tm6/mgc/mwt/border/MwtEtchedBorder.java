package quarato.tm6.mgc.mwt.border;

import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.color.RGB;

import javax.microedition.lcdui.Graphics;

// LCDUI raised or lowered 3D border.
//
public class MwtEtchedBorder extends MwtAbstractBorder {
	public static final int RAISED = 0;
	public static final int LOWERED = 1;	
	public static final int DEFAULT_HILIGHT = 0xFFFFFF;
	public static final int DEFAULT_SHADOW = 0x808080;	
	
	// Constructors
	//
	public MwtEtchedBorder() {
		this(MwtEtchedBorder.RAISED, -1, -1);
	}
	public MwtEtchedBorder(int type) {
		this(type, -1, -1);
	}
	/**
	 * Insets of 2 match the two nested one-pixel rings drawn below.
	 */
	public MwtEtchedBorder(int type, int hilight_color, int shadow_color) {
		// Check the type
		//
		type_ = ((type != RAISED && type != LOWERED) ? RAISED : type);
		
		// Initialize with the given colors
		//
		hilight_color_ = hilight_color;
		shadow_color_ = shadow_color;
		
		// Setup insets
		//
		insets_.set(2, 2, 2, 2);
	}
	
	// Query/set etch type
	//
	public int getEtchType() {
		return type_;
	}
	public void setEtchType(int type) {
		if (type == RAISED || type == LOWERED)
			type_ = type;
	}
	
	// Query/set custom colors
	//
	public int getHilightColor() {
		return hilight_color_;
	}
	public int getShadowColor() {
		return shadow_color_;
	}	
	public void setColor(int hilight_color, int shadow_color) {
		hilight_color_ = hilight_color;
		shadow_color_ = shadow_color;
	}	

	// Query for border opaqueness, and paint method
	//
	public boolean isBorderOpaque() {
		return true;
	}
	public void paintBorder(MwtComponent c, Graphics g, int x, int y, int w, int h) {
		// Set drawing bounds
		//
		int l = x;
		int r = x + w - 1;
		int t = y;
		int b = y + h - 1;
		
		// Actual hilight color
		//
		int hc;
		// -1 means derive the color from the component background, as in the bevel border.
		if (hilight_color_ == -1)
			hc = (c != null && c.getBackgroundColor() >= 0 ? RGB.brighter(c.getBackgroundColor()) : DEFAULT_HILIGHT);
		else
			hc = hilight_color_;
		
		// Actual shadow color
		//
		int sc;
		if (shadow_color_ == -1)
			sc = (c != null && c.getBackgroundColor() >= 0 ? RGB.darker(c.getBackgroundColor()) : DEFAULT_SHADOW);		
		else
			sc = shadow_color_;
		
		// Draw the border
		//
		g.setColor((type_ == RAISED ? hc : sc));
		// The outer ring uses the bevel layout: the first color on top and left, the second on
		// bottom and right.
		g.drawLine(l, t, l, b);
		g.drawLine(l, t, r - 1, t);
		g.setColor((type_ == RAISED ? sc : hc));		
		g.drawLine(l + 1, b, r, b);
		g.drawLine(r, t, r, b);
		
		// Little bit internal
		//		
		l++;
		t++;
		r--;
		b--;

		// Draw the border: the inner ring takes the colors the other way round, so the two rings
		// make a groove or a ridge
		//
		g.setColor((type_ == RAISED ? sc : hc));
		g.drawLine(l, t, l, b);
		g.drawLine(l, t, r - 1, t);
		g.setColor((type_ == RAISED ? hc : sc));		
		g.drawLine(l + 1, b, r, b);
		g.drawLine(r, t, r, b);		
	}
	
	// Data members
	//
	int type_;

	int hilight_color_;
	int shadow_color_;
}
