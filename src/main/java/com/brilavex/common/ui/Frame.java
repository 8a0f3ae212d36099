/*
 * Selects one child Screen whose resolution best fits the size that UiManager last reported. It
 * then forwards drawing, layout, input, state, dirty tracking, property access and events to that
 * Screen. Nearly every forwarding method first calls validateResolution, which searches again only
 * when no Screen is active or the size has changed. Swapping Screens deactivates the old one,
 * calls Animator.removeAll and UiManager.waitForSynch, then activates the new one. The frame also
 * caches groups of Rects, keyed by full name path in siblingCache, so the synch methods can replay
 * a property change or method call on every other member of a group.
 */
package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.EventHandler;
import com.brilavex.common.nodes.Node;

import java.util.Hashtable;
import java.util.Vector;

public class Frame extends Node implements Drawable {
	/**
	 * The child Screen that receives forwarded calls; it stays null until the first selection.
	 */
	Screen activeScreen;
	/**
	 * state is re-applied to each newly activated Screen; tolerance is the largest per-axis pixel
	 * difference accepted as a near match, and 0 allows only exact matches.
	 */
	public int			state = 0, tolerance = 0;
	public boolean 		initialized;
	public int			lastAbsPx = 0, lastAbsPy = 0;
	/**
	 * The resolution for which activeScreen was last swapped in; validateResolution() compares
	 * against it to skip the search when nothing changed.
	 */
	public int lastScreenW = 0, lastScreenH = 0;
	/**
	 * When a flag is false, that axis is ignored both when scoring candidates and when checking
	 * that the current Screen still fits.
	 */
	public boolean changeOnWidth = true, changeOnHeight = true;
	/**
	 * Each member of a synch group maps to the same Vector instance, so a lookup from any member
	 * returns the whole group.
	 */
	Hashtable siblingCache = new Hashtable();
	/**
	 * Shared by every child's initialize call, it hands each child this frame under "synchParent".
	 */
	Hashtable synchArgs = new Hashtable();
	
	public Frame() {
		synchArgs.put("synchParent", this);
	}

	/**
	 * Beyond Node's copy, only tolerance and the two change flags are copied; state, the active
	 * Screen and both caches are left as they are.
	 */
	public void copy(Node node) {
		super.copy(node);

		if(node instanceof Frame) {
			Frame other = (Frame)node;

			this.tolerance = other.tolerance;
			this.changeOnHeight = other.changeOnHeight;
			this.changeOnWidth = other.changeOnWidth;
		}
	}

	public int getLastAbsPx() {
		return lastAbsPx;
	}

	public int getLastAbsPy() {
		return lastAbsPy;
	}

