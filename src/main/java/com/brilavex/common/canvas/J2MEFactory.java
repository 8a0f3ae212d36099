/*
 * Binds the GFactory hooks to MIDP. init copies Canvas game-action and key constants into
 * UiFactory's static fields and assigns fixed negative codes to the navigation and soft keys. The
 * createImageImpl variants build javax.microedition Images and wrap them in J2MEImage.
 * createGraphicsImpl wraps a native Graphics in J2MEGraphics or passes an existing GGraphics
 * through. Failures come back as null results, except in the InputStream variant, which lets
 * IOException reach the caller.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.ui.UiFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class J2MEFactory extends GFactory {

    protected void init() {
        // Game actions come from Canvas constants, while UP, DOWN, LEFT, RIGHT, MSK, DELETE and
        // the soft keys get raw negative key codes. As a result, UiFactory.UP and ACTION_UP hold
        // different kinds of values, and CLEAR shares DELETE's code.
        UiFactory.ACTION_UP = Canvas.UP;
        UiFactory.ACTION_DOWN = Canvas.DOWN;
        UiFactory.ACTION_LEFT = Canvas.LEFT;
        UiFactory.ACTION_RIGHT = Canvas.RIGHT;
        UiFactory.ACTION_FIRE = Canvas.FIRE;

        UiFactory.KEY_NUM0 = Canvas.KEY_NUM0;
        UiFactory.KEY_NUM1 = Canvas.KEY_NUM1;
        UiFactory.KEY_NUM9 = Canvas.KEY_NUM9;

        UiFactory.KEY_POUND = Canvas.KEY_POUND;
        UiFactory.KEY_STAR = Canvas.KEY_STAR;

        UiFactory.DELETE = (-8);
        UiFactory.UP = (-1);
        UiFactory.DOWN = (-2);
        UiFactory.LEFT = (-3);
        UiFactory.RIGHT = (-4);
        UiFactory.MSK = (-5);
        UiFactory.CLEAR = UiFactory.DELETE;

        UiFactory.LSK = (-6);
        UiFactory.RSK = (-7);    }

    protected GImage createImageImpl(String resource) {
        try {
            // A load failure is logged with the resource name and stack trace, and null is
            // returned.
            Image image = Image.createImage(resource);
            if (image != null) {
                return new J2MEImage(image);
            }
        } catch (Exception e) {
            System.err.println("Can't load image: " + resource + ", " + e);
            e.printStackTrace();
        }

        return null;
    }


    protected GImage createImageImpl(InputStream is) throws IOException {
        // There is no catch here, so an IOException or any other failure from createImage
        // propagates to the caller.
        Image image = Image.createImage(is);
        if (image != null) {
            return new J2MEImage(image);
        }
        return null;
    }

    protected GImage createImageImpl(int width, int height) {
        try {
            // Creates a blank mutable image. Any failure, such as a width or height of zero or
            // less, returns null without logging.
            Image image = Image.createImage(width, height);
            if (image != null) {
                return new J2MEImage(image);
            }
        } catch (Exception e) {
        }
        return null;
    }

    protected GImage createImageImpl(byte[] imageData, int imageOffset, int imageLength) {
        try {
            Image image = Image.createImage(imageData, imageOffset, imageLength);
            if (image != null) {
                return new J2MEImage(image);
            }
        } catch (Exception e) {
            System.err.println("Can't create image from data, " + e);
            e.printStackTrace();
        }
        return null;
    }

    protected GImage createImageImpl(GImage image, int x, int y, int width, int height, int transform) {
        // Only J2MEImage sources can be cropped or transformed; a null source or any other GImage
        // yields null.
        if (image != null && image instanceof J2MEImage) {
            try {
                Image newImage = Image.createImage(((J2MEImage) image).getImage(), x, y, width, height, transform);
                if (newImage != null) {
                    return new J2MEImage(newImage);
                }
            } catch (Exception e) {
                System.err.println("Can't create image region: " + x + "," + y + " " + width + "x" + height + ", " + e);
                e.printStackTrace();
            }
        }
        return null;
    }

    protected GImage createRGBImageImpl(int[] rgb, int width, int height, boolean processAlpha) {
        try {
            // processAlpha decides whether the alpha byte of each ARGB value is used; any failure
            // returns null without logging.
            Image image = Image.createRGBImage(rgb, width, height, processAlpha);
            if (image != null) {
                return new J2MEImage(image);
            }
        } catch (Exception e) {
        }
        return null;
    }

    protected GGraphics createGraphicsImpl(Object graphics) {
        GGraphics nativeGraphics = null;

        // A GGraphics argument is returned as is, so wrapping twice adds no layer; any other
        // object, including null, gives null.
        if (graphics instanceof Graphics) {
            nativeGraphics = new J2MEGraphics((Graphics) graphics);
        } else if (graphics instanceof GGraphics) {
            nativeGraphics = ((GGraphics) graphics);
        }

        return (nativeGraphics);
    }
}
