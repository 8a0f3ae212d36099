/*
 * Runs keyframe animations on UI nodes: an Anim owns a list of Interp children, each naming a
 * target node path and field, keyframe times and values, and an easing style. Animator calls
 * animTick with elapsed milliseconds, and the Anim maps that time to a 0..1000 fraction of its
 * duration according to the loop style. Each Interp then computes its next value, and changed
 * values are written into the targets with Node.set. Attributes arrive as name/value strings
 * through set(), which also creates a default Interp on demand. setState registers, pauses or
 * removes the anim with Animator and keeps Animator.needsRenderLock counted for anims with more
 * than one Interp.
 */
package com.brilavex.common.ui;

import com.brilavex.common.nodes.ManagedAsset;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.utils.Utils;

import java.util.Vector;

/**
 * Interps are kept in their own vector rather than among ordinary node children, and the tick loop
 * reads only that vector.
 */
public class Anim extends Node implements AnimTickListener, ManagedAsset {
	/**
	 * Interp styles are chosen per Interp by its 'interp' attribute; PHYSICS and SPRING ignore the
	 * time fraction and step by velocity instead.
	 */
	public static final int INTERP_STEP = 0;
	public static final int INTERP_LINEAR = 1;
	public static final int INTERP_ACCEL = 2;
	public static final int INTERP_DECEL = 3;
	public static final int INTERP_ACCEL_3 = 4;
	public static final int INTERP_DECEL_3 = 5;
	public static final int INTERP_PHYSICS = 6;
	public static final int INTERP_SPRING = 7;
	 
	/**
	 * animation run modes
	 */
	public static final int STEP_REAL = 0, STEP_FIXED = 1;
	
	/**
	 * animation looping styles
	 */
	public static final int LOOP_STOP = 0, LOOP_REPEAT = 1, LOOP_PINGPONG = 2;
	
	/**
	 * animation execution states
	 */
	public static final int STATE_RUNNING = 0, STATE_STOPPED = 1, STATE_PAUSED = 2;

	/**
	 * Looping style: stop, repeat, or pingpong
	 */
	protected int loopStyle = LOOP_STOP;
	
	/**
	 * Time between animation ticks in msecs
	 */
	protected int interval = 100;
	
	/**
	 * msecs to wait after starting before actually firing an animation event
	 */
	protected int delay = 0;
	
	/**
	 * duration in msecs 
	 */
	protected int duration = 0;
	
	/**
	 * Current time marker.  Value passed to animTick()
	 */
	protected int curTime = 0;
	
	/**
	 * Current animation execution state
	 */
	protected volatile int state = STATE_STOPPED;
	
	/**
	 * how time is stepped 
	 */
	protected int step = STEP_REAL;
	
	/**
	 * Most recently encountered interp node in a set() call
	 */
	protected Interp myInterp = null;
	
	/**
	 * each interp defines a target, keyframes, and an interpolation method
	 */
	protected Vector interps = new Vector();
	
	public Anim () {
		super();
	}
	
	public Anim(Anim anim) {
		super();
		copy(anim);
	}

	/**
	 * Implementation of Node.copy
	 */
	public void copy(Anim anim) {
		super.copy(anim);
		// A copy always begins stopped, since it has not been registered with Animator even when
		// the source is running.
		state = STATE_STOPPED;
		interval = anim.interval;
		delay = anim.delay;
		duration = anim.duration;
		loopStyle = anim.loopStyle;
		step = anim.step;
		if (anim.interps != null) {
			// Each Interp is copied through UiFactory, so the copy's interps keep their own
			// runtime values and cached targets.
			interps = new Vector();
			for (int i = 0; i < anim.interps.size(); i++) {
				interps.addElement(UiFactory.copy((Node)anim.interps.elementAt(i)));
			}
		}
	}
	
	/**
	 * Implementation of ManagedAsset.loadResources
	 */
	public void loadResources() {
	}
	
	/**
	 * Implementation of ManagedAsset.releaseResources
	 */
	public void releaseResources() {
		// Releasing stops the anim, which removes it from Animator and gives back its render-lock
		// count.
		setState(STATE_STOPPED);
	}
	