	/**
	 * Uses three passes: an exact match, then the lowest summed axis difference within tolerance,
	 * then the closest aspect ratio. Child 0 is the fallback, including when rw and rh are both 0
	 * or less. Example: with tolerance 20 and a request for 800x600, Screen 780x600 scores 20 and
	 * Screen 820x590 scores 30, so the first one wins.
	 */
	protected Screen findScreenByRes(int rw, int rh) {
		Screen s = null;

		int status = -1, indexFound = -1;
		if(children == null) {
			return null;
		}

		if(rw > 0 || rh > 0) {
			// Find exact match first.
			for(int i = 0; i < children.size(); i++) {
				Node node = (Node)children.elementAt(i);
				if(node instanceof Screen) {
					s = (Screen)node;
					if( s.resW == rw && s.resH == rh) {
						return s;
					}
				}
			}
	
			// No exact match was found, so look with tolerance.
			// The filter matches that with the closest difference from the resolution.
			int filterStatus = 999999;
			for(int i = 0; i < children.size(); i++) {
				Node node = (Node)children.elementAt(i);
				if(node instanceof Screen) {
					s = (Screen)node;
					// Screens with no resolution are never scored here; they are reached only as
					// child 0 in the fallback.
					if( s.resW == 0 && s.resH == 0) {
						continue;
					}
	
					if(tolerance == 0) {
						// tolerance is zero, and we don't have an exact match, so
						// there's no match
						continue;
					}
					else {
						int w, h;
						if(changeOnWidth == false) {
							w = 0;
						}
						else {
							// Absolute difference computed without Math.abs; a value above
							// tolerance disqualifies the Screen outright rather than only raising
							// its score.
							w = (s.resW >= rw) ? (s.resW - rw) : (rw - s.resW);
							if(w > tolerance) {
								continue;
							}
						}

						if(changeOnHeight == false) {
							h = 0;
						}
						else {
							h = (s.resH >= rh) ? (s.resH - rh) : (rh - s.resH);
							if(h > tolerance) {
								continue;
							}
						}

						// The strict comparison keeps the earliest Screen among equal scores.
						int score = w + h;
						if(score < filterStatus) {
							indexFound = i;
							filterStatus = score;
						}
					}
				}
			}

			// If no match was found, find the screen that is closest in aspect ratio.
			if(indexFound == -1 && rw > 0 && rh > 0) {
				filterStatus = 999999;
				// Aspect ratio in integer hundredths: 1280x720 gives 177 and 800x480 gives 166, a
				// difference of 11.
				int requestAspect = rw * 100 / rh;
				for(int i = 0; i < children.size(); i++) {
					Node node = (Node)children.elementAt(i);
					if(node instanceof Screen) {
						s = (Screen)node;
						if( s.resW == 0 || s.resH == 0) {
							continue;
						}

						int screenAspect = s.resW  * 100 / s.resH;
						int aspectDiff = requestAspect - screenAspect;
						if(aspectDiff < 0) {
							aspectDiff *= -1;
						}

						if(aspectDiff < filterStatus) {
							indexFound = i;
							filterStatus = aspectDiff;
						}
					}
				}				
			}
		}

		s = (indexFound == -1) ? (Screen)children.elementAt(0) : (Screen)children.elementAt(indexFound);
		return s;
	}

	/**
	 * Returns true when the current Screen still fits rx/ry within tolerance on every axis that
	 * counts. Example: with resW 800 and tolerance 20, rx 815 passes, but rx 830 fails unless
	 * changeOnWidth is false. A Screen with a zero dimension never fits, which forces a new
	 * search.
	 */
	protected boolean validateActiveScreen(int rx, int ry) {
		// if the previous screen is outside of the range, search again
		if(activeScreen == null) {
			return false;
		}

		if(activeScreen.resW == 0 || activeScreen.resH == 0) {
			return false;
		}

		boolean resWok;
		if(rx > activeScreen.resW + tolerance || rx < activeScreen.resW - tolerance) {
			if(changeOnWidth) {
				resWok = false;
			}
			else {
				resWok = true;
			}
		}
		else {
			resWok = true;
		}

		boolean resHok;
		if(ry > activeScreen.resH + tolerance || ry < activeScreen.resH - tolerance) {
			if(changeOnHeight) {
				resHok = false;
			}
			else {
				resHok = true;
			}
		}
		else {
			resHok = true;
		}

		return resWok && resHok;
	}

	/**
	 * Runs only while no Screen is active. It deactivates every child first so that only the
	 * chosen one ends up active, and it leaves lastScreenW/H unchanged.
	 */
	protected void validateActiveScreen() {
		if(activeScreen != null || children == null) {
			return;
		}

		int rw = UiManager.getLastScreenW();
		int rh = UiManager.getLastScreenH();

		for(int i = 0; i < children.size(); i++) {
			((Rect)children.elementAt(i)).deactivate();
		}

		activeScreen = findScreenByRes(rw, rh);
		// State is applied before activation so the Screen starts in the frame's current state.
		activeScreen.setState(state);
		activeScreen.activate();
		activeScreen.setDirty();
	}

	public Screen getActiveScreen() {
		validateActiveScreen();
		return activeScreen;
	}

	protected void validateResolution() {
		int rx = UiManager.getLastScreenW();
		int ry = UiManager.getLastScreenH();
		// This cheap comparison keeps the full search out of per-frame calls such as draw and
		// keyPressed.
		if(activeScreen == null || rx != lastScreenW || ry != lastScreenH) {
			validateResolution(rx,ry);
		}
	}

