/*
 * Base for panel shapes whose fill color follows a bound channel argument. load reads the
 * geometry, colors, argument ID, orientation and an animation-specific parameter. updateData
 * compares the argument's value with that parameter, stores the chosen fill in active_color_ and
 * repaints on a change; subclasses paint with getColor. In range mode, ranges marked as blinking
 * are animated by a BLINKER task on the panel's shared timer, which swaps each second between the
 * range's main and blink colors. The task runs only between start and stop, while the shape is
 * visible.
 */
package quarato.tm6.mgc.screen.panel.component.shape;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import java.util.TimerTask;

class ShapeBase extends MwtComponent implements PanelComponent {
    /**
     * Animation type values as stored in the project stream; load rejects any other value.
     */
    protected static final int          ANIMATION_TYPE_EQ = 0;          //Equality
    protected static final int          ANIMATION_TYPE_GE = 1;          //Greater or equal
    protected static final int          ANIMATION_TYPE_AND = 2;         //Logic AND
    protected static final int          ANIMATION_TYPE_RANGE = 4;       //Colored ranges
    protected static final int          ANIMATION_TYPE_INTERVAL = 5;    //Interval

    protected static final int          ORIENTATION_UP = 0;             //Orientation UP
    protected static final int          ORIENTATION_DOWN = 1;           //Orientation DOWN
    protected static final int          ORIENTATION_LEFT = 3;           //Orientation LEFT
    protected static final int          ORIENTATION_RIGHT = 2;          //Orientation RIGHT

    /**
     * These share orientation_ with the four directions, so 0 and 1 read as up/down or
     * horizontal/vertical depending on the subclass.
     */
    protected static final int          ORIENTATION_HORIZONTAL = 0;     //Horizontal orientation
    protected static final int          ORIENTATION_VERTICAL = 1;       //Vertical orientation

    protected PanelInfo                 info_;
    protected int                       argument_binding_ = -1;
    protected int                       outline_color_;
    protected int                       orientation_ = ORIENTATION_UP;
    protected int                       animation_type_ = -1;           /* Animation type */
    protected Object                    animation_parameter_ = null;    /* Animation data */
    /**
     * Fill chosen by updateData or the blinker; -1 means none has been chosen yet, and getColor
     * then uses the background color.
     */
    protected int                       active_color_ = -1;
    /**
     * Index of the matched range in range mode, or -1 when none matched; it lets updateData tell a
     * newly entered blinking range from one the blinker is already animating.
     */
    protected int                       active_range_ = -1;
    protected BLINKER                   blinker_ = null;
    /**
     * Set by load when any range blinks; without it, startAnimation never schedules a blinker.
     */
    protected boolean                   start_animation_ = false;
    private boolean                     started_ = false;

    //if ANIMATION_TYPE_AND : Integer interpreted as mask
    //if ANIMATION_TYPE_EQ or ANIMATION_TYPE_GE : Float
    //if ANIMATION_TYPE_RANGE : INDICATION_RANGE[]
    //if ANIMATION_TYPE_INTERVAL : int[3] color table

    /**
     * Class constructor.
     */
    ShapeBase(PanelInfo info) {
        info_ = info;
        super.setOpaque(false);
    }

