/*
 * Shows a settings menu: picking one of its two entries opens either a connection form or a
 * date/time form with a shared Back command, and records which form is open in mode_ and
 * active_dialog_. When Back is pressed, commandAction copies the open form's current values into
 * the Settings object, detaches that form's item listener and shows the menu again. The connection
 * form offers a network/Bluetooth choice only when a local Bluetooth device can be obtained, and
 * shows the proxy fields only while network is chosen. The date/time form splits the stored date
 * format into three field selectors and a separator, then previews the current time in the edited
 * format. Other commands on the menu go to the listener given to setCommandListener.
 */
package quarato.tm6.mgc.screen.service;

import quarato.tm6.mgc.application.Settings;
import quarato.tm6.mgc.application.resources.ResourceManager;
import quarato.tm6.mgc.util.text.DateTimeFormatter;

import java.util.Calendar;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingsDialog extends List implements CommandListener
{
    //===========================================================     CLASSES

    private static class connectionSettingsDialog extends Form implements ItemStateListener
    {

        //---------------------------------------------------------     MEMBERS

        final SettingsDialog   owner_;

        /**
         * Stays null when Bluetooth is unavailable; the constructor and the Back handler both test
         * it to pick their branch.
         */
        ChoiceGroup            cg_connection_;
        /**
         * Only created together with cg_connection_, so it is only appended in the Bluetooth case.
         */
        Spacer                 proxy_spacer_;
        StringItem             proxy_settings_;
        TextField              proxy_addr_;
        TextField              proxy_port_;

        //---------------------------------------------------------     CONSTRUCTION

        connectionSettingsDialog(SettingsDialog dialog_, String title_)
        {
            super(title_);
            owner_ = dialog_;

            // Bluetooth counts as usable only if getLocalDevice returns a non-null device without
            // throwing; any exception, such as a missing stack, hides the connection choice.
            boolean bluetooth_acceptable = false;
            try
            {
                if(null != LocalDevice.getLocalDevice())
                    bluetooth_acceptable = true;
            }
            catch(Exception ex)
            {
                bluetooth_acceptable = false;
            }

            if(bluetooth_acceptable)
            {
                cg_connection_ = new ChoiceGroup(dialog_.resource_manager_.getStringSafe(1310), Choice.POPUP);
                cg_connection_.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_LEFT);
                cg_connection_.append(dialog_.resource_manager_.getStringSafe(1312), dialog_.resource_manager_.getImageSafe(200));
                cg_connection_.append(dialog_.resource_manager_.getStringSafe(1311), dialog_.resource_manager_.getImageSafe(202));
                // Choice index 0 means network and index 1 means Bluetooth; the Back handler in
                // SettingsDialog maps the indexes back the same way.
                cg_connection_.setSelectedIndex((dialog_.settings_.getConnectionClass() == Settings.CONNECTION_CLASS_NETWORK) ? 0 : 1, true);

                proxy_spacer_ = new Spacer(0, 10);
                proxy_spacer_.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_LEFT);
            }

            proxy_settings_ = new StringItem(null, dialog_.resource_manager_.getStringSafe(1313));
            proxy_settings_.setFont(Font.getFont(Font.FONT_STATIC_TEXT));
            proxy_settings_.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_CENTER);

            // Starts from the stored proxy address and allows at most 256 characters.
            proxy_addr_ = new TextField(dialog_.resource_manager_.getStringSafe(1314), dialog_.settings_.getNetworkProxyAddress(), 256, TextField.ANY|TextField.NON_PREDICTIVE);
            proxy_addr_.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            proxy_addr_.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_LEFT);

            // Numeric field of at most 5 digits, filled with the stored port as text.
            proxy_port_ = new TextField(dialog_.resource_manager_.getStringSafe(1315), String.valueOf(dialog_.settings_.getNetworkProxyPort()), 5, TextField.NUMERIC);
            proxy_port_.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_LEFT);

            if(null != cg_connection_)
            {
                // The choice is the form's first item. Applies the initial selection to the form
                // before the listener is attached, so no callback runs during construction.
                append(cg_connection_);
                itemStateChanged(cg_connection_);
                setItemStateListener(this);
            }
            else
            {
                // Without Bluetooth only network is possible, so the proxy items are shown for
                // good and no listener is needed.
                append(proxy_settings_);
                append(proxy_addr_);
                append(proxy_port_);
            }
        }

        //---------------------------------------------------------     DESTRUCTION

        void fini()
        {
            // Called by the Back handler before the form is dropped, so the form no longer calls
            // back into this object.
            setItemStateListener(null);
        }

        //---------------------------------------------------------     INTERFACE    ItemStateListener

        public void itemStateChanged(Item item_)
        {
            // Only the connection choice changes the layout, because the proxy items never change
            // which items are shown.
            if(item_ == cg_connection_)
            {
                if(0 != cg_connection_.getSelectedIndex())
                {
                    // Bluetooth chosen: removes items from the end until only the choice group at
                    // index 0 is left.
                    for(;size()!=1;)
                    {
                        delete(size()-1);
                    }
                }
                else if(size() == 1)
                {
                    // Network chosen again while the proxy items are shown keeps them as they
                    // are; appending them twice throws.
                    append(proxy_spacer_);
                    append(proxy_settings_);
                    append(proxy_addr_);
                    append(proxy_port_);
                }
            }
        }
    }

    //===========================================================     CLASSES

    private static class timeSettingsDialog extends Form implements ItemStateListener
    {
        //---------------------------------------------------------     MEMBERS

        final SettingsDialog      owner_;

        /**
         * Its label holds the formatted preview of the current date and time; its text stays
         * empty.
         */
        StringItem                preview_;
        TextField                 date_separator_;
        ChoiceGroup[]             date_fields_;
        ChoiceGroup               clock_type_;

        //---------------------------------------------------------     CONSTRUCTION

        timeSettingsDialog(SettingsDialog dialog_, String title_)
        {
            super(title_);
            owner_ = dialog_;

            // Display names for the six entries of DATE_PATTERNS; an entry's index in each
            // selector is used directly as an index into DATE_PATTERNS.
            final String[] pattern_name = {
                dialog_.resource_manager_.getStringSafe(1332),
                dialog_.resource_manager_.getStringSafe(1333),
                dialog_.resource_manager_.getStringSafe(1334),
                dialog_.resource_manager_.getStringSafe(1335),
                dialog_.resource_manager_.getStringSafe(1336),
                dialog_.resource_manager_.getStringSafe(1337) };
            String   date_separator = null;
            // Holds the DATE_PATTERNS index chosen for each of the three date positions.
            int[]    date_fields = new int[3];

                // init date format
            try
            {
                String date_format = dialog_.settings_.getDateFormat();
                // Longer patterns are tried before shorter ones with the same letter, so "dd" is
                // not read as "d" followed by a stray "d".
                int[]  check_idx = { DAY2, DAY, MONTH2, MONTH1, YEAR1, YEAR2 };
                for(int i = 0; i < date_fields.length; i++)
                {
                    int j = 0;
                    for(; j < check_idx.length; j++)
                    {
                        // Example with "dd.MM.yyyy": pass 0 matches "dd" and takes "." as the
                        // separator, pass 1 matches "MM", pass 2 matches "yyyy", giving DAY2,
                        // MONTH2, YEAR1.
                        if(date_format.startsWith(DATE_PATTERNS[check_idx[j]]))
                        {
                            date_fields[i] = check_idx[j];
                            break;
                        }
                    }
                    if(j == check_idx.length)
                        throw new Exception();

                    // Removes the matched pattern; the character after it is the separator, which
                    // the next step takes once and then skips on each pass.
                    date_format = date_format.substring(DATE_PATTERNS[check_idx[j]].length());
                    // The separator comes from the first gap only; later separator characters are
                    // skipped without checking that they are the same.
                    if(null == date_separator) // init on demand
                        date_separator = date_format.substring(0, 1);
                    // After the last field the rest may be empty, so the skip is guarded.
                    if((null != date_format) && (0 != date_format.length()))
                        date_format = date_format.substring(1);
                }
            }
            catch(Exception ex)
            {
                // default init
                date_separator = ".";
                // Any parse failure, including an unknown pattern or a format too short for a
                // separator, falls back to "d.MM.yyyy".
                date_fields[0] = DAY;
                date_fields[1] = MONTH2;
                date_fields[2] = YEAR1;
            }

            // ui init
            preview_ = new StringItem(null, new String());
            preview_.setFont(Font.getFont(Font.FONT_STATIC_TEXT));
            preview_.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_CENTER);            
            append(preview_);

            Spacer spacer = new Spacer(0, 10);
            spacer.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_CENTER);
            append(spacer);

            // At most one character, so the date always uses a single separator character.
            date_separator_ = new TextField(dialog_.resource_manager_.getStringSafe(1330), date_separator, 1, TextField.ANY|TextField.NON_PREDICTIVE);
            date_separator_.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            date_separator_.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_LEFT);
            append(date_separator_);

            final StringItem label = new StringItem(null, "Date Fields:");
            label.setFont(Font.getFont(Font.FONT_STATIC_TEXT));
            label.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_LEFT);
            append(label);

            // One selector for each of the three date positions, each listing all six patterns.
            date_fields_ = new ChoiceGroup[3];
            for(int i = 0; i < date_fields_.length; i++)
            {
                date_fields_[i] = new ChoiceGroup(null, Choice.POPUP);
                date_fields_[i].setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_LEFT);
                for(int j = 0; j < pattern_name.length;  j++)
                    date_fields_[i].append(pattern_name[j], null);
                date_fields_[i].setSelectedIndex(date_fields[i], true);
                append(date_fields_[i]);
            }

            clock_type_ = new ChoiceGroup(dialog_.resource_manager_.getStringSafe(1340), Choice.POPUP);
            clock_type_.append(dialog_.resource_manager_.getStringSafe(1341), null);
            clock_type_.append(dialog_.resource_manager_.getStringSafe(1342), null);
            // Clock choice index 0 is 24-hour and index 1 is 12-hour, matching getTimeFormat and
            // the Back handler.
            clock_type_.setSelectedIndex(dialog_.settings_.isTime24h() ? 0 : 1, true);
            clock_type_.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER|Item.LAYOUT_LEFT);
            append(clock_type_);

            // Fills the preview once before the listener is attached, so the form opens with
            // current values.
            updatePreview();
            setItemStateListener(this);
        }

        //---------------------------------------------------------     DESTRUCTION

        void fini()
        {
            // Called by the Back handler after the values have been read.
            setItemStateListener(null);
        }

        //---------------------------------------------------------     INTERFACE    ItemStateListener

        /*override*/ public void itemStateChanged(Item item_)
        {
            // Any edit to the separator, a date field or the clock type redraws the preview.
            if(item_ != preview_)
                updatePreview();
        }

        //---------------------------------------------------------     IMPLEMENTATION

        void updatePreview()
        {
            final Calendar c = Calendar.getInstance();
            // Formats the current time with the date pattern, a space, then the time pattern, for
            // example "d.MM.yyyy h:mm:ss".
            final String date_time = DateTimeFormatter.toString(c, new StringBuffer(getDateFormat()).append(" ").append(getTimeFormat()).toString());
            preview_.setLabel(date_time);
        }

        String getDateFormat()
        {
            // Joins the three chosen patterns with the separator; an empty separator field becomes
            // a space, for example "dd MM yyyy".
            return
                new StringBuffer(DATE_PATTERNS[Math.max(0, Math.min(DATE_PATTERNS.length, date_fields_[0].getSelectedIndex()))])
                    .append(date_separator_.getString().length() > 0 ? date_separator_.getString() : " ")
                .append(DATE_PATTERNS[Math.max(0, Math.min(DATE_PATTERNS.length, date_fields_[1].getSelectedIndex()))])
                    .append(date_separator_.getString().length() > 0 ? date_separator_.getString() : " ")
                .append(DATE_PATTERNS[Math.max(0, Math.min(DATE_PATTERNS.length, date_fields_[2].getSelectedIndex()))])
                .toString();
        }

        String getTimeFormat()
        {
            // The 12-hour pattern is the 24-hour one with " AP" added.
            return (clock_type_.getSelectedIndex()==0) ? TIME_FORMAT_24H: TIME_FORMAT_12H;
        }
    }

    //---------------------------------------------------------     CONSTANTS

    private static final int SETTINGS_CONNECTIONS  = 0;
    /**
     * These values are the menu's item indexes and the values stored in mode_ when a form opens.
     */
    private static final int SETTINGS_DATE_TIME    = 1;

    //---------------------------------------------------------     MEMBERS

    private Settings           settings_;
    private ResourceManager    resource_manager_;
    private Display            display_;
    private Command            cmd_back_;
    private CommandListener    external_cmd_listener_;
    /**
     * -1 while no form is open; otherwise SETTINGS_CONNECTIONS or SETTINGS_DATE_TIME.
     */
    private int                mode_ = -1;
    /**
     * The open form, cast back to its own type by the Back handler according to mode_.
     */
    private Displayable        active_dialog_;

    //---------------------------------------------------------     CONSTRUCTION

    public SettingsDialog(Settings settings_, ResourceManager resource_manager_, Display display_)
    {
        // IMPLICIT means a choice arrives as List.SELECT_COMMAND in commandAction.
        super(resource_manager_.getStringSafe(1300), List.IMPLICIT);

        this.settings_ = settings_;
        this.resource_manager_ = resource_manager_;
        this.display_ = display_;

        super.append(this.resource_manager_.getStringSafe(1301), this.resource_manager_.getImageSafe(200));
        super.append(this.resource_manager_.getStringSafe(1302), this.resource_manager_.getImageSafe(201));
        // Calls the List's own method directly, because the override below only stores an outside
        // listener and would not register this object.
        super.setCommandListener(this);
        // One Back command is shared by both forms; commandAction tells them apart through mode_.
        cmd_back_ = new Command(this.resource_manager_.getStringSafe(1103), Command.BACK, 1);
    }

    //---------------------------------------------------------     ACCESSORS

    public Settings getSettings()
    {
        return settings_;
    }

    //---------------------------------------------------------     INTERFACE    CommandListener

    public void commandAction(Command cmd, Displayable d)
    {
        // Events from the menu itself; all other events come from the open form.
        if(d == this)
        {
            if(cmd == List.SELECT_COMMAND)
            {
                // The selected index maps to the menu entries in the order they were appended.
                switch(getSelectedIndex())
                {
                case SettingsDialog.SETTINGS_CONNECTIONS:
                    createConnectionSettingsDialog();
                    break;
                case SettingsDialog.SETTINGS_DATE_TIME:
                    createDateTimeSettingsDialog();
                    break;
                }
            }
            else
            {
                // Commands added to the menu by outside code are passed on, since the menu's real
                // listener is this object.
                if(null != external_cmd_listener_)
                    external_cmd_listener_.commandAction(cmd, d);
            }
        }
        else if(cmd == cmd_back_)
        {
            // Only Back from an open form reaches here; the form's fields are read before it is
            // dropped.
            if(mode_ == SettingsDialog.SETTINGS_CONNECTIONS)
            {
                final connectionSettingsDialog form = (connectionSettingsDialog) active_dialog_;
                // Without Bluetooth there is no choice to save and the stored connection class
                // stays as it was.
                if(null != form.cg_connection_)
                {
                    settings_.setConnectionClass(form.cg_connection_.getSelectedIndex()==0 ? Settings.CONNECTION_CLASS_NETWORK : Settings.CONNECTION_CLASS_BLUETOOTH);
                }

                // An empty address field leaves the stored address unchanged.
                String value = form.proxy_addr_.getString();
                if((null != value) && (value.length()>0))
                    settings_.setNetworkProxyAddress(value);
                value = form.proxy_port_.getString();
                if((null != value) && (value.length()>0))
                {
                    try
                    {
                        // A port that cannot be parsed is ignored and the stored port is kept.
                        settings_.setNetworkProxyPort(Integer.valueOf(value));
                    }
                    catch(Exception ex) {}
                }
                form.fini();
            }
            else if(mode_ == SettingsDialog.SETTINGS_DATE_TIME)
            {
                final timeSettingsDialog form = (timeSettingsDialog)active_dialog_;
                settings_.setDateFormat(form.getDateFormat());
                settings_.setTime24h(form.clock_type_.getSelectedIndex() == 0);
                form.fini();
            }

            // Returns to the menu and clears the state, so a later Back with no open form changes
            // nothing.
            display_.setCurrent(this);
            active_dialog_ = null;
            mode_ = -1;
        }
    }

    //---------------------------------------------------------     INTERFACE

    public void setCommandListener(CommandListener cl)
    {
        // Replaces the List's method so that outside code cannot take over the menu's events; it
        // only sets where non-select commands are forwarded.
        external_cmd_listener_ = cl;
    }

    //---------------------------------------------------------     IMPLEMENTATION

    private void createConnectionSettingsDialog()
    {
        final connectionSettingsDialog form = new connectionSettingsDialog(this, resource_manager_.getStringSafe(1301));
        form.setCommandListener(this);
        form.addCommand(cmd_back_);

        display_.setCurrent(form);
        active_dialog_ = form;
        // Same value as SETTINGS_CONNECTIONS, which the Back handler checks.
        mode_ = 0;
    }

    private void createDateTimeSettingsDialog()
    {
        final timeSettingsDialog form = new timeSettingsDialog(this, resource_manager_.getStringSafe(1302));
        form.setCommandListener(this);
        form.addCommand(cmd_back_);

        display_.setCurrent(form);
        active_dialog_ = form;
        mode_ = 1;
    }


    //---------------------------------------------------------     CONSTANTS

    private static final int DAY                  = 0;
    private static final int DAY2                 = 1;
    private static final int MONTH1               = 2;
    private static final int MONTH2               = 3;
    private static final int YEAR1                = 4;
    private static final int YEAR2                = 5;
    /**
     * Indexed by the constants above and by the selector indexes in the date/time form.
     */
    private static final String[] DATE_PATTERNS   = 
    {
        "d",       // DAY
        "dd",      // DAY2
        "M",       // MONTH1
        "MM",      // MONTH2
        "yyyy",    // YEAR1
        "yy"       // YEAR2
    };
    private static final String TIME_FORMAT_24H = "h:mm:ss";
    private static final String TIME_FORMAT_12H = "h:mm:ss AP";
}