	protected void validateResolution(int rx, int ry) {
		if(validateActiveScreen(rx,ry) == true) {
			return;
		}

		try {
			// if the previous screen is outside of the range, search again
			Screen s = findScreenByRes(rx, ry);
			// On this path lastScreenW/H are not updated, so the search repeats on later calls
			// while the size still differs.
			if(s == null || s == activeScreen) {
				return;
			}

			lastScreenW = rx;
			lastScreenH = ry;
			// The synch wait happens only when an old Screen was actually deactivated.
			boolean postSwap = false;
			if(activeScreen != null) {
				activeScreen.deactivate();
				activeScreen.setDirty();
				Animator.removeAll();
				postSwap = true;
			}

			if(postSwap) {
				UiManager.waitForSynch();
			}

			// The new Screen is marked dirty and activated before the frame's state is applied.
			activeScreen = s;
			activeScreen.setDirty();
			activeScreen.activate();
			activeScreen.setState(state);
		}
		catch(Exception e) {
			// If the failure comes before the assignment, activeScreen keeps its previous Screen.
			Logger.error("Error searching for screen: ", e);
		}
	}

	public boolean isOverlay() {
		validateResolution();
		// Forwarding pattern shared by the methods below: re-check the resolution, then delegate,
		// returning false or null when no Screen exists.
		return activeScreen == null ? false : activeScreen.isOverlay();
	}

	public int[] getTransWindow() {
		validateResolution();
		return activeScreen == null ? null : activeScreen.getTransWindow();
	}

	public int[] getSelfTransWindow() {
		validateResolution();
		return activeScreen == null ? null : activeScreen.getSelfTransWindow();
	}

	public Rect.Rct getExternalDirtyRect() {
		validateResolution();
		return activeScreen == null ? null : activeScreen.getExternalDirtyRect();
	}

	public void setDirty() {
		validateResolution();
		if(activeScreen != null) {
			activeScreen.setDirty();
		}
	}

	public boolean isDirty() {
		validateResolution();
		return activeScreen == null ? false : activeScreen.isDirty();
	}

	public boolean setState(int s) {
		// The state is stored before validateResolution, so a Screen swapped in during that call
		// also receives s.
		state = s;
		validateResolution();
		return activeScreen == null ? false : activeScreen.setState(s);
	}

	/**
	 * Runs once. The args parameter is ignored, and every child gets synchArgs, which is why the
	 * children must be Rects.
	 */
	public void initialize(Hashtable args) {
		if(initialized == false && children != null) {
			for(int i = 0; i < children.size(); i++) {
				((Rect)children.elementAt(i)).initialize(synchArgs);
			}
			initialized = true;
		}
	}

	public void activate() {
		if(initialized == false) {
			initialize(null);
		}

		// Initialization comes first so that children are initialized before a Screen is chosen
		// and activated.
		validateResolution();
		if(activeScreen != null) {
			activeScreen.activate();
		}
	}

	public void deactivate() {
		validateResolution();
		if(activeScreen != null) {
			activeScreen.deactivate();
		}
	}

	public void prerender(int status) {
		validateResolution();
		if(activeScreen != null) {
			activeScreen.prerender(status);
		}
	}

	public void postrender() {
		validateResolution();
		if(activeScreen != null) {
			activeScreen.postrender();
		}
	}

	/**
	 * Unless loading is in progress, forces initialization and Screen selection first. The active
	 * Screen is searched, then every Screen whose flag 13 is false (which can include the active
	 * one again). Without an active Screen, Node's own search is used.
	 */
	public Node find(String aNodeName) {
		// premature lookup, so cause the whole tree to load, initialize, etc.
		if(isLoading == false) {
			if(initialized == false) {
				initialize(null);
			}

			validateResolution();
		}

		// Next, check Screens in this Frame.
		Node node;
		if(activeScreen != null) {
			node = activeScreen.find(aNodeName);
			if(node != null || children == null) {
				return node;
			}

			for(int i = 0; i < children.size() && node == null; i++) {
				Node n = ((Node)children.elementAt(i));
				if(n instanceof Screen) {
					Screen s = (Screen)n;
					if(s.getFlag(13) == false) {
						node = s.find(aNodeName);
					}
				}
			}
		}
		else {
			node = super.find(aNodeName);
		}

		return node;
	}

