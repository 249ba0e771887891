/*
 * Draws the list of a trend's bound curves and moves through it: each row shows a visibility mark,
 * a sample of the curve's line or state colours, and a label built from the channel name and
 * attribute. The size methods derive the row height from the small font and the check images, and
 * every bounds or size change recomputes how many rows fit. Key traversal moves the active row and
 * scrolls the visible rows, and the action key toggles a curve's visibility. Both report changes
 * through fireStateChanged with the row index. init() recounts the bound curves and the other
 * methods use that cached count.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.border.MwtCompoundBorder;
import quarato.tm6.mgc.mwt.border.MwtInsets;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.tools.MwtDimension;
import quarato.tm6.mgc.mwt.tools.MwtRectangle;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.channel.ChannelBase;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A <code>TrendLegend</code> lists the curves of a trend.
 * It does't accept focus when there is no curve to
 * display.
 *
 */
class TrendLegend extends MwtComponent
{
    /**
     * Event source type
     */
    public static final int STATE_FLAG_ACTIVE_SCALE    = 0x10;
    /**
     * Event source type
     */
    public static final int STATE_FLAG_CURVE_VISIBILITY = 0x20;

    /**
     * The size of the curve sample drawn in each row; the state image is built at this size.
     */
    private static final int TREND_LEGEND_IMAGE_WIDTH    = 32;
    private static final int TREND_LEGEND_IMAGE_HEIGHT   = 8;

    private static final int COLOR_BACKGROUND        = 0xffffff;
    private static final int COLOR_FOREGROUND        = 0x000000;
    private static final int COLOR_ACTIVE_HILIGHT    = 0xc3d5fd;
    private static final int COLOR_INACTIVE_HILIGHT  = 0xece9d8;

    private TrendInfo info_;
    /**
     * The bound lines counted by init(); rows 0 to curve_number_ - 1 of trend_lines_ are the ones
     * listed.
     */
    private int   curve_number_ = 0;
    private int   active_scale_ = 0;
    private int   active_line_  = 0;
    /**
     * first_line_ is the top visible row and line_number_ is how many rows fit; line_height_ is
     * set by adjustLineHeight.
     */
    private int   first_line_  = 0;
    private int   line_height_ = 0;
    private int   line_number_ = 0;
    /**
     * The horizontal layout of a row: the mark at x_offset_visible_mark_, the curve sample at
     * x_offset_curve_ and the label at x_offset_label_.
     */
    private int   x_offset_visible_mark_ = TrendConst.TREND_SPACING;
    private int   x_offset_curve_        = 0;
    private int   x_offset_label_        = 0;
    private Image image_state_;
    private Image image_checked_;
    private Image image_unchecked_;

    TrendLegend(TrendInfo info)
    {
        setBackgroundColor(COLOR_BACKGROUND);
        traversable_ = true;

        info_ = info;
        image_checked_   = info_.panel_info_.project_info_.resource_manager_
                                .getImageSafe(117);
        image_unchecked_ = info_.panel_info_.project_info_.resource_manager_
                                .getImageSafe(118);
        // With a 12-pixel checked image, the sample starts at 4 + 12 + 4 = 20 and the label at 20
        // + 4 + 32 = 56; with no images they are 4 and 40.
        x_offset_curve_ = x_offset_visible_mark_;
        if (image_checked_ != null || image_unchecked_ != null)
        {
            x_offset_curve_ += Math.max((image_checked_ != null) ? image_checked_.getWidth() : 0,
                                        (image_unchecked_ != null) ? image_unchecked_.getWidth() : 0);
            x_offset_curve_ += TrendConst.TREND_SPACING;
        }
        x_offset_label_  = x_offset_curve_ + TrendConst.TREND_SPACING + TREND_LEGEND_IMAGE_WIDTH;

        // init dereferences info_.trend_def_.trend_lines_, so both must be set before
        // construction.
        init();
    }

