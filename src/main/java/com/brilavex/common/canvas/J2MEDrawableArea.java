/*
 * Implements the drawing surface directly on a MIDP GameCanvas, so the canvas supplies size,
 * repaint and flush and setDrawable has no effect. The platform calls paint(Graphics), which wraps
 * the native Graphics once per distinct instance and hands the wrapper to paint(GGraphics). That
 * method paints the active AppState and, under dual-screen emulation, greys out the area outside
 * the emulated screen. Lifecycle, key and pointer events go to the state installed by setCurrent,
 * and keyPressed first handles the screen-flip and simulator menu keys.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.app.AppState;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.ui.UiFactory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class J2MEDrawableArea extends GameCanvas implements DrawableArea {

    public J2MEDrawableArea() {
        // Passing false keeps key events flowing to the keyPressed and keyReleased callbacks
        // instead of suppressing them for getKeyStates polling.
        super(false);
    }

    /**
     * Null until setCurrent runs; each forwarding method checks it before calling the state.
     */
    AppState activeState = null;

    public void setDrawable(Drawable d) {
    }


    /**
     * A repeated state is ignored. Otherwise the old state is hidden (preHideNotify, hideNotify)
     * before the new one is shown (preShowNotify, showNotify) and repainted in full.
     */
    public void setCurrent(AppState newActive) {
        if (activeState != newActive) {
            if (activeState != null) {
                activeState.preHideNotify();
                activeState.hideNotify();
            }

            activeState = newActive;
            if (newActive != null) {
                activeState.preShowNotify();
                activeState.showNotify();
                activeState.repaint(true);
            }
        }
    }

    public Canvas getCanvas() {
        return this;
    }

    public AppState getCurrent() {
        return activeState;
    }

 
    /**
     * Cached wrapper for lastGraphics, reused across paint calls while the platform keeps passing
     * the same Graphics object.
     */
    private GGraphics myGraphics;
    private Graphics lastGraphics;

    public GGraphics getMyGraphics(GGraphics paintG) {
        // The argument is not used. The result wraps the GameCanvas off-screen buffer graphics,
        // and a new wrapper is created on each call.
        return new J2MEGraphics(super.getGraphics());
    }

    public Graphics getMyGraphics(Graphics paintG) {
        return super.getGraphics();
    }

    public void showNotify() {
        if (activeState != null) {
            activeState.showNotify();
        }
    }

    public void hideNotify() {
        if (activeState != null) {
            activeState.hideNotify();
        }
    }

    public void suspend() {
        if (activeState != null) {
            activeState.suspend();
        }
    }

    public void resume() {
        if (activeState != null) {
            activeState.resume();
        }
    }

    public void paint(Graphics g) {
        // The wrapper is rebuilt through GFactory when none exists yet or when the platform passes
        // a different Graphics object, so drawing never goes to a stale context.
        if (myGraphics == null || g != lastGraphics) {
            myGraphics = GFactory.createGraphics(g);
            lastGraphics = g;
        }

        paint(myGraphics);
    }

    public void paint(GGraphics g) {
        boolean drawBG = true;

        if (activeState != null) {
            // A state without drawAll set suppresses the gutter fill below.
            if (!activeState.drawAll) drawBG = false;
            activeState.paint(g);
        }


        if (drawBG) {
            if (DeviceConfiguration.isEmulatorDualScreen()) {
                int sw = DeviceConfiguration.getDualScreenW();
                int sh = DeviceConfiguration.getDualScreenH();
                int myW = getWidth();
                int myH = getHeight();
                g.setClip(0, 0, myW, myH);
                g.setColor(100, 100, 100);
                // The width check comes first. For example, a 240x640 canvas with an emulated
                // 240x320 screen skips this branch and fills (0, 320, 240, 320).
                if (sw < myW) {
                    g.fillRect(sw, 0, myW - sw, myH);
                } else if (sh < myH) {
                    g.fillRect(0, sh, myW, myH - sh);
                }
            }
        }
    }

    public void keyPressed(int key) {
        // flip the emulated dual screen
        if (DeviceConfiguration.isEmulatorDualScreen() && key == 42) {
            DeviceConfiguration.flipScreen();

            // The state is repainted in full after flipping, and the key is then still forwarded
            // to it.
            if (activeState != null) activeState.repaint(true);
        }

        // The flip test runs before this remap, so the two reserved keys act independently; the
        // state receives the remapped MENU code.
        if (DeviceConfiguration.isSimulator() && key == 35) {
            // on the simulator this key stands in for the menu key
            key = UiFactory.MENU;
        }

        if (activeState != null) {
            activeState.keyPressed(key);
        }
    }

    public void keyRepeated(int key) {
        if (activeState != null) {
            activeState.keyRepeated(key);
        }
    }

    public void keyReleased(int key) {
        if (activeState != null) {
            activeState.keyReleased(key);
        }
    }

    public void pointerPressed(int x, int y) {
        if (activeState != null) {
            activeState.pointerPressed(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        if (activeState != null) {
            activeState.pointerDragged(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        if (activeState != null) {
            activeState.pointerReleased(x, y);
        }
    }

    public void setDrawAll() {
        if (activeState != null) {
            activeState.setDrawAll();
        }
    }

    public void showKeyboard(boolean show) {
    }

    public void redrawUi() {
        if (activeState != null) {
            AppState.expectedPaint = true;
        }

        repaint();
    }

    @Override
    public int getUiHeight() {
        // Under dual-screen emulation, the emulated screen's size is reported instead of the
        // canvas size.
        if (DeviceConfiguration.isEmulatorDualScreen()) return DeviceConfiguration.getDualScreenH();

        return getHeight();
    }

    @Override
    public int getUiWidth() {
        if (DeviceConfiguration.isEmulatorDualScreen()) return DeviceConfiguration.getDualScreenW();

        return getWidth();
    }

    @Override
    public void ignoreKey(int key) {
    }
}
