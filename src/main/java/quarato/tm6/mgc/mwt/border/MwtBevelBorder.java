package quarato.tm6.mgc.mwt.border;

import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.color.RGB;

import javax.microedition.lcdui.Graphics;

//! LCDUI raised or lowered 3D border.
public final class MwtBevelBorder extends MwtAbstractBorder {
	public static final int RAISED = 0;
	public static final int LOWERED = 1;		
	public static final int DEFAULT_HILIGHT = 0xFFFFFF;
	public static final int DEFAULT_SHADOW = 0x808080;
	
	// Constructors
	//
	public MwtBevelBorder() {
		this(MwtBevelBorder.RAISED, -1, -1);
	}
	public MwtBevelBorder(int type) {
		this(type, -1, -1);
	}
	/**
	 * Any type other than RAISED or LOWERED falls back to RAISED. A color of -1 means the color is
	 * worked out from the component each time it is painted.
	 */
	public MwtBevelBorder(int type, int hilight_color, int shadow_color) {
		// Check the type
		//
		type_ = ((type != RAISED && type != LOWERED) ? RAISED : type);
		
		// Initialize with the given colors
		//
		hilight_color_ = hilight_color;
		shadow_color_ = shadow_color;
		
		// Setup insets
		//
		insets_.set(1, 1, 1, 1);
	}
	
	// Query/set bevel type
	//
	public int getBevelType() {
		return type_;
	}
	/**
	 * Invalid types are ignored and the current type is kept.
	 */
	public void setBevelType(int type) {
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
		// With -1, the highlight is a brighter component background. A null component or a
		// negative background uses DEFAULT_HILIGHT instead.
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
		// Top and left get one color, bottom and right the other. The top line stops at r - 1 and
		// the bottom line starts at l + 1. With x=0 and w=10, l=0 and r=9.
		g.drawLine(l, t, l, b);
		g.drawLine(l, t, r - 1, t);
		g.setColor((type_ == RAISED ? sc : hc));		
		g.drawLine(l + 1, b, r, b);
		g.drawLine(r, t, r, b);
	}
	
	// Data members
	//
	int type_;
	int hilight_color_;
	int shadow_color_;
}
