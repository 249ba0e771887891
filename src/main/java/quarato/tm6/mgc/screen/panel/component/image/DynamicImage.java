/*
 * Shows one image chosen from a bound channel argument's current value. load reads the position,
 * the animation type and the binding index from the project stream, and then either a pair of true
 * and false images with a comparison constant, or a table of ranges. updateData tests the input
 * against that definition to pick an image slot. Only when the slot differs from active_image_id_
 * does updateImage fetch the matching image from the resource library. stop sets the slot back to
 * -1, so the first update after a restart always sets the image again.
 */
package quarato.tm6.mgc.screen.panel.component.image;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class DynamicImage extends MwtLabel implements PanelComponent
{
  // variable binding definition
  PanelInfo info_; // panel attributes
  // animation
  protected static final int ANIMATION_TYPE_EQ = 0x0;
  protected static final int ANIMATION_TYPE_GE = 0x1;
  protected static final int ANIMATION_TYPE_AND = 0x2;
  protected static final int ANIMATION_TYPE_RANGE = 0x4;
  /**
   * Picks both the record layout that load reads and the test that updateData applies; load throws
   * on any value other than the four constants above.
   */
  int animation_type_ = ANIMATION_TYPE_EQ;
  /**
   * -1 means unbound, and updateData then does nothing.
   */
  int argument_binding_ = -1;
  /**
   * Holds an AnimationParam for EQ, GE and AND, or an INDICATION_RANGE array for RANGE; it is null
   * after fini or when a RANGE count is negative.
   */
  Object animation_def_;
  /**
   * Slots produced by the two-image tests; updateImage shows the true image for any nonzero slot.
   */
  protected static final int ANIMATION_ID_FALSE = 0x0;
  protected static final int ANIMATION_ID_TRUE = 0x1;

  public DynamicImage(PanelInfo info)
  {
    super();
    info_ = info;
    super.setOpaque(false);
  }
  
  public void load(ProjectInputStream in) throws Exception
  {
    // load panel position and animation
    position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    // animation
    animation_type_ = in.readInt();
    in.skipBytes(12); // colors (unsused)
    argument_binding_ = in.readInt();
    // The record layout after the binding depends on the type, and an unknown type aborts the load
    // with an IOException.
    switch (animation_type_)
    {
      case ANIMATION_TYPE_EQ :
      case ANIMATION_TYPE_GE :
        {
          AnimationParam ap = new AnimationParam();
          // EQ and GE compare floats, so the constant is boxed as Float and updateData casts it
          // back.
          ap.op_const_ = new Float(in.readFloat());
          in.readInt(); // phantom id is_alarm
          ap.library_id_true_ = in.readInt();
          ap.image_id_true_ = in.readInt();
          ap.library_id_false_ = in.readInt();
          ap.image_id_false_ = in.readInt();
          animation_def_ = ap;
          break;
        }
      case ANIMATION_TYPE_AND :
        {
          AnimationParam ap = new AnimationParam();
          // AND tests bits, so the constant is boxed as Integer; the float slot after it is read
          // and dropped to keep the stream aligned.
          ap.op_const_ = new Integer(in.readInt());
          in.readInt(); // phantom float
          ap.library_id_true_ = in.readInt();
          ap.image_id_true_ = in.readInt();
          ap.library_id_false_ = in.readInt();
          ap.image_id_false_ = in.readInt();
          animation_def_ = ap;
          break;
        }
      case ANIMATION_TYPE_RANGE :
        {
          INDICATION_RANGE ir[] = null;
          // load ranges
          int def_library_id = in.readInt();
          int def_image_id = in.readInt();
          // The count excludes the default entry, so the array gets one extra slot with the
          // default at index 0: a count of 2 gives length 3, and entries 1 and 2 read their bounds
          // and image ids from the stream.
          int range_num = in.readInt();
          if (range_num >= 0)
          {
            ir = new INDICATION_RANGE[range_num + 1]; 
            ir[0] = new INDICATION_RANGE();
            ir[0].library_id_ = def_library_id;
            ir[0].image_id_ = def_image_id;
            for (int i = 1; i <= range_num; i++)
            {
              ir[i] = new INDICATION_RANGE();
              ir[i].lower_bound_ = in.readFloat();
              ir[i].upper_bound_ = in.readFloat();
              ir[i].library_id_ = in.readInt();
              ir[i].image_id_ = in.readInt();
            }
          }
          animation_def_ = ir;
          break;
        }
      default :
        throw new IOException();
    }
  }
  
  public void init()
  {
    // nothing to do
  }

  public void fini()
  {
    // free resources
    info_ = null;
    animation_def_ = null;
    super.fini();
  }
  
  public void start()
  {
  }

  public void stop()
  {
    // Clearing the slot makes the next updateData reapply an image even when the input value has
    // not changed.
    active_image_id_ = -1;    
    setImage(null);
  }
  
  public void updateData()
  {
    if (argument_binding_ != -1 && animation_def_ != null)
    {
      ChannelArgument arg = info_.argument_manager_.getArgument(argument_binding_);
      // A missing or invalid input leaves the current image as it is.
      if (arg == null || !arg.isInputValid())
        return;
      OxpVariant arg_value = arg.getInput();
      if (arg_value != null)
      {
        int active_image_id = -1;
        switch (animation_type_)
        {
          case ANIMATION_TYPE_EQ : // animation type EQ
            {
              AnimationParam ap = (AnimationParam)animation_def_;
              active_image_id = (arg_value.getFloat() == ((Float)ap.op_const_).floatValue() ? ANIMATION_ID_TRUE : ANIMATION_ID_FALSE);
              break;
            }
          case ANIMATION_TYPE_GE : // animation type GE
            active_image_id = (arg_value.getFloat() >= ((Float)((AnimationParam)animation_def_).op_const_).floatValue() ? ANIMATION_ID_TRUE : ANIMATION_ID_FALSE);
            break;
          case ANIMATION_TYPE_AND : // animation type AND
            // The mask matches when any bit overlaps: input 6 with mask 4 gives 4, so TRUE; input
            // 3 with mask 4 gives 0, so FALSE.
            active_image_id = ((arg_value.getInt() & ((Integer)((AnimationParam)animation_def_).op_const_).intValue()) != 0 ? ANIMATION_ID_TRUE : ANIMATION_ID_FALSE);
            break;
          case ANIMATION_TYPE_RANGE : // animation type RANGE
            {
              INDICATION_RANGE ir[] = (INDICATION_RANGE[])animation_def_;
              float value = arg_value.getFloat();
              // A value outside every range shows the default image in slot 0.
              active_image_id = 0;
              // Bounds are inclusive and the first match wins: with ranges [0,10] and [10,20], the
              // value 10 picks slot 1.
              for (int i = 1; i < ir.length; i++)
              {
                if (value >= ir[i].lower_bound_ && value <= ir[i].upper_bound_)
                {
                  active_image_id = i;
                  break;
                }
              }
              break;
            }
          default :
            break;
        }
        // The image is fetched again only when the slot changes, not on every update.
        if (active_image_id_ != active_image_id)
        {
          active_image_id_ = active_image_id;
          updateImage();
        }
      }
    }
  }

  private void updateImage()
  {
    // An OutOfMemoryError while getting or setting the image is swallowed; active_image_id_ is
    // already updated, so that slot is not tried again until the value moves to another slot.
    try
    {
      // -1 means no slot has been chosen yet.
      if (active_image_id_ >= 0)
      {
        switch (animation_type_)
        {
          case ANIMATION_TYPE_EQ :
          case ANIMATION_TYPE_GE :
          case ANIMATION_TYPE_AND :
            {
              AnimationParam ap = (AnimationParam)animation_def_;
              if (active_image_id_ != ANIMATION_ID_FALSE)
              {
                setImage(info_.project_info_.resource_library_.getImage(ap.library_id_true_, ap.image_id_true_));
              }
              else
              {
                setImage(info_.project_info_.resource_library_.getImage(ap.library_id_false_, ap.image_id_false_));
              }
              break;
            }
          case ANIMATION_TYPE_RANGE : // animation type RANGE
            {
              INDICATION_RANGE ir[] = (INDICATION_RANGE[])animation_def_;
              // Any slot from updateData is below ir.length; the check keeps the array access in
              // bounds.
              if (active_image_id_ < ir.length)
                setImage(info_.project_info_.resource_library_.getImage(ir[active_image_id_].library_id_, ir[active_image_id_].image_id_));
              break;
            }
          default :
            break;
        }
      }
    }
    catch (OutOfMemoryError oome)
    {
    }
  }

  /**
   * Comparison constant plus the library and image ids used for the true and false outcomes.
   */
  private class AnimationParam
  {
    Object op_const_;
    int library_id_false_ = -1;
    int image_id_false_ = -1;
    Image image_false_;
    int library_id_true_ = -1;
    int image_id_true_ = -1;
  }
  
  /**
   * One row of the RANGE table; row 0 holds only the default image, and its bounds are never
   * tested.
   */
  private class INDICATION_RANGE
  {
    float lower_bound_;
    float upper_bound_;
    int library_id_ = -1;
    int image_id_ = -1;
    
    public void load(ProjectInputStream in) throws IOException
    {
      lower_bound_ = in.readFloat();
      upper_bound_ = in.readFloat();
    }
  }
  
  /**
   * Slot currently shown, or -1 when none; updateData compares against it to detect changes.
   */
  int active_image_id_ = -1;
}