	/**
	 * The lookup resumes at path[index]. Reaching path.length yields this frame, "parent" climbs
	 * to the parent, and "frame" or "this" consumes one segment. Example: ["frame","main","title"]
	 * at index 0 looks up child "main", then asks it for "title" at index 2.
	 */
	public Node find(String path[], int index) {
		if(path == null || (index < 0) || (index > path.length)) {
			return null;
		}

		if(index == path.length) {
			return this;
		}

		// premature lookup, so cause the whole tree to load, initialize, etc.
		if(isLoading == false) {
			if(initialized == false) {
				initialize(null);
			}

			validateResolution();			
		}

		Node ret = null;
		String curName = path[index];

		if(curName.equals("parent")) {
			ret = (index == (path.length - 1)) ? parent : ((parent == null) ? null : parent.find(path, index + 1));
			return ret;
		}
		else if(curName.equals("frame") || curName.equals("this")) {
			if(index == (path.length - 1)) {
				return this;
			}
			index++;
			curName = path[index];
		}

		// Direct children are matched by name before any Screen's subtree is searched.
		Node node = getChild(curName);
		if(node != null) {
			ret = (index == (path.length-1)) ? node : node.find(path, index + 1);
		}
		else {
			// Check for it in the active Screen
			if(activeScreen != null) {
				ret = activeScreen.find(path, index);

				if(ret != null || children == null) {
					return ret;
				}

				for(int i = 0; i < children.size() && ret == null; i++) {
					Node n = ((Node)children.elementAt(i));
					if(n instanceof Screen) {
						Screen s = (Screen)n;
						if(s.getFlag(13) == false) {
							ret = s.find(path, index);
						}
					}
				}
			}
			else {
				// With no active Screen, as while loading, the lookup is handed to the first child
				// when it is a Rect.
				if(children != null) {
					Node n = (Node) children.elementAt(0);
					if(n != null && n instanceof Rect) {
						Rect r = (Rect) n;
						ret = r.find(path, index);
						return ret;
					}
				}
				ret = null;
			}
		}
		return ret;
	}

	public void layout(int pX, int pY, int pW, int pH, boolean force) {
		validateResolution();
		// The position is recorded even when no Screen exists to lay out.
		lastAbsPx = pX;
		lastAbsPy = pY;

		if(activeScreen != null) {
			activeScreen.layout(pX, pY, pW, pH, force);
		}
	}

	public boolean draw(int pX, int pY, boolean force, Rect.Rct r, GGraphics g, Drawable parent) {
		validateResolution();
		return activeScreen == null ? false : activeScreen.draw(pX, pY, force, r, g, parent);
	}

	public boolean keyPressed(int keyCode, int masks) {
		validateResolution();
		return activeScreen == null ? false : activeScreen.keyPressed(keyCode, masks);
	}

	public boolean keyHeld(int keyCode, int masks) {
		validateResolution();
		return activeScreen == null ? false : activeScreen.keyHeld(keyCode, masks);
	}

	public boolean keyReleased(int keyCode, int masks) {
		validateResolution();
		return activeScreen == null ? false : activeScreen.keyReleased(keyCode, masks);
	}

	public Rect pointerEvent(int type, int x, int y, int keyCode, int mask, int clickCount, boolean summary) {
		validateResolution();
		return activeScreen == null ? null : activeScreen.pointerEvent(type, x, y, keyCode, mask, clickCount, summary);
	}

