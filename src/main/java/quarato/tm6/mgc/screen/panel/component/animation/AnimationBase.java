package quarato.tm6.mgc.screen.panel.component.animation;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite engine shared by panel animations: a table of sprites, one active index, and at most one
 * TimerTask on the panel's shared timer. A timer is scheduled only after start() and a start
 * request.
 */
abstract class AnimationBase extends MwtComponent implements PanelComponent {
	protected PanelInfo 
			info_;

	Vector 	animation_table_ = new Vector();								// Table of all animation in this component
	int 	animation_active_idx_ = 0;										// Index of current animation
	private boolean
			animation_started_ = false,
			rtm_started_ = false;
	private TimerTask	
			animator_;														// Timer task for animation engine
	
	AnimationBase(PanelInfo info){
		setOpaque(false);
		info_ = info;
	}
	/**
	 * Destructor
	 */
	public void fini() {
		// Cancel the timer before emptying the table so a pending tick does not index an empty
		// Vector.
		stopAnimation();
		// Under the lock a running tick holds, so that tick finishes first.
		synchronized (this) {
			animation_table_.removeAllElements();
		}
		
		super.fini();
	}
	
	/**
	 * Add animation into animation engine
	 * @param movie - Source image for animation
	 * @param frame_width - Frame width
	 */
	void addAnimation(Image movie, int frame_width) {
		// Frames are laid out horizontally at full image height. Sprite requires the image width
		// to be an exact multiple, e.g. 300 wide with frame_width 100 gives 3 frames. Rejected
		// input is dropped silently.
		if (frame_width > 0 && movie != null) {
			animation_table_.addElement(new Sprite(movie, frame_width, movie.getHeight()));	
		}
	}
	
	/**
	 * Switch current animation
	 * @param animation_idx - Number of current animation
	 */
	synchronized void switchAnimation(int animation_idx) {
		// Out-of-range indices are ignored. The timer and the new sprite's current frame are left
		// as they are.
		if (!animation_table_.isEmpty() && animation_idx >= 0 && animation_idx < animation_table_.size()) {
			animation_active_idx_ = animation_idx;
			
			if (isRecursivelyVisible()) {
				repaint();
			}
		}//if (!animation_table_.isEmpty() && ...)
	}
	
	/**
	 * Starts current animation with timeout, within PanelInfo
	 * PanelInfo defines timeout for animation and common timer for all animations
	 */
	synchronized void startAnimation() {
		// Set even when no timer is created (not started, or no sprites), so isAnimationActive can
		// report true without ticking.
		animation_started_ = true;
		if (animator_ == null && rtm_started_ && !animation_table_.isEmpty()) {
			animator_ = new TimerTask() {
				public void run() {
					// A tick that was already due when fini emptied the table finds it empty.
					synchronized (AnimationBase.this) {
						if (!animation_table_.isEmpty() && animation_table_.elementAt(animation_active_idx_) != null) {
							((Sprite)animation_table_.elementAt(animation_active_idx_)).nextFrame();
							if (isRecursivelyVisible()) {
								repaint();
							}
						}
					}
				}
			};
			
			// First tick after one timeout, then one every timeout.
			info_.animation_timer_.scheduleAtFixedRate(animator_, info_.animation_timeout_, info_.animation_timeout_);
		}
	}
	
	/**
	 * Stops current animation
	 */
	synchronized void stopAnimation() {
		if (animator_!= null) {
			animator_.cancel();
			// A cancelled TimerTask cannot be scheduled again, so the next start builds a new one.
			animator_ = null;
		}
		animation_started_ = false;
	}
	
	boolean isAnimationActive() {
		return animation_started_;
	}
	
	/**
	 * Set animation into fixed state (don't change after calling appropriate method)
	 * @param frame_idx - Index of frame that should be set
	 */
	synchronized void setAnimationFrame(int frame_idx) {
		if (!animation_table_.isEmpty() 
				&& animation_table_.elementAt(animation_active_idx_) != null
				&& frame_idx >= 0 
				&& frame_idx < ((Sprite)animation_table_.elementAt(animation_active_idx_)).getFrameSequenceLength()) {
			
			((Sprite)animation_table_.elementAt(animation_active_idx_)).setFrame(frame_idx);
			if (isRecursivelyVisible()) {
				repaint();
			}
		}
	}

	/**
	 * Returns current animation frame
	 * @return animation frame
	 */
	synchronized int getAnimationFrame(){
		if(!animation_table_.isEmpty() && animation_table_.elementAt(animation_active_idx_) != null){
			return ((Sprite)animation_table_.elementAt(animation_active_idx_)).getFrame();	
		}
		// 0 when there are no sprites.
		return 0;
	}
	
	/**
	 * (non-Javadoc)
	 * @see quarato.tm6.mgc.mwt.MwtComponent#paintComponent(javax.microedition.lcdui.Graphics, int, int)
	 */
	protected void paintComponent(Graphics g, int w, int h) {
		if (!animation_table_.isEmpty() && animation_table_.elementAt(animation_active_idx_) != null) {
			((Sprite)animation_table_.elementAt(animation_active_idx_)).paint(g);
		}
	}
	
	//PanelComponent
	public void start() { 
		rtm_started_ = true;
	}
	
	public void stop() {
		stopAnimation();
		rtm_started_ = false;
	}
}