	/**
	 *Allow specialized children of the anim only
	 * @param child a child to add to this Anim
	 */
	public boolean addChild(Node child) {
		boolean result = false;
		
		if (child == null) {
			result = false;
			
		} else if (child instanceof Interp) {
			// An Interp that already has a parent keeps that parent, but it is still added here
			// and driven by this anim's ticks.
			if (child.parent == null) {
				child.parent = this;
			}
			interps.addElement(child);
			result = true;
			
		} else {
			result = super.addChild(child);
		}
		
		return result;
	}

	/**
	 * Interps are searched first, so an Interp shadows an ordinary child with the same name; a
	 * null name finds nothing.
	 */
	public Node getChild(String cName) {
		if (cName != null) {
			for (int i = 0; i < interps.size(); i++) {
				Interp interp = (Interp)interps.elementAt(i);
				if (cName.equals(interp.name)) {
					return interp;
				}
			}
			return super.getChild(cName);
		}
		return null;
	}
	
	public int getLoopStyle() {
		return loopStyle;
	}
	
	public void setLoopStyle(int style) {
		// Out-of-range styles are ignored and the current style is kept.
		if (style >= LOOP_STOP && style <= LOOP_PINGPONG) {
			loopStyle = style;
		}
	}

	public void setInterval(int inter) {
		// While registered with Animator (running or paused), the new timing is pushed there too;
		// a stopped anim just keeps it for its next start.
		if (inter != interval) {
			interval = inter;
			if (state != STATE_STOPPED) {
				Animator.updateAnim(this, interval, delay);
			}
		}
	}
	
	public void setDelay(int millis) {
		if (millis != delay) {
			delay = millis;
			if (state != STATE_STOPPED) {
				Animator.updateAnim(this, interval, delay);
			}
		}
	}
	
	public void setDuration(int millis) {
		duration = millis;
	}

	/**
	 * Handlers receive the parent node, and nothing fires when no events are attached.
	 */
	public void onStart() {
		if (events != null) {
			handleEvent(UiFactory.ON_START, parent);
		}
	}
	
	public void onFinish() {
		if (events != null) {
			handleEvent(UiFactory.ON_FINISH, parent);
		}
	}
	
