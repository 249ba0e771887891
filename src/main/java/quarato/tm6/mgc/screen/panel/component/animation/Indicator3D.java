/*
 * Indicator3D reads a position, a comparison type, an argument binding and a type-specific
 * parameter from the project stream, then an embedded image that it slices into equal-width frames
 * and registers with AnimationBase. On each updateData it reads the bound channel argument's
 * input, maps that value to a frame index by the chosen rule, and sets that frame only when it
 * differs from the current one. Frame 0 is what shows when no rule matches. This class never calls
 * startAnimation, so frames change only through setAnimationFrame, and load must run first to fix
 * the type, the parameter and the binding.
 */
package quarato.tm6.mgc.screen.panel.component.animation;

import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Image;

public class Indicator3D extends AnimationBase {
	static final int
			ANIMATION_TYPE_EQ				= 0,								// Animation is according to value of argument
			ANIMATION_TYPE_GE				= 1,
			ANIMATION_TYPE_AND				= 2,
			ANIMATION_TYPE_RANGE			= 4,
			ANIMATION_TYPE_INTERVAL			= 5;
	
	private int
			animation_type_,
			argument_binding_;
	
	private Object
			animation_parameter_;
	
	public Indicator3D(PanelInfo info) {
		super(info);
	}
	
	public void load(ProjectInputStream in) throws Exception {
		position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		
		animation_type_ = in.readInt();
		
		in.skipBytes(12);
		
		argument_binding_ = in.readInt();
		
		// Each case must consume exactly the bytes it was written with, or the image size read
		// after the switch comes from the wrong offset.
		switch (animation_type_) {
		case ANIMATION_TYPE_EQ:
		case ANIMATION_TYPE_GE:
			animation_parameter_ = new Float(in.readFloat());
			in.skipBytes(4);
			break;
		case ANIMATION_TYPE_AND:
			animation_parameter_ = new Integer(in.readInt());
			in.skipBytes(4);
			break;
		case ANIMATION_TYPE_RANGE:
			{
				int range_num = in.readInt();
				// A zero count leaves the parameter null, so the frame width stays at the position
				// width and updateData keeps frame 0.
				if (range_num != 0) {
					Indicator3D.INDICATION_RANGE[] 
							ranges = new Indicator3D.INDICATION_RANGE[range_num];
					for(int i = 0; i < range_num; i++) {
						(ranges[i] = this.new INDICATION_RANGE()).load(in);
					}
					animation_parameter_ = ranges;
				}
			}
			break;
		case ANIMATION_TYPE_INTERVAL:
			in.skipBytes(4);
			
			// Make artificial argument (convertor) on the same channel
			// with a fixed attribute and data type
			if (argument_binding_ != -1) {
				ChannelArgument 
						actual_arg = info_.argument_manager_.getArgument(argument_binding_);
				
				if (actual_arg != null) {
					ChannelArgument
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
			throw new Exception("Indicator3D: Unknown animation type");
		}
	
		// Load image for animation
		int image_buf_size = in.readInt();
		Image animation_image = null;
		if (image_buf_size != 0) {
			byte[] image_buf = null;
			try {
				image_buf = new byte[image_buf_size];
				in.readFully(image_buf);
				
				animation_image = Image.createImage(image_buf, 0, image_buf.length);
			}  catch(OutOfMemoryError oome) {
				// Bytes the buffer could not take are skipped, so the next component reads its own.
				if (image_buf == null)
					in.skipBytes(image_buf_size);
			}
		}
		
		if (animation_image != null) {
			int
				width = position_.getWidth();
			int
				height = animation_image.getHeight();
				
			switch (animation_type_) {
			case ANIMATION_TYPE_EQ:
			case ANIMATION_TYPE_GE:
			case ANIMATION_TYPE_AND:
				// For example, a 90-pixel-wide image gives 30-pixel frames: 0 for no input, 1 when
				// the test holds, 2 when it fails.
				width = animation_image.getWidth() / 3; // Animation has exactly 3 frames
				break;
			case ANIMATION_TYPE_RANGE:
				if (animation_parameter_ != null) {
					// One frame per range plus frame 0 for no match; for example, 3 ranges and a
					// 400-pixel-wide image give 100-pixel frames.
					width = animation_image.getWidth() / (((INDICATION_RANGE[])animation_parameter_).length + 1);
				}
				break;
			case ANIMATION_TYPE_INTERVAL:
				// Frame 0 covers values outside 1 to 6; pairs 1-2, 3-4 and 5-6 map to frames 1, 2
				// and 3.
				width = animation_image.getWidth() / 4;
				break;
			default:
				break;
			}
			
			// The component is sized to a single frame, so only the selected frame is visible.
			position_.setSize(width, height);
			addAnimation(animation_image, width);
		}
	}
	
	public void init() {}
	
	public void fini() {
		animation_parameter_ = null;
		super.fini();
	}
	
	public void updateData() {
		if (argument_binding_  != -1) {
			ChannelArgument 
					arg = info_.argument_manager_.getArgument(argument_binding_);
			
			if (arg != null && arg.isInputValid()) {
				OxpVariant
						arg_value = arg.getInput();
				
				int
					animation_image_idx = 0; // Frame Number
				
				if (arg_value != null) {
					// Ok, we're ready to update animation state
					switch (animation_type_) {
					case ANIMATION_TYPE_EQ:
						if (arg_value.getFloat() == ((Float)animation_parameter_).floatValue()) {
							animation_image_idx = 1;
						} else {
							animation_image_idx = 2;
						}
						break;
					case ANIMATION_TYPE_GE:
						if (arg_value.getFloat() >= ((Float)animation_parameter_).floatValue()) {
							animation_image_idx = 1;
						} else {
							animation_image_idx = 2;
						}
						break;
					case ANIMATION_TYPE_AND:
						if ((arg_value.getInt() & ((Integer)animation_parameter_).intValue()) != 0) {
							animation_image_idx = 1;
						} else {
							animation_image_idx = 2;
						}
						break;
					case ANIMATION_TYPE_RANGE:
						if (animation_parameter_ != null) {
							Indicator3D.INDICATION_RANGE[] 
									ranges = (Indicator3D.INDICATION_RANGE[])animation_parameter_;
							float
									value = arg_value.getFloat();
							
							// Bounds are inclusive and the first matching range wins; with ranges
							// [0,10] and [5,20], a value of 5 gives frame 1.
							for(int i = 0; i < ranges.length; i++) {
								if (value >=  ranges[i].lower_bound_ && value <= ranges[i].upper_bound_) {
									animation_image_idx = i + 1;
									break;
								}
							}
						}
						break;
					case ANIMATION_TYPE_INTERVAL:
						
						switch (arg_value.getInt()) {
						case 1:
						case 2:
							animation_image_idx = 1;
							break;
						case 3:
						case 4:
							animation_image_idx = 2;
							break;
						case 5:
						case 6:
							animation_image_idx = 3;
							break;
						}
						break;
					default:
						break;
					}//switch
					
					// Set current index to animation component
					if (getAnimationFrame() != animation_image_idx) {
						setAnimationFrame(animation_image_idx);
					}
				}//if (arg_value != null)
			}//if (arg != null && arg.isInputValid())
		}//if (argument_binding_  != -1)
	}
	
	class INDICATION_RANGE {
		float 	lower_bound_,
				upper_bound_;
		
		public void load(ProjectInputStream in) throws Exception {
			lower_bound_ = in.readFloat();
			upper_bound_ = in.readFloat();
		}
	}
}
