package quarato.tm6.mgc.screen.panel.component.chart.bar;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Graphics;

/**
 * Bar chart: a bar rising from the bottom, as high as the bound value stands between the minimum
 * (empty) and the maximum (full). Record, every value little-endian:
 * <pre>
 * int left, top, right, bottom   position rectangle
 * int flags           not used
 * int brush           background colour (BGR)
 * int outline         outline colour (BGR), no border when equal to the brush
 * int bar colour      (BGR)
 * int argument        bound argument id, -1 for none
 * float minimum, float maximum
 * </pre>
 */
public class ChartBar extends MwtComponent implements PanelComponent {
    private PanelInfo                   info_;
    private int                         argument_binding_ = -1;
    private float                       minimum_;
    private float                       maximum_;
    private float                       value_;

    public ChartBar(PanelInfo info) {
        info_ = info;
    }

    public void load(ProjectInputStream in) throws Exception {
        /*x, y, cx, cy*/position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        /*Flags*/in.readInt();
        /*Brush*/super.setBackgroundColor(RGB.bgr2rgb(in.readInt()));
        /*Outline color*/
        int  outline_color;
        if ((outline_color = RGB.bgr2rgb(in.readInt())) != super.getBackgroundColor())
            super.setBorder(new MwtLineBorder(outline_color));
        /*Bar color*/super.setForegroundColor(RGB.bgr2rgb(in.readInt()));
        argument_binding_ = in.readInt();
        minimum_ = in.readFloat();
        maximum_ = in.readFloat();
        value_ = minimum_;
    }

    public void init() {
    }

    public void fini() {
        info_ = null;
        super.fini();
    }

    public void start() {
    }

    /**
     * The bar empties, as bound labels go back to "0".
     */
    public void stop() {
        setValue(minimum_);
    }

    public void updateData() {
        if (argument_binding_ != -1) {
            ChannelArgument  arg = info_.argument_manager_.getArgument(argument_binding_);
            OxpVariant       value;

            if ((arg != null) && arg.isInputValid() && (value = arg.getInput()) != null)
                setValue(value.getFloat());
        }
    }

    /**
     * Height of the bar in a content area h pixels high, clipped to 0..h.
     */
    int getBarHeight(int h) {
        if (maximum_ <= minimum_)
            return 0;
        int bar = (int)((value_ - minimum_) * h / (maximum_ - minimum_));
        return Math.max(0, Math.min(h, bar));
    }

    private void setValue(float value) {
        if (value != value_) {
            value_ = value;
            repaint();
        }
    }

    protected void paintComponent(Graphics g, int w, int h) {
        int bar = getBarHeight(h);
        g.setColor(foreground_color_);
        g.fillRect(0, h - bar, w, bar);
    }
}
