package com.brilavex.common.ui;

/**
 * Essentially a Runnable whose run method is called by Animator on the same thread that
 * renders and handles user input.
 */
public interface AnimTickListener {
	/**
	 * Invoked each time that this animation is enqued on the ui thread.
	 */
	void initAnim();

	/**
	 * If this animation is deactivated before it completes, it recieves a effectvily 
	 * finish the animation, in case the listener needs to uninitialize any renderables
	 */
	void cancelAnim();

	/**
	 * In addition to implementing animTick, listeners can provide different synchronization
	 * levels.
	 */
	boolean isForceSynch();

	/**
	 * Called by this animation.  If the call to animTick returns false, the AnimTmer will remove
	 * this timer, the animation is run only once.
	 * @param the msecs since the first call to the current animation sequence
	 * @returns whether or not to schedule another animTick for this anim at interval
	 * msecs after the current animTick call
	 */
	boolean animTick(long time);
}
