/*
 * Paints a full-screen splash. The constructor takes the application's DrawableArea and switches
 * it to full-screen mode. paint fills the UI area with bgColor and then centers image within the
 * clip; for example, a 240x320 clip and a 100x50 image draw at (70, 135). Exceptions thrown while
 * painting are swallowed.
 */
package com.brilavex.common.canvas;

import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.graphics.GImage;

public class SplashScreen {
	protected  int bgColor;
	protected GImage image; // drawn centered over the background
	protected ApplicationDelegate application;
	protected DrawableArea displayDelegate;
		
	public SplashScreen(ApplicationDelegate application) {
		this.application = application; 
		this.displayDelegate = application.getDrawableArea();
		
		this.displayDelegate.setFullScreenMode(true);
	}

	

	public void setBG(int color){
		this.bgColor = color;
	}

	protected void paint(GGraphics gr) {	
		try {
			gr.setColor(bgColor);
			gr.fillRect(0, 0, displayDelegate.getUiWidth(), displayDelegate.getUiHeight());
			if (image != null) {
				int imageX = (gr.getClipWidth() - image.getWidth())/2;
				int imageY = (gr.getClipHeight() - image.getHeight())/2;
				gr.drawImage(image, imageX, imageY);
			}
		} catch (Exception e) {			
		}
	}

	protected void keyPressed(int keyCode) {
	}
}