    public void load(ProjectInputStream in) throws Exception {
        /*x, y, cx, cy*/position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        /*AnimType*/animation_type_ = in.readInt();

        /*Brush*/super.setBackgroundColor(RGB.bgr2rgb(in.readInt()));

        /*Pen*/outline_color_ = RGB.bgr2rgb(in.readInt());

        /*Foreground color*/super.setForegroundColor(RGB.bgr2rgb(in.readInt()));
        /*lRecordNo*/argument_binding_ = in.readInt();
        orientation_ = in.readInt();

        switch (animation_type_){
        case ANIMATION_TYPE_GE:
        case ANIMATION_TYPE_EQ:
            // The four bytes after the parameter are skipped before the next field.
            animation_parameter_ = new Float(in.readFloat());
            in.skipBytes(4);
            break;

        case ANIMATION_TYPE_AND:
            animation_parameter_ = new Integer(in.readInt());
            in.skipBytes(4);
            break;

        case ANIMATION_TYPE_RANGE:
            int  range_num;

            range_num = in.readInt();
            // A count of zero leaves animation_parameter_ null, and updateData then keeps the
            // background color.
            if (range_num != 0){
                INDICATION_RANGE[]  ranges = new INDICATION_RANGE[range_num]; 

                for(int i = 0; i < range_num; ++i){
                    ranges[i] = new INDICATION_RANGE();
                    ranges[i].load(in);

                    if (ranges[i].use_blinking_)
                        start_animation_ = true;
                }
                animation_parameter_ = ranges;
            }
            break;

        case ANIMATION_TYPE_INTERVAL:
            int[]                   colors = new int[3];
            ChannelArgument         actual_arg, new_arg;

            colors[0] = RGB.bgr2rgb(in.readInt());
            colors[1] = RGB.bgr2rgb(in.readInt());
            colors[2] = RGB.bgr2rgb(in.readInt());
            
            animation_parameter_ = colors;
            
            /* bind to the state attribute of the same channel */
            if (argument_binding_ != -1){
                actual_arg = info_.argument_manager_.getArgument(argument_binding_);
                if (actual_arg != null){
                    new_arg = new ChannelArgument();
                    new_arg.setChannelID(actual_arg.getChannelID());
                    new_arg.setAttributeID(7);
                    new_arg.setDataType(5);
                    new_arg.setInput(new OxpVariant(0));
                    argument_binding_ = info_.argument_manager_.addArgument(new_arg);
                }
            }
            break;

        default:
            // An unknown type aborts the whole load with an exception.
            throw new Exception("ShapeBase: Unknown animation type");
        }
    }

    public void init() {
    }

    public void fini() {
        // The blinker is cancelled before the base cleanup so the timer stops repainting this
        // component.
        if (blinker_ != null){
            blinker_.cancel();
            blinker_ = null;
        }

        super.fini();
    }

    public void start() {
        started_ = true;
        startAnimation();
    }

    public void stop() {
        started_ = false;
        stopAnimation();
    }

    public void setVisible(boolean visible){
        // Hiding the shape cancels its blinker, and showing it again restarts one if start has
        // run.
        super.setVisible(visible);
        if (visible)
            startAnimation();
        else
            stopAnimation();
    }

    protected int  getColor() {
        // Subclasses paint with this, so the state color replaces the brush once updateData has
        // chosen one.
        return (active_color_ == -1) ? background_color_ : active_color_;
    }

    public void updateData() {
        if (argument_binding_ != -1){
            ChannelArgument  arg;

            arg = info_.argument_manager_.getArgument(argument_binding_);
            if ((arg != null) && arg.isInputValid()){
                OxpVariant  arg_value;

                arg_value = arg.getInput();
                if (arg_value != null){
                    int    new_color;

                    // For EQ, GE and AND, the background color marks the condition as met and the
                    // foreground color marks it as not met.
                    switch (animation_type_){
                    case ANIMATION_TYPE_EQ:
                        // The comparison is exact, with no tolerance.
                        if (arg_value.getFloat() == ((Float)animation_parameter_).floatValue())
                            new_color = super.getBackgroundColor();
                        else
                            new_color = super.getForegroundColor();
                        break;

                    case ANIMATION_TYPE_GE:
                        if (arg_value.getFloat() >= ((Float)animation_parameter_).floatValue())
                            new_color = super.getBackgroundColor();
                        else
                            new_color = super.getForegroundColor();
                        break;

                    case ANIMATION_TYPE_AND:
                        // Example: value 6 with mask 4 gives 4, which is non-zero, so the
                        // background color is used; mask 1 gives 0 and the foreground color.
                        if ((arg_value.getInt() & ((Integer)animation_parameter_).intValue()) != 0)
                            new_color = super.getBackgroundColor();
                        else
                            new_color = super.getForegroundColor();
                        break;

                    case ANIMATION_TYPE_RANGE:
                        INDICATION_RANGE[]  ranges;
                        float               value = arg_value.getFloat();
                        int                 active_range = -1;

                        new_color = super.getBackgroundColor();

                        if (animation_parameter_ != null){
                            ranges = (INDICATION_RANGE[])animation_parameter_;
                            // The first range whose bounds contain the value wins, with both
                            // bounds inclusive; if none matches, the background color stays.
                            // Example: ranges [0,10] and [10,20] with value 10 select the first.
                            for(int i = 0; i < ranges.length; ++i)
                                if ((value >= ranges[i].lower_bound_) && (value <= ranges[i].upper_bound_)){
                                    new_color = ranges[i].color_main_;
                                    active_range = i;
                                    break;
                                }

                            // If the same blinking range is still active, the method returns early
                            // so it does not overwrite the color the blinker is toggling. Entering
                            // a blinking range sets its main color once and leaves the swapping to
                            // the blinker.
                            if ((active_range != -1) && (ranges[active_range].use_blinking_ == true)){
                                if (active_range_ != active_range)  //blinker will do stuff
                                    active_range_ = active_range;
                                else
                                    return;
                            }else{
                                if (active_range_ != active_range)
                                    active_range_ = active_range;
                            }
                        }
                        break;

                    case ANIMATION_TYPE_INTERVAL:
                        //Выбор цвета из 4
						switch(arg_value.getInt()){
                        case  1:
                        case  2:
                            new_color = ((int[])animation_parameter_)[0];
                            break;

						case  3:
                        case  4:
                            new_color = ((int[])animation_parameter_)[1];
                            break;

						case  5:
                        case  6:
                            new_color = ((int[])animation_parameter_)[2];
                            break;

                        default:
                            new_color = super.getBackgroundColor();
                            break;
                        }
                        break;

                    default:
                        new_color = background_color_;
                        break;
                    }

                    // A repaint happens only for the first chosen color or a change, so an
                    // unchanged value costs no redraw.
                    if ((active_color_ == -1) || ((active_color_ != new_color))){
                        active_color_ = new_color;
                        super.repaint();
                    }
                }
            }
        }
    }