	/**
	 * Drops each member's entry and the synchPath key, so getSynchSiblings rebuilds the group on
	 * its next call.
	 */
	public void removeSynchSiblings(String synchPath) {
		if(siblingCache == null) {
			return;
		}

		Vector v = (Vector)siblingCache.get(synchPath);
		if(v == null) {
			return;
		}

		for(int i = 0; i < v.size(); i++) {
			Rect r = (Rect) v.elementAt(i);
			if(r == null) {
				continue;
			}

			siblingCache.remove(r.getFullNamePath());
			siblingCache.remove(synchPath);
		}
	}

	/**
	 * Cached groups are returned first. If the source lists explicit sibling names, each is
	 * resolved relative to the source, the source itself is appended, and every member is cached.
	 * Otherwise, a wildcard path whose first segment is this frame's name is resolved inside each
	 * Screen. A path of two segments or fewer uses the children Vector itself, uncached.
	 */
	private Vector getSynchSiblings(Rect source) {
		if(source == null) {
			return null;
		}

		if(source.getFlag(11)) {
			int a = 1, i = a + 1;
		}

		String fullName = source.getFullNamePath();
		String wildName = source.getWildCardNamePath();
		String[] parseWild = source.getWildCardNamePathArr();

		Vector synchSiblings = (Vector)siblingCache.get(fullName);
		if(synchSiblings != null) {
			return synchSiblings;
		}
		else {
			if(source.getFlag(11)) {
				int a = 1, i = a + 1;
			}
			String[] synchNames = source.getSynchSiblings();
			if(synchNames != null) {
				synchSiblings = new Vector();
				int i;
				for(i = 0; i < synchNames.length; i++) {
					Node sibling = UiManager.find(synchNames[i], source);
					if(sibling != null) {
						synchSiblings.addElement(sibling);
					}
				}
				synchSiblings.addElement(source);

				if(synchSiblings.size() < 2) {
				}

				for(i = 0; i < synchSiblings.size(); i++) {
					Rect r = (Rect)synchSiblings.elementAt(i);
					siblingCache.put(r.getFullNamePath(), synchSiblings);
				}
				siblingCache.put(fullName, synchSiblings);
			}
			else if(parseWild != null && children != null && parseWild[0].equals(this.name)) {
				if(parseWild.length <= 2) {
					synchSiblings = children;
				}
				else {
					synchSiblings = new Vector();

					for(int i = 0; i < children.size(); i++) {
						Node n = (Node)children.elementAt(i);
						if(n == null || (n instanceof Screen) == false) {
							continue;
						}

						Screen s = (Screen)children.elementAt(i);
						Node sibling = null;

						int startIndex = 2;
						// Searching normally skips the frame and Screen segments. A "**" second
						// segment starts at index 1 instead, so ["menu","**","button"] lets each
						// Screen match the wildcard itself.
						if(parseWild.length >= 2 && parseWild[2-1].equals("**")) {
							startIndex = 1;
						}
						sibling = s.find(parseWild, startIndex);

						if(sibling != null) {
							synchSiblings.addElement(sibling);
						}
					}

					// A group needs at least two members to propagate anything, so a smaller
					// result is logged with both name forms.
					if(synchSiblings.size() < 2) {
						Logger.error("Didn't find siblings for:");
						Logger.error("full: "+fullName);
						Logger.error("wild: "+wildName);
					}

					if(synchSiblings.size() > 0) {
						for(int i = 0; i < synchSiblings.size(); i++) {
							Rect r = (Rect)synchSiblings.elementAt(i);
							siblingCache.put(r.getFullNamePath(), synchSiblings);
						}
					}
				}
			}
		}
		return synchSiblings;
	}

	/**
	 * Replays a change on every group member except the source. For "set", propertyValue is passed
	 * as the property name and largerSet as its value. Example: synch(r, "set", "text", "Hi",
	 * null) calls sibling.set("text", "Hi").
	 */
	public void synch(Rect source, String propertyName, String propertyValue, String largerSet, String smallerSet) {
		if(source == null || propertyName == null) {
			return;
		}

		Vector synchSiblings = getSynchSiblings(source);
		if(synchSiblings == null) {
			return;
		}

		int size = synchSiblings.size();
		for(int i = 0; i < size; i++) {
			Node sibling = (Node)synchSiblings.elementAt(i);
			if(sibling == null || sibling == source) {
				continue;
			}

			if(propertyName.equals("set")) {
				sibling.set(propertyValue, largerSet);
			}
			else {
				sibling.execute(propertyName, propertyValue, largerSet, smallerSet);
			}
		}
	}

