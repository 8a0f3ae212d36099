/*
 * Holds an Android Bitmap and builds one from a size, a classpath asset, encoded image bytes or an
 * int pixel array. The size and pixel-array factories use RGB_565, which keeps no alpha channel.
 * Width, height and pixel reads delegate to the bitmap, so they need intImage to be set.
 */
package com.brilavex.platform.android.platformWrappers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

public class GravImage {
    public Bitmap intImage;

    protected void setBitmap(Bitmap theBitmap) {
        intImage = theBitmap;
    }

    public Bitmap getBitmap() {
        return intImage;
    }

    /**
     * Used by factories that assign the bitmap after construction.
     */
    private GravImage() {
    }

    public GravImage(Bitmap aImage) {
        intImage = aImage;
    }

    public static GravImage createImage(int width, int height) {
        return new GravImage(Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565));
    }

    public static GravImage createImage(String aName) throws Exception {
        // Make sure the naming conventions are valid.
        if (!aName.startsWith("/assets")) {
            aName = "/assets" + aName;
        }

        GravImage toRet = new GravImage();
        // The name is resolved by Class.getResourceAsStream, so "/icons/x.png" is read as
        // "/assets/icons/x.png" from the classpath; the finally block closes the stream even when
        // decoding throws.
        InputStream stream = toRet.getClass().getResourceAsStream(aName);
        try {
            BitmapDrawable bD = (BitmapDrawable) BitmapDrawable.createFromStream(
                    stream, aName);
            toRet.setBitmap(bD.getBitmap());
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return toRet;
    }

    public static GravImage createImage(byte[] imageData, int offset, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.outMimeType = "image/png";
        // BitmapFactory reads size bytes starting at offset and returns null for data it cannot
        // decode.
        return new GravImage(BitmapFactory.decodeByteArray(
                imageData, offset, size));
    }

    public int getWidth() {
        return intImage.getWidth();
    }

    public int getHeight() {
        return intImage.getHeight();
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
            int height) {
        // Copies width by height ARGB pixels into rgbData starting at offset, with rows scanlength
        // entries apart.
        intImage.getPixels(rgbData, offset, scanlength, x, y, width, height);
    }

    public static com.brilavex.platform.android.platformWrappers.GravImage createRGBImage(
            int[] rgb, int width, int height, boolean processAlpha) {
        // processAlpha is ignored.
        GravImage toRet = new GravImage();
        toRet.intImage = Bitmap.createBitmap(rgb, width, height,
                Bitmap.Config.RGB_565);

        return toRet;
    }
}
