/*
 * Draws an optional image and optional text side by side inside the component and reports a
 * minimum size that fits them. The setters store a value and request a repaint, ignoring alignment
 * or position values they do not accept. getMinimumSize and paintComponent read the same fields,
 * margin and gap, so the measured size matches what is drawn. Painting swaps in the label's font
 * and puts the previous graphics font back afterwards.
 */
package quarato.tm6.mgc.mwt;

import quarato.tm6.mgc.mwt.border.MwtInsets;
import quarato.tm6.mgc.mwt.tools.MwtDimension;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MwtLabel extends MwtComponent {

	final private static int DEFAULT_GAP = 4;
	/**
	 * Space kept between the content and the left or right edge when painting; the minimum size
	 * adds it on every side.
	 */
	final private static int MARGIN = 2;
	
	Image image_;
	String label_;
	int h_alignment_;
	int text_position_;
	int text_gap_;
	Font font_;
	
	public MwtLabel() {
		this(null, null);
	}
	
	public MwtLabel(String text) {
		this(null, text);
	}

	public MwtLabel(Image image) {
		this(image, null);
	}
	
	public MwtLabel(Image image, String text) {
		image_ = image;
		label_ = text;
		h_alignment_ = Graphics.LEFT;
		text_position_ = Graphics.RIGHT;
		text_gap_ = DEFAULT_GAP;
		
		font_ = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public Image getImage() {
		return image_;
	}
	
	public void setImage(Image image) {
		image_ = image;
		repaint();
	}

	public String getText() {
		// Hands back a new String with the same characters; a null label stays null.
		return (label_ == null ? null : new String(label_));
	}
	
	public void setText(String text) {
		label_ = text;
		repaint();
	}
	
	public int getHorizontalAlignment() {
		return h_alignment_;
	}
	
	public void setHorizontalAlignment(int h_alignment) {
		// Any value other than these three constants leaves the alignment unchanged and triggers
		// no repaint.
		switch(h_alignment) {
		case Graphics.LEFT:
		case Graphics.RIGHT:
		case Graphics.HCENTER:
			h_alignment_ = h_alignment;
			repaint();
			break;
		}
	}
	
	public int getTextPosition() {
		return text_position_;
	}
	
	public void setTextPosition(int pos) {
		switch(pos) {
		case Graphics.LEFT:
		case Graphics.RIGHT:
			text_position_ = pos;
			repaint();
			break;
		}
	}
	
	public int getTextGap() {
		return text_gap_;
	}
	
	public void setTextGap(int gap) {
		// Negative gaps are clamped, so -3 becomes 0.
		text_gap_ = Math.max(0, gap);
		repaint();
	}
	
	public Font getFont() {
		return font_;
	}
	
	public void setFont(Font f) {
		// A null font or the font already in use is ignored, with no repaint.
		if ((f != null) && (f != font_)) {
			font_ = f;
			repaint();
		}
	}

	public MwtDimension getMinimumSize(MwtDimension d) {
		// Starts at 2*MARGIN = 4 each way, then adds border insets and the content.
		d.setSize(2*MARGIN, 2*MARGIN);
		
		if (border_ != null) {
			MwtInsets i = border_.getBorderInsets();
			d.setSize(d.getWidth()+i.getLeft()+i.getRight(),
                      d.getHeight()+i.getTop()+i.getBottom());
		}

		// Height counts the font's baseline position, not its full height. With a 16x16 image,
		// text 30 wide, baseline 10, gap 4 and no border: width 4+16+30+4 = 54, height
		// 4+max(16,10) = 20.
		if ((image_ != null) && 
			(label_ != null) && (label_.length() > 0)) {
			// has also text space
			d.setSize(d.getWidth()+image_.getWidth()+font_.stringWidth(label_)+text_gap_,
					  d.getHeight()+Math.max(image_.getHeight(), font_.getBaselinePosition()));
		}
		else if (image_ != null) {
			d.setSize(d.getWidth()+image_.getWidth(), d.getHeight()+image_.getHeight());
		}
		else if ((label_ != null) && (label_.length() > 0)) {
			d.setSize(d.getWidth()+font_.stringWidth(label_), d.getHeight()+font_.getBaselinePosition());
		}
		
		return d;
	}

	protected void paintComponent(Graphics g, int w, int h) {
		// The current font is kept in f so it can be restored at the end; with no font_ the
		// graphics font is used as is.
		Font f = null;
		if (font_ != null) {
			f = g.getFont();
			g.setFont(font_);
		}
		
		g.setColor(foreground_color_);
		if ((image_ != null) && (label_ != null) && (label_.length() != 0)) {
			switch(h_alignment_) {
			case Graphics.LEFT:
				if (text_position_ == Graphics.RIGHT) {
					g.drawImage(image_, MARGIN, h/2, Graphics.LEFT|Graphics.VCENTER);
					// The baseline at (h+baseline)/2 centres the part of the text above the
					// baseline: h=20 and baseline 10 give y=15, so that part spans rows 5 to 15.
					g.drawString(label_, MARGIN+image_.getWidth()+text_gap_, (h+g.getFont().getBaselinePosition())/2, Graphics.LEFT|Graphics.BASELINE);
				}
				else {
					g.drawString(label_, MARGIN, (h+g.getFont().getBaselinePosition())/2, Graphics.LEFT|Graphics.BASELINE);
					g.drawImage(image_, MARGIN+g.getFont().stringWidth(label_)+text_gap_, h/2, Graphics.LEFT|Graphics.VCENTER);
				}
				break;
			case Graphics.RIGHT:
				if (text_position_ == Graphics.LEFT) {
					g.drawImage(image_, w-MARGIN, h/2, Graphics.RIGHT|Graphics.VCENTER);
					// The text is right-anchored just left of the image, one gap away.
					g.drawString(label_, w-image_.getWidth()-text_gap_-MARGIN, (h+g.getFont().getBaselinePosition())/2, Graphics.RIGHT|Graphics.BASELINE);
				}
				else {
					g.drawString(label_, w-MARGIN, (h+g.getFont().getBaselinePosition())/2, Graphics.RIGHT|Graphics.BASELINE);
					g.drawImage(image_, w-g.getFont().stringWidth(label_)-text_gap_-MARGIN, h/2, Graphics.RIGHT|Graphics.VCENTER);
				}
				break;
			case Graphics.HCENTER:
				final int content_length;
				content_length = image_.getWidth()+g.getFont().stringWidth(label_)+text_gap_;
				// Centres the combined width: w=100 and content 54 give x=23, and both pieces are
				// then laid out left-anchored from there.
				final int x = (w-content_length)/2;
				if (text_position_ == Graphics.RIGHT) {
					g.drawImage(image_, x, h/2, Graphics.LEFT|Graphics.VCENTER);
					g.drawString(label_, x+image_.getWidth()+text_gap_, (h+g.getFont().getBaselinePosition())/2, Graphics.LEFT|Graphics.BASELINE);
				}
				else {
					g.drawString(label_, x, (h+g.getFont().getBaselinePosition())/2, Graphics.LEFT|Graphics.BASELINE);
					g.drawImage(image_, x+g.getFont().stringWidth(label_)+text_gap_, h/2, Graphics.LEFT|Graphics.VCENTER);
				}
				break;
			}
		}
		else if (image_ != null) {
			// The constructor sets LEFT and the setter accepts only these three values, so one
			// case always matches.
			switch(h_alignment_) {
			case Graphics.LEFT:
				g.drawImage(image_, MARGIN, h/2, Graphics.LEFT|Graphics.VCENTER);
				break;
			case Graphics.RIGHT:
				g.drawImage(image_, w-MARGIN, h/2, Graphics.RIGHT|Graphics.VCENTER);
				break;
			case Graphics.HCENTER:
				g.drawImage(image_, w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
				break;
			}
		}
		else if ((label_ != null) && (label_.length() != 0)) {
			switch(h_alignment_) {
			case Graphics.LEFT:
				g.drawString(label_, MARGIN, (h+g.getFont().getBaselinePosition())/2,Graphics.LEFT|Graphics.BASELINE);
				break;
			case Graphics.RIGHT:
				g.drawString(label_, w-MARGIN, (h+g.getFont().getBaselinePosition())/2, Graphics.RIGHT|Graphics.BASELINE);
				break;
			case Graphics.HCENTER:
				g.drawString(label_, w/2, (h+g.getFont().getBaselinePosition())/2, Graphics.HCENTER|Graphics.BASELINE);
				break;
			}
		}
		
		// Restored only when it was swapped at the start.
		if (font_ != null) {
			g.setFont(f);
		}
	}
}
