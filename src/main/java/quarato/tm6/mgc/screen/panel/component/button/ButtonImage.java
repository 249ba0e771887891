package quarato.tm6.mgc.screen.panel.component.button;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Image;

/**
 * Button showing an image, and another image while it is held down. Its record is the ButtonBase
 * record followed by two library references, each an int library id and an int image id: the
 * released image, then the pressed image. Library -2 holds the standard button images 600-615,
 * released and pressed in pairs (600 and 601, ...). The disabled look is a grey copy of the
 * released image, made by MwtButton.
 */
public class ButtonImage extends ButtonBase
{
  private int[] image_ref_ = new int[4];
  private Image released_image_;
  private Image pressed_image_;

  public ButtonImage(PanelInfo info, int mode)
  {
    super(info, mode);
  }

  public void load(ProjectInputStream in) throws Exception
  {
    super.load(in);
    for (int i = 0; i < image_ref_.length; i++)
      image_ref_[i] = in.readInt();
  }

  public void init()
  {
    super.init();
    // The image table is read after the components, so the images are taken here.
    released_image_ = info_.project_info_.resource_library_.getImage(image_ref_[0], image_ref_[1]);
    pressed_image_ = info_.project_info_.resource_library_.getImage(image_ref_[2], image_ref_[3]);
    setImage(released_image_);
  }

  public void actionKeyPressed()
  {
    super.actionKeyPressed();
    if (isPressed() && pressed_image_ != null)
      swapImage(pressed_image_);
  }

  public void actionKeyReleased()
  {
    // A GOTO press shows another panel before MwtButton's own release ends.
    swapImage(released_image_);
    super.actionKeyReleased();
  }

  public boolean traverse(int dir)
  {
    // Leaving the button while held cancels the press.
    boolean focus = super.traverse(dir);
    if (!isPressed())
      swapImage(released_image_);
    return focus;
  }

  public void fini()
  {
    released_image_ = pressed_image_ = null;
    super.fini();
  }

  private void swapImage(Image image)
  {
    if (getImage() != image)
      setImage(image);
  }
}
