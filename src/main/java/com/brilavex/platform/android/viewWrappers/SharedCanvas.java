/*
 * Declares the drawing surface shared by the Android views, which both renders UI and acts as a
 * drawable area. On top of those it adds suspend and resume, key press, release and repeat
 * callbacks taking int codes, painting through GGraphics, size queries and access to the
 * underlying view.
 */
package com.brilavex.platform.android.viewWrappers;

import android.view.View;

import com.brilavex.common.app.AppState;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.ui.UiRenderer;

public interface SharedCanvas extends UiRenderer, DrawableArea {

	public void suspend();
	
	public void resume();
	
	public void resetText();
	
	public AppState getCurrent();
	
	public void setCurrent(AppState state);
	
	public void setDrawAll();
	
	public void redrawUi();

	public void paint(GGraphics g);

	public void keyPressed(int code);

	public void keyReleased(int code);

	public void ignoreKey(int code);

	public void hideNotify();

	public int getGameAction(int keyCode);

	public void showNotify();

	public void keyRepeated(int code);

	public void serviceRepaints();

	public int getWidth();

	public int getHeight();

	public void setFullScreenMode(boolean b);

	public GGraphics getMyGraphics();

	public void repaint();

	public void flushGraphics();

	/**
	 * Returns an Android View, not a Canvas.
	 */
	public View getCanvas();

	public void setUsesGravInputConnection(boolean b);

	public int getUiWidth();

	public int getUiHeight();

}
