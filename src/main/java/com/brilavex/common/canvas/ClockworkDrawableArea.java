/*
 * Routes a platform-neutral drawing surface to one active AppState. setDrawable supplies the
 * Drawable used for size, repaint and flush calls, and setCurrent installs the state. The
 * lifecycle, paint, key and pointer callbacks are then forwarded to that state when one is set.
 * When dual-screen emulation is on, the reported UI size is the emulated screen's and paint greys
 * out the rest of the drawable. keyPressed filters keys first, so a reserved key can flip the
 * emulated screen or be remapped to the menu key before the state sees it.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.app.AppState;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.ui.UiFactory;

public class ClockworkDrawableArea implements DrawableArea {
    /**
     * State that receives forwarded events; it is null until setCurrent runs, and every forwarding
     * method skips the call while it is null.
     */
    AppState activeState = null;
    /**
     * Must be set through setDrawable before paint, the size getters or the repaint, flush and
     * fullscreen calls run, because they dereference it without a null check (the size getters
     * only outside dual-screen emulation).
     */
    Drawable drawable = null;

    public void setDrawable(Drawable d) {
        drawable = d;
    }


    /**
     * Passing the current state again does nothing. Otherwise the old state gets preHideNotify
     * then hideNotify, and the new one gets preShowNotify, showNotify and repaint(true). Passing
     * null only hides the old state and leaves no state active.
     */
    public void setCurrent(AppState activeState) {
        if (this.activeState != activeState) {
            if (this.activeState != null) {
                this.activeState.preHideNotify();
                this.activeState.hideNotify();
            }

            this.activeState = activeState;
            if (activeState != null) {

                this.activeState.preShowNotify();
                this.activeState.showNotify();
                this.activeState.repaint(true);
            }
        }
    }

    public AppState getCurrent() {
        return activeState;
    }

    public GGraphics getMyGraphics(GGraphics paintG) {
        return GFactory.createGraphics(paintG);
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

    public void paint(GGraphics g) {
        boolean drawBG = true;

        if (activeState != null) {
            // drawBG stays true only when no state is set or the state's drawAll flag is set, so
            // the grey gutter is painted just in those cases.
            if (!activeState.drawAll) drawBG = false;
            activeState.paint(g);
        }

        if (drawBG) {
            if (DeviceConfiguration.isEmulatorDualScreen()) {
                int sw = DeviceConfiguration.getDualScreenW();
                int sh = DeviceConfiguration.getDualScreenH();
                int myW = drawable.getWidth();
                int myH = drawable.getHeight();
                // The state's paint may have left a narrower clip, so the clip is reset to the
                // whole drawable before the gutter is filled.
                g.setClip(0, 0, myW, myH);
                g.setColor(100, 100, 100);
                // Fills the part outside the emulated screen. For example, a 480x320 drawable with
                // an emulated 240x320 screen gets fillRect(240, 0, 240, 320). The width test is
                // checked first, so the strip below is filled only when sw >= myW.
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
        if (DeviceConfiguration.isEmulatorDualScreen() && key == 15) {
            // The state is repainted in full after the flip so the screen is redrawn, and the key
            // is still passed on to the state afterwards.
            DeviceConfiguration.flipScreen();
            if (activeState != null) activeState.repaint(true);
        }

        if (DeviceConfiguration.isSimulator() && key == 16) {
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


    /**
     * Key codes are returned unchanged, so callers receive raw key codes as game actions.
     */
    public int getGameAction(int key) {
        return key;
    }

    public void redrawUi() {
        if (activeState != null) {
            // The static flag is raised only when there is a state to paint, but the repaint
            // request is issued either way.
            AppState.expectedPaint = true;
        }
        repaint();
    }

    public void showKeyboard(boolean show) {
    }

    public int getUiHeight() {
        // Under dual-screen emulation, layouts get the emulated screen's size rather than the
        // drawable's.
        if (DeviceConfiguration.isEmulatorDualScreen()) return DeviceConfiguration.getDualScreenH();

        return drawable.getHeight();
    }

    public int getUiWidth() {
        if (DeviceConfiguration.isEmulatorDualScreen()) return DeviceConfiguration.getDualScreenW();

        return drawable.getWidth();
    }

    public void repaint() {
        drawable.repaint();
    }

    public void flushGraphics() {
        drawable.flushGraphics();
    }

    public void serviceRepaints() {
        drawable.serviceRepaints();
    }

    public void setFullScreenMode(boolean fullscreen) {
        drawable.setFullScreenMode(fullscreen);
    }


    public void ignoreKey(int key) {
    }
}
