package quarato.tm6.mgc.mwt;

import quarato.tm6.mgc.mwt.border.MwtBevelBorder;
import quarato.tm6.mgc.mwt.border.MwtCompoundBorder;
import quarato.tm6.mgc.mwt.border.MwtInsets;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.mwt.tools.MwtDimension;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An implementation of a button component.
 */
public class MwtButton extends MwtComponent {
    private static final int MARGIN = 2;
    private static final int DEFAULT_GAP = 4;
    /**
     * Overrides the base class default of the same name, so buttons start with their own fill
     * color rather than the component default.
     */
    public static final int DEFAULT_BACKGROUND = 0x00ece9d8;

    /**
     * These continue the base class flags 0x0001 to 0x0008, so button and component changes can be
     * ORed into one mask for fireStateChanged.
     */
    public final static int STATE_FLAG_PRESSED = 0x0010;
    public final static int STATE_FLAG_TOGGLED = 0x0020;

    Image image_;
    Image disabled_image_;
    String label_;
    int text_position_;
    int text_gap_;
    Font font_;
    boolean toggle_;
    boolean toggled_;
    boolean auto_toggle_;
    boolean pressed_;

    public MwtButton() {
        this(null, null);
    }

    public MwtButton(String label) {
        this(null, label);
    }

    public MwtButton(Image image) {
        this(image, null);
    }

    public MwtButton(Image image, String label) {
        traversable_ = true;
        image_ = image;
        label_ = label;
        // With RIGHT, paintComponent draws the image first and the label to its right.
        text_position_ = Graphics.RIGHT;
        text_gap_ = DEFAULT_GAP;
        background_color_ = DEFAULT_BACKGROUND;
        // adjustBorder flips the inner bevel between raised and lowered, so pressed and toggled looks
        // only work while the border keeps this shape.
        border_ = new MwtCompoundBorder(new MwtLineBorder(), new MwtBevelBorder());
        font_ = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        toggle_ = false;
        toggled_ = false;
        auto_toggle_ = false;
        pressed_ = false;
    }

    /**
     * Returns a reference to the primary image associated with this button,
     * if any.
     */
    public Image getImage() {
        return image_;
    }

    /**
     * Sets the primary image for this button.
     */
    public void setImage(Image image) {
        image_ = image;
        // This also drops a disabled image set explicitly. paintComponent then builds a grayscale
        // copy of the new image the next time it paints while disabled.
        disabled_image_ = null;
        repaint();
    }

    /**
     * Returns a reference to the disabled image associated with this button,
     * if any.
     */
    public Image getDisabledImage() {
        return disabled_image_;
    }

    /**
     * Sets the disabled image for this button.
     */
    public void setDisabledImage(Image image) {
        disabled_image_ = image;
        // The disabled image is drawn only while the button is disabled, so no repaint is needed
        // otherwise.
        if (!enabled_)
            repaint();
    }

    /**
     * Returns the text associated with this button.
     */
    public String getText() {
        // Returns a copy, or null when no label is set.
        return (label_ == null ? null : new String(label_));
    }

    /**
     * Sets the text for this button.
     */
    public void setText(String text) {
        label_ = text;
        repaint();
    }

    /**
     * Returns true if the button is automatically handled as a toggle button.
     */
    public boolean isToggle() {
        return toggle_;
    }

    /**
     * Set to true to make the button automatically handled as a toggle button.
     */
    public void setToggle(boolean toggle) {
        toggle_ = toggle;
        // Turning toggling off clears the toggled state without firing STATE_FLAG_TOGGLED.
        if (!toggle && toggled_) {
            toggled_ = false;
            adjustBorder();
            repaint();
        }
    }

    /**
     * Returns true if the button is set to have its toggled state
     * automatically toggle. This property only applies for toggle buttons.
     */
    public boolean isAutoToggle() {
        return auto_toggle_;
    }

