/*
 * Wraps a possibly null Bitmap as a GImage and lazily creates one AndroidGraphics on a Canvas over
 * it. That graphics object is kept until setBitmap swaps in a different bitmap. With no bitmap,
 * width and height read -1, getRGB leaves the array untouched and getGraphics returns null.
 */
package com.brilavex.platform.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;

public class AndroidImage implements GImage
{

    protected Bitmap bitmap = null;

    protected AndroidGraphics graphics = null;

    public AndroidImage( Bitmap bmp )
    {
        bitmap = bmp;
    }

    public void setBitmap( Bitmap bmp )
    {
        // The cached graphics is dropped so that the next getGraphics builds a Canvas over the new
        // bitmap; the old one would keep drawing into the replaced bitmap.
        if (bmp != bitmap)
        {
            graphics = null;
        }
        bitmap = bmp;
    }

    @Override
    public int getWidth()
    {
        return (bitmap == null) ? -1 : bitmap.getWidth();
    }

    @Override
    public int getHeight()
    {
        return (bitmap == null) ? -1 : bitmap.getHeight();
    }

    @Override
    public void getRGB( int[] rgbData, int offset, int scanlength, int x, int y, int width, int height )
    {
        if (bitmap != null)
        {
            bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
        }
    }

    @Override
    public GGraphics getGraphics()
    {
        if (bitmap == null)
            return null;
        // Created once and reused; creating it leaves the bitmap's pixels as they are.
        if (graphics == null)
        {
            graphics = new AndroidGraphics(new Paint(), new Canvas(bitmap));
        }
        return graphics;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

}
