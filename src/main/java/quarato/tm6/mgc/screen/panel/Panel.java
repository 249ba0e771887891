/*
 * Builds a canvas screen from a binary panel description and routes input, painting and data
 * refresh to the components it creates. The constructor links a shared PanelInfo to the project
 * and to this canvas, which serves both as font lookup and as accessor for the channel's argument
 * table. init then reads the header, components, background image, fonts, images and animations in
 * stream order into a PanelRootContainer. After that, start, stop, updateData, paint and the key
 * and visibility callbacks forward to the container, and fini drops it and cancels the animation
 * timer. Every forwarding method checks the container for null, so calls before init or after fini
 * do nothing or fall through to the Canvas defaults.
 */
package quarato.tm6.mgc.screen.panel;

import quarato.tm6.mgc.application.ProjectInfo;
import quarato.tm6.mgc.application.interfaces.ArgumentAccessManager;
import quarato.tm6.mgc.application.interfaces.FontManager;
import quarato.tm6.mgc.application.interfaces.Logger;
import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.channel.ChannelBase;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.component.animation.Animation;
import quarato.tm6.mgc.screen.panel.component.animation.Indicator3D;
import quarato.tm6.mgc.screen.panel.component.button.ButtonImage;
import quarato.tm6.mgc.screen.panel.component.button.ButtonText;
import quarato.tm6.mgc.screen.panel.component.chart.bar.ChartBar;
import quarato.tm6.mgc.screen.panel.component.chart.trend.ChartTrend;
import quarato.tm6.mgc.screen.panel.component.image.DynamicImage;
import quarato.tm6.mgc.screen.panel.component.input.InputText;
import quarato.tm6.mgc.screen.panel.component.label.LabelDateTime;
import quarato.tm6.mgc.screen.panel.component.label.LabelText;
import quarato.tm6.mgc.screen.panel.component.shape.ShapeArrow;
import quarato.tm6.mgc.screen.panel.component.shape.ShapeBalloon;
import quarato.tm6.mgc.screen.panel.component.shape.ShapeEllipse;
import quarato.tm6.mgc.screen.panel.component.shape.ShapeRectangle;
import quarato.tm6.mgc.screen.panel.component.shape.ShapeTriangle;
import quarato.tm6.mgc.screen.panel.component.shape.ShapeValve;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Panel extends Canvas
                   implements FontManager, ArgumentAccessManager
{
    /**
     * Component type codes as read from the stream in init; each code maps to one component class,
     * and both trend codes build a ChartTrend. A code not listed here makes init fail.
     */
    static final int EM_TEXT =            0;
    static final int EM_HISTO =           1;
    static final int EM_BAR =             2;
    static final int EM_TREUG =           3;
    static final int EM_ARROW =           4;
    static final int EM_BMP =             5;
    static final int EM_ELLIPSE =         9;
    static final int EM_KLAPAN =         10;
    static final int EM_BALLON =         11;
    static final int EM_DATATIME =       20;
    static final int EM_TREND =          21;
    static final int EM_TREND_M =       160;
    static final int EM_INDICATOR_3D =   14;
    static final int EM_ANIMATION =      15;
    static final int EM_BUTTON_DIR_TXT = 134;
    static final int EM_BUTTON_XOR_TXT = 135;
    static final int EM_BUTTON_GOTO_TXT = 136;
    static final int EM_BUTTON_GOTO_BMP = 143;
    static final int EM_BUTTON_DIR_BMP = 141;
    static final int EM_BUTTON_XOR_BMP = 142;
    static final int EM_BUTTON_GE_BMP = 144;
    static final int EM_INPUT_TEXT = 146;
    

    /**
     * Bounds applied to the animation timeout read in init: a stored 50 becomes 100 and a stored
     * 900 becomes 500.
     */
    static final int ANIMATION_MIN_TIMEOUT =  100; // ms
    static final int ANIMATION_MAX_TIMEOUT =  500; // ms

    /**
     * Owner of the argument table that the argument accessors index into and that addArgument
     * appends to.
     */
    private ChannelBase channel_; 

    /**
     * Shared state handed to every component; fini clears it.
     */
    private PanelInfo info_;

    private PanelRootContainer root_container_;

    /**
     * Two slots per font index: slot 2n holds the face and slot 2n+1 the size. Stays null if the
     * stream holds no fonts.
     */
    int font_descriptor_table_[];

    boolean started_ = false;

    /**
     * Registers this panel in the shared PanelInfo as both font and argument manager, so
     * components reach fonts and channel arguments through it; the title comes from a resource
     * string.
     */
    public Panel(ChannelBase channel, ProjectInfo project_info)
    {
        channel_ = channel;
        info_ = new PanelInfo();
        info_.project_info_ = project_info;
        info_.font_manager_ = this;
        info_.argument_manager_ = this;
        super.setTitle(info_.project_info_.resource_manager_.getStringSafe(1000));
    }

    /**
     * Returns the argument at that table position, or null for a negative or past-the-end id; the
     * bounds test keeps elementAt from throwing.
     */
    public ChannelArgument getArgument(int argument_id)
    {
        if (argument_id >= 0 && argument_id < channel_.getArgumentTable().size())
            return (ChannelArgument)channel_.getArgumentTable().elementAt(argument_id);
        else
            return null;
    }

    /**
     * Returns -1 for an id outside the table, otherwise the argument's data type.
     */
    public int getAgrumentDataType(int argument_id)
    {
        if (argument_id >= 0 && argument_id < channel_.getArgumentTable().size())
            return ((ChannelArgument)channel_.getArgumentTable().elementAt(argument_id)).getDataType();
        else
            return -1;
    }

    /**
     * Reads the argument's value through getInput; an out-of-range id gives null.
     */
    public OxpVariant getArgumentValue(int argument_id)
    {
        if (argument_id >= 0 && argument_id < channel_.getArgumentTable().size())
            return ((ChannelArgument)channel_.getArgumentTable().elementAt(argument_id)).getInput();
        else
            return null;
    }

    /**
     * Stores the value through setOutput; an out-of-range id is ignored without error.
     */
    public void setArgumentValue(int argument_id, OxpVariant value)
    {
        if (argument_id >= 0 && argument_id < channel_.getArgumentTable().size())
            ((ChannelArgument)channel_.getArgumentTable().elementAt(argument_id)).setOutput(value);
    }

    public int addArgument(ChannelArgument arg)
    {
        int arg_id;
        Vector args = channel_.getArgumentTable();
        // The new id is the table size before appending, so with three arguments already present
        // the added one gets id 3, which getArgument then finds.
        arg_id = args.size();
        args.addElement(arg);
        return arg_id;
    }

    public Font getFont(int idx)
    {
        // Each font takes two table slots, so index 1 reads slots 2 and 3.
        idx *= 2;
        // A missing table or out-of-range index falls back to the small plain proportional font.
        // The table length is always even, so an in-range idx also keeps idx+1 in range.
        if (font_descriptor_table_ == null ||
            idx < 0 ||
            idx >= font_descriptor_table_.length)
            return Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

        return Font.getFont(font_descriptor_table_[idx],Font.STYLE_PLAIN,font_descriptor_table_[idx+1]);
    }


    //----------------------------- Resource handlers -------------------------

    public Object addImage(int l_idx, int i_idx, Image image)
    {
        return null;
    }
    
    //-------------------------------------------------------------------------


    public boolean init(ProjectInputStream in, Logger logger)
    {
        // Reads the whole panel in one pass; returns false on an unknown component type or any
        // exception, and true once components are initialised and laid out.
        int i;
        int components_num;
        int resource_offset;
        int font_table_size;
        int image_table_size;

        try
        {
            // The container spans the whole canvas and stays hidden until showNotify makes it
            // visible.
            root_container_ = new PanelRootContainer(this);
            root_container_.setBounds(0,0,getWidth(),getHeight());
            root_container_.setVisible(false);

            // Skip unused data

            in.skipBytes(16);

            // Read main properties

            info_.category_ = in.readInt();
            // Clamped into 100..500 ms: a stored 20 gives 100, while 300 stays 300.
            info_.animation_timeout_ = Math.max(ANIMATION_MIN_TIMEOUT,Math.min(ANIMATION_MAX_TIMEOUT,in.readInt()));
            // Colors are stored in BGR order and converted before use.
            root_container_.setBackgroundColor(RGB.bgr2rgb(in.readInt()));
            info_.focus_color_ = RGB.bgr2rgb(in.readInt());
            // Absolute stream position of the resource section, jumped to once all component
            // records are read.
            resource_offset = in.readInt();
            components_num = in.readInt();

            // Read component list

            for (i=0;i<components_num;i++)
            {            
                // Each record starts with a type code that picks the component class; the
                // component then reads the rest of its own record from the stream.
                MwtComponent component = null;
                int component_type_id;

                component_type_id = in.readInt();

                switch (component_type_id)
                {
                case EM_TEXT:
                    component = new LabelText(info_);
                    break;
                case EM_HISTO:
                    component = new ChartBar(info_);
                    break;
                case EM_BAR:
                    component = new ShapeRectangle(info_);
                    break;
                case EM_TREUG:
                    component = new ShapeTriangle(info_);
                    break;
                case EM_ARROW:
                    component = new ShapeArrow(info_);
                    break;
                case EM_BMP:
                    component = new DynamicImage(info_);
                    break;
                case EM_ELLIPSE:
                    component = new ShapeEllipse(info_);
                    break;
                case EM_KLAPAN:
                    component = new ShapeValve(info_);
                    break;
                case EM_BALLON:
                    component = new ShapeBalloon(info_);
                    break;
                case EM_DATATIME:
                    component = new LabelDateTime(info_);
                    break;
                case EM_TREND:
                case EM_TREND_M:
                    component = new ChartTrend(info_);
                    break;
                case EM_INDICATOR_3D:
                    component = new Indicator3D(info_);
                    break;
                case EM_ANIMATION:
                    component = new Animation(info_);
                    break;
                case EM_BUTTON_DIR_TXT:
                    // Text and image buttons take a mode number chosen per type code; matching
                    // text and image codes pass the same number.
                    component = new ButtonText(info_,0);
                    break;
                case EM_BUTTON_XOR_TXT:
                    component = new ButtonText(info_,2);
                    break;
                case EM_BUTTON_GOTO_TXT:
                    component = new ButtonText(info_,3);
                    break;
                case EM_BUTTON_DIR_BMP:
                    component = new ButtonImage(info_,0);
                    break;
                case EM_BUTTON_XOR_BMP:
                    component = new ButtonImage(info_,2);
                    break;
                case EM_BUTTON_GOTO_BMP:
                    component = new ButtonImage(info_,3);
                    break;
                case EM_BUTTON_GE_BMP:
                    component = new ButtonImage(info_,1);
                    break;
                case EM_INPUT_TEXT:
                    component = new InputText(info_);
                    break;                        
                }
                // Panel has no record length to skip past, so an unknown code leaves the stream
                // unusable; init logs an error and stops.
                if (component == null)
                {
                    logger.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.project_info_.resource_manager_.getStringSafe(2100));
                    return false;
                }

                ((PanelComponent)component).load(in);

                // Components are added in stream order.
                root_container_.addComponent(component);
            }

            // Read resource section

            in.setPosition(resource_offset);

            // Read background image

            int background_image_size;
            // A size of zero means the panel has no background image.
            background_image_size = in.readInt();
            if (background_image_size != 0)
            {
                try
                {
                    Image background_image = null;
                    byte background_image_data[] = null;
                    // On allocation failure a warning is logged and the bytes are skipped below,
                    // so the font table is still read from the right position.
                    try { background_image_data = new byte[background_image_size]; } catch (OutOfMemoryError e) { background_image = null; logger.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.project_info_.resource_manager_.getStringSafe(2101)); }
                    if (background_image_data == null)
                        in.skipBytes(background_image_size);
                    else
                    {
                        in.readFully(background_image_data);
                        background_image = Image.createImage(background_image_data,0,background_image_data.length);
                        background_image_data = null;
                        if (background_image != null)
                        {
                            // Slot 0 holds the top-left pixel and slots 1..width hold the current
                            // row, so every pixel in the row can be compared with that first one.
                            int rgba_buffer[] = new int[background_image.getWidth()+1];
                            boolean use_background = false;
                            background_image.getRGB(rgba_buffer,0,background_image.getWidth(),0,0,1,1);
                            // Scans rows only until one pixel differs from the top-left one; a
                            // single-color image is dropped and the background color is shown
                            // instead.
                            for (i=0;!use_background && i<background_image.getHeight();i++)
                            {
                                background_image.getRGB(rgba_buffer,1,background_image.getWidth(),0,i,background_image.getWidth(),1);
                                for (int j=1;j<=background_image.getWidth();j++)
                                {
                                    if (rgba_buffer[0] != rgba_buffer[j])
                                    {
                                        use_background = true;
                                        break;
                                    }
                                }
                            }
                            if (use_background)
                                root_container_.setBackgroundImage(background_image);
                        }
                    }
                }
                catch (OutOfMemoryError e)
                {
                    // Running out of memory here only costs the background image; the rest of init
                    // carries on.
                    logger.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.project_info_.resource_manager_.getStringSafe(2101));
                }
            }
                        
            // Read font table

            font_table_size = in.readInt() * 2;
            // font_table_size already counts slots, two per font; zero leaves the table null so
            // getFont uses its default.
            if (font_table_size != 0)
            {
                font_descriptor_table_ = new int[font_table_size];
                for (i=0;i<font_table_size;i+=2)
                {
                    String font_name = in.readStringUCS2();
                    // The stored size is in points; scaling by 96/72 gives pixels, so 9 becomes 12
                    // and 10 becomes 13 after truncation.
                    int font_size = (int)(in.readInt() * 96.0 / 72.0);

                    // The pixel size is then replaced by a device size constant: at or below the
                    // small font's height gives SIZE_SMALL, at or above the large font's height
                    // gives SIZE_LARGE, anything between gives SIZE_MEDIUM.
                    int font_face = Font.FACE_PROPORTIONAL;
                    if (font_size <= Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight())
                        font_size = Font.SIZE_SMALL;
                    else if (font_size >= Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE).getHeight())
                        font_size = Font.SIZE_LARGE;
                    else
                        font_size = Font.SIZE_MEDIUM;
                    // Names starting with Courier get the monospace face; all others stay
                    // proportional.
                    if (font_name.startsWith("Courier"))
                        font_face = Font.FACE_MONOSPACE;
                    font_descriptor_table_[i] = font_face;
                    font_descriptor_table_[i+1] = font_size;
                }
            }
            
            // Read image table

            image_table_size = in.readInt();
            // Each entry holds library id, image id and byte size; the loop runs once per stored
            // entry.
            while (image_table_size--!=0)
            {
                try
                {
                    int library_id;
                    int image_id;
                    int image_size;

                    library_id = in.readInt();
                    image_id = in.readInt();
                    image_size = in.readInt();

                    // An empty entry registers nothing.
                    if (image_size == 0)
                        continue;

                    byte image_data[] = null;
                    // If the buffer cannot be allocated, the data is skipped so the next entry
                    // still starts at the right place.
                    try { image_data = new byte[image_size]; } catch (OutOfMemoryError e) { logger.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.project_info_.resource_manager_.getStringSafe(2102)); in.skipBytes(image_size);continue;}
                    in.readFully(image_data);
                    Image image = Image.createImage(image_data,0,image_data.length);
                    // Decoded images go into the project's resource library under their library
                    // and image ids.
                    if (image != null)
                        info_.project_info_.resource_library_.addImage(library_id,image_id,image);
                    image_data = null;
                    // Dropping the buffer and collecting after each image keeps peak memory low
                    // before the next allocation.
                    Runtime.getRuntime().gc();
                }
                catch (OutOfMemoryError e)
                {
                    logger.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.project_info_.resource_manager_.getStringSafe(2102));
                }
            }

            // Read animation table

            image_table_size = in.readInt();
            // Animation entries use the same layout and the same resource library as the image
            // table, with their own warning message.
            while (image_table_size--!=0)
            {
                try
                {
                    int library_id;
                    int image_id;
                    int image_size;

                    library_id = in.readInt();
                    image_id = in.readInt();
                    image_size = in.readInt();

                    if (image_size == 0)
                        continue;

                    byte image_data[] = null;
                    try { image_data = new byte[image_size]; }
                    catch (OutOfMemoryError e)
                    {
                        logger.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.project_info_.resource_manager_.getStringSafe(2103));
                        in.skipBytes(image_size);
                        continue;
                    }
                    in.readFully(image_data);
                    Image image = Image.createImage(image_data,0,image_data.length);
                    if (image != null)
                        info_.project_info_.resource_library_.addImage(library_id,image_id,image);
                    image_data = null;
                    Runtime.getRuntime().gc();
                }
                catch (OutOfMemoryError e)
                {
                    logger.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.project_info_.resource_manager_.getStringSafe(2103));
                }
            }

            // Init components

            root_container_.init();

            // Layout runs after every component has loaded its record and been initialised, with
            // all fonts and images already in place.
            root_container_.doLayout();

            return true;
        }
        catch (Exception e)
        {
            // Any exception, such as a truncated stream, makes init return false; the partly built
            // container is kept until fini.
            return false;
        }
    }

    /**
     * Releases the container and breaks the links held by the shared PanelInfo; each part is
     * null-checked, so a second call does nothing. Cancelling the timer discards its scheduled
     * animation tasks.
     */
    public void fini()
    {
        if (root_container_ != null)
        {
            root_container_.fini();
            root_container_ = null;
        }
        if (info_ != null)
        {
            if (info_.animation_timer_ != null)
            {
                info_.animation_timer_.cancel();
                info_.animation_timer_ = null;
            }
            info_.argument_manager_ = null;
            info_.font_manager_ = null;
            info_.project_info_ = null;
            info_ = null;
        }
        font_descriptor_table_ = null;
    }

    /**
     * The container starts every component and may move focus.
     */
    public void start()
    {
        if (root_container_ != null)
            root_container_.start();
    }

    /**
     * The container stops every component and clears focus.
     */
    public void stop()
    {
        if (root_container_ != null)
            root_container_.stop();
    }

    /**
     * Visibility follows whether the canvas is on screen; start only sets focus while the
     * container is visible.
     */
    protected void showNotify()
    {
        if (root_container_ != null)
            root_container_.setVisible(true);
    }

    protected void hideNotify()
    {
        if (root_container_ != null)
            root_container_.setVisible(false);
    }

    /**
     * Arrow game actions move focus between components and FIRE goes to the active one; any other
     * key, or any key once the container is gone, goes to the Canvas default.
     */
    protected void keyPressed(int key)
    {
        if (root_container_!=null)
        {
            int action_key = getGameAction(key);
            switch(action_key)
            {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.RIGHT:
            case Canvas.LEFT:
                root_container_.traverse(action_key);
                return;
            case Canvas.FIRE:
                root_container_.actionKeyPressed();
                return;
            }
        }
        super.keyPressed(key);
    }

    /**
     * Arrow releases are consumed with no effect so they never reach Canvas; only the FIRE release
     * is forwarded.
     */
    protected void keyReleased(int key)
    {
        if (root_container_ != null)
        {
            int action_key = getGameAction(key);
            switch(action_key)
            {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.RIGHT:
            case Canvas.LEFT:
                return;
            case Canvas.FIRE:
                root_container_.actionKeyReleased();
                return;
            }
        }
        super.keyReleased(key);
    }

    /**
     * Held arrows keep moving focus; a repeated FIRE is swallowed, so holding it does not call
     * actionKeyPressed again.
     */
    protected void keyRepeated(int key)
    {
        if (root_container_ != null)
        {
            int action_key = this.getGameAction(key);
            switch (action_key)
            {
                case Canvas.UP:
                case Canvas.DOWN:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    root_container_.traverse(action_key);
                    return;
                case Canvas.FIRE:
                    return;
            }
        }
        super.keyRepeated(key);
    }

    /**
     * Asks every component to refresh its data.
     */
    public void updateData()
    {
        if (root_container_ != null)
            root_container_.updateData();
    }

    /**
     * Painting is delegated entirely; before init or after fini the canvas is left unpainted.
     */
    protected void paint(Graphics g)
    {
        if (root_container_ != null)
            root_container_.paint(g);
    }
}