    /**
     * Set to true to make the button automatically toggle. This only applies
     * for toggle buttons. Set to false to make the button not toggle on its
     * own. In this case, the button may be toggled by calling setToggled()
     * explicitly.
     */
    public void setAutoToggle(boolean auto_toggle) {
        auto_toggle_ = auto_toggle;
    }

    /**
     * Returns true if the button is currently toggled. This only applies for
     * toggle buttons.
     */
    public boolean isToggled() {
        return toggled_;
    }

    /**
     * Sets the toggled state of the button. This only applies for toggle
     * buttons.
     */
    public void setToggled(boolean toggled) {
        // Calls on a non-toggle button, or calls that leave the state as it is, fire nothing and
        // do not repaint.
        if (toggle_ && toggled_ != toggled) {
            toggled_ = toggled;
            fireStateChanged(STATE_FLAG_TOGGLED);
            adjustBorder();
            repaint();
        }
    }

    /**
     * Returns true if the button is currently in the pressed down state.
     */
    public boolean isPressed() {
        return pressed_;
    }

    /**
     * Returns the text position constant used for the button.
     */
    public int getTextPosition() {
        return text_position_;
    }

    /**
     * Sets the text position constant used for the button.
     * @param pos If a valid position constant is not passed in, the call
     *      does nothing.
     */
    public void setTextPosition(int pos) {
        // Only LEFT, RIGHT, TOP and BOTTOM are accepted, and any other value is silently ignored.
        // With LEFT the label sits left of the image, with RIGHT right of it, and with TOP above it.
        switch (pos) {
        case Graphics.LEFT:
        case Graphics.RIGHT:
        case Graphics.TOP:
        case Graphics.BOTTOM:
            text_position_ = pos;
            repaint();
            break;
        }
    }

    /**
     * Returns the desired gap used to separate the text and the image.
     */
    public int getTextGap() {
        return text_gap_;
    }

    /**
     * Sets the desired gap used to separate the text and the image.
     * @param gap The requested number of pixels for the gap. All negative
     *      values are clamped to zero (if this actually takes effect.)
     */
    public void setTextGap(int gap) {
        text_gap_ = Math.max(0, gap);
        repaint();
    }

    /**
     * Returns the font currently being used for displaying the text
     * associated with the button.
     */
    public Font getFont() {
        return font_;
    }

    /**
     * Sets the font to be used for displaying the text associated with the
     * button.
     */
    public void setFont(Font font) {
        // A null font is ignored, so font_ stays non-null after construction.
        if (font != null && font != font_) {
            font_ = font;
            repaint();
        }
    }

    /**
     * Returns the smallest recommended size for this button.
     */
    public MwtDimension getMinimumSize(MwtDimension d) {
        // A fixed 2 pixel margin on every side, plus the border insets, comes before the content.
        d.setSize(MARGIN * 2, MARGIN * 2);
        if (border_ != null) {
            MwtInsets insets = border_.getBorderInsets();
            d.setSize(d.getWidth() + insets.getLeft() +
                insets.getRight(),
                d.getHeight() + insets.getTop() +
                insets.getBottom());
        }
        // An empty label counts as no label. Example for positions LEFT or RIGHT: margins 4, insets 2 +
        // 2, image 16, label 30 and gap 4 give a width of 58.
        if (image_ != null && label_ != null && label_.length() > 0) {
            // Positions LEFT and RIGHT place text and image side by side
            if (text_position_ == Graphics.LEFT || text_position_ == Graphics.RIGHT)
                d.setSize(d.getWidth() + image_.getWidth() +
                    font_.stringWidth(label_) + text_gap_,
                    d.getHeight() + Math.max(image_.getHeight(),
                    font_.getBaselinePosition()));
            else
                d.setSize(d.getWidth() +
                    Math.max(image_.getWidth(), font_.stringWidth(label_)),
                    d.getHeight() + image_.getHeight() +
                    font_.getBaselinePosition() + text_gap_);
        }
        else if (image_ != null)
            d.setSize(d.getWidth() + image_.getWidth(),
                d.getHeight() + image_.getHeight());
        else if (label_ != null && label_.length() > 0)
            d.setSize(d.getWidth() + font_.stringWidth(label_),
                d.getHeight() + font_.getBaselinePosition());
        return d;
    }

