/*
 * Adapts an MIDP Canvas to a LoggerCanvas it creates, forwarding lifecycle, pointer, key and
 * drawing calls to that inner canvas. The constructor gives the inner canvas a Drawable whose
 * methods reach the Canvas superclass for screen mode, repaints and size, so the inner canvas
 * drives the real display through this object. Each platform paint wraps the MIDP Graphics in a
 * GGraphics and routes it through paint(GGraphics) to the inner canvas. Arrow codes are translated
 * from Canvas constants to GGraphics constants before presses and releases reach the inner canvas.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.logger.LoggerCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class WTKLoggerCanvas extends Canvas implements DrawableArea
{
    /**
     * Receives the forwarded calls; it is created in the constructor and never reassigned in this
     * class.
     */
    private LoggerCanvas innerCanvas;
    /**
     * Caches the GGraphics wrapper built for lastGraphics, so a new wrapper is made only when the
     * platform passes a different Graphics object.
     */
    private GGraphics graphics;
    /**
     * Also read by getUiWidth and getUiHeight, which therefore report 0 until the first paint has
     * run.
     */
    private Graphics lastGraphics;

    public WTKLoggerCanvas(ClockworkApplication application)
    {
        innerCanvas = new LoggerCanvas(application);
        // WTKLoggerCanvas.super calls the Canvas implementations directly and skips any overrides
        // in this class. flushGraphics goes through this class's own method instead, which
        // delegates to the inner canvas.
        innerCanvas.setDrawable(new Drawable()
            {
                public void setFullScreenMode(boolean on)
                {
                    WTKLoggerCanvas.super.setFullScreenMode(on);
                }

                public void serviceRepaints()
                {
                    WTKLoggerCanvas.super.serviceRepaints();
                }

                public void repaint()
                {
                    WTKLoggerCanvas.super.repaint();
                }

                public int getWidth()
                {
                    return WTKLoggerCanvas.super.getWidth();
                }

                public int getHeight()
                {
                    return WTKLoggerCanvas.super.getHeight();
                }

                public void flushGraphics()
                {
                    WTKLoggerCanvas.this.flushGraphics();
                }
            });
    }

    protected void paint(Graphics g)
    {
        // Rewraps only when no wrapper exists yet or the platform hands over a different Graphics
        // instance; the same instance keeps its wrapper across paints.
        if (graphics == null || g != lastGraphics) {
            graphics = GFactory.createGraphics(g);
            lastGraphics = g;
        }
        // Calls the public paint(GGraphics) overload, which forwards to the inner canvas.
        paint(graphics);

        //NOTE is this really the best way to "notify" application that it's
        //active?
        Display.getDisplay((MIDlet)ClockworkApplication.getApplicationDelegate())
               .setCurrent(this);
    }

    public void hideNotify()
    {
        // The Canvas superclass is notified before the inner canvas.
        super.hideNotify();
        innerCanvas.hideNotify();
    }

    public void showNotify()
    {
        super.showNotify();
        innerCanvas.showNotify();
    }

    public void pointerPressed(int x, int y)
    {
        innerCanvas.pointerPressed(x, y);
    }

    public void pointerDragged(int x, int y)
    {
        innerCanvas.pointerDragged(x, y);
    }

    public void pointerReleased(int x, int y)
    {
        innerCanvas.pointerReleased(x, y);
    }
    
    public void showKeyboard(boolean visible) {
        innerCanvas.showKeyboard(visible);
    }

    /**
     * Only codes equal to the MIDP Canvas.UP, LEFT, RIGHT and DOWN constants are replaced by the
     * GGraphics values; for example Canvas.LEFT (2) becomes GGraphics.LEFT (4). Any other code
     * passes through unchanged.
     */
    public void keyPressed(int keyCode)
    {
        switch (keyCode) {
            case Canvas.UP:      keyCode = GGraphics.UP;     break;
            case Canvas.LEFT:    keyCode = GGraphics.LEFT;   break;
            case Canvas.RIGHT:   keyCode = GGraphics.RIGHT;  break;
            case Canvas.DOWN:    keyCode = GGraphics.DOWN;   break;
        }
        
        innerCanvas.keyPressed(keyCode);
    }

    /**
     * Uses the same mapping as keyPressed, so a press and its release reach the inner canvas with
     * the same code.
     */
    public void keyReleased(int keyCode)
    {
        switch (keyCode) {
            case Canvas.UP:      keyCode = GGraphics.UP;     break;
            case Canvas.LEFT:    keyCode = GGraphics.LEFT;   break;
            case Canvas.RIGHT:   keyCode = GGraphics.RIGHT;  break;
            case Canvas.DOWN:    keyCode = GGraphics.DOWN;   break;
        }
        
        innerCanvas.keyReleased(keyCode);
    }

    /**
     * Repeats skip the arrow translation, so the inner canvas receives the raw code here.
     */
    public void keyRepeated(int keyCode)
    {
        innerCanvas.keyRepeated(keyCode);
    }

    /**
     * Makes the same call the constructor used to install the Canvas-backed Drawable, but with the
     * caller's object.
     */
    public void setDrawable(Drawable d)
    {
        innerCanvas.setDrawable(d);
    }

    public void setCurrent(AppState newActive)
    {
        innerCanvas.setCurrent(newActive);
    }

    public AppState getCurrent()
    {
        return innerCanvas.getCurrent();
    }

    public GGraphics getMyGraphics(GGraphics paintG)
    {
        return innerCanvas.getMyGraphics(paintG);
    }

    public void suspend()
    {
        innerCanvas.suspend();
    }

    public void resume()
    {
        innerCanvas.resume();
    }

    public void paint(GGraphics g)
    {
        innerCanvas.paint(g);
    }

    public void setDrawAll()
    {
        innerCanvas.setDrawAll();
    }

    public void redrawUi()
    {
        innerCanvas.redrawUi();
    }

    /**
     * Also reached from the Drawable's flushGraphics, which calls this method on the outer
     * instance.
     */
    public void flushGraphics()
    {
        innerCanvas.flushGraphics();
    }

    /**
     * Taken from the clip of the most recent paint Graphics, not from the canvas size. It is 0
     * before any paint, and it is smaller than the canvas whenever that clip was narrowed.
     */
    public int getUiHeight()
    {
        return lastGraphics != null ? lastGraphics.getClipHeight() : 0;
    }

    public int getUiWidth()
    {
        return lastGraphics != null ? lastGraphics.getClipWidth() : 0;
    }
    
    public void ignoreKey(int key) {
        innerCanvas.ignoreKey(key);
    }
}
