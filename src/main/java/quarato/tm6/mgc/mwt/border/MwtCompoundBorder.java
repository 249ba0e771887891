/*
 * Combines two borders into one. The outside border paints over the full bounds, and the inside
 * border paints in the area left after the outside border's insets are taken off. Insets add up
 * side by side, and either child may be null, in which case it is skipped. Setters may replace
 * either child at any time.
 */
package quarato.tm6.mgc.mwt.border;

import quarato.tm6.mgc.mwt.MwtComponent;

import javax.microedition.lcdui.Graphics;

//! Combines two other borders into one.
public final class MwtCompoundBorder extends MwtAbstractBorder {
	public MwtCompoundBorder() {
	}
	/**
	 * Either argument may be null; nothing is checked here.
	 */
	public MwtCompoundBorder(MwtBorder outside, MwtBorder inside) {
		// Assign
		//
		outside_ = outside;
		inside_ = inside;
	}
	
	// Query for insets
	//
	public MwtInsets getBorderInsets() {
		// Builds a new object on each call, so callers may change it; with both children null
		// every side stays 0.
		MwtInsets insets = new MwtInsets();
		if (outside_ != null && inside_ != null) {
			MwtInsets insets_i = inside_.getBorderInsets();
			MwtInsets insets_o = outside_.getBorderInsets();
			// Example: a 1-pixel bevel outside a 2-pixel etched border gives 3 on each side.
			insets.set(insets_o.getLeft() + insets_i.getLeft(), insets_o.getTop() + insets_i.getTop(), 
				insets_o.getRight() + insets_i.getRight(), insets_o.getBottom() + insets_i.getBottom());
		}
		else if (outside_ != null || inside_ != null) {
			if (outside_ != null) {
				MwtInsets insets_o = outside_.getBorderInsets();				
				insets.set(insets_o.getLeft(), insets_o.getTop(), insets_o.getRight(), insets_o.getBottom());				
			}
			else {
				MwtInsets insets_i = inside_.getBorderInsets();				
				insets.set(insets_i.getLeft(), insets_i.getTop(), insets_i.getRight(), insets_i.getBottom());				
			}
		}
		
		return insets;
	}	
	
	// Query for opaqueness
	//
	public boolean isBorderOpaque() {
		// Returns false if either child is null, even when the other child is opaque.
		return (outside_ != null && outside_.isBorderOpaque() && inside_ != null && inside_.isBorderOpaque());
	}
	
	// Query/set subordinate borders
	//
	public MwtBorder getInsideBorder() {
		return inside_;
	}
	public void setInsideBorder(MwtBorder border) {
		inside_ = border;
	}
	public MwtBorder getOutsideBorder() {
		return outside_;
	}
	public void setOutsideBorder(MwtBorder border) {
		outside_ = border;
	}	
	
	// Paint the border
	//
	public void paintBorder(MwtComponent c, Graphics g, int x, int y, int w, int h) {
		// Paint the outside border, and set our bounds inside it
		//
		if (outside_ != null) {
			outside_.paintBorder(c, g, x, y, w, h);
			// Example: x=0, w=20 with outside insets of 1 become x=1, w=18 for the inside border.
			x += outside_.getBorderInsets().getLeft();
			y += outside_.getBorderInsets().getTop();			
			w -= outside_.getBorderInsets().getLeft() + outside_.getBorderInsets().getRight();
			h -= outside_.getBorderInsets().getTop() + outside_.getBorderInsets().getBottom();			
		}
		
		// Paint the inside border
		//
		if (inside_ != null)
			inside_.paintBorder(c, g, x, y, w, h);
	}
	
	// Data members
	//
	private MwtBorder inside_;
	private MwtBorder outside_;
}
