/*
 * Shows a bound channel argument's value as text, and lets a user with write rights focus it and
 * press it to enter a new value. load reads the position, flags, colours and binding; init picks
 * the font from the low four bits of the flags; start allows focus only when the field is bound
 * and the write right is present. updateData formats the input using bits 8 to 11 of the flags,
 * either as hex or cut to a number of decimal places. Pressing and then releasing the action key
 * while focused opens a decimal entry form in place of the current displayable. commandAction
 * restores that displayable and, on OK, writes the parsed number to the argument and calls
 * forceIo.
 */
package quarato.tm6.mgc.screen.panel.component.input;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtButton;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.mwt.border.MwtBevelBorder;
import quarato.tm6.mgc.mwt.border.MwtBorder;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.channel.ChannelUser;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class InputText extends MwtLabel implements CommandListener, PanelComponent
{
  // variable binding definition
  private PanelInfo info_;
  /**
   * The low nibble selects the font; the 0xf00 bits select the display format.
   */
  private int flags_;
  /**
   * -1 means unbound, which keeps the field disabled and updateData idle.
   */
  private int argument_binding_;
  /**
   * The border that the focus bevel replaced, put back when focus is lost.
   */
  private MwtBorder border_;
  private Command command_ok_;
  private Command command_cancel_;
  /**
   * Created on the first press and reused after that.
   */
  private InputTextDialog dialog_;
  /**
   * True from an action key press while focused until release or loss of focus.
   */
  private boolean pressed_ = false;
  /**
   * The displayable shown before the dialog, which commandAction returns to.
   */
  private Displayable active_panel_;
  
  public InputText(PanelInfo info)
  {
    super();
    setHorizontalAlignment(Graphics.HCENTER);
    info_ = info;
    command_ok_ = new Command(info_.project_info_.resource_manager_.getStringSafe(1101), Command.OK, 1);
    command_cancel_ = new Command(info_.project_info_.resource_manager_.getStringSafe(1102), Command.CANCEL, 1);
    // The field stays unfocusable and disabled until start checks the binding and the user's
    // rights.
    traversable_ = false;
    enabled_ = false;
  }

  public void load(ProjectInputStream in) throws Exception
  {
    // load panel position and flags
    position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    flags_ = in.readInt();
    // load colors
    setBackgroundColor(RGB.bgr2rgb(in.readInt()));
    int border_color;
    // Colours are stored as BGR and converted; a line border is added only when its colour differs
    // from the background.
    if ((border_color = RGB.bgr2rgb(in.readInt())) != getBackgroundColor())
      setBorder(new MwtLineBorder(border_color));
    setForegroundColor(RGB.bgr2rgb(in.readInt()));
    // load parameters
    argument_binding_ = in.readInt();
    // Shows "0" until the first valid input arrives.
    setText("0");
  }

  public void init()
  {
    // For example, flags 0x203 select font 3.
    setFont(info_.font_manager_.getFont(flags_ & 0xf));
  }
  
  public void fini()
  {
    if (dialog_ != null)
    {
      dialog_.removeCommand(command_ok_);
      dialog_.removeCommand(command_cancel_);
      dialog_ = null;
    }
    command_ok_ = null;
    command_cancel_ = null;
    super.fini();
  }
  
  public void start()
  {
    // The field can be focused and edited only when it is bound and the user's rights include the
    // write bit.
    enabled_ = traversable_ = argument_binding_ != -1 && (info_.project_info_.user_manager_.getUserRights() & ChannelUser.MASK_WRITE) != 0;
  }
  
  public void stop()
  {
    // traverse takes the focus-off branch here, restoring the border and firing the state change;
    // it has to run before traversable_ is cleared, because traverse returns early when the field
    // is not traversable.
    if (focus_owner_)
      traverse(Canvas.RIGHT);
    traversable_ = false;
    enabled_ = false;
    setText("0");
  }
  
  public void updateData()
  {
    if (argument_binding_ != -1)
    {
      ChannelArgument arg = info_.argument_manager_.getArgument(argument_binding_);
      OxpVariant value = null;
      String text = null;
      if (arg != null && arg.isInputValid())
        value = arg.getInput();
      if (value != null)
      {
        // value is non-null only when arg was non-null, so arg is set here.
        switch (arg.getDataType())
        {
          case ChannelArgument.DATA_TYPE_BOOL :
          case ChannelArgument.DATA_TYPE_CHAR :
          case ChannelArgument.DATA_TYPE_UCHAR :
          case ChannelArgument.DATA_TYPE_SHORT :
          case ChannelArgument.DATA_TYPE_USHORT :
          case ChannelArgument.DATA_TYPE_INT :
          case ChannelArgument.DATA_TYPE_UINT :
            // Format 0x400 shows integers in base 16, so 255 becomes "ff"; every other format uses
            // base 10.
            text = Integer.toString(value.getInt(), (flags_ & 0xf00) == 1024 ? 16 : 10);
            break;
          case ChannelArgument.DATA_TYPE_FLOAT :
          case ChannelArgument.DATA_TYPE_DOUBLE :
            {
              text = Double.toString(value.getDouble());
              // Exponent forms are left whole, because cutting after the point would drop the
              // exponent.
              if (text.indexOf('e') == -1 && text.indexOf('E') == -1)
              {
                int decimal_point_idx = text.indexOf('.');
                if (decimal_point_idx >= 0)
                {
                  // ensure and limit text precision
                  switch (flags_ & 0xf00)
                  {
                    case 256 :
                      text = text.substring(0, Math.min(text.length(), decimal_point_idx + 2));
                      break;
                    case 512 :
                    case 1536 :
                      text = text.substring(0, Math.min(text.length(), decimal_point_idx + 3));
                      break;
                    case 768 :
                    case 1280 :
                      text = text.substring(0, Math.min(text.length(), decimal_point_idx + 4));
                      break;
                    case 1024 :
                      text = text.substring(0, Math.min(text.length(), decimal_point_idx + 5));
                      break;
                  }
                }
              }
            }
            break;
        }
      }
      // A missing or invalid input leaves text null, which keeps the last shown value unless the
      // label has no text yet.
      if (getText() == null || (text != null && getText().compareTo(text) != 0))
        setText(text); 
    }
  }

  /**
   * Each call toggles focus: the first call takes it and returns true; the next releases it and
   * returns false so focus moves on. The direction is not used.
   */
  public boolean traverse(int dir)
  {
    if (!traversable_)
      return false;
    if (!focus_owner_)
    {
      // set input text focus on
      focus_owner_ = true;
      border_ = getBorder();
      // actionKeyPressed and actionKeyReleased cast the border to MwtBevelBorder, which holds only
      // while this focus border is installed.
      setBorder(new MwtBevelBorder(MwtBevelBorder.RAISED, RGB.brighter(info_.focus_color_), RGB.darker(info_.focus_color_)));
      fireStateChanged(STATE_FLAG_FOCUS_OWNER);
      repaint();
      return true;
    }
    else
    {
      // set input text focus off
      int flags = STATE_FLAG_FOCUS_OWNER;
      if (pressed_)
      {
        pressed_ = false;
        // The pressed flag is added when focus is lost while the action key is still held down.
        flags |= MwtButton.STATE_FLAG_PRESSED;
      }
      focus_owner_ = false;
      setBorder(border_);
      fireStateChanged(flags);
      repaint();
      return false;
    }
  }

  public void actionKeyPressed()
  {
    // A press counts only while the field is enabled and focused.
    if (enabled_ && focus_owner_)
    {
      pressed_ = true;
      ((MwtBevelBorder)getBorder()).setBevelType(1);
      repaint();
    }
  }
  
  public void actionKeyReleased()
  {
    if (pressed_)
    {
      pressed_ = false;
      ((MwtBevelBorder)getBorder()).setBevelType(0);
      repaint();
      // The dialog opens on release after a press, not on the press itself.
      actionPerformed();
    }
  }
  
  private void actionPerformed()
  {
    // trigger the associated popup if any
    if (dialog_ == null)
    {
      dialog_ = new InputTextDialog(this, info_.project_info_.resource_manager_.getStringSafe(4000));
      dialog_.setCommandListener(this);
      dialog_.addCommand(command_ok_);
      dialog_.addCommand(command_cancel_);
    }
    // The current label text seeds the editor; TextField throws IllegalArgumentException for text
    // that breaks its DECIMAL constraint.
    try
    {
      dialog_.text_.setString(getText());
    }
    catch (IllegalArgumentException iae)
    {
      // The field takes decimal text only: hex letters or an exponent open the editor empty.
      dialog_.text_.setString(null);
    }
    // The current displayable is saved so commandAction can return to it.
    active_panel_ = info_.project_info_.display_.getCurrent();
    info_.project_info_.display_.setCurrent(dialog_);
  }

  public void commandAction(Command c, Displayable d)
  {
    // OK and Cancel both go back to the saved displayable before the command is handled.
    info_.project_info_.display_.setCurrent(active_panel_);
    active_panel_ = null;
    if (c == command_ok_)
    {
      String text = dialog_.text_.getString();
      // notify binding of new binding value
      ChannelArgument arg = info_.argument_manager_.getArgument(argument_binding_);
      if (text != null && text.length() != 0 && arg != null)
      {
        try
        {
          // Text that cannot be parsed is ignored without notice.
          arg.setOutputValue(Double.valueOf(text).doubleValue());
          // forceIo is reached only after a successful parse and write, so rejected text causes no
          // I/O.
          info_.project_info_.rtm_.forceIo();
        }
        catch (NumberFormatException nfe)
        {
        }
      }
    }
  }

 /******************************************************************************************
  * Internal Dialog
  ******************************************************************************************/

  static class InputTextDialog extends Form
  {
    TextField text_;

    public InputTextDialog(InputText text, String title)
    {
      super(title);
      // A decimal-only field of at most 256 characters, with SENSITIVE and NON_PREDICTIVE input;
      // its label comes from resource string 4001.
      super.append(text_ = new TextField(text.info_.project_info_.resource_manager_.getStringSafe(4001), null, 256, TextField.DECIMAL | TextField.SENSITIVE | TextField.NON_PREDICTIVE));
    }
  }
}
