package com.brilavex.common.canvas;

/**
 * This is a high level way to abstract the GUI drawing portions
 * of the J2ME Canvas.
 */
public interface Drawable {

	/**
	 * ClockworkDrawableArea reports these as the UI size unless dual-screen emulation is on.
	 */
	int getHeight();
	int getWidth();

	/**
	 * Force the system to redraw this object.
	 */
	void repaint();

	
	void flushGraphics();
	
	void serviceRepaints();
	
	void setFullScreenMode(boolean fullscreen);

}
