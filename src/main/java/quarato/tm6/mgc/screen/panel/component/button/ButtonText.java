package quarato.tm6.mgc.screen.panel.component.button;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

/**
 * Button showing a caption. Its record is the ButtonBase record followed by the caption as a
 * UCS-2 string (int character count, two bytes a character).
 */
public class ButtonText extends ButtonBase
{
  public ButtonText(PanelInfo info, int mode)
  {
    super(info, mode);
  }

  public void load(ProjectInputStream in) throws Exception
  {
    super.load(in);
    setText(in.readStringUCS2());
  }
}
