package quarato.tm6.mgc.screen.panel.component.button;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtActionListener;
import quarato.tm6.mgc.mwt.MwtButton;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.border.MwtBevelBorder;
import quarato.tm6.mgc.mwt.border.MwtCompoundBorder;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

/**
 * Common part of the panel buttons. The mode picks what a press does and when the button looks
 * pushed in (toggled):
 * <ul>
 * <li>MODE_EQ (0): writes the constant to the bound argument; toggled while the value equals it;</li>
 * <li>MODE_GE (1): writes the constant; toggled while the value is greater or equal;</li>
 * <li>MODE_XOR (2): writes the value XOR the constant, so each press flips those bits; toggled
 * while the value shares a bit with the constant;</li>
 * <li>MODE_GOTO (3): shows the panel whose channel id is the constant.</li>
 * </ul>
 * Record, every int little-endian as in the rest of the screen resource:
 * <pre>
 * int left, top, right, bottom   position rectangle
 * int flags           bits 0-3: font index
 * int brush           background colour (BGR)
 * int outline         outline colour (BGR)
 * int text colour     (BGR)
 * int argument        bound argument id, -1 for none
 * constant            float for EQ and GE, int for XOR (mask) and GOTO (panel channel id)
 * </pre>
 * then the subclass's own part. The writing modes can be pressed only while the project runs and
 * the user's rights hold the write bit 0x10000; GOTO whenever the project runs.
 */
abstract class ButtonBase extends MwtButton implements PanelComponent, MwtActionListener
{
  static final int MODE_EQ   = 0;
  static final int MODE_GE   = 1;
  static final int MODE_XOR  = 2;
  static final int MODE_GOTO = 3;

  private static final int RIGHT_WRITE = 0x10000;

  protected PanelInfo info_;
  protected int mode_;
  protected int flags_;
  protected int argument_binding_ = -1;
  protected Object constant_;
  private MwtLineBorder outline_;
  private int outline_color_;

  ButtonBase(PanelInfo info, int mode)
  {
    info_ = info;
    mode_ = mode;
    // Toggled shows the bound value's state, so it is set from updateData, never by a press.
    setToggle(mode != MODE_GOTO);
    setAutoToggle(false);
    enabled_ = false;
    addActionListener(this);
  }

  public void load(ProjectInputStream in) throws Exception
  {
    position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    flags_ = in.readInt();
    setBackgroundColor(RGB.bgr2rgb(in.readInt()));
    outline_color_ = RGB.bgr2rgb(in.readInt());
    setForegroundColor(RGB.bgr2rgb(in.readInt()));
    argument_binding_ = in.readInt();
    if (mode_ == MODE_EQ || mode_ == MODE_GE)
      constant_ = new Float(in.readFloat());
    else
      constant_ = new Integer(in.readInt());
    // The outer line shows the outline colour, and the focus colour while focused.
    border_ = new MwtCompoundBorder(outline_ = new MwtLineBorder(outline_color_), new MwtBevelBorder());
  }

  public void init()
  {
    setFont(info_.font_manager_.getFont(flags_ & 0xf));
  }

  public void fini()
  {
    info_ = null;
    super.fini();
  }

  public void start()
  {
    if (mode_ == MODE_GOTO)
      setEnabled(true);
    else
      setEnabled(argument_binding_ != -1 && (info_.project_info_.user_manager_.getUserRights() & RIGHT_WRITE) != 0);
  }

  public void stop()
  {
    setEnabled(false);
    setToggled(false);
  }

  public void updateData()
  {
    OxpVariant value = getValue();
    if (value != null)
    {
      switch (mode_)
      {
        case MODE_EQ:
          setToggled(value.getFloat() == ((Float) constant_).floatValue());
          break;
        case MODE_GE:
          setToggled(value.getFloat() >= ((Float) constant_).floatValue());
          break;
        case MODE_XOR:
          setToggled((value.getInt() & ((Integer) constant_).intValue()) != 0);
          break;
      }
    }
  }

  public boolean traverse(int dir)
  {
    boolean focus = super.traverse(dir);
    if (outline_ != null)
    {
      outline_.setColor(focus_owner_ ? info_.focus_color_ : outline_color_);
      repaint();
    }
    return focus;
  }

  /**
   * Called by MwtButton when the action key is released on the enabled button.
   */
  public void actionPerformed(MwtComponent c)
  {
    if (mode_ == MODE_GOTO)
    {
      info_.project_info_.panel_switcher_.switchPanel(((Integer) constant_).intValue());
      return;
    }
    ChannelArgument arg = info_.argument_manager_.getArgument(argument_binding_);
    if (arg == null)
      return;
    double value;
    if (mode_ == MODE_XOR)
    {
      OxpVariant current = getValue();
      value = (current == null ? 0 : current.getInt()) ^ ((Integer) constant_).intValue();
    }
    else
      value = ((Float) constant_).floatValue();
    arg.setOutputValue(value);
    info_.project_info_.rtm_.forceIo();
  }

  /**
   * The bound argument's last valid value, or null.
   */
  private OxpVariant getValue()
  {
    ChannelArgument arg = (argument_binding_ == -1) ? null : info_.argument_manager_.getArgument(argument_binding_);
    return (arg != null && arg.isInputValid()) ? arg.getInput() : null;
  }
}
