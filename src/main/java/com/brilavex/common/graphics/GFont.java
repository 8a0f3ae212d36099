/*
 * Font abstraction with face, size and style constants and a lookup by those three values. The
 * constants are distinct numbers 0 to 9 rather than separate bits.
 */
package com.brilavex.common.graphics;

public interface GFont
{
    public static final int FACE_PROPORTIONAL = 0;
    public static final int FACE_MONOSPACE = 1;
    public static final int FACE_SYSTEM = 2;
    
    public static final int SIZE_SMALL = 3;
    public static final int SIZE_MEDIUM = 4;
    public static final int SIZE_LARGE = 5;
    
    public static final int STYLE_PLAIN = 6;
    public static final int STYLE_ITALIC = 7;
    public static final int STYLE_BOLD = 8;
    public static final int STYLE_UNDERLINED = 9;
    
    GFont getFont( int face, int style, int size );
    
    int getHeight();
}
