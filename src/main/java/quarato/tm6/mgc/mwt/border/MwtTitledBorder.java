package quarato.tm6.mgc.mwt.border;

import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.color.RGB;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//! LCDUI-type titled border.
public class MwtTitledBorder extends MwtAbstractBorder {
	public static final int DEFAULT_TITLE_BACKGROUND = 0x388FFD;
	public static final int DEFAULT_TITLE_FOREGROUND = 0xFFFFFF;	
	private static final int GAP = 4;

	// Constructors
	//
	public MwtTitledBorder() {
		this(null, null, Graphics.LEFT, DEFAULT_TITLE_BACKGROUND, DEFAULT_TITLE_FOREGROUND);
	}
	public MwtTitledBorder(MwtBorder border) {
		this(border, null, Graphics.LEFT, DEFAULT_TITLE_BACKGROUND, DEFAULT_TITLE_FOREGROUND);
	}	
	public MwtTitledBorder(String title) {
		this(null, title, Graphics.LEFT, DEFAULT_TITLE_BACKGROUND, DEFAULT_TITLE_FOREGROUND);
	}
	public MwtTitledBorder(MwtBorder border, String title) {
		this(border, title, Graphics.LEFT, DEFAULT_TITLE_BACKGROUND, DEFAULT_TITLE_FOREGROUND);
	}	
	public MwtTitledBorder(MwtBorder border, String title, int h_alignment, int background_color, int foreground_color) {
		// Assign
		//
		border_ = border;
		title_ = title;				
		background_color_ = background_color;
		foreground_color_ = foreground_color;
		
		// Assign sanitized horizontal alignment value
		//
		h_alignment_ = (h_alignment == Graphics.RIGHT || h_alignment == Graphics.HCENTER ? h_alignment : Graphics.LEFT);
	}
	
	// Query for opaqueness
	//
	public boolean isBorderOpaque() {
		return (border_ != null ? border_.isBorderOpaque() : true);
	}	
	
	// Query for insets
	//
	public MwtInsets getBorderInsets() {
		// The top inset grows by the title bar height: two GAPs plus the small font's baseline.
		// For example, 4 + 4 + 10 = 18 with a baseline of 10.
		MwtInsets insets = (border_ == null ? new MwtInsets() : border_.getBorderInsets());
		insets.set(insets.getLeft(), insets.getTop() + GAP + GAP + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getBaselinePosition(), 
			insets.getRight(), insets.getBottom());
			
		return insets;
	}
	
	// Paint the border
	//
	public void paintBorder(MwtComponent c, Graphics g, int x, int y, int w, int h) {
		// Paint our subordinate border and get the remaining bounds
		//
		if (border_ != null) {
			// Paint our subordinate border, and get the remaining bounds
			//
			MwtInsets insets = border_.getBorderInsets();
			// Only the left, top and right insets of the inner border are applied. The title bar
			// sits just inside its top edge.
			border_.paintBorder(c, g, x, y, w, h);
			x += insets.getLeft();
			y += insets.getTop();			
			w -= (insets.getLeft() + insets.getRight());
		}
		// The bar covers only a top strip, the same height added to the top inset. The incoming h
		// is discarded here.
		h = GAP + GAP + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getBaselinePosition();
		
		// Set drawing bounds
		//
		int l = x;
		int r = x + w - 1;
		int t = y;
		int b = y + h - 1;

		// Fill background first
		//
		g.setColor(background_color_);
		g.fillRect(x, y, w, h);

		// Draw the border
		//		
		g.setColor(RGB.brighter(background_color_));
		g.drawLine(l, t, l, b);
		g.drawLine(l, t, r - 1, t);
		g.setColor(RGB.darker(background_color_));
		g.drawLine(l + 1, b, r, b);
		g.drawLine(r, t, r, b);
		
		// Do we have to draw a title ?
		//
		if (title_ != null && title_.length() > 0) {
			// Save current font
			//
			Font f = g.getFont();
			
			// Select title font
			//
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			// Set actual text drawing bounds
			//
			y += (h + g.getFont().getBaselinePosition()) / 2;
			// LEFT and RIGHT keep GAP pixels from the edge. HCENTER anchors at the middle.
			if (h_alignment_ == Graphics.LEFT) 
				x += GAP;
			else if (h_alignment_ == Graphics.RIGHT)
				x = x + w - GAP;
			else
				x += w / 2;
			
			// Draw title
			//
			g.setColor(foreground_color_);
			// The anchor combines BASELINE with the alignment, so x is the text's left, right or
			// centre point.
			g.drawString(title_, x, y, Graphics.BASELINE | h_alignment_);
			
			// Restore old font
			//
			g.setFont(f);
		}
	}
	
	// Data members
	//
	String title_;
	int background_color_;
	int foreground_color_;
	int h_alignment_;	
	
	MwtBorder border_;
}
