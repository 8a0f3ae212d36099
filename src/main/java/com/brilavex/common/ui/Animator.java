package com.brilavex.common.ui;

import java.util.Vector;

/**
This class is meant to consolidate all animation calls together to ensure that
we can assume that animations will not be running simultaneously.
*/
public class Animator implements Runnable {

	/**
	 * Reset to 0 by removeAll; nothing else in this class reads or changes it.
	 */
	public static volatile int needsRenderLock = 0;

	protected static Animator singleton = new Animator();

	protected volatile Thread animThread;
	/**
	 * Target length of one pass of the run loop, in milliseconds.
	 */
	protected final int TICK_RATE = 20;

	/**
	 * The run loop drops entries that are inactive or whose animTick returned false.
	 */
	protected Vector animTargets = new Vector();	//each AnimTarget

	protected volatile boolean running = false;
	protected volatile boolean disabled = false;

	/**
	 * True only while a listener's animTick is running, and then equal to that listener's
	 * isForceSynch().
	 */
	protected volatile boolean isForceSynch = false;
	
    Object lock = new Object();
	
	private Animator(){}

	/**
	 * Timing for one listener. A value of -1 means not started (startTime), not paused (pauseTime)
	 * or not ticked yet (lastTick).
	 */
	protected static class AnimTarget {
		AnimTickListener target;
		long interval;
		long delay;
		long startTime;
		long pauseTime;
		long lastTick;
		volatile boolean active;
		boolean cancelable;

		public AnimTarget(AnimTickListener trgt, int intrvl, int dlay){
			target = trgt;
			interval = intrvl;
			delay = dlay;
			startTime = -1;
			pauseTime = -1;
			lastTick = -1;
			active = true;
			cancelable = true;
		}
	}

	protected static Animator getInstance(){
		if(singleton == null){
			singleton = new Animator();
		}
		return singleton;
	}

	/**
	Creates a new AnimTarget for the specified listener.
	*/
	protected AnimTarget newAnimTarget(AnimTickListener trgt, int intrvl, int delay){
		return new AnimTarget(trgt,intrvl,delay);
	}

	/**
	Locate an AnimTarget reference to the specified AnimTickListener
	*/
	protected AnimTarget findAnim(AnimTickListener listener){
		AnimTarget target = null;
		if (listener != null && animTargets != null && animTargets.size() != 0){
			for(int i=0;i<animTargets.size();i++){
				target = (AnimTarget)animTargets.elementAt(i);
				if(target == null){
					animTargets.removeElementAt(i);
				} else if(target.target == listener){
					return target;
				}
			}
			target = null;
		}
		return target;
	}

