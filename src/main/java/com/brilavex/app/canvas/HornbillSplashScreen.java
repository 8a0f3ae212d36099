package com.brilavex.app.canvas;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.common.app.AppState;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Rect;
import com.brilavex.logger.hornbill.HLogger;

import java.io.InputStream;
import java.util.Vector;

/**
 * Splash state that fills the screen with bgColor and draws one platform-supplied image centred on
 * it. It consumes all events and has no screens of its own.
 */
public class HornbillSplashScreen extends HornbillState {
    private static final String EXTENSION = ".jpg";
    
    protected boolean wasShown = false;
    protected boolean wasHidden = false;

	// Images
    protected int currentFrameIndex;

	// Colors
    protected int bgColor;

	// The number of time to animate before showing the "real content".
	protected long frameAnimDelay = 0;

	// String versions of our images, this is more efficient than storing a
	// bunch of loaded images.
	protected Vector imageStrings = new Vector();

	// A buffered image that we load at draw-time. This is much more
	// mem-efficient than loading the images when we allocate the class.
	protected GImage image;

	// The number of images in our intro and loop.
	protected int introFrameCount, loopFrameCount;

	// A vector of NULL members, one for each of our frames.
	protected Vector images;

	/**
	 * CTor, stores the names of our images, which are named
	 * root_name0.jpg, root_name1.jpg, ... sequentially for the intro frames
	 * followed by the loop frames.
	 */
    public HornbillSplashScreen(HornbillApplication application) {
        super(application);

        // Frames are probed as intro0.jpg, intro1.jpg, ... and the scan stops at the first missing
        // index, so a gap ends the sequence. Any throwable keeps the frames found so far.
        try {
            introFrameCount = 0;
            InputStream is;
            while (true) {
                String splashImageName = getIntroRootName() + introFrameCount + EXTENSION;
                is = this.getClass().getResourceAsStream(splashImageName);
                if (is == null)
                    break;

                // Intro names are added before loop names, so loop frame i sits at index
                // introFrameCount + i.
                imageStrings.addElement(splashImageName);
                // The stream is opened only to test that the resource exists.
                try {
                    is.close();
                } catch (Exception e) {
                }
                introFrameCount++;
            }
            loopFrameCount = 0;
            while (true) {
                String splashImageName = getLoopRootName() + loopFrameCount + EXTENSION;
                is = this.getClass().getResourceAsStream(splashImageName);
                if (is == null)
                    break;

                imageStrings.addElement(splashImageName);
                try {
                    is.close();
                } catch (Exception e) {
                }
                loopFrameCount++;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

		// Create the images table so we can later blast images into it.
        images = new Vector(imageStrings.size());
        // Filled with nulls so there is one slot per name, addressable by index.
        for (int i = 0; i < imageStrings.size(); i++) {
            images.addElement(null);
        }
    }

    //--------------------------------------------------------------------------
    //-                       Published Setters
    public void setFrameAnimDelay(long delay) {
        frameAnimDelay = delay;
    }

    public void setImages(Vector images) {
        imageStrings = images;
    }

    public void setIntroFrameCount(int frameCount) {
        introFrameCount = frameCount;
    }

    public void setLoopFrameCount(int frameCount) {
        loopFrameCount = frameCount;
    }

    public void setBG(int rgb) {
        bgColor = rgb;
    }

    @Override
    public void setForeground(boolean show) {
        super.setForeground(show);
        HLogger.info("Splash.setForeground(): show: " + show);

        if (show) {
            // Only the first show repaints. Later shows, before or after a hide, just keep
            // wasShown true.
            if ((!wasShown) || (!wasHidden)) {
                if (!wasShown) {
                    repaint(true);
                }
                wasShown = true;
            }
        } else
            wasHidden = true;
    }

    protected void onDraw(GGraphics canvas) {
        try {
            // Clear the whole clip first so the area around a smaller image shows the background
            // colour.
            canvas.setColor(bgColor);
            canvas.fillRect(0, 0, canvas.getClipWidth(), canvas.getClipHeight());
            
            // The image is fetched from the adapter once and then reused. If that or the draw
            // fails, the error is only logged and a null image is requested again on the next
            // paint.
            if (image == null) {
                image = (platformAdapter).getSplashImage();
                Rect.Rct center = this.centerImage(canvas, image);
                canvas.drawImage(image, center.x, center.y);
            } else {
                Rect.Rct center = this.centerImage(canvas, image);
                canvas.drawImage(image, center.x, center.y);
            }
        } catch (Exception e) {
            HLogger.error("Couldn't draw splash: " + e);
        }
    }

    /**
     * Example: a 240x320 clip and a 200x100 image give left 20, top 110, right 220, bottom 210. An
     * image larger than the clip gets negative offsets and is cropped on both sides.
     */
    private Rect.Rct centerImage(GGraphics canvas, GImage image) {
        // left, top, right, bottom
        int ih = image.getHeight();
        int iw = image.getWidth();
        int ch = canvas.getClipHeight();
        int cw = canvas.getClipWidth();

        int left = (cw - iw) / 2;
        int top = (ch - ih) / 2;
        int right = left + iw;
        int bottom = top + ih;

        return new Rect.Rct(left, top, right, bottom);
    }

	@Override
	public void paint(GGraphics g) {
		onDraw(g);
	}

	@Override
	public boolean handleEvent(Event event, Node node) {
		// Swallows every event while the splash is up.
		return true;
	}
	
	@Override
	public int getRootScreen() {
		return 0;
	}

	@Override
	public String getRootScreenName() {
		return "";
	}
	
	@Override
	public AppState.ScreenEntry childSetScreen(int screenid) {
		return null;
	}
	
	@Override
	public int getStateID() {
		return 0;
	}
	
	/**
	 * Absolute class-path roots, because of the leading slash. Subclasses may override them to
	 * point at other frames.
	 */
	protected String getIntroRootName() {
		return "/assets/res/intro";
	}
	
	protected String getLoopRootName() {
		return "/assets/res/loop";
	}

}
