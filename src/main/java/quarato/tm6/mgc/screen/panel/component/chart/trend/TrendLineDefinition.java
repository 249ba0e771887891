/*
 * Describes one curve of a trend: the bound argument, pen styles, width, mark, value range and
 * colour, read from the project stream in a fixed order. The stream constructor normalises what it
 * reads and then calls setupType to derive the curve type through the argument manager. The copy
 * constructor copies the stored fields but not type_ or visible_, so a copy starts as TYPE_INVALID
 * and visible until setupType is called on it.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.application.interfaces.ArgumentAccessManager;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;

class TrendLineDefinition
{
    static final int    TYPE_INVALID = -1;
    static final int    TYPE_STATE       = 0;
    static final int    TYPE_VALUE_ANALOG = 1;
    static final int    TYPE_VALUE_DIGITAL = 2;

    int     arg_binding_;
    int     type_modifier_;
    int     type_ = TYPE_INVALID;
    int     valid_pen_style_;
    int     invalid_pen_style_;
    int     manual_pen_style_;
    int     invalid_manual_pen_style_;
    int     line_width_;
    int     mark_style_;
    float   y_min_;
    float   y_max_;
    int     color_;
    boolean visible_ = true;

    TrendLineDefinition(TrendLineDefinition tld)
    {
        arg_binding_    = tld.arg_binding_;
        type_modifier_  = tld.type_modifier_;
        valid_pen_style_   = tld.valid_pen_style_;
        invalid_pen_style_ = tld.invalid_pen_style_;
        manual_pen_style_           = tld.manual_pen_style_;
        invalid_manual_pen_style_   = tld.invalid_manual_pen_style_;
        line_width_ = tld.line_width_;
        mark_style_ = tld.mark_style_;
        y_min_      = tld.y_min_;
        y_max_      = tld.y_max_;
        color_      = tld.color_;
    }

    TrendLineDefinition(ProjectInputStream in, ArgumentAccessManager argument_manager) throws IOException
    {
        arg_binding_    = in.readInt();
        color_          = RGB.bgr2rgb(in.readInt());
        valid_pen_style_= (in.readInt() == 0) ? TrendConst.PEN_STYLE_SOLID : TrendConst.PEN_STYLE_DASH;
        line_width_     = Math.max(1, in.readInt());
        // The mark style is clamped to 0..4, so 7 becomes 4 and -2 becomes 0.
        mark_style_     = Math.min(Math.max(in.readInt(), TrendConst.MARK_NO),TrendConst.TREND_MARK_SIZE - 1);
        int string_len;
        // The length-prefixed string is skipped at two bytes per char.
        if ((string_len = in.readInt()) > 0)
            in.skipBytes(string_len * 2);
        invalid_pen_style_ = (in.readInt() == 0) ? TrendConst.PEN_STYLE_SOLID : TrendConst.PEN_STYLE_DASH;
        manual_pen_style_ = (in.readInt() == 0 ) ? TrendConst.PEN_STYLE_SOLID : TrendConst.PEN_STYLE_DASH;
        invalid_manual_pen_style_ = (in.readInt() == 0 ) ? TrendConst.PEN_STYLE_SOLID : TrendConst.PEN_STYLE_DASH;
        y_min_          = in.readFloat();
        y_max_          = in.readFloat();
        // Bounds given in reverse are swapped so that y_min_ <= y_max_; 10 and 0 become 0 and 10.
        if (y_max_ < y_min_)
        {
            float tmp = y_max_;
            y_max_ = y_min_;
            y_min_ = tmp;
        }
        in.skipBytes(4);
        type_modifier_  = in.readInt();
        // For a bound line, setupType calls getArgument on argument_manager, so the manager must
        // be non-null.
        setupType(argument_manager);
    }

    /**
     * Builds the result with the copy constructor instead of super.clone, so it has the default
     * type_ and visible_.
     */
    public Object clone()
    {
        return new TrendLineDefinition(this);
    }

    /**
     * Unbound lines, and bindings the manager cannot resolve, get TYPE_INVALID. A type_modifier_
     * other than TYPE_STATE yields TYPE_STATE. A modifier equal to TYPE_STATE yields analog for
     * float and double data and digital for every other type.
     */
    public void    setupType(ArgumentAccessManager argument_manager)
    {
        if (arg_binding_ == -1)
        {
            type_ = TYPE_INVALID;
        }
        else
        {
            ChannelArgument arg = argument_manager.getArgument(arg_binding_);
            if (arg == null) type_ = TYPE_INVALID;
            else if (type_modifier_ != TrendLineDefinition.TYPE_STATE) type_ = TrendLineDefinition.TYPE_STATE;
            else
            {
                switch(arg.getDataType())
                {
                    case ChannelArgument.DATA_TYPE_FLOAT:
                    case ChannelArgument.DATA_TYPE_DOUBLE:
                        type_ = TrendLineDefinition.TYPE_VALUE_ANALOG;
                        break;
                    default:
                        type_ = TrendLineDefinition.TYPE_VALUE_DIGITAL;
                }
            }
        }

    }
}