	/**
	 * Same group resolution as above, but forwards a named method call with its argument Vector to
	 * each member other than the source.
	 */
	public void synch(Rect source, String methodName, Vector methodArguments) {
		if(source == null || methodName == null) {
			return;
		}

		Vector synchSiblings = getSynchSiblings(source);
		if(synchSiblings == null) {
			return;
		}

		int size = synchSiblings.size();
		for(int i = 0; i < size; i++) {
			Node sibling = (Node)synchSiblings.elementAt(i);
			if(sibling == null || sibling == source) {
				continue;
			}

			sibling.execute(methodName, methodArguments);
		}
	}

	/**
	 * A value starting with '$' is replaced by UiManager's property of that name when one exists.
	 * Frame-level keys are handled here; names go to Node only. Any other key is offered to the
	 * active Screen first, choosing one if needed, and falls back to Node when the Screen rejects
	 * it.
	 */
	public boolean set(String property, String value) {
		if(property == null || value == null) {
			return false;
		}

		// Handle local variables.
		String tval;
		if(value.length() > 0 && value.charAt(0) == '$') {
			tval = UiManager.getProperty(value);
			if(tval != null) {
				value = tval;	// found replacement variable
			}
		}

		// Handle Frame specific variables.
		boolean ok;
		switch(property.charAt(0)) {
			case 't':						// tolerance
				if(property.startsWith("tol")) {
					// Any key starting with "tol", such as "tolerance", matches; a non-numeric
					// value throws NumberFormatException.
					tolerance = Integer.parseInt(value);
					return true;
				}
				break;
			case 'c':						// CHANGE_ON_WIDTH, CHANGE_ON_HEIGHT
				if(property.equals("cow") || property.equals("changeOnWidth")) {
					// Only the exact string "true" enables the flag; any other value disables it.
					changeOnWidth = value.equals("true");
					return true;
				}

				if(property.equals("coh") || property.equals("changeOnHeight")) {
					changeOnHeight = value.equals("true");
					return true;
				}
				break;
			case 'n':						// NAME
				if(property.equals("n") || property.equals("name")) {
					return super.set(property, value);
				}
				break;
		}

		// Handle other variables.
		if(activeScreen == null) {
			validateActiveScreen();
		}

		if(activeScreen == null || activeScreen.set(property, value) == false) {
			ok = super.set(property, value);
		}
		else {
			ok = true;
		}
		return ok;
	}

	/**
	 * Frame keys are answered directly. For any other key, Node's value is returned unless the
	 * active Screen has a non-null value, which takes precedence. Unlike set, this path selects a
	 * Screen through validateResolution.
	 */
	public String get(String key) {
		if(key == null) {
			return null;
		}

		// Handle Frame specific variables.
		String ret = "";
		if(key.startsWith("tol")) {
			ret += tolerance;
		}
		else if(key.equals("cow") || key.equals("changeOnWidth")) {
			ret = changeOnWidth ? "true" : "false";
		}
		else if(key.equals("coh") || key.equals("changeOnHeight")) {
			ret = changeOnHeight ? "true" : "false";
		}
		else {
			ret = super.get(key);

			// Now let the current screen look for the value
			if(activeScreen == null) {
				validateResolution();
			}
			if(activeScreen != null) {
				String v = activeScreen.get(key);
				if(v != null) {
					ret = v;
				}
			}
		}
		return ret;
	}

	public boolean handleEvent(Event e, EventHandler target) {
		validateResolution();
		// Node's own handler runs only when no Screen can be selected.
		return (activeScreen != null) ? activeScreen.handleEvent(e, target) : super.handleEvent(e, target);
	}
}