    private void startAnimation(){
        // Scheduling needs a blinking range, a prior start, visibility and no blinker already
        // running; the null check keeps a repeated start or setVisible(true) from adding a
        // duplicate task. The first swap comes after one second, and then one each second.
        if (start_animation_ && started_ && super.isVisible() && (blinker_ == null))
            info_.animation_timer_.scheduleAtFixedRate(blinker_ = new BLINKER(this), 1000, 1000);
    }

    private void stopAnimation(){
        if (blinker_ != null){
            blinker_.cancel();
            blinker_ = null;
        }
    }

    /**
     * Timer task that swaps the shape's fill; it runs on the timer's thread and reads the shape's
     * fields directly.
     */
    static class BLINKER extends TimerTask {
        final ShapeBase base_;

        BLINKER(ShapeBase base){
            base_ = base;
        }

        public void run() {
            if (base_.animation_type_ == ANIMATION_TYPE_RANGE){
                if (base_.animation_parameter_ != null){
                    INDICATION_RANGE[]  ranges;

                    ranges = (INDICATION_RANGE[])base_.animation_parameter_;
                    // Nothing changes while active_range_ is -1, out of bounds, or points at a
                    // range that does not blink.
                    if ((base_.active_range_ >= 0) && (base_.active_range_ < ranges.length) && (ranges[base_.active_range_].use_blinking_ == true)){

                        // Only the main color switches to the blink color; any other value,
                        // including -1, goes back to the main color.
                        if (base_.active_color_ == ranges[base_.active_range_].color_main_)
                            base_.active_color_ = ranges[base_.active_range_].color_blink_;
                        else
                            base_.active_color_ = ranges[base_.active_range_].color_main_;

                        base_.repaint();
                    }
                }
            }
        }
    }

    /**
     * One color band for range mode, read in this order: lower bound, upper bound, main color,
     * four skipped bytes, blink color, then a blinking flag that is on for any non-zero value.
     */
    class INDICATION_RANGE {
        float   lower_bound_;
        float   upper_bound_;
        int     color_main_;
        int     color_blink_;
        boolean use_blinking_;

        public void load(ProjectInputStream in) throws Exception {
            /* INDICATION_RANGE */
            lower_bound_ = in.readFloat();
            upper_bound_ = in.readFloat();
            color_main_ = RGB.bgr2rgb(in.readInt());
            in.skip(4);
            color_blink_ = RGB.bgr2rgb(in.readInt());
            use_blinking_ = in.readInt() != 0;
        }
    }
}
