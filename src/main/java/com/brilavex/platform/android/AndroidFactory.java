/*
 * Android implementation of GFactory. init maps UiFactory's key and action constants to Android
 * KeyEvent codes and to fixed numbers. The createImageImpl variants wrap Bitmaps in AndroidImage,
 * building them from a classpath resource, a stream, a byte range or raw dimensions, and
 * createRGBImageImpl builds one from pixel data. Four of these image builders catch one
 * OutOfMemoryError, call reclaimMemory and try again once; a second failure is logged and null is
 * returned. createGraphicsImpl wraps a Canvas in AndroidGraphics or passes an existing GGraphics
 * through.
 */
package com.brilavex.platform.android;

import static android.view.KeyEvent.KEYCODE_0;
import static android.view.KeyEvent.KEYCODE_1;
import static android.view.KeyEvent.KEYCODE_9;
import static android.view.KeyEvent.KEYCODE_DEL;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static android.view.KeyEvent.KEYCODE_POUND;
import static android.view.KeyEvent.KEYCODE_STAR;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.ui.UiFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidFactory extends GFactory
{

    @Override
    protected void init()
    {
        // Directional actions map to the D-pad key codes, so D-pad presses arrive as UiFactory
        // actions.
        UiFactory.ACTION_UP = KEYCODE_DPAD_UP;
        UiFactory.ACTION_DOWN = KEYCODE_DPAD_DOWN;
        UiFactory.ACTION_LEFT = KEYCODE_DPAD_LEFT;
        UiFactory.ACTION_RIGHT = KEYCODE_DPAD_RIGHT;
        UiFactory.ACTION_FIRE = KEYCODE_DPAD_CENTER;
        UiFactory.KEY_NUM0 = KEYCODE_0;
        UiFactory.KEY_NUM9 = KEYCODE_9;
        UiFactory.KEY_POUND = KEYCODE_POUND;
        UiFactory.KEY_STAR = KEYCODE_STAR;
        UiFactory.KEY_NUM1 = KEYCODE_1;

        UiFactory.DELETE = KEYCODE_DEL;

        // BACK is 4, the value of Android's KEYCODE_BACK. UP through RSK and MENU get negative
        // values, which cannot collide with Android key codes because those are never negative.
        UiFactory.BACK = 4;
        UiFactory.UP = -1;
        UiFactory.DOWN = -2;
        UiFactory.LEFT = -3;
        UiFactory.RIGHT = -4;
        UiFactory.MSK = -5;
        UiFactory.LSK = -6;
        UiFactory.RSK = -7;
        UiFactory.MENU = -100;
        UiFactory.BACKSPACE = KEYCODE_DEL;
        UiFactory.ENTER = KEYCODE_ENTER;

        UiFactory.SPACE = 32;
    }

    @Override
    protected GImage createImageImpl( String path )
        throws Exception
    {
        // Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
        // package.
        InputStream s = getClass().getResourceAsStream(path);

        BitmapDrawable d = null;

        try
        {
            d = (BitmapDrawable)BitmapDrawable.createFromStream(s, path);
        }
        catch (OutOfMemoryError e)
        {
            reclaimMemory();
            try
            {
                d = (BitmapDrawable)BitmapDrawable.createFromStream(s, path);
            }
            catch (OutOfMemoryError e1)
            {
                Logger.warn("Image size is large. Unable to create image");
            }
        }
        finally
        {
            // The stream is closed whether or not decoding succeeded.
            if (s != null)
                s.close();
        }

        // d stays null when both attempts run out of memory, and null is then returned.
        if(d != null)
            return new AndroidImage(d.getBitmap());

        return null;

    }

    /**
     * Every retry path shares this step. It releases the cached images first, so that the
     * following gc request can actually collect their bitmaps.
     */
    private void reclaimMemory()
    {
        Logger.warn("Insufficient memory to create image. Releasing cached images.");
        UiFactory.releaseCachedImages();
        System.gc();
    }

    @Override
    protected GImage createImageImpl( InputStream stream ) throws IOException
    {
        AndroidImage result = null;
        BitmapDrawable d = null;

        // Marked, so the retry below reads the stream again from its start.
        if (!stream.markSupported())
            stream = new BufferedInputStream(stream);
        // Integer.MAX_VALUE lets the mark survive however much of the stream the first decode
        // consumes.
        stream.mark(Integer.MAX_VALUE);
        try
        {
            // A second OutOfMemoryError is logged and null is returned, as is data that is no
            // image; other exceptions propagate.
            d = (BitmapDrawable)BitmapDrawable.createFromStream(stream, null);
            if (d != null)
                result = new AndroidImage(d.getBitmap());
        }
        catch (OutOfMemoryError e)
        {
            reclaimMemory();
            // Rewinds to the mark, so the second decode sees the data from its first byte.
            stream.reset();
            try
            {
                d = (BitmapDrawable)BitmapDrawable.createFromStream(stream, null);
                if (d != null)
                    result = new AndroidImage(d.getBitmap());
            }
            catch (OutOfMemoryError e1) {
                // still not working. Set AndroidImage to null.
                Logger.warn("Second attempt to create image failed, returning null.");
            }
        }
        return result;

    }

    @Override
    protected GImage createImageImpl( int width, int height )
    {
        Bitmap bmp;
        AndroidImage result = null;

        try
        {
            // RGB_565 stores 2 bytes per pixel and no alpha, so a 100x50 image takes 10000 bytes.
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            result = new AndroidImage(bmp);
        }
        catch (OutOfMemoryError e)
        {
            reclaimMemory();
            try
            {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                result = new AndroidImage(bmp);
            }
            catch (OutOfMemoryError e1){
                // still not working. Set AndroidImage to null.
                Logger.warn("Second attempt to create " + width + "x" + height + " image failed, returning null.");
            }

        }
        return result;
    }

    @Override
    protected GImage createImageImpl( byte[] bytes, int offset, int length )
    {
        AndroidImage image;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.outMimeType = "image/png";
        // try to decode
        try
        {
            // decodeByteArray yields null for data it cannot decode. That null is still wrapped,
            // and the wrapper then reports a width and height of -1.
            image = new AndroidImage(BitmapFactory.decodeByteArray(bytes, offset, length));
        }
        catch (OutOfMemoryError e)
        {
            reclaimMemory();
            try
            {
                image = new AndroidImage(BitmapFactory.decodeByteArray(bytes, offset, length));
            }
            catch (OutOfMemoryError e1)
            {
                // still not working. Set AndroidImage to null.
                Logger.info("Bad image with very large size returning null" + bytes.length);
                // Reached only when the retry after reclaimMemory also runs out of memory.
                image = null;
            }
        }

        if (image != null)
            return image;

        return null;

    }

    @Override
    protected GImage createImageImpl( GImage image, int x, int y, int width, int height, int transform )
        throws Exception
    {
        return null;
    }

    @Override
    protected GImage createRGBImageImpl( int[] rgbData, int width, int height, boolean processAlpha )
        throws Exception
    {
        AndroidImage image = null;

        if (rgbData == null)
        {
            image = null;
        }
        else
        {
            Bitmap.Config c;
            // With processAlpha the alpha byte of each pixel is kept (ARGB_8888). Otherwise
            // RGB_565 drops it, making every pixel opaque.
            if (processAlpha)
                c = Bitmap.Config.ARGB_8888;
            else
                c = Bitmap.Config.RGB_565;

            Bitmap bmp = Bitmap.createBitmap(width, height, c);

            // The stride equals width, so rgbData must hold width*height ints in row-major order
            // with no padding; a 4x3 image reads entries 0 to 11.
            bmp.setPixels(rgbData, 0, width, 0, 0, width, height);
            image = new AndroidImage(bmp);
        }

        return image;
    }

    @Override
    protected GGraphics createGraphicsImpl( Object g )
    {
        GGraphics g1 = null;
        if (g instanceof Canvas)
        {
            g1 = new AndroidGraphics(new Paint(), (Canvas) g);
        }
        else if (g instanceof GGraphics)
        {
            g1 = (GGraphics) g;
        }
        // Any object that is neither a Canvas nor a GGraphics yields null.
        return g1;
    }

}
