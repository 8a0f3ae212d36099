package com.brilavex.platform.android.platformWrappers;

import android.graphics.Typeface;

/**
 * Holds one Android Typeface, as GravImage holds a Bitmap.
 */
public class GravFont {
    public Typeface intFont;

    public GravFont(Typeface aFont) {
        intFont = aFont;
    }

    public Typeface getTypeface() {
        return intFont;
    }
}