	/**
	@returns true if the addition was successful, false otherwise.
	@param	trgt	the target to animate
	@param	intrvl	the "fps" for this target, in milliseconds
	@param	delay	the number of milliseconds to allow to pass before
	animating. Useful for creating sequences.
	*/
	public static boolean addAnim(AnimTickListener trgt, int intrvl, int delay){
		return addAnim(trgt,intrvl,delay,true);
	}
	/**
	@returns true if the addition was successful, false otherwise.
	@param	trgt		the target to animate
	@param	intrvl		the "fps" for this target, in milliseconds
	@param	delay		the number of milliseconds to allow to pass before
						animating. Useful for creating sequences.
	@param	cancelable	true if this animator can be removed before all
						animations are completed during a forced cleanup
						(eg, when transitioning between applications)
	*/
	public static boolean addAnim(AnimTickListener trgt, int intrvl, int delay, boolean cancelable){
		Animator anim = getInstance();

		if(anim.animTargets == null){
			anim.animTargets = new Vector();
		}

		AnimTarget newTarget = null;
		boolean alreadyExists = false;
		
		// A listener already in the list is updated in place. Its interval and delay change, but
		// startTime, lastTick and cancelable are kept. initAnim is called in both cases.
		newTarget = anim.findAnim(trgt);

		if(newTarget == null){
			newTarget = anim.newAnimTarget(trgt,intrvl,delay);
			newTarget.cancelable = cancelable;
		} else {
			alreadyExists = true;
			newTarget.interval = intrvl;
			newTarget.delay = delay;
		}

		trgt.initAnim();
		newTarget.active = true;

		if(!alreadyExists){
			anim.animTargets.addElement(newTarget);
		}
		// The thread ends when the list empties, so every add restarts it if needed. This always
		// returns true.
		if(anim.animThread == null || !anim.running){
			startAnimator();
		}
		return true;
	}
	/**
	Updates the specified listener's timing information.
	@returns true if the listener was found and updated, false otherwise.
	*/
	public static boolean updateAnim(AnimTickListener listener, int intrvl, int delay){
		AnimTarget target = getInstance().findAnim(listener);
		boolean result = false;;
		if(target != null){
			target.interval = intrvl;
			target.delay = delay;
			result = true;
		}
		return result;
	}
	/**
	Cancels the specified AnimTickListener and removes its timer
	from the queue.
	*/
	public static boolean removeAnim(AnimTickListener listener){
		boolean result = false;
		Animator anim = getInstance();
		AnimTarget target = anim.findAnim(listener);
		if(target != null){
			target.active = false;
			target.target.cancelAnim();
			anim.animTargets.removeElement(target);
			result = true;
		}
		return result;
	}
	/**
	Starts the specified animation
	@param	reset	if true, the AnimTickListener will be reset and start fresh.
	@returns true if the animation was successfully started, false otherwise.
	*/
	public static boolean startAnim(AnimTickListener listener, boolean reset){
		AnimTarget target = getInstance().findAnim(listener);
		boolean result = false;
		if(target != null){
			target.active = true;
			if(reset){
				target.target.initAnim();
				target.startTime = -1;
				target.lastTick = -1;
				target.pauseTime = -1;
			}
			result = true;
		}
		return result;
	}
	/**
	Stops the specified animation. This will set it as inactive
	and cancel the AnimTickListener. To remove the listener
	entirely, use Animator.removeAnim.
	@returns true if the animation was successfully stopped, false otherwise.
	@see	removeAnim()
	*/
	public static boolean stopAnim(AnimTickListener listener){
		AnimTarget target = getInstance().findAnim(listener);
		boolean result = false;
		if(target != null){
			target.active = false;
			target.target.cancelAnim();
			result = true;
		}
		return result;
	}
	/**
	Pauses the specified animation, temporarily
	@returns	true if the animation was successfully paused, false otherwise.
	*/
	public static boolean pauseAnim(AnimTickListener listener){
		AnimTarget target = getInstance().findAnim(listener);
		boolean result = false;
		// Only an active target that is not already paused can be paused. A second call returns
		// false and keeps the first pause time.
		if(target != null && target.active && target.pauseTime == -1){
			target.pauseTime = System.currentTimeMillis();
			result = true;
		}
		return result;
	}
	/**
	Resumes the specified animation, if it's currently paused
	@returns	true if the animation was resumed, false if not, or
	if the animation was not marked as paused.
	@see	pauseAnim(AnimTickListener)
	*/
	public static boolean unpauseAnim(AnimTickListener listener){
		AnimTarget target = getInstance().findAnim(listener);
		boolean result = false;
		if(target != null && target.active && target.pauseTime != -1){
			// Shifting startTime by the paused span keeps animTime continuous. Example: with
			// startTime 1000, a pause at 2000 and a resume at 2600, startTime becomes 1600. At
			// 2600 animTime is then 1000, as it was when paused.
			if(target.startTime != -1){
				target.startTime += System.currentTimeMillis() - target.pauseTime;
			}
			target.pauseTime = -1;
			result = true;
		}
		return result;
	}
	/**
	Cleans out all cancelable animations and stops the animator.
	This WILL NOT remove any non-cancelable AnimTickListeners that
	may be out there; those are paused instead.
	*/
	public synchronized static void removeAll(){
		Animator anim = getInstance();
		anim.running = false;
		if(anim.animTargets != null){
			for(int i=0;i<anim.animTargets.size();i++){
				AnimTarget target = (AnimTarget)anim.animTargets.elementAt(i);
				// Removal shifts later elements down, so i is stepped back. Non-cancelable targets
				// stay in the list but are paused.
				if(target.cancelable){
					target.active = false;
					target.target.cancelAnim();
					anim.animTargets.removeElement(target);
					i--;
				} else {
					target.pauseTime = System.currentTimeMillis();
				}
			}
		}
		anim.animThread = null;
		needsRenderLock = 0;
	}
	public static void pauseAll(){
		pauseAll(null);
	}
	public static void unpauseAll(){
		unpauseAll(null);
	}
	/**
	Pauses every animation whose listener is of the given type,
	or every animation if animType is null.
	*/
	public static void pauseAll(Class animType){
		Animator anim = getInstance(); 
		if(anim != null && anim.animTargets != null){
			long pauseTime = System.currentTimeMillis();
			for(int i=0;i<anim.animTargets.size();i++){
				AnimTarget target = (AnimTarget)anim.animTargets.elementAt(i);
				if(animType == null || animType.isInstance(target.target)){
					// This overwrites any pause time a target already has.
					target.pauseTime = pauseTime;
				}
			}
		}
	}
	/**
	Resumes every animation whose listener is of the given type,
	or every animation if animType is null.
	*/
	public static void unpauseAll(Class animType){
		Animator anim = getInstance();
		if(anim != null && anim.animTargets != null){
			long curTime = System.currentTimeMillis();
			for(int i=0;i<anim.animTargets.size();i++){
				AnimTarget target = (AnimTarget)anim.animTargets.elementAt(i);
				if(animType == null || animType.isInstance(target.target)){
					// A target that never started has no startTime to shift, so only its pause is
					// cleared.
					if(target.startTime != -1 && target.pauseTime != -1){
						target.startTime += curTime - target.pauseTime;
					}
					target.pauseTime = -1;
				}
			}
		}
	}
	/**
	This turns off all animations (it's actually a brute-force off,
	just going to stop the animator thread and pause all animations).
	*/
	public static void disableAnimator(){
		Animator anim = getInstance();
		if(!anim.disabled){
			// While disabled, startAnimator never creates a thread. addAnim still queues targets,
			// but nothing ticks.
			anim.disabled = true;
			stopAnimator();
		}
	}
	/**
	This turns ON all animations (from a disabled state).
	*/
	public static void enableAnimator(){
		Animator anim = getInstance();
		if(anim.disabled){
			anim.disabled = false;
			startAnimator();
		} else if(!anim.running && anim.animTargets != null){
			//we force the animator to start again if it was stopped.
			startAnimator();
		}
	}
	
