/*
 * Wraps a MIDP Image as a GImage and lazily caches one J2MEGraphics for drawing into it. Replacing
 * the image through setImage drops that cache, so later drawing goes to the new image.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;

import javax.microedition.lcdui.Image;

public class J2MEImage implements GImage {

    protected Image image = null;
    protected J2MEGraphics graphics = null;

    public J2MEImage(Image image) {
        this.image = image;
    }

    public void setImage(Image image) {
        if (image != this.image) {
            graphics = null;
        }
        this.image = image;
    }

    public Image getImage() {
        return image;
    }


    public int getWidth() {

        // -1 means no image is held.
        return (image == null ? -1 : image.getWidth());
    }


    public int getHeight() {

        return (image == null ? -1 : image.getHeight());
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        if (image != null) {
            image.getRGB(rgbData, offset,
                    scanlength, x, y,
                    width, height);
        }
    }

    // lazily creates and caches the graphics wrapper for the image
    public GGraphics getGraphics() {
        // MIDP gives a Graphics only for mutable images, so calling this on an immutable one
        // throws IllegalStateException.
        return image == null ? null : graphics == null ? graphics = new J2MEGraphics(image.getGraphics()) : graphics;
    }
}