	/**
	 * Set run state of the animation.  These states are:
	 * 0 = STATE_RUNNING
	 * 1 = STATE_STOPPED
	 * 2 = STATE_PAUSED
	 * Note that pausing an animation takes it out of the  Animator queue, the
	 * running time excludes the paused time.
	 */
	public boolean setState(int newState) {
		boolean success = false;
		
		// Requesting the current state does nothing and returns false, so each branch below starts
		// from a different state.
		if (state != newState) {
			switch (newState) {
				
			case STATE_RUNNING:
				if (state == STATE_STOPPED) {
					/*
					 * Starts a STOPPED anim
					 */
					state = STATE_RUNNING;
					// Resets the clock that STEP_FIXED uses in place of Animator's elapsed time.
					curTime = 0;
					// Physics and spring interps move again from their first value at their set
					// velocity.
					for (int i = 0; interps != null && i < interps.size(); i++) {
						Interp interp = (Interp) interps.elementAt(i);
						interp.curValue = null;
						interp.velocity = interp.startVelocity;
					}
					
					// Anims with two or more interps write their targets under
					// UiManager.renderLock in animTick; the matching decrements are in the STOPPED
					// case and in stopFromTick.
					if (interps != null && interps.size() > 1) {
						Animator.needsRenderLock++;
					}
					
					Animator.addAnim(this, interval, delay);
					success = true;
					
				} else if (state == STATE_PAUSED) {
					/*
					 * Unpause a PAUSED anim
					 */
					state = STATE_RUNNING;
					
					Animator.unpauseAnim(this);
					success = true;
					
				} else if (state == STATE_RUNNING) {
					/*
					 * Restart a RUNNING anim
					 */
					Animator.removeAnim(this);
					Animator.addAnim(this, interval, delay);
					success = true;
				}
				
				break;
				
			case STATE_STOPPED:
				// Stopping from RUNNING or PAUSED removes the anim from Animator; PAUSED can only
				// be entered from RUNNING.
				if (state != STATE_STOPPED) {
					state = STATE_STOPPED;
					Animator.removeAnim(this);
					if (interps != null && interps.size() > 1) {
						Animator.needsRenderLock--;
					}
					success = true;
				}
				break;
				
			case STATE_PAUSED:
				if (state == STATE_RUNNING) {
					state = STATE_PAUSED;
					
					Animator.pauseAnim(this);
					success = true;
				}
				break;
			}
		}
		return success;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public int getDelay() {
		return delay;
	}

	public int getInterval() {
		return interval;
	}
	
	public boolean set(String name, String value) {
		if (name == null || value == null) {
			return false;
		}
		
		// A value starting with '$' is looked up as a UI property; an unknown property leaves the
		// literal text.
		if (value.length() > 0 && value.charAt(0) == '$') {
			String propVal = UiManager.getProperty(value);
			if (propVal != null) {
				value = propVal;
			}
		}
		
		String namelc = name.toLowerCase();
		// The value is lowercased too, so string keyframe values set through the anim arrive in
		// lower case.
		value = value.toLowerCase();
		
		boolean set = false;
		// Dispatch is on the first letter, then the full name is confirmed; names not claimed here
		// go on to the Interp check and then to Node.set.
		switch (namelc.charAt(0)) {
			
	        case 'd': // delay, dur
	            if (namelc.equals("delay")) {
					setDelay(Integer.parseInt(value));
					return true;
	            }
	            if (namelc.equals("dur")) {
					setDuration(Integer.parseInt(value));
					return true;
	            };
	        	break;
	        	
	        case 'i':// interval
	            if (namelc.equals("intrvl") || namelc.equals("interval")) {
					setInterval(Integer.parseInt(value));
					return true;
	            }
	        	break;
	        	
	        case 's':// step, state
	        	if (namelc.equals("step")) {
		        	if (value.equals("real")) {
		        		step = STEP_REAL;
		        	} else if (value.equals("fixed")) {
		        		step = STEP_FIXED;
		        	}
	    			return true;
	        	}
	        	if (namelc.equals("state")) {
		        	if (value.equals("start")) {
		        		setState(STATE_RUNNING);
		        	} else if (value.equals("stop")) {
		        		setState(STATE_STOPPED);
		        	} else if (value.equals("pause")) {
		        		setState(STATE_PAUSED);
		        	} else if (value.equals("unpause")) {
		        		if (state == STATE_PAUSED) {
		        			setState(STATE_RUNNING);
		        		}
		        	} else if (value.equals("restart")) {
		        		// Restart goes through STOPPED first because setState ignores a request
		        		// for the state already held.
		        		setState(STATE_STOPPED);
		        		setState(STATE_RUNNING);
		        	}
	    			return true;
	        	}
	        	break;
	        	
	        case 'l':// ls, loop, loop-style
	        	// Any name starting with 'loop' is accepted; an unknown style value leaves the
	        	// style unchanged but still counts as handled.
	        	if (namelc.equals("ls") || namelc.startsWith("loop")) {
					if (value.equals("stop")) {
						loopStyle = LOOP_STOP;
					} else if (value.equals("repeat")) {
						loopStyle = LOOP_REPEAT;
					} else if (value.equals("pingpong") || value.equals("pong")) {
						loopStyle = LOOP_PINGPONG;
					}
					return true;
	        	}
	        	break;
		}
		
		
		
	        
	        
		// Interp attributes written on the anim itself build one implicit Interp, created on first
		// use and reused afterwards, so target, keys and values all land on the same Interp.
		if (namelc.equals("interp") || namelc.equals("keys") || namelc.equals("target")
				|| namelc.equals("values") || namelc.equals("times")) {
			if (myInterp == null) {
				myInterp = new Interp();
				interps.addElement(myInterp);
			}
			
			set = myInterp.set(namelc, value);
			return set;
		}
		
		set = super.set(namelc, value);
		return set;
	}

	public void initAnim() {
	}
	
	public boolean isForceSynch() {
		return false;
	}

	/**
	 * Marks the anim stopped and fires its finish handlers, so listeners see the same end event as
	 * a normal finish.
	 */
	public void cancelAnim() {
		state = STATE_STOPPED;
		onFinish();
	}
	
	/**
	 * Start handlers fire first, even when the anim is already running and setState therefore
	 * changes nothing.
	 */
	public void start() {
		onStart();
		setState(STATE_RUNNING);
	}
	
	public boolean animTick(long time) {
		// A stopped anim, or one with no interps, ends here: it fires finish handlers and returns
		// false so that Animator drops it.
		if (state == STATE_STOPPED || interps == null || interps.size() == 0) {
			state = STATE_STOPPED;
			onFinish();
			return false;
		}
		
		// Paused anims stay scheduled but change nothing.
		if (state == STATE_PAUSED) {
			return true;
		}
		
		
		
		// Fixed stepping ignores wall time, so successive ticks see 0, interval, 2*interval and so
		// on; with interval 100 the fourth tick sees 300 however late it runs.
		if (step == STEP_FIXED) {
			time = curTime;
			curTime += interval;
		}
				
		try {
			// Duration is the divisor below; a zero duration can make a division throw, and the
			// catch turns that into a stop.
			long durL = duration;
			boolean timeUp = false;
			
			/*
			 * Calculate time as a value (ranging from 0 to 1000) that represents
			 * the linear percentage of animation duration that has elapsed
			 */
			switch (loopStyle) {
			// Past the duration the fraction clamps to 1000 and the anim ends this tick; with
			// duration 2000, time 500 gives 250.
			case LOOP_STOP:
				if (time > durL) {
					time = 1000;
					timeUp = true;
				} else {
					time = (1000L * time) / durL;
				}
				break;
				
			// Repeat wraps time into one duration: with duration 2000, time 2500 becomes 500 and
			// then 250.
			case LOOP_REPEAT:
				time = time % durL;
				time = (1000L * time) / durL;
				break;
				
			// Pingpong wraps time into two durations and mirrors the second half: with duration
			// 2000, time 2500 becomes 1500 and then 750, moving back toward the start.
			case LOOP_PINGPONG:
				time = time % (2 * durL);
				if (time > durL) {
					time = (2 * durL) - time;
				}
				time = (1000L * time) / durL;
				break;
			}
			
			/*
			 * Update all interp values...
			 */
			boolean allDone = true;
			// All values are computed before any target is touched, so every interp uses the same
			// time fraction and the targets are written in one pass.
			int numInterps = interps.size(); 
			for (int i = 0; i < interps.size(); i++) {
				Interp curInterp = ((Interp)interps.elementAt(i));
				// An interp without a resolvable target counts as done.
				if (curInterp != null && updateInterpValue(curInterp, time) == false) {
					allDone = false;
				}
			}
			
			/*
			 * Then propagate to their target Nodes
			 */
			if (numInterps > 1) {
				// With several interps, all targets are set while holding the render lock, so code
				// that synchronizes on that lock sees either none or all of this tick's updates.
				synchronized (UiManager.renderLock) {
					for (int i = 0; i < interps.size(); i++) {
						Interp curInterp = ((Interp)interps.elementAt(i));
						// Only changed values are written, which avoids repeated Node.set calls
						// for an unchanged value.
						if (curInterp != null && curInterp.hasNewValue()) {
							updateInterpTarget(curInterp);
						}
					}
				}
			} else if (numInterps == 1) {
				Interp curInterp = ((Interp)interps.elementAt(0));
				if (curInterp != null && curInterp.hasNewValue()) {
					updateInterpTarget(curInterp);
				}
			}
			
			
			/*
			 * If all interps are done, we're done!
			 */
			if (allDone || timeUp) {
				// LOOP_STOP ends once its duration passes, even if physics or spring interps have
				// not settled; repeat and pingpong end only when every interp reports done.
				stopFromTick();
				onFinish();
				return false;
			}
		
		} catch (Exception e) {
			// Any failure while ticking stops the anim without firing finish handlers and tells
			// Animator not to reschedule it.
			System.out.println("Exception in Interpolator.animTick()");
			e.printStackTrace();
			stopFromTick();
			return false;
		}
		
		// If a target's set call stopped this anim during the tick, returning false ends the
		// scheduling.
		return state != STATE_STOPPED;
	}

	/**
	 * Works like the STOPPED case of setState but without removeAnim, because returning false from
	 * animTick already has Animator drop the anim.
	 */
	private void stopFromTick() {
		if (state != STATE_STOPPED) {
			state = STATE_STOPPED;
			if (interps != null && interps.size() > 1) {
				Animator.needsRenderLock--;
			}
		}
	}

	protected boolean updateInterpValue(Interp interp, long time) {
		boolean result = true;
		// The target is resolved relative to this anim's parent on first use and cached in the
		// Interp; updateInterpTarget relies on that cache.
		Node targetNode = interp.getTargetNode(parent);
		if (targetNode == null) {
			result = true;
		} else {
			interp.updateValue(time);
			result = interp.isDone();
		}
		return result;
	}
	
	protected void updateInterpTarget(Interp interp) {
		// Uses the node cached by updateInterpValue earlier in the same tick; a null target or
		// field means nothing is written.
		Node target = interp.getTargetNode();
		String field = interp.getTargetField();
		if (target != null && field != null)
			target.set(field, interp.getValue());
		
	}
	
	/**
	 * An animation interpolates values between the target node and field name
	 * between keyframes in its values list.
	 */
	public static class Interp extends Node implements ManagedAsset {

		/**
		 * Given two keyframe values - previous and next, interpolation style can be step, 
		 * linear, quadratic, etc
		 */
		protected int interpStyle = INTERP_LINEAR;
		
		/**
		 * Absolute node path dot field
		 */
		protected String target = null;
		/**
		 * These are split from target at its last period, so 'panel.title.x' gives path
		 * 'panel.title' and field 'x'.
		 */
		protected String targetField = null;
		protected String targetPath = null;
		/**
		 * Holds the cached result of UiManager.find and is cleared whenever the target changes.
		 */
		protected Node targetNode = null;
		
		/**
		 * The last value assigned by this anim and the value it's about to assign
		 */
		protected String lastValue = null;
		/**
		 * Null until the first update; Anim.setState clears it on start so that physics restarts
		 * from the first keyframe value.
		 */
		protected String curValue = null;
		
		/**
		 * when this animation is to occur
		 */
		protected long keyframeTimes[] = null;
		
		/**
		 * used only when this is a numeric anim.  Separate arrays for numeric and string
		 * values reduces interpolation overhead.
		 */
		protected int keyframeIntValues[] = null;
		/**
		 * setValues sets exactly one of the two value arrays: strings for INTERP_STEP, ints for
		 * every other style.
		 */
		protected String keyframeStrValues[] = null;
		
		/**
		 * isPercent re-appends '%' to numeric results; isColor makes values parse as hex and blend
		 * as colors.
		 */
		protected boolean isPercent = false;
		protected boolean isColor = false;
		/**
		 * Set only by the physics and spring update, so it stays false for keyframe styles.
		 */
		protected boolean isDone = false;
		
		/**
		 * position is the current value in hundredths, so 12.34 units is 1234; velocity and
		 * coeffConstant are in hundredths per tick, and coeffProportional is in ten-thousandths,
		 * so 10000 keeps velocity unchanged.
		 */
		protected int position = 0;
		protected int velocity = 0;
		/**
		 * Restored into velocity on each start, because physics updates consume velocity.
		 */
		protected int startVelocity = 0;
		protected int coeffConstant = 0;
		protected int coeffProportional = 0;
		
		public Interp() {
		}
		
		public Interp (Interp interp) {
			copy(interp);
		}
		
		/**
		 * Keyframe arrays are shared with the source, which holds because setValues and keys
		 * always install new arrays; runtime values and the cached node are not copied, so the
		 * copy resolves its target afresh.
		 */
		public void copy(Interp interp) {
			interpStyle = interp.interpStyle;
			target = interp.target;
			targetField = interp.targetField;
			targetPath = interp.targetPath;
			keyframeTimes = interp.keyframeTimes;
			keyframeIntValues = interp.keyframeIntValues;
			keyframeStrValues = interp.keyframeStrValues;
			isPercent = interp.isPercent;
			isColor = interp.isColor;
			velocity = interp.velocity;
			startVelocity = interp.startVelocity;
			coeffConstant = interp.coeffConstant;
			coeffProportional = interp.coeffProportional;
		}
		
		public String getTarget() {
			return target;
		}
		
		public String getTargetField() {
			return targetField;
		}
		
		public String getValue() {
			return curValue;
		}
		
		public boolean isDone() {
			return isDone;
		}
		
		/**
		 * True when a value exists and differs from the previous tick's value, which decides
		 * whether Anim writes to the target.
		 */
		public boolean hasNewValue() {
			if (curValue == null) {
				return false;
			}
			if (lastValue == null) {
				return true;
			}
			return curValue.equals(lastValue) == false;
		}
		
		/**
		 * Get this interp's target widget
		 */
		public Node getTargetNode(Node pathRoot) {
			// Resolution is retried on each call until it succeeds; a null path yields null
			// without any lookup.
			if (targetNode == null) {
				if (targetPath == null) {
					return null;
				}
				targetNode = UiManager.find(targetPath, pathRoot);
			}
			return targetNode;
		}
		
		public Node getTargetNode() {
			return targetNode;
		}
		
		public void setTarget(String newTarget) {
			// Changing the target drops the cached node and lastValue, so the next tick resolves
			// the new node and writes the current value even if it is unchanged; without a period
			// the whole string is a field on 'this'.
			if (target == null || target.equals(newTarget) == false) {
				lastValue = null; 
				target = newTarget;
				int lastPeriod = target.lastIndexOf('.');
				if (lastPeriod == -1) {
					targetField = newTarget;
					targetPath = "this";
					targetNode = null;
				} else {
					targetPath = target.substring(0, lastPeriod);
					targetField = target.substring(lastPeriod + 1);
					targetNode = null;
				}
			}
		}
		
		/**
		 * Values are comma separated; STEP keeps them as strings, while other styles parse ints
		 * after stripping a '%' suffix or a '#' or '0x' prefix.
		 */
		public void setValues(String valueStr) {
			String[] values = Utils.tokenize(valueStr, ',');
			if (values != null) {
				isPercent = false;
				isColor = false;
				
				if (interpStyle == INTERP_STEP) {
					keyframeIntValues = null;
					keyframeStrValues = values;
				} else {
					keyframeStrValues = null;
					keyframeIntValues = new int[values.length];
					
					/*
					 * Convert to numeric and remove any % suffix
					 */
					for (int i = 0; i < values.length; i++) {
						if (values[i].endsWith("%")) {
							isPercent = true;
							values[i] = values[i].substring(0, values[i].length() - 1);
						} else if (values[i].charAt(0) == '#') {
							isColor = true;
							values[i] = values[i].substring(1);
						} else if (values[i].startsWith("0x")) {
							isColor = true;
							values[i] = values[i].substring(2);
						}
						
						// Once a color token is seen, isColor stays set, so later tokens in the
						// same list parse as hex too.
						keyframeIntValues[i] = Integer.parseInt(values[i], isColor ? 16 : 10);
					}
				}
			}
		}
		public boolean set(String name, String value) {
			if (name == null || value == null) {
				return false;
			}
			
			if (value.length() > 0 && value.charAt(0) == '$') {
				String propVal = UiManager.getProperty(value);
				if (propVal != null) {
					value = propVal;
				}
			}
			
			String namelc = name.toLowerCase();
	        // Cases fall through: a name starting with 'v', 'k', 'c' or 'i' that its own check
	        // does not match is tried against each later check, ending at 'values'.
	        switch (namelc.charAt(0)) {
	        case 't':// target
				if (namelc.equals("target")) {
					setTarget(value);
					return true;
				}
				break;
		        
	        case 'v':// velocity, values
				// Velocity is in hundredths of a unit per tick and also becomes the start velocity
				// restored on each start; unparsable text is ignored.
				if (namelc.startsWith("vel")) {
					try {
						velocity = Integer.parseInt(value);
						startVelocity = velocity;
					} catch (Exception e){}
					break;
				};
				// Fall through on values
	        	
	        case 'k':// keys
				if (namelc.equals("keys")) {
					String[] times = Utils.tokenize(value, ',');
					// Keys are milliseconds in ascending order; the last key is the span that the
					// 0..1000 fraction is scaled onto.
					if (times == null) return true;
					keyframeTimes = new long[times.length];
					for (int i = 0; i < times.length; i++) {
						keyframeTimes[i] = Long.parseLong(times[i]);
					}
					return true;
				}
	        	// Fall through on values
				
	        case 'c':// cfc, cfp
	        	
				if (namelc.equals("cfc") || namelc.startsWith("coeffcon")) {
					try {
						coeffConstant = Integer.parseInt(value);
					} catch (Exception e){}
					return true;
				}

				if (namelc.equals("cfp") || namelc.startsWith("coeffpro")) {
					try {
						coeffProportional = Integer.parseInt(value);
					} catch (Exception e){}
					return true;
				}
	        	// Fall through on values
	        
	        case 'i':// interp
				// An unknown style name keeps the current style.
				if (namelc.equals("interp")) {
					if (value.equals("step")) {
						interpStyle = INTERP_STEP;
					} else if (value.equals("linear")) {
						interpStyle = INTERP_LINEAR;
					} else if (value.equals("accel")) {
						interpStyle = INTERP_ACCEL; // t^2 (ease in)
					} else if (value.equals("decel")) {
						interpStyle = INTERP_DECEL; // 1 - t^2 (ease out)
					} else if (value.equals("accel3")) {
						interpStyle = INTERP_ACCEL_3; // t^3
					} else if (value.equals("decel3")) {
						interpStyle = INTERP_DECEL_3; // 1 - t^3
					} else if (value.equals("physics")) {
						interpStyle = INTERP_PHYSICS; // nonlinear velocity decay
					} else if (value.equals("spring")) {
						interpStyle = INTERP_SPRING;
					}
					return true;
				}
		        // Fall through on values		
	        
				// values
				if (namelc.equals("values")) {
					setValues(value);
					return true;
				}
	        }
	          

			return super.set(namelc, value);
		}

		/**
		 * Interpolates to the next value.  Remembers the last value - this is requried
		 * to detect whether a new target value needs to be assigned on the widget, notifying
		 * it of paint() requirements.
		 */
		public String updateValue(long time) {
			// Saving the previous value here lets hasNewValue compare this tick against the last
			// one.
			lastValue = curValue;
				
			// Physics and spring ignore the time fraction and advance one step per tick.
			if (interpStyle == INTERP_PHYSICS || interpStyle == INTERP_SPRING) {
				return updateValuePhysics(time);
			}
			
			// Easing reshapes the 0..1000 fraction: at 500, accel gives 250, decel gives 750
			// (1000-500=500, 500*500/1000=250, 1000-250), and accel3 gives 125.
			switch (interpStyle) {
			case INTERP_ACCEL:
				time = (time * time) / 1000;
				break;
				
			case INTERP_DECEL:
				time = 1000 - time;
				time = 1000 - ((time * time) / 1000);
				break;
				
			case INTERP_ACCEL_3:
				time = (time * time) / 1000 * time / 1000;
				break;
				
			case INTERP_DECEL_3:
				time = 1000 - time;
				time = 1000 - ((time * time) / 1000 * time / 1000);
				break;
			}
			
			/*
			 * Calculate index into keyframe arrays, based onscaled up time.  Note that the
			 * fisrt key frame (0) represents the end state given INTERP_STEP
			 */
			time = (keyframeTimes[keyframeTimes.length - 1] * time) / 1000;
			
			/*
			 * find the first en milisecond marker covered by this time
			 */
			int i = 1;
			// Finds the segment containing the scaled time and defaults to the last segment; with
			// keys 0,200,1000, fraction 750 scales to 750 and lands in segment i=2 (200..1000).
			while (i < keyframeTimes.length - 1) {
				if (time >= keyframeTimes[i - 1] && time < keyframeTimes[i])
					break;
				i++;
			}
			if (i == 0) {
				i = 1;
			}
			
			/*
			 * linearly interpolate between value i - 1 and value i by a relative percent time
			 * betwen keys i - 1 and i.
			 */
			if (interpStyle == INTERP_STEP && keyframeStrValues != null && keyframeStrValues.length >= i) {
				// Step style holds the segment's first value: with keys 0,200,1000, a scaled time
				// of 100 yields the first string.
				curValue = keyframeStrValues[i - 1];
				return curValue;
			}
			
			int startVal = keyframeIntValues[i - 1];
			int endVal = keyframeIntValues[i];
			// blendPct runs 0..100 within the segment; continuing the example, 100*(750-200)/800
			// truncates to 68, and values 0,50,100 give (32*50+68*100)/100 = 84.
			int blendPct = (int)(100 * (time - keyframeTimes[i - 1]) / (keyframeTimes[i] - keyframeTimes[i -1]));
			
			if (isColor) {
				int newVal = UiUtil.blendColors(startVal, endVal, blendPct);
				curValue = UiUtil.toHexColor(newVal);
				
			} else {
				int newVal = ((100 - blendPct) * startVal + (blendPct * endVal)) / 100;
				curValue = "" + newVal + (isPercent ? "%" : "");
			}
			
			return curValue;
		}

		public String updateValuePhysics(long time) {
			int endIntValue = -1;
			int curIntValue = -1;
			
			isDone = false;
			// On the first call the start value comes from keyframe 0 and position is set from it;
			// later calls read back the current whole value.
			if (curValue == null) {
				curIntValue = keyframeIntValues[0];
				position = (curIntValue * 100);
				curValue = "" + curIntValue;
			} else {
				try {
					curIntValue = Integer.parseInt(curValue);
				} catch (Exception e){}
			}
			// Keyframe 1 is the end value, and any further keyframes are not used by these styles.
			endIntValue = keyframeIntValues[1];

			switch (interpStyle) {
			case INTERP_PHYSICS:
				
				// With no velocity the value stays at the start and the interp is done.
				if (velocity == 0) {
					isDone = true;
					return curValue;
				}
				
				position += velocity;
				curIntValue = position / 100;
				
				if ((curIntValue >= endIntValue && velocity > 0)
						|| (curIntValue <= endIntValue && velocity < 0)) {
					curIntValue = endIntValue;
					isDone = true;
				}
				
				// Decay scales velocity by coeffProportional/10000, then reduces it by
				// coeffConstant toward zero; velocity 500 with cfp 9000 and cfc 10 moves 5 units,
				// then becomes 440.
				velocity = (velocity * coeffProportional) / 10000;
				if (velocity > 0) {
					velocity -= coeffConstant;
					if (velocity <= 0) {
						velocity = 0;
						isDone = true;
					}
				} else if (velocity < 0) {
					velocity += coeffConstant;
					if (velocity >= 0) {
						velocity = 0;
						isDone = true;
					}
				}
				
				break;
				
			case INTERP_SPRING:
				// Spring velocity is a fraction of the remaining distance, with a magnitude of at
				// least coeffConstant; from 0 to 100 with cfp 2000, the first step is 2000
				// hundredths (reaching 20), then 1600 (reaching 36).
				velocity = (endIntValue * 100) - position;
				velocity = (velocity * coeffProportional) / 10000;
				
				if (velocity >= 0 && velocity < coeffConstant) {
					velocity = coeffConstant;
				} else if (velocity < 0 && velocity > -coeffConstant) {
					velocity = -coeffConstant;
				}
				
				position = position + velocity;
				// The value settles on the end once it is reached or passed, or once a step is
				// under one whole unit (100 hundredths).
				if ((velocity > 0 && position / 100 >= endIntValue)
						|| (velocity < 0 && position / 100 <= endIntValue)
						|| (velocity >= 0 && velocity < 100)
						|| (velocity < 0 && velocity > -100)) {
					curIntValue = endIntValue;
					isDone = true;
				} else {
					curIntValue = position / 100;
				}
				
				break;
			}
			
			curValue = "" + curIntValue;
			return curValue;
		}
	}
}
