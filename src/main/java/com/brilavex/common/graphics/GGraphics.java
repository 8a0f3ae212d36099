/*
 * Drawing-surface abstraction for colour, font, lines, text, rectangles, images, raw RGB data and
 * clip handling; GFactory.createGraphics produces implementations from platform graphics objects.
 */
package com.brilavex.common.graphics;

public interface GGraphics
{
    /**
     * The anchor values are single bits (2, 4, 16, 32, 8), so a vertical and a horizontal anchor
     * can be ORed together.
     */
    public static final int TOP = 2;
    public static final int LEFT = 4;
    public static final int BOTTOM = 16;
    public static final int RIGHT = 32;
    public static final int CENTER = 8;
    
    /**
     * Direction codes share the constant space with the anchors: LEFT and RIGHT are reused as key
     * codes, UP and DOWN take 6 and 7, and FIRE equals CENTER, 8.
     */
    public static final int UP = 6;
    public static final int DOWN = 7;
    public static final int FIRE = CENTER;
    
    void setColor(int rgb);
    
    void setColor(int R, int G, int B);
    
    void setFont(GFont g);
    
    void drawLine(int x1, int y1, int x2, int y2);
    
    void drawString(String str, int x, int y, int anchor);
    
    int getClipHeight();
    
    int getClipWidth();
    
    int getClipX();
    
    void drawRect(int x, int y, int width, int height);
    
    void fillRect(int x, int y, int width, int height);
    
    int getClipY();
    
    void clipRect(int x, int y, int width, int height);
    
    void setClip(int x, int y, int width, int height);
    
    void drawRegion(GImage src, int x_src, int y_src,
                    int width, int height, int transform,
                    int x_dest, int y_dest);
    
    void restoreClip();
    
    void saveClip();
    
    void drawImage(GImage g, int x, int y);
    
    void drawRGB(int rgbData[], int offset, int scanlength,
                 int x, int y, int width, int height,
                 boolean processAlpha);
}
