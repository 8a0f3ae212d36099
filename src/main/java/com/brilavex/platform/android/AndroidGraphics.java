/*
 * Implements GGraphics by drawing onto an Android Canvas with one shared Paint, so color, style
 * and font settings carry into later draws. It either owns an offscreen ARGB_8888 bitmap (the
 * dx/dy constructor) or draws into a Canvas supplied by the caller; in the second case getBitmap
 * returns null. Clipping maps to Canvas clip calls, and saveClip and restoreClip pair Canvas save
 * with restore. The field r is reused as a scratch rectangle by several methods.
 */
package com.brilavex.platform.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;

import com.brilavex.common.graphics.GFont;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.ui.UiManager;
import com.brilavex.platform.android.platformWrappers.GravFont;

public class AndroidGraphics implements GGraphics
{

    Paint paint;
    Canvas canvas;
    Rect r = new Rect();
    Bitmap b = null;
    Typeface typeface;

    public AndroidGraphics(Paint g, int dx, int dy)
    {
        paint = g;
        try
        {
            // On OutOfMemoryError, cached UI resources are released and collection is requested
            // before one retry. A second OutOfMemoryError propagates to the caller.
            b = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e)
        {
            UiManager.releaseCachedResources();
            System.gc();
            b = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);
        }
        // Color 0 clears every pixel to fully transparent.
        b.eraseColor(0);
        canvas = new Canvas(b);

        Paint p = new Paint();
        p.setColor(0);
        r = new Rect();
        r.set(0, 0, dx, dy);
        canvas.drawRect(r, paint);

    }

    public AndroidGraphics(Paint g, Canvas c )
    {
        paint = g;
        canvas = c;
        Paint p = new Paint();
        p.setColor(0);
        r = new Rect();
        r.set(0, 0, c.getWidth(), c.getHeight());
        // Draws the full canvas with the transparent paint, which keeps whatever it already held.
        canvas.drawRect(r, p);

    }

    public Bitmap getBitmap()
    {
        return b;
    }

    public void setCanvas( Canvas c )
    {
        canvas = c;
    }

    public Paint getPaint()
    {
        return paint;
    }

    public Canvas getCanvas()
    {
        return canvas;
    }

    @Override
    public void drawRGB( int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha )
    {
        canvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, paint);

    }

    @Override
    public void setColor( int RGB )
    {
        // The OR forces the alpha byte to 0xFF, so 0x00336699 becomes 0xFF336699 and any alpha
        // passed in is overwritten; setColorWithAlpha keeps it.
        int RGBa = RGB | 0xFF000000; // add an alpha of 100%
        paint.setColor(RGBa);

    }

    @Override
    public void setColor( int r, int g, int b )
    {
        throw new RuntimeException("setColor(int, int, int) not implemented in AndroidGraphics!");
    }

    public void setColorWithAlpha( int RGBa )
    {
        paint.setColor(RGBa);
    }

    public void setFont( GravFont font )
    {
        paint.setTypeface(font.getTypeface());

    }

    @Override
    public void drawString( String str, int x, int y, int anchor )
    {
        Paint.Align align = Paint.Align.LEFT;
        Paint.Align origAlign;
        // Bit 8 is checked before bit 32, so anchor 40 centers. Any other value aligns left, and y
        // is the text baseline.
        if ( ( anchor  & 8 ) > 0 )
            align = Paint.Align.CENTER;
        else if ( ( anchor & 32 ) > 0)
            align = Paint.Align.RIGHT;
        
        origAlign = paint.getTextAlign();
        paint.setTextAlign(align);
        canvas.drawText(str, x, y, paint);
        // The alignment is restored because the Paint is shared with every other draw call.
        paint.setTextAlign(origAlign);

    }

    @Override
    public void clipRect( int x, int y, int width, int height )
    {
        // Canvas.clipRect intersects with the current clip, so it can only shrink it; setClip
        // below replaces it instead.
        canvas.clipRect(x, y, x + width, y + height);
    }

    @Override
    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    @Override
    public void setClip( int x, int y, int width, int height )
    {
        r.set(x, y, x+width, y+height);
        canvas.clipRect(r, Region.Op.REPLACE);
        
    }

    @Override
    public int getClipX()
    {
        // getClipBounds returns a new Rect each time, so this read leaves the field r untouched.
        // getClipWidth and getClipHeight overwrite r.
        Rect r = canvas.getClipBounds();
        return r.left;
    }

    @Override
    public int getClipY()
    {
        Rect r = canvas.getClipBounds();
        return r.top;
    }

    @Override
    public int getClipWidth()
    {
        r = canvas.getClipBounds();
        return r.right - r.left;
    }

    public int getHeight()
    {
        return canvas != null ? canvas.getHeight() : 0; 
    }

    public int getWidth()
    {
        return canvas != null ? canvas.getWidth() : 0; 
    }

    @Override
    public int getClipHeight()
    {
        r = canvas.getClipBounds();
        return r.bottom-r.top;
    }

    public void drawChars( char[] data, int offset, int length, int x, int y, int anchor )
    {
    }

    @Override
    public void fillRect( int x, int y, int width, int height )
    {
        // The style stays set on the shared Paint, so later text and bitmap draws use it too.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);

    }

    @Override
    public void drawRect( int x, int y, int width, int height )
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    @Override
    public void drawImage( GImage img, int x, int y )
    {
        // Images of any other GImage type are skipped without drawing.
        if (img != null && img instanceof AndroidImage)
        {
            Bitmap bmp = ((AndroidImage) img).getBitmap();
            if ( bmp != null )
                canvas.drawBitmap(bmp, x, y, paint);
        }
    }

    @Override
    public void saveClip()
    {
        if ( canvas != null )
            canvas.save(Canvas.CLIP_SAVE_FLAG);
    }

    @Override
    public void restoreClip()
    {
        if ( canvas != null )
            canvas.restore();
    }

    @Override
    public void drawRegion( GImage src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest )
    {
        if (src != null && src instanceof AndroidImage)
        {
            Bitmap bmp = ((AndroidImage) src).getBitmap();
            // Clips to the destination rectangle and shifts the whole bitmap so that (x_src,
            // y_src) lands at (x_dest, y_dest). For source 10,20 and destination 100,100, the
            // bitmap is drawn at 90,80. The restore then undoes the clip.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(x_dest, y_dest, x_dest+width, y_dest + height, Region.Op.INTERSECT);
            canvas.drawBitmap(bmp, x_dest - x_src, y_dest - y_src, paint);
            canvas.restore();

        }

    }

    @Override
    public void setFont( GFont lineFont )
    {
    }

}