    void    init()
    {
        curve_number_ = 0;
        active_scale_ = active_line_ = 0;
        first_line_   = 0;
        boolean state_curve_exist = false;
        // Only bound lines count as curves; the state image is needed only if one of them is a
        // state curve.
        for (int i = 0; i < info_.trend_def_.trend_lines_.length; ++i)
        {
            if (info_.trend_def_.trend_lines_[i].arg_binding_ != -1)
            {
                curve_number_ += 1;
                if (info_.trend_def_.trend_lines_[i].type_ == TrendLineDefinition.TYPE_STATE)
                    state_curve_exist = true;
            }
        }
        if (state_curve_exist)
        {
            // Once built, the state image is kept for as long as a state curve exists. With no
            // status colours there is nothing to fill it with, and the legend goes without it.
            if (image_state_ == null && info_.trend_def_.status_color_ != null && info_.trend_def_.status_color_.length > 0)
            {
                try
                {
                    // The image is split into one equal stripe per status colour. With 3 colours
                    // each stripe is 32 / 3 = 10 pixels and the image is 30 pixels wide, so
                    // integer division can leave it narrower than 32.
                    int state_width = TREND_LEGEND_IMAGE_WIDTH;
                    int state_element_width = TREND_LEGEND_IMAGE_WIDTH;
                    if (info_.trend_def_.status_color_ != null && info_.trend_def_.status_color_.length > 0)
                    {
                        state_element_width = TREND_LEGEND_IMAGE_WIDTH / info_.trend_def_.status_color_.length;
                        state_width = state_element_width * info_.trend_def_.status_color_.length;
                    }
                    int[] buffer = new int[state_width * TREND_LEGEND_IMAGE_HEIGHT];
                    // k walks the stripe starts and j each column of a stripe, and n walks that
                    // column's rows in steps of state_width because the buffer is row-major.
                    for (int k = 0, i = 0; k < state_width; k += state_element_width, ++i)
                        for (int l = 0, j = k; l < state_element_width; ++l, ++j)
                            for (int m = 0, n = j; m < TREND_LEGEND_IMAGE_HEIGHT; ++m, n += state_width)
                                buffer[n] = info_.trend_def_.status_color_[i];
                    // Alpha processing is off, so the pixels are drawn opaque.
                    image_state_ = Image.createRGBImage(buffer, state_width, TREND_LEGEND_IMAGE_HEIGHT, false);
                }
                catch (OutOfMemoryError e)
                {
                    // the legend is drawn without the state image
                }
            }
        }
        else
        {
            // With no state curve, any earlier image is dropped.
            image_state_ = null;
        }
    }

    /**
     * Drops the references to the info and images before the base class tear-down; info_ becomes
     * null, so the legend must not be sized or painted afterwards.
     */
    public void    fini()
    {
        info_ = null;
        image_state_ = null;
        image_checked_ = null;
        image_unchecked_ = null;
        super.fini();
    }

    public MwtDimension    getMinimumSize(MwtDimension d)
    {
        // Adds one row's size to the base class result. The width is the widest label plus the
        // sample, three spacings and the wider mark image (or the "*" width). The height is the
        // tallest of the sample, the font and the images, plus two spacings. With no curves the
        // base size is returned unchanged.
        super.getMinimumSize(d);
        if (curve_number_ == 0) return d;
        int line_width = 0;
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < info_.trend_def_.trend_lines_.length; ++i)
        {
            TrendLineDefinition tld = (TrendLineDefinition)info_.trend_def_.trend_lines_[i];
            // As in paintComponent, unbound lines and a missing channel table give no label.
            if (tld.arg_binding_ == -1 || info_.panel_info_.project_info_.rtm_ == null)
                continue;
            ChannelArgument arg = info_.panel_info_.argument_manager_.getArgument(tld.arg_binding_);
            // The channel looked up here is used without a null check, so each bound argument's
            // channel must be in the runtime's table.
            ChannelBase     channel = (ChannelBase)info_.panel_info_.project_info_.rtm_
                                                        .getChannelTable().get(arg.getChannelID());
            String  label = channel.getName() + "." + arg.getAttributeID();
            line_width = Math.max(line_width, f.stringWidth(label));
        }
        line_width += TREND_LEGEND_IMAGE_WIDTH + 3 * TrendConst.TREND_SPACING;
        if (image_checked_ != null || image_unchecked_  != null)
        {
            if (image_checked_ != null && image_unchecked_ != null)
                line_width += Math.max(image_checked_.getWidth(), image_unchecked_.getWidth());
            else if (image_checked_ != null)
                line_width += Math.max(image_checked_.getWidth(), f.stringWidth("*"));
            else
                line_width += Math.max(f.stringWidth("*"), image_unchecked_.getWidth());
        }
        else
        {
            line_width += f.stringWidth("*");
        }

