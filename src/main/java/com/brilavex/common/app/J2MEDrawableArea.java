/*
 * A GameCanvas that holds one active AppState and passes it lifecycle calls, painting, key input
 * and pointer input. When no state is set, most events are dropped. setCurrent swaps states: the
 * outgoing state gets pre-hide and hide calls, and the incoming one gets pre-show and show calls
 * plus a full repaint. In the emulator's dual-screen mode, it paints gray over the canvas area
 * beyond the dual-screen size and reports that smaller size as the UI width and height. In that
 * mode '*' flips the screen, and on a simulator '#' is turned into the menu key.
 */
package com.brilavex.common.app;

import com.brilavex.common.canvas.Drawable;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.canvas.J2MEGraphics;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.ui.UiFactory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas based drawable area that forwards painting and input events
 * to the active <tt>AppState</tt>.
 */

public class J2MEDrawableArea extends GameCanvas implements DrawableArea {

   /**
    * The single receiver of all forwarded events; while it is null, paint only draws the
    * dual-screen background.
    */
   AppState activeState = null;

   /** Constructs a new <tt>J2MEDrawableArea</tt> object. */
   public J2MEDrawableArea() {
      // Passing false to the GameCanvas constructor keeps key events flowing to keyPressed,
      // keyRepeated and keyReleased.
      super(false);
   }

   /** Sets the current <tt>AppState</tt>. */
   public void setCurrent(AppState newActive) {
      // Setting the state that is already active does nothing, so it is neither notified again nor
      // repainted.
      if (activeState != newActive) {
         if (activeState != null) {
            activeState.preHideNotify();
            activeState.hideNotify();
         }

         // A null argument hides the outgoing state and clears activeState.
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

   /** Returns the current <tt>AppState</tt>. */
   public AppState getCurrent() {
      return activeState;
   }

   /** Returns a <tt>GGraphics</tt> object. */
   public GGraphics getMyGraphics(GGraphics paintG) {
      // Builds a new wrapper around the GameCanvas off-screen graphics on each call; the paintG
      // argument is not used.
      return new J2MEGraphics(getGraphics());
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
      // With no active state the background is always drawn; otherwise the state's drawAll flag,
      // read before it paints, decides.
      boolean drawBG = true;
      if (activeState != null) {
         drawBG = activeState.drawAll;
         activeState.paint(g);
      }

      if (drawBG) {
         if (DeviceConfiguration.isEmulatorDualScreen()) {
            int sw = DeviceConfiguration.getDualScreenW();
            int sh = DeviceConfiguration.getDualScreenH();
            int myW = getWidth();
            int myH = getHeight();
            // The clip is reset to the whole canvas, because the state's paint may have left a
            // narrower clip.
            g.setClip(0, 0, myW, myH);
            g.setColor(100, 100, 100);
            // Width is checked first and only one strip is filled: for a 480x320 canvas with a
            // 240x320 dual screen, x 240 to 480 is filled gray.
            if (sw < myW) {
               g.fillRect(sw, 0, myW - sw, myH);
            }
            else if (sh < myH) {
               g.fillRect(0, sh, myW, myH - sh);
            }
         }
      }
   }

   public void keyPressed(int key) {
      // On the dual-screen emulator '*' flips the screen and forces a full repaint, and the key is
      // still forwarded afterwards.
      if (DeviceConfiguration.isEmulatorDualScreen() && key == '*') {
         DeviceConfiguration.flipScreen();
         if (activeState != null) {
            activeState.repaint(true);
         }
      }

      // The key is remapped before forwarding, so the state sees UiFactory.MENU instead of '#'.
      if (DeviceConfiguration.isSimulator() && key == '#') {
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

   /**
    * Sets to draw all the components of the state. This makes sure
    * that everything gets drawn on the next paint.
    */
   public void setDrawAll() {
      if (activeState != null) {
         activeState.setDrawAll();
      }
   }

   public void showKeyboard(boolean show) {
   }

   public void setDrawable(Drawable drawable) {
   }

   public void ignoreKey(int key) {
   }

   public void redrawUi() {
      // The static expectedPaint flag is set only when a state exists, but the canvas repaint is
      // always requested.
      if (activeState != null) AppState.expectedPaint = true;
      repaint();
   }

   public int getUiHeight() {
      // The UI height is the dual-screen height in emulator dual-screen mode, otherwise the full
      // canvas height.
      return DeviceConfiguration.isEmulatorDualScreen() ? DeviceConfiguration
            .getDualScreenH() : getHeight();
   }

   public int getUiWidth() {
      return DeviceConfiguration.isEmulatorDualScreen() ? DeviceConfiguration
            .getDualScreenW() : getWidth();
   }

}
