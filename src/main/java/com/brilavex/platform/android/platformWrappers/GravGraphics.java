/*
 * Wraps an Android Canvas and Paint so callers can draw with integer x, y, width and height
 * instead of edge coordinates. One constructor renders into a new ARGB_8888 bitmap of the given
 * size, which getBitmap returns. The other draws on a supplied canvas and leaves that bitmap null.
 * The Paint is kept by reference and shared by every call, so colour, typeface and fill or stroke
 * style set by one method stay in force for the next.
 */
package com.brilavex.platform.android.platformWrappers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class GravGraphics {
    /**
     * Distinct bits, so they can be OR'ed into one flags value.
     */
    public static final int TOP = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 4;
    public static final int BOTTOM = 16;

    Paint intPaint;
    Typeface intTypeface;
    Canvas intCanvas;
    /**
     * Scratch rectangle filled by setClip; the clip-size getters replace it with the bounds the
     * canvas returns.
     */
    Rect rect = new Rect();
    Bitmap bitmap = null;

    public GravGraphics(Paint paint, int w, int h) {
        intPaint = paint;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        intCanvas = new Canvas(bitmap);
    }

    public GravGraphics(Paint paint, Canvas canvas) {
        intPaint = paint;
        intCanvas = canvas;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setCanvas(Canvas canvas) {
        intCanvas = canvas;
    }

    public Paint getPaint() {
        return intPaint;
    }

    public Canvas getCanvas() {
        return intCanvas;
    }

    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        intCanvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, intPaint);
    }

    public int getClipX() {
        Rect rect = intCanvas.getClipBounds();
        return rect.left;
    }

    public int getClipY() {
        Rect rect = intCanvas.getClipBounds();
        return rect.top;
    }

    public void setColor(int color) {
        // We want to ensure alpha is full opaque. If color came from an
        // alpha laden image...
        int c = (color | 0xFF000000);
        // For example 0x00336699 is set as 0xFF336699.
        intPaint.setColor(c);
    }

    public void setFont(GravFont aGravFont) {
        intPaint.setTypeface(aGravFont.getTypeface());
    }

    public void drawString(String aString, int aX, int aY, int aFlags) {

    }

    /**
     * Converts width and height to right and bottom edges, so setClip(10, 20, 30, 40) clips to
     * left 10, top 20, right 40, bottom 60. REPLACE drops the previous clip, unlike clipRect
     * below, which intersects with it.
     */
    public void setClip(int aX, int aY, int aWidth, int aHeight) {
        rect.set(aX, aY, aX + aWidth, aY + aHeight);

        intCanvas.clipRect(rect,
                android.graphics.Region.Op.REPLACE);
    }

    public int getClipWidth() {
        rect = intCanvas.getClipBounds();

        return rect.right - rect.left;
    }

    public int getClipHeight() {
        rect = intCanvas.getClipBounds();

        return rect.bottom - rect.top;
    }

    public void drawChars(char[] aCharArray, int aX, int aY, int aZ, int aW,
            int aV) {

    }

    public void drawLine(int aX1, int aY1, int aX2, int aY2) {
        intCanvas.drawLine(aX1, aY1, aX2, aY2, intPaint);
    }

    public void clipRect(int x, int y, int width, int height) {
        intCanvas.clipRect(x, y, x + width, y + height);
    }

    public void fillRect(int x, int y, int width, int height) {
        // Style is set on each call because the shared paint may still hold STROKE from drawRect.
        intPaint.setStyle(android.graphics.Paint.Style.FILL);
        intCanvas.drawRect(x, y, x + width, y + height, intPaint);
    }

    public void drawRect(int x, int y, int width, int height) {
        intPaint.setStyle(android.graphics.Paint.Style.STROKE);
        intCanvas.drawRect(x, y, x + width, y + height, intPaint);
    }

    public void drawImage(GravImage aImage, int aX, int aY, int aZ) {
        intCanvas.drawBitmap(aImage.getBitmap(), aX, aY, intPaint);
    }
}
