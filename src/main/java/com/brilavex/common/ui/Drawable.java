package com.brilavex.common.ui;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.EventHandler;
import com.brilavex.common.nodes.Node;

import java.util.Hashtable;

/**
 * An element of the UI. The methods cover setup (initialize), focus changes (activate,
 * deactivate), sizing (layout), painting (prerender, draw, postrender), dirty tracking, and key,
 * pointer and node events.
 */
public interface Drawable {

	void childrenChanged(Node root);
	    /**
	     Initialize the Drawable. This should NOT call a method to load resources, as
	     the resources may not be available at this point.
	     */
	    void initialize(Hashtable ht);
	    /**
	     Called when the application regains focus. Place anything here that you need
	     to do to ensure that anything that has happened behind the back of the
	     application can be corrected when it's brought back to the front.
	     <p>NOTE: this method should NOT change the dirty flag for this Drawable, as it
	     can cause a potentially expensive repaint.
	     All state set by this method should be correcting the state of the application.
	     */
	    void activate();
	    /**
	     Called when the Drawable is going to be deactivated, to allow any sensitive
	     information that's being displayed to be overwritten or otherwise secured.
	     */
	    void deactivate();
	    /**
	     Any time this state is set, it will put the isDirty flag to true.
	     It's important to note that this is used for transitions between ANY two states
	     that change the size or appearance of the Drawable. If you're wondering whether
	     or not to change the state to a new state or to change the visibility of a
	     particular object, then the Drawable should probably invoke setDirty() instead
	     of calling this method.
	     */
	    boolean setState(int state);


	    /**
	     @return The name of the Drawable.
	     */
	    String getName();

	    /** Return the absolute px of left of last render operation */
	    public int getLastAbsPx();
	    /** Return the absolute py of top of last render operation */
	    public int getLastAbsPy();

    /** Return dirty rect of object as visible on-screen ((0,0) is top left of screen) */
    Rect.Rct getExternalDirtyRect();
    
    boolean isOverlay();

    int[] getSelfTransWindow();
    int[] getTransWindow();

	    /**
	     * Per getLastAbsPx and getLastAbsPy, an implementation keeps the absolute left and top
	     * used by its last render. clip limits the area to paint.
	     */
	    boolean draw(int x, int y, boolean rasterize, Rect.Rct clip,
	                 GGraphics g, Drawable parent);

	    /**
	     Handles a resize operation. In general, it's best to do as few of these as possible (really,
	     once per operation at the most). Inherently, once this is done, all items need updating.
	     @param amIDirty If a parent is resizing, and it's causing the child to resize, there will be a certain amount of clipping involved. To ensure that
	     objects render properly, this amIDirty flag will ensure that everything is properly handled so the child will render properly.
	     */
	    void layout(int width, int height, int x, int y, boolean amIDirty);

    /**
     * prerender and postrender are the hooks on either side of painting; prerender receives an int
     * time value.
     */
    void prerender(int time);
    void postrender();
	    void setDirty();
	    /**
	     @return false if there were no changes, true if children are dirty or if the Drawable is dirty
	     */
	    boolean isDirty();
	    /**
	     Get rid of any resources that may use up a lot of memory.
	     */
	    void releaseResources();

	    boolean handleEvent(Event event, EventHandler evtHandler);

	    /**
	     * The three key callbacks take the same key code and an int timestamp.
	     */
	    boolean keyPressed(int key, int timeStamp);
	    boolean keyReleased(int key, int timeStamp);
	    boolean keyHeld(int key, int timeStamp);

	    Rect pointerEvent(int type, int ptrX, int ptrY, int id, int buttonNum,
	                      int phase, boolean consumed);

}
