/*
 * Shows a bound channel argument's value as text in a centered label, or a fixed caption when no
 * argument is bound. load reads the geometry, colors, argument ID and caption, and init picks the
 * font from the low four bits of the flags. updateData formats integers in decimal or hexadecimal,
 * and floating values with a digit count chosen by bits 8–11 of the flags. A bound label shows "0"
 * until the first valid value and again after stop.
 */
package quarato.tm6.mgc.screen.panel.component.label;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Graphics;

public class LabelText extends MwtLabel implements PanelComponent {
    private PanelInfo                   info_;                      /* panel data */
    private int                         argument_binding_ = -1;     /* visualized argument ID */
    private int                         flags_;

    /**
     * Class constructor.
     */
    public LabelText(PanelInfo info) {
        super.setHorizontalAlignment(Graphics.HCENTER);

        info_ = info;
    }

    public void load(ProjectInputStream in) throws Exception {
        /*x, y, cx, cy*/position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        /*Flags*/flags_ = in.readInt();
        /*Brush*/super.setBackgroundColor(RGB.bgr2rgb(in.readInt()));
        /*Outline color*/
        int  outline_color;
        if ((outline_color = RGB.bgr2rgb(in.readInt())) != super.getBackgroundColor()){
    		super.setBorder(new MwtLineBorder(outline_color));
        }
        /*Text color*/super.setForegroundColor(RGB.bgr2rgb(in.readInt()));
        /*lDataLabelID*/argument_binding_ = in.readInt();

        String label = in.readStringUCS2();
        // The caption is used only when unbound; a bound label starts at "0" and its caption is
        // discarded.
        super.setText((argument_binding_ == -1) ? label : "0");
    }

    public void init() {
        super.setFont(info_.font_manager_.getFont(flags_ & 0xf));
    }

    public void fini() {
        info_ = null;
        super.fini();
    }

    public void start() {
    }

    public void stop() {
        if (argument_binding_ != -1)
            super.setText("0");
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
                // The argument's declared data type, not the flags, decides between integer and
                // floating formatting; other data types leave text null.
                switch (arg.getDataType()){
                /* integer types */
                case ChannelArgument.DATA_TYPE_BOOL:
                case ChannelArgument.DATA_TYPE_CHAR:
                case ChannelArgument.DATA_TYPE_UCHAR:
                case ChannelArgument.DATA_TYPE_SHORT:
                case ChannelArgument.DATA_TYPE_USHORT:
                case ChannelArgument.DATA_TYPE_INT:
                case ChannelArgument.DATA_TYPE_UINT:
                    // Mode 1024 (0x400) prints integers in base 16 without a prefix, for example
                    // 255 as "ff"; every other mode uses base 10.
                    text = Integer.toString(value.getInt(), (flags_ & 0xf00) == 1024 ? 16 : 10);
                    break;

                /* floating point types */
                case ChannelArgument.DATA_TYPE_FLOAT:
                case ChannelArgument.DATA_TYPE_DOUBLE:
                    int  decimal_point_idx;

                    text = Double.toString(value.getDouble());
                    // Text that Double.toString writes in exponent form is left whole, since
                    // cutting digits there would drop the exponent.
                    if ((text.indexOf('e') == -1) && (text.indexOf('E') == -1)){
                        decimal_point_idx = text.indexOf('.');
                        // Fractional digits are cut, not rounded: 1 for mode 256, 2 for 512 or
                        // 1536, 3 for 768 or 1280, and 4 for 1024; other modes keep them all.
                        // Example: 3.14159 in mode 512 has the point at index 1, so substring(0,
                        // 4) gives "3.14".
                        if (decimal_point_idx >= 0)
                            switch (flags_ & 0xf00){
                            case 256:
                                // Math.min keeps short values whole: "2.5" in mode 1024 would need
                                // index 6, but its length of 3 caps the cut.
                                text = text.substring(0, Math.min(text.length(), decimal_point_idx + 2));
                                break;

                            case 512:
                            case 1536:
                                text = text.substring(0, Math.min(text.length(), decimal_point_idx + 3));
                                break;

                            case 768:
                            case 1280:
                                text = text.substring(0, Math.min(text.length(), decimal_point_idx + 4));
                                break;

                            case 1024:
                                text = text.substring(0, Math.min(text.length(), decimal_point_idx + 5));
                                break;
                            }
                    }
                    break;
                }
            }

            // A null result never clears the label, so an invalid argument leaves the last value
            // shown.
            if ((super.getText() == null) || ((text != null) && (super.getText().compareTo(text) != 0)))
                super.setText(text);
        }
    }
}
