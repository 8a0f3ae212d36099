package com.brilavex.common.graphics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Factory API for creating portable graphic implementations.  The client must
 * call {@link #init(String)} at program initialization before using any of the
 * Factory methods.
 */
public abstract class GFactory {
	/**
	 * The gfactory implementation
	 */
    protected static GFactory singleton = null;
    
    /**
     * Initialize GFactory to load the GFactory implementation
     * @param factoryImplName fully qualified class name of the GFactory implementation
     * @return true if the initialization was successful
     */
    public static boolean init( String factoryImplName ) throws Exception {
    	// A failed class lookup is only logged. c stays null and init returns false.
    	Class c = null;
    	try {
    		c = Class.forName( factoryImplName );
    	} catch ( Exception e ) {
    		System.err.println("Couldn't init GFactory with " + factoryImplName + ":" + e.getMessage());
    	}
    	
    	if ( c != null ) {
    		// Instantiation errors are not caught here. They propagate out of init as the declared
    		// Exception.
    		Object o = c.newInstance();
    		// A class that is not a GFactory is ignored, and singleton keeps its previous value.
    		if ( o instanceof GFactory ) {
    			singleton = (GFactory)o;
    			// The instance is stored as the singleton before its own init runs, so the static
    			// creators already reach it during that call.
    			singleton.init();
    			return true;
    		}
    	}
    	return false;
    }
    
    /** create the image for the given filename */
    static public GImage createImage(String filename) throws Exception {
        // Every static creator returns null instead of failing while no implementation is
        // installed.
        return (singleton != null) ? singleton.createImageImpl(filename) : null;
	}
    
    /** create the image from the input stream */
    static public GImage createImage( InputStream is ) throws IOException{
    	return (singleton != null) ? singleton.createImageImpl(is) : null;
    }
    
    /** create an image with the given width and height */
    static public GImage createImage( int width, int height ) {
    	return (singleton != null) ? singleton.createImageImpl(width, height) : null;
    }
    
    /** create the image from the given byte array */
    static public GImage createImage(byte[] imageData, int imageOffset, int imageLength) throws Exception {
        return (singleton != null) ? singleton.createImageImpl( imageData, imageOffset, imageLength) : null;
	}
    
    /** create the image using the specified transformation */
    static public GImage createImage(GImage srcImage, int x, int y, int width, int height, int transform) throws Exception {
        return (singleton != null) ? singleton.createImageImpl(srcImage, x, y, width, height, transform) : null;
	}
    
    /** create an image containing the given rgb data */
    static public GImage createRGBImage(int[] rgbData, int width, int height, boolean processAlpha) throws Exception {
    	return (singleton != null) ? singleton.createRGBImageImpl(rgbData, width, height, processAlpha ) : null;
    }
    
    /** create a GGraphics that draws to the specified graphics object */
    static public GGraphics createGraphics( Object g ) {
    	// g is typed as Object so common code never names a platform graphics class. The
    	// implementation decides what g must be.
    	return (singleton !=  null ) ? singleton.createGraphicsImpl(g) : null;
    }
    
    /** initialize the factory */
    protected abstract void init();
    /** create the image for the given filename */
    protected abstract GImage createImageImpl( String filename ) throws Exception;
    /** create the image from the input stream */
    protected abstract GImage createImageImpl( InputStream is ) throws IOException;
    /** create an image with the given width and height */
    protected abstract GImage createImageImpl( int width, int height );
    /** create the image from the given byte array */
    protected abstract GImage createImageImpl( byte[] imageData, int imageOffset, int imageLength) throws Exception;
    /** create the image using the specified transformation */
    protected abstract GImage createImageImpl( GImage srcImage, int x, int y,
	    									   int width, int height, int transform) throws Exception;
    /** create an image containing the given rgb data */
    protected abstract GImage createRGBImageImpl( int[] rgbData, int width, int height, boolean processAlpha ) throws Exception;
    /** create a GGraphics that draws to the specified graphics object */
    protected abstract GGraphics createGraphicsImpl( Object g );
}
