package quarato.tm6.mgc.screen.panel.component.animation;

import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import java.io.IOException;
import java.util.Vector;

/**
 * Picture component driven by one channel argument. The standard class (library id -2) starts or
 * halts a single sprite by condition. The user class keeps its timer running and chooses between
 * sprites.
 */
public class Animation extends AnimationBase {
	private class AnimationItemDef {
			int library_id_ = -1,
				image_id_ = -1,
				frame_width_ = 0;
	}
	private static final int
			ANIMATION_CLASS_STD				= 0,	// Animation type, that has more or less fixed time
			ANIMATION_CLASS_USER	 		= 1,	// User animation, that can depends on Op code
			
			ANIMATION_FALSE					= 0,
			ANIMATION_TRUE					= 1,
			
			OP_NONE							= -1,	// Animation always on screen
			OP_EQ							= 0,	// Op1 == Const
			OP_GE							= 1,	// Op1 >= Const
			OP_XOR							= 2,	// Op1 & Const != 0
			OP_NE							= 3;	// Op1 != Const
	
	private int
			argument_binding_,													// Channel Interface Argument that have impact on animation
			op_activate_;														// Op Code according to which the animation state is changing
			
	private Vector
			animation_def_table_ = new Vector();								// Temporary table for animation definition
	/**
	 * The class constants also serve as sprite indices in updateData: 0 selects the first table
	 * entry and 1 the second.
	 */
	private int animation_class_ = ANIMATION_CLASS_USER;						// Animation type
	private Object op_const_ = null;											// Constant the argument value is compared with
	
	public Animation(PanelInfo info) {
		super(info);
		op_activate_ = OP_NONE;
	}
	
	/**
	 * Fields are read in stream order. An op code other than EQ, GE or XOR aborts with
	 * IOException, as does a negative dynamization other than -1. OP_NE is never read from the
	 * stream.
	 */
	public void load(ProjectInputStream in) throws Exception {
		position_.setRectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		
		// Skip unused
		in.skipBytes(16);
		
		// Animation and Argument params
		argument_binding_ = in.readInt();
		
		AnimationItemDef aid = new AnimationItemDef();
		aid.frame_width_ = in.readInt();
		aid.library_id_ = in.readInt();
		aid.image_id_ = in.readInt();
		int dynamization = in.readInt(); // Dynamization
		
		if (aid.library_id_ == -2) {
			// Animation type, that has more or less fixed time
			animation_class_ = ANIMATION_CLASS_STD;
			// Standard images are looked up with the stored id shifted by 500, e.g. 12 becomes
			// 512.
			aid.image_id_ += 500;
			
			// Operator for starting animation
			switch (op_activate_ = in.readInt()) { // Op Code 
			case OP_EQ:
			case OP_GE:
				op_const_ = new Float(in.readFloat());
				break;
			case OP_XOR:
				op_const_ = new Integer(in.readInt());
				break;
			default:
				throw new IOException();
			}
			
			animation_def_table_.addElement(aid);
		} else if (dynamization == -1) {
			// Animation always on screen
			if (argument_binding_ != -1) {
				// A bound always-on animation runs only while the argument is non-zero. Unbound,
				// it stays OP_NONE and runs unconditionally.
				op_activate_ = OP_NE;
				op_const_ = new Float(0.f);
			}
			animation_def_table_.addElement(aid);
		} else if (dynamization >= 0) {
			// Operator for starting animation
			switch (op_activate_ = in.readInt()) { // Op Code 
			case OP_EQ:
			case OP_GE:
				op_const_ = new Float(in.readFloat());
				break;
			case OP_XOR:
				op_const_ = new Integer(in.readInt());
				break;
			default:
				throw new IOException();
			}
	
			in.readInt();	// Image number used for alternative (fake) animation
			
			AnimationItemDef
						second_def = new AnimationItemDef(),
						first_def = new AnimationItemDef();
			
			// The stream holds the second image, then the first, then their widths in that same
			// order. The table gets the first at index 0 and the second at index 1.
			second_def.library_id_ = in.readInt();
			second_def.image_id_ = in.readInt();
			
			first_def.library_id_ = in.readInt();
			first_def.image_id_ = in.readInt();
			
			second_def.frame_width_ = in.readInt();
			first_def.frame_width_ = in.readInt();
			
			animation_def_table_.addElement(first_def);		// Animation, according to current Op-Code value
			animation_def_table_.addElement(second_def);	// Alternative (Fake) animation, according to current Op-Code value
		} else {
			throw new IOException();
		}
	}
	