    /**
     * Traverses the component in the given direction. If the button
     * already had the input focus before the call to this method, the input
     * focus is lost and this action will generate and dispatch a
     * STATE_FLAG_FOCUS_OWNER event for the button. The traversal also
     * causes a pressed button to become unpressed.
     */
    public boolean traverse(int dir) {
        // The direction is ignored. The first call takes focus and returns true. The next call
        // gives focus up and returns false so traversal moves on.
        if (!traversable_)
            return false;
        if (!focus_owner_) {
            focus_owner_ = true;
            fireStateChanged(STATE_FLAG_FOCUS_OWNER);
            return true;
        }
        else {
            int flags = STATE_FLAG_FOCUS_OWNER;
            // Leaving the button while the action key is held cancels the press without firing an
            // action.
            if (pressed_) {
                pressed_ = false;
                flags |= STATE_FLAG_PRESSED;
                adjustBorder();
            }
            focus_owner_ = false;
            fireStateChanged(flags);
            // Do not repaint here if the state changed only from focus:
            if (flags != STATE_FLAG_FOCUS_OWNER)
                repaint();
            return false;
        }
    }

    /**
     * Notifies the button that the action key is pressed. This generates
     * a STATE_FLAG_PRESSED state change for the button.
     */
    public void actionKeyPressed() {
        // Disabled buttons ignore the key, and a repeated press while already pressed fires
        // nothing.
        if (enabled_ && !pressed_) {
            pressed_ = true;
            fireStateChanged(STATE_FLAG_PRESSED);
            // The bevel must be switched before the repaint so the new look is drawn.
            adjustBorder();
            repaint();
        }
    }

    /**
     * Notifies the button that the action key is released. This generates
     * an action event and a STATE_FLAG_PRESSED state change for the button.
     */
    public void actionKeyReleased() {
        // A release without a matching press is ignored. If the button is disabled while held, the
        // release is ignored and pressed_ stays set.
        if (enabled_ && pressed_) {
            int flags = STATE_FLAG_PRESSED;
            pressed_ = false;
            if (toggle_ && auto_toggle_) {
                toggled_ = !toggled_;
                flags |= STATE_FLAG_TOGGLED;
            }
            // State is updated before listeners run, so action handlers already see the button
            // unpressed and the new toggled value. The action event fires before the state event.
            fireActionPerformed();
            fireStateChanged(flags);
            adjustBorder();
            repaint();
        }
    }

