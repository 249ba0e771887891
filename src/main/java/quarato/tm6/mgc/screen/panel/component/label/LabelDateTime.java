/*
 * Shows a bound channel argument in a centered label as a date, a time, both, or an
 * hours:minutes:seconds duration. load reads the geometry, colors and argument ID from the project
 * stream, and init picks the font. start builds the date/time pattern from the application
 * settings, and updateData turns the argument's integer value into text on each refresh. Bits 8–11
 * of the flags (mask 0xf00) choose the display mode and bits 0–3 choose the font, so start must
 * run before updateData for the date modes to have a pattern.
 */
package quarato.tm6.mgc.screen.panel.component.label;

import quarato.tm6.mgc.application.Settings;
import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;
import quarato.tm6.mgc.util.text.DateTimeFormatter;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class LabelDateTime extends MwtLabel implements PanelComponent {
    private PanelInfo                   info_;                      /* panel data */
    /**
     * -1 means the label is unbound, and updateData then does nothing.
     */
    private int                         argument_binding_ = -1;     /* visualized argument ID */
    private int                         flags_;
    /**
     * Pattern built by start; it stays null until start runs, and for any mode other than the
     * three date/time ones.
     */
    private String                      format_;

    /**
     * Class constructor.
     */
    public LabelDateTime(PanelInfo info) {
        super.setHorizontalAlignment(Graphics.HCENTER);

        info_ = info;
    }

    public void load(ProjectInputStream in) throws Exception {
        /*x, y, cx, cy*/position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        /*Flags*/flags_ = in.readInt();
        /*Brush*/super.setBackgroundColor(RGB.bgr2rgb(in.readInt()));
        /*Outline color*/
        int  outline_color;
        // A border is added only when the outline color differs from the fill, so an outline equal
        // to the background draws nothing.
        if ((outline_color = RGB.bgr2rgb(in.readInt())) != super.getBackgroundColor()){
    		super.setBorder(new MwtLineBorder(outline_color));
        }

        /*Text color*/super.setForegroundColor(RGB.bgr2rgb(in.readInt()));
        /*lDataLabelID*/argument_binding_ = in.readInt();
    }

    public void init() {
        // The low four bits of the flags give the font index; for example, flags 0x102 select font
        // 2 and date-only mode.
        super.setFont(info_.font_manager_.getFont(flags_ & 0xf));
    }

    public void fini() {
        info_ = null;
        super.fini();
    }

    public void start() {
        Settings settings;

        settings = new Settings();
        // Mode 0 joins the date and time patterns with a space, 256 (0x100) uses the date only and
        // 512 (0x200) the time only; any other mode leaves format_ unchanged.
        switch (flags_ & 0xf00){
        case 0:
            format_ = settings.getDateFormat() + " " + settings.getTimeFormat();
            break;

        case 256:
            format_ = settings.getDateFormat();
            break;

        case 512:
            format_ = settings.getTimeFormat();
            break;
        }
    }

    public void stop() {
        // A null current text is always replaced, so the next updateData shows whatever it
        // computes.
        setText(null);
    }

    public void updateData() {
        if (argument_binding_ != -1){
            ChannelArgument  arg;
            OxpVariant       value = null;
            String           text = null;

            arg = info_.argument_manager_.getArgument(argument_binding_);
            if ((arg != null) && arg.isInputValid())
                value = arg.getInput();

            if (value != null){
                switch (flags_ & 0xf00){
                case 0:
                case 256:
                case 512:
                    Calendar  calendar;

                    calendar = Calendar.getInstance();
                    // The value is read as seconds since the epoch; multiplying by the long 1000L
                    // gives milliseconds without int overflow.
                    calendar.setTime(new Date(1000L*value.getInt()));

                    text = DateTimeFormatter.toString(calendar, format_);
                    break;

                case 768:
                    /* value is a duration in seconds */
                    int       seconds, hours, minutes;

                    // Example: 3725 seconds gives 1 hour with 125 left, then 2 minutes and 5
                    // seconds, shown as "1:02:05"; hours are neither padded nor capped at 24.
                    seconds = value.getInt();
                    hours = seconds/3600;
                    seconds = seconds%3600;
                    minutes = seconds/60;
                    seconds = seconds%60;

                    text = String.valueOf(hours) + ":" + (minutes>=10 ? "" : "0") + String.valueOf(minutes) + ":" + (seconds>=10 ? "" : "0") + String.valueOf(seconds);
                    break;
                }
            }

            // The label changes when it is empty or the new text differs; a null result (invalid
            // argument or unhandled mode) keeps the last value on screen.
            if ((super.getText() == null) || ((text != null) && (super.getText().compareTo(text) != 0)))
                super.setText(text);
        }
    }
}