	/**
	 * Must run once after load, because the definition table is dropped at the end and a second
	 * call throws NullPointerException. addAnimation skips entries with no image or a non-positive
	 * width, which shifts later indices down.
	 */
	public void init() {
		// Add animation into base animation engine
		for(int i = 0; i < animation_def_table_.size(); i++) {
			AnimationItemDef aid = (AnimationItemDef)animation_def_table_.elementAt(i);
			addAnimation(info_.project_info_.resource_library_.getImage(aid.library_id_, aid.image_id_), aid.frame_width_);
		}
		
		// Dispose animation def table
		animation_def_table_ = null;
	}
	
	public void start() {
		// super.start must come first so startAnimation sees the component started and schedules
		// the timer.
		super.start();
		// Standard and OP_NE animations wait for updateData to start them. User animations loop
		// from startup and only change sprite.
		if (op_activate_ == OP_NONE) {
			// Always starts from startup 
			startAnimation();
		} else if (op_activate_ != OP_NE && animation_class_ == ANIMATION_CLASS_USER) {
			// If condition is not met then start animation on startup
			startAnimation();
		}
	}
	
	public void stop() {
		// Stop animation also
		stopAnimation();
		super.stop();
	}
	
	public void updateData() {
		// No binding, no valid input or a null value leaves the state unchanged. Floats are
		// compared exactly.
		if (op_activate_ != OP_NONE && argument_binding_ != -1) {
			ChannelArgument arg = info_.argument_manager_.getArgument(argument_binding_);
			OxpVariant value = null;

			if (arg != null && arg.isInputValid() && (value = arg.getInput()) != null) {
				switch (op_activate_) {
				case OP_EQ:
					if (((Float)op_const_).floatValue() == value.getFloat()) {
						// The standard class starts or halts the timer. The user class leaves it
						// running and selects sprite 1 when the condition holds, sprite 0
						// otherwise.
						if (this.animation_class_ == ANIMATION_CLASS_STD) {
							if (!isAnimationActive() ) {
								startAnimation();
							}
						} else {
							switchAnimation(ANIMATION_CLASS_USER);
						}
					} else {
						if (this.animation_class_ == ANIMATION_CLASS_STD) {
							if (isAnimationActive()) {
								stopAnimation();
							}
						} else {
							switchAnimation(ANIMATION_CLASS_STD);
						}
					}
					break;
				case OP_GE:
					// Same as value >= constant.
					if (((Float)op_const_).floatValue() <= value.getFloat()) {
						if (this.animation_class_ == ANIMATION_CLASS_STD) {
							if (!isAnimationActive()) {
								startAnimation();
							}
						} else {
							switchAnimation(ANIMATION_CLASS_USER);
						}
					} else {
						if (this.animation_class_ == ANIMATION_CLASS_STD) {
							if (isAnimationActive()) {
								stopAnimation();
							}
						} else {
							switchAnimation(ANIMATION_CLASS_STD);
						}
					}
					break;
				case OP_XOR:
					if ((((Integer)op_const_).intValue() & value.getInt()) != 0) {
						if (this.animation_class_ == ANIMATION_CLASS_STD) {
							if (!isAnimationActive()) {
								startAnimation();
							}
						} else {
							switchAnimation(ANIMATION_CLASS_USER);
						}
					} else {
						if (this.animation_class_ == ANIMATION_CLASS_STD) {
							if (isAnimationActive()) {
								stopAnimation();
							}
						} else {
							switchAnimation(ANIMATION_CLASS_STD);
						}
					}
					break;
				case OP_NE:
					// OP_NE toggles the timer regardless of class.
					if (((Float)op_const_).floatValue() != value.getFloat()) {
						if (!isAnimationActive() ) {
							startAnimation();
						}
					} else {
						if (isAnimationActive()) {
							stopAnimation();
						}
					}
					break;
				default:
					// Do nothing ...
				}
				
			}
		}
	}
}
