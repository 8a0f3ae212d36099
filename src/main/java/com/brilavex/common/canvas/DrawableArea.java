/*
 * Defines the contract between a platform drawing surface and the application. The surface holds
 * the active AppState, passes it lifecycle, paint, key and pointer events, and exposes repaint,
 * flush and fullscreen control. Through UiRenderer it also reports the usable UI size and accepts
 * redraw requests.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.app.AppState;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.ui.UiRenderer;

public interface DrawableArea extends UiRenderer {

    public abstract void setDrawable(Drawable drawable);

    /**
     * Switches the state that receives events. The implementations shown ignore a state that is
     * already current and otherwise hide the old state before showing the new one.
     */
    public abstract void setCurrent(AppState activeState);

    public abstract AppState getCurrent();

    /**
     * The implementations shown differ on the argument: one wraps it, the other ignores it and
     * wraps its own buffer graphics.
     */
    public abstract GGraphics getMyGraphics(GGraphics paintG);

    public abstract void showNotify();

    public abstract void hideNotify();

    public abstract void suspend();

    public abstract void resume();

    public abstract void paint(GGraphics g);

    public abstract void keyPressed(int key);

    public abstract void keyRepeated(int key);

    public abstract void keyReleased(int key);

    public abstract void pointerPressed(int x, int y);

    public abstract void pointerDragged(int x, int y);

    public abstract void pointerReleased(int x, int y);

    public abstract void setDrawAll();

    public abstract int getGameAction(int key);

    @Override
    public abstract int getUiHeight();

    @Override
    public abstract int getUiWidth();

    @Override
    public abstract void redrawUi();

    /** Flush graphics to the user. */
    public abstract void flushGraphics();
    /** Service any Repaint requests by calling the paint() method. */
    public abstract void serviceRepaints();

    public abstract void setFullScreenMode(boolean fullscreen);
    public abstract void repaint();
    public abstract void ignoreKey(int gameAction);

}