    /**
     * Only a compound border with a bevel inside is adjusted; any other border is left as set.
     */
    private void adjustBorder() {
        if (border_ != null && border_ instanceof MwtCompoundBorder) {
            MwtCompoundBorder c_border = (MwtCompoundBorder)border_;
            if (c_border.getInsideBorder() != null &&
                c_border.getInsideBorder() instanceof MwtBevelBorder) {
                MwtBevelBorder i_border =
                    (MwtBevelBorder)c_border.getInsideBorder();
                // Lowered while pressed or toggled, otherwise raised.
                i_border.setBevelType(pressed_ || toggled_ ? MwtBevelBorder.LOWERED : MwtBevelBorder.RAISED);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void paintComponent(Graphics g, int w, int h) {
        Font saved_font = null;
        Image image = null;

        if (font_ != null) {
            // The caller's font is saved here and restored at the end, so painting of later
            // components is not affected.
            saved_font = g.getFont();
            g.setFont(font_);
        }
        g.setColor(foreground_color_);
        // The grayscale copy is built at most once per image and cached in disabled_image_.
        if (image_ != null && !enabled_ && disabled_image_ == null) {
            try {
                int [] rgba_buffer =
                    new int[image_.getWidth() * image_.getHeight()];
                image_.getRGB(rgba_buffer, 0, image_.getWidth(), 0, 0,
                    image_.getWidth(), image_.getHeight());
                for (int i = 0; i < rgba_buffer.length; i++)
                    rgba_buffer[i] = RGB.grayscale(rgba_buffer[i]);
                // Passing true keeps the alpha channel, so transparent pixels stay transparent in
                // the grayscale copy.
                disabled_image_ = Image.createRGBImage(rgba_buffer,
                    image_.getWidth(), image_.getHeight(), true);
            }
            catch (OutOfMemoryError e) {
                // Not enough memory for a grayscale copy; leave it unset.
            }
        }
        // If the grayscale copy could not be made, image is null and a disabled button shows only
        // its label.
        image = enabled_ ? image_ : disabled_image_;

        if (image != null && label_ != null && label_.length() != 0) {
            switch (text_position_) {
            case Graphics.LEFT:
                {
                    int content_length = image.getWidth() +
                        g.getFont().stringWidth(label_) + text_gap_;
                    // Centres image, gap and label as one block. For example, w 100, image 16,
                    // label 40 and gap 4 give a block of 60, so x is 20.
                    int x = (w - content_length) / 2;
                    // Baseline at (h + ascent) / 2 centres the ascent vertically. For example, h
                    // 20 and baseline 12 give y 16, so the glyphs span rows 4 to 16.
                    g.drawString(label_, x, (h + g.getFont().
                        getBaselinePosition()) / 2,
                        Graphics.LEFT | Graphics.BASELINE);
                    g.drawImage(image, x + g.getFont().stringWidth(label_) +
                        text_gap_, h / 2, Graphics.LEFT | Graphics.VCENTER);
                }
                break;
            case Graphics.RIGHT:
                {
                    int content_length = image.getWidth() +
                        g.getFont().stringWidth(label_) + text_gap_;
                    int x = (w - content_length) / 2;
                    g.drawImage(image, x, h / 2,
                        Graphics.LEFT | Graphics.VCENTER);
                    g.drawString(label_, x + image.getWidth() + text_gap_,
                        (h + g.getFont().getBaselinePosition()) / 2,
                        Graphics.LEFT | Graphics.BASELINE);
                }
                break;
            case Graphics.TOP:
                {
                    int content_height = image.getHeight() +
                        g.getFont().getBaselinePosition() + text_gap_;
                    // y is the label baseline. The image starts text_gap_ below it, so the label
                    // is drawn above the image.
                    int y = (h - content_height) / 2 +
                        g.getFont().getBaselinePosition();
                    g.drawString(label_, w / 2, y,
                        Graphics.HCENTER | Graphics.BASELINE);
                    g.drawImage(image, w / 2, y + text_gap_,
                        Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case Graphics.BOTTOM:
                {
                    int content_height = image.getHeight() +
                        g.getFont().getBaselinePosition() + text_gap_;
                    // y is the image top; the label baseline comes text_gap_ below the image,
                    // so the label is drawn under it.
                    int y = (h - content_height) / 2;
                    g.drawImage(image, w / 2, y,
                        Graphics.HCENTER | Graphics.TOP);
		    g.drawString(label_, w / 2,
			y + image.getHeight() + text_gap_ + g.getFont().getBaselinePosition(),
			Graphics.HCENTER | Graphics.BASELINE);
                }
                break;
            }
        }
        else if (image != null)
            g.drawImage(image, w / 2, h / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        else if (label_ != null && label_.length() != 0)
            g.drawString(label_, w / 2, (h + g.getFont().getBaselinePosition()) / 2,
                Graphics.HCENTER | Graphics.BASELINE);
        if (font_ != null)
            g.setFont(saved_font);
    }
};
