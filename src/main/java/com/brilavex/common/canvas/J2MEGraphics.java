/*
 * Adapts a MIDP Graphics to GGraphics by forwarding drawing and clip calls to the wrapped object.
 * Most calls are skipped when no Graphics is held, and the clip getters then return -1. drawString
 * converts the generic anchor bits through convertAnchor, while image drawing always anchors at
 * the top-left corner. Fonts and images must be J2MEFont and J2MEImage, because their native
 * objects are unwrapped for the MIDP call.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.graphics.GFont;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;

import javax.microedition.lcdui.Graphics;

public class J2MEGraphics implements GGraphics {
    /**
     * Can be replaced through setGraphics, so one wrapper can be pointed at a new context.
     */
    Graphics g;

    public J2MEGraphics(Graphics g) {
        this.g = g;
    }

    public void setGraphics(Graphics graphics) {
        this.g = graphics;
    }

    public Graphics getGraphics() {
        return g;
    }

    public void saveClip() {
    }

    public void restoreClip() {
    }

    // maps GGraphics anchor bits to J2ME Graphics anchor bits
    private int convertAnchor(int graphicsAnchor) {
        // Maps each known bit to one MIDP constant: 0x10 to BOTTOM (32), 2 to TOP (16), 4 to LEFT
        // (4), 0x20 to RIGHT (8) and 8 to HCENTER (1); all other bits are dropped. For example,
        // 0x14 gives 32|4 = 36, which is BOTTOM|LEFT. An input of 0 stays 0, which MIDP treats as
        // TOP|LEFT.
        int j2meAnchor = 0;

        if ((graphicsAnchor & 0x10) != 0) j2meAnchor |= 32;
        if ((graphicsAnchor & 2) != 0) j2meAnchor |= 16;
        if ((graphicsAnchor & 4) != 0) j2meAnchor |= 4;

        if ((graphicsAnchor & 0x20) != 0) j2meAnchor |= 8;
        if ((graphicsAnchor & 8) != 0) j2meAnchor |= 1;

        return j2meAnchor;
    }


    public void drawString(String str, int x, int y, int anchor) {
        g.drawString(str, x, y, convertAnchor(anchor));
    }

    public void setFont(GFont font) {
        // A GFont of any other type is ignored, and the current font stays in effect.
        if (font instanceof J2MEFont) {
            g.setFont(((J2MEFont) font).getFont());
        }
    }

    public void setColor(int rgb) {
        if (g != null) {
            g.setColor(rgb);
        }
    }

    public void setColor(int r, int green, int b) {
        if (g != null) {
            g.setColor(r, green, b);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        if (g != null) {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    public void drawRect(int x, int y, int width, int height) {
        if (g != null) {
            g.drawRect(x, y, width, height);
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        if (g != null) {
            g.fillRect(x, y, width, height);
        }
    }

    public void drawImage(GImage image, int x, int y) {
        // Images of other GImage types are skipped; x and y give the top-left corner.
        if (g != null && image != null && image instanceof J2MEImage) {
            g.drawImage(((J2MEImage) image).getImage(), x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawRegion(GImage image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest) {
        if (g != null && image != null && image instanceof J2MEImage) {
            g.drawRegion(((J2MEImage) image).getImage(),
                    x_src, y_src, width, height,
                    transform, x_dest, y_dest,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (g != null) {
            g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
        }
    }

    public void setClip(int x, int y, int width, int height) {
        if (g != null) {
            g.setClip(x, y, width, height);
        }
    }

    public void clipRect(int x, int y, int width, int height) {
        if (g != null) {
            g.clipRect(x, y, width, height);
        }
    }

    public int getClipX() {

        // -1 signals that no Graphics is wrapped.
        return g == null ? -1 : g.getClipX();
    }

    public int getClipY() {

        return g == null ? -1 : g.getClipY();
    }

    public int getClipWidth() {
        return g == null ? -1 : g.getClipWidth();
    }

    public int getClipHeight() {
        return g == null ? -1 : g.getClipHeight();
    }

}
