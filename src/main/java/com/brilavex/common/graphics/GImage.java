package com.brilavex.common.graphics;

/**
 * Interface that holds an Image to be drawn upon
 */
public interface GImage {
    /**
     * Returns the width of the image
     */
    int getWidth();
    
    /**
     * Returns the height of the image
     */
    int getHeight();
    
    /**
     * Returns the GGraphics upon which the image can be drawn
     */
    GGraphics getGraphics();
    
    /**
     * Takes the same parameters, in the same order, as GGraphics.drawRGB.
     */
    void getRGB(int rgbData[], int offset, int scanlength,
                int x, int y, int width, int height);
}