        int line_height = Math.max(TREND_LEGEND_IMAGE_HEIGHT, f.getHeight());
        if (image_checked_ != null)
            line_height = Math.max(line_height, image_checked_.getHeight());
        if (image_unchecked_ != null)
            line_height = Math.max(line_height, image_unchecked_.getHeight());
        line_height += 2 * TrendConst.TREND_SPACING;

        d.setSize(d.getWidth() + line_width, d.getHeight() + line_height);
        return d;
    }

    public MwtDimension     getPreferredSize(MwtDimension d)
    {
        // Scales the one-row inner height by every entry of trend_lines_, bound or not, and keeps
        // the insets once: a 20-pixel minimum with 1-pixel top and bottom insets and 3 lines gives
        // 18 * 3 + 2 = 56.
        getMinimumSize(d);
        if (curve_number_ == 0) return d;
        MwtInsets insets = super.getInsets();
        d.setHeight((d.getHeight() - insets.getTop() - insets.getBottom()) * info_.trend_def_.trend_lines_.length
                    + insets.getTop() + insets.getBottom());
        return d;
    }

    public void    setBounds(MwtRectangle r)
    {
        // Each bounds or size setter recomputes the rows for the new height.
        super.setBounds(r);
        adjustLineHeight(r.getHeight());
    }

    public void    setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        adjustLineHeight(h);
    }

    public void    setSize(MwtDimension d)
    {
        super.setSize(d);
        adjustLineHeight(d.getHeight());
    }

    public void    setSize(int w, int h)
    {
        super.setSize(w, h);
        adjustLineHeight(h);
    }

    /**
     * Recomputes the natural row height, then fits rows: with a 20-pixel row, h = 110 gives 5 rows
     * and stretches each row to 22 so the rows fill the height. When h is less than one row,
     * line_number_ is 0 and only the background is drawn.
     */
    private void    adjustLineHeight(int h)
    {
        line_height_ = Math.max(TREND_LEGEND_IMAGE_HEIGHT, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight());
        if (image_checked_ != null)
            line_height_ = Math.max(line_height_, image_checked_.getHeight());
        if (image_unchecked_ != null)
            line_height_ = Math.max(line_height_, image_unchecked_.getHeight());
        line_height_ += 2 * TrendConst.TREND_SPACING;

        line_number_ = h / line_height_;
        if (line_number_ > 0)
            line_height_ = h / line_number_; // normalize v offset
    }

    public void    actionKeyReleased()
    {
        if (curve_number_ == 0) return;
        // Toggles the active curve's visibility and passes its row index to the listeners.
        TrendLineDefinition tld = info_.trend_def_.trend_lines_[active_line_];
        tld.visible_ = !tld.visible_;
        fireStateChanged(STATE_FLAG_CURVE_VISIBILITY, new Integer(active_line_));
        repaint();
    }

    /**
     * The first call takes focus and recolors the parent's inner border. Later calls move the
     * selection down and up, wrapping at the ends, and any other direction gives up focus and
     * returns false. The parent border must be a compound border with a line border inside, or the
     * casts fail.
     */
    public boolean    traverse(int dir)
    {
        // An empty legend never takes focus.
        if (curve_number_ == 0)
            return false;
        if (!focus_owner_)
        {
            focus_owner_ = true;
            ((MwtLineBorder)((MwtCompoundBorder)getParent().getBorder()).getInsideBorder())
                .setColor(info_.panel_info_.focus_color_);
            ensureLineVisible(active_line_);
            fireStateChanged(STATE_FLAG_FOCUS_OWNER);
            getParent().repaint();
            return true;
        }
        switch(dir)
        {
            case Canvas.DOWN:
            {
                // Moving down past the last curve wraps to the first. Landing on an analog line
                // also makes it the active scale, e.g. moving from a digital row 2 to an analog
                // row 3 fires STATE_FLAG_ACTIVE_SCALE with 3.
                if (++active_line_  >= curve_number_)
                    active_line_ = 0;
                if (info_.trend_def_.trend_lines_[active_line_].type_ == TrendLineDefinition.TYPE_VALUE_ANALOG &&
                    active_scale_ != active_line_)
                {
                    active_scale_ = active_line_;
                    fireStateChanged(STATE_FLAG_ACTIVE_SCALE, new Integer(active_line_));
                }
                ensureLineVisible(active_line_);
                repaint();
                return true;
            }
            case Canvas.UP:
                // Moving up from row 0 wraps to the last curve, with the same active-scale rule as
                // moving down.
                if (--active_line_  < 0)
                    active_line_ = curve_number_ - 1;
                if (info_.trend_def_.trend_lines_[active_line_].type_ == TrendLineDefinition.TYPE_VALUE_ANALOG &&
                    active_scale_ != active_line_)
                {
                    active_scale_ = active_line_;
                    fireStateChanged(STATE_FLAG_ACTIVE_SCALE, new Integer(active_line_));
                }
                ensureLineVisible(active_line_);
                getParent().repaint();
                return true;
            // Left, right or any other direction gives focus back and restores the plain border
            // colour.
            default:
            {
                focus_owner_ = false;
                ((MwtLineBorder)((MwtCompoundBorder)getParent().getBorder()).getInsideBorder())
                    .setColor(COLOR_FOREGROUND);
                fireStateChanged(STATE_FLAG_FOCUS_OWNER);
                getParent().repaint();
                return false;
            }
        }
    }

    void    ensureLineVisible(int line)
    {
        if (line < first_line_)
        {
            first_line_ = line;
            repaint();
        }
        else if (line >= first_line_ + line_number_)
        {
            first_line_ = line - line_number_ + 1;
            repaint();
        }
    }

    protected void paintComponent(Graphics g, int w, int h)
    {
        // Separator lines
        g.setColor(COLOR_FOREGROUND);
        // Separators are drawn between the rows that fit, even when there are no curves.
        for(int i = 1, y = line_height_; i < line_number_; ++i, y += line_height_)
            g.drawLine(1, y, w - 1, y);

        if (curve_number_ == 0) return;

        // Rows are drawn from first_line_ until the space or the curves run out.
        for(int i = 0, j = first_line_, y = 0; i < line_number_ && j < curve_number_; ++i, ++j, y += line_height_)
        {
            TrendLineDefinition tld = info_.trend_def_.trend_lines_[j];
            if (j == active_line_)
            {
                // The active row's highlight colour shows whether the legend has focus.
                g.setColor((focus_owner_) ? COLOR_ACTIVE_HILIGHT : COLOR_INACTIVE_HILIGHT);
                g.fillRect(1, y + 1, w - 1, line_height_ - 1);
            }
            // A visible curve shows the checked image, or "*" when that image is missing; a hidden
            // curve shows the unchecked image if there is one.
            if (tld.visible_)
            {
                if (image_checked_ != null)
                    g.drawImage(image_checked_, x_offset_visible_mark_, y + line_height_ / 2,
                                Graphics.VCENTER | Graphics.LEFT);
                else
                    g.drawString("*", x_offset_label_, y + (line_height_ + g.getFont().getBaselinePosition()) / 2,
                                 Graphics.BASELINE | Graphics.LEFT);
            }
            else if (image_unchecked_ != null)
            {
                g.drawImage(image_unchecked_, x_offset_visible_mark_, y + line_height_ / 2,
                            Graphics.VCENTER | Graphics.LEFT);
            }

            // Value curves show a line in their colour, and state curves show the stripe image if
            // init was able to build it.
            if (tld.type_ != TrendLineDefinition.TYPE_STATE)
            {
                g.setColor(tld.color_);
                g.drawLine(x_offset_curve_, y + line_height_ / 2, x_offset_curve_ + TREND_LEGEND_IMAGE_WIDTH, y + line_height_ / 2);
            }
            else if (image_state_ != null)
            {
                g.drawImage(image_state_, x_offset_curve_, y + line_height_ / 2,
                            Graphics.VCENTER | Graphics.LEFT);
            }

            g.setColor(COLOR_FOREGROUND);
            // A label needs both a binding and the runtime's channel table, and it reads channel
            // name, a dot, then the attribute id.
            if (tld.arg_binding_ != -1 && info_.panel_info_.project_info_.rtm_ != null)
            {
                ChannelArgument arg = info_.panel_info_.argument_manager_.getArgument(tld.arg_binding_);
                ChannelBase     channel = (ChannelBase)info_.panel_info_.project_info_.rtm_
                                                            .getChannelTable().get(arg.getChannelID());
                String  label = channel.getName() + "." + arg.getAttributeID();
                g.drawString(label, x_offset_label_, y + (line_height_ + g.getFont().getBaselinePosition()) / 2,
                                 Graphics.BASELINE | Graphics.LEFT);
            }
        }
    }
}