	public boolean isForceSynch() {
		return isForceSynch;
	}

	public synchronized static void startAnimator(){
		Animator anim = getInstance();
		// With no targets this returns before unpausing or starting a thread. Otherwise every
		// target is resumed, including targets paused one at a time by pauseAnim.
		if (anim.animTargets == null || anim.animTargets.size() == 0){
			//there's nothing to animate, so let's not even bother
			return;
		} else {
			//Start the animations that are currently paused
			//which is pretty much everything.
			unpauseAll();
		}
		if(!anim.disabled){
			if (anim.animThread == null || !anim.running){
				anim.animThread = new Thread(anim);
				anim.running = true;
				anim.animThread.start();
			}
		}
	}

	public static void stopAnimator(){
		//Brute-force pause all, then stop the animator
		Animator anim = getInstance();
		// Pausing first means the unpauseAll in startAnimator later shifts each startTime by the
		// time the animator was stopped.
		pauseAll();
		anim.running = false;
		anim.animThread = null;
	}
	
	public void run(){
		long curTime;
		AnimTarget target;
		boolean redraw;
		long sleepval;
		long newTime;

		Thread curThread = Thread.currentThread();

		// A thread loops only while it is the current animThread. Clearing or replacing animThread
		// makes an older thread exit.
		while(running && curThread == animThread){
			try{
				curTime = System.currentTimeMillis();
				redraw = false;

				for(int i=0;i<animTargets.size();i++){
					target = (AnimTarget)animTargets.elementAt(i);
					//Cancel the current run if a) the thread is terminated,
					//or b) this is not the most current thread.
					if(!running || curThread != animThread){
						if(curThread == animThread) running=false;
						break;
					}
					// stopAnim leaves an inactive target in the list. It is dropped here, and
					// after that startAnim can no longer find it.
					if(!target.active){
						animTargets.removeElement(target);
						i--;
					} else {
						if(target.pauseTime <= -1){	//not paused
							// The start point is fixed on the first pass. Example: delay 500 at
							// curTime 1000 gives startTime 1500, and animTime stays negative, so
							// there is no tick, until 1500.
							if(target.startTime <= 0){
								target.startTime = target.delay + curTime;
							}
							long animTime = curTime - target.startTime;

							// A tick fires once the delay has passed and more than interval ms
							// have elapsed since the last tick. The first tick ignores interval.
							if(animTime>=0 && (curTime-target.lastTick>target.interval || target.lastTick==-1) ){
								if(!running || curThread != animThread){
									if(curThread == animThread) running=false;
									break;
								}
								// The first tick always reports time 0.
								if(target.lastTick == -1){
									animTime = 0;
								}

								isForceSynch = target.target.isForceSynch();
								boolean act = target.target.animTick(animTime);
								isForceSynch = false;
								
								redraw = true;
								target.lastTick = curTime;
								
								// An animTick returning false ends the animation.
								if (!act) {
									target.active = false;
									animTargets.removeElement(target);
									i--;
								}
							}
						}
					}
				}

				if(running && curThread == animThread){
					//then we gotta repaint the screen.
					if(redraw){
						UiManager.requestRedraw();
					}
					newTime = System.currentTimeMillis();
					// Each pass is padded to TICK_RATE. A 12 ms pass sleeps 8 ms. A 17 ms pass
					// would sleep 3 ms but is raised to 5. A pass of 20 ms or more does not sleep.
					if(newTime - curTime < TICK_RATE){
						sleepval = (TICK_RATE - (newTime-curTime));
						if(sleepval < 5){
							sleepval = 5;
						}
						try{Thread.sleep(sleepval);}catch(Exception e){}
					}
				} else {
					//If this thread has been forcibly terminated, stop the animator
					//by setting running = false;
					if(curThread == animThread) running = false;
				}
				// An empty list ends this thread, and addAnim starts a new one.
				if(animTargets.size()==0 && curThread == animThread){
					running = false;
					if(animTargets.size()!=0 && curThread == animThread){
						running = true;
					}
				}
			} catch (Exception e){
				e.printStackTrace();
				isForceSynch = false;
				try{Thread.sleep(TICK_RATE);}catch(Exception ex){}
			}
		}
	}
}
