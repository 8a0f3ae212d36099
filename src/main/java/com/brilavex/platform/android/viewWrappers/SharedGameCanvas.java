/*
 * Bridges an Android view to the app's current AppState: ViewWrapper forwards touch, trackball,
 * key, draw and input-method callbacks here, and this class turns them into UiManager or state
 * calls. Drawing goes through a growable off-screen AndroidGraphics buffer that the active state
 * paints into before it is copied to the view's canvas; with no state, a splash image is drawn
 * instead. Key handling applies an ignore list, an Alt remap table and GravCanvas conversion
 * before forwarding. Text from the input method reaches the focused TextEntry through a lazily
 * cached activeTextEntry that showKeyboard clears.
 */
package com.brilavex.platform.android.viewWrappers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.states.SearchState;
import com.brilavex.app.hornbill.states.TellAFriendState;
import com.brilavex.common.app.AppState;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.canvas.Drawable;
import com.brilavex.common.graphics.GGraphics;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.NodeFactory;
import com.brilavex.common.ui.TextEntry;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.platform.android.AndroidGraphics;
import com.brilavex.platform.android.AndroidPlatformAdapter;
import com.brilavex.platform.android.platformWrappers.GravCanvas;
import com.brilavex.utils.GravInputConnection;
import com.brilavex.utils.hornbill.AndroidHornbillPlatformAdapter;

import java.io.IOException;
import java.io.InputStream;

public class SharedGameCanvas implements SharedCanvas, GravInputConnection.GravInputConnectionListener {

	/**
	 * The state that receives forwarded events and paint calls; null until setCurrent is given a
	 * state, and most methods do nothing while it is null.
	 */
	AppState    		activeState  = null;
	Paint				myPaint = new Paint();
	/**
	 * Growable list of converted key codes that onKeyDown and onKeyUp drop; only the first
	 * numIgnoredKeys entries are in use.
	 */
	int[] 				ignoredKeys = null;
	int						numIgnoredKeys = 0;
	protected GravInputConnection gravInputConnection;
	/**
	 * Set through setUsesGravInputConnection; while false, onCreateInputConnection returns null
	 * and onCheckIsTextEditor returns false.
	 */
	protected boolean usesGravInputConnection = false;
        
	public SharedGameCanvas(Context context) {
		
	}

    public void setCurrent(AppState newActive)
    {
    	
        // Re-setting the current state does nothing. A null newActive hides the current state and
        // clears activeState.
        if (activeState != newActive)
        {
        	// The old state gets preHideNotify then hideNotify before the new one is stored, and
        	// the new one then gets preShowNotify, showNotify and a forced repaint, in that order.
        	if (activeState != null) {
        		activeState.preHideNotify();
        		activeState.hideNotify();
        	}
        	activeState = newActive;
        	if (newActive != null) {
        		activeState.preShowNotify();
        		activeState.showNotify();
        		activeState.repaint(true);
        	}
        }
    }
    
    /**
     * Creates the ViewWrapper lazily from the application delegate's context; internalView is
     * static, so every instance of this class shares that one view after the first call.
     */
    public View getCanvas (){
    	if (internalView != null)
			return internalView;
    	
    	internalView = new ViewWrapper(((Activity)HornbillApplication.getApplicationDelegate()).getApplicationContext());
    	((ViewWrapper)internalView).sharedCanvas = this;
    	return internalView;
    }
    
    public AppState getCurrent()
    {
        return activeState;
    }

    public void showNotify()
    {
        if (activeState != null) {
        	activeState.showNotify();
        }
    }

    public void hideNotify()
    {
        if (activeState != null) {
        	activeState.hideNotify();
        }
    }

    public void suspend()   
    { 	
    	if (activeState != null) {
        	activeState.suspend();
        }
    }

    public void resume()    
    { 
    	if (activeState != null) {
        	activeState.resume();
        }
    }

    public void paint(GGraphics paintGraphic)
    { 
    	// Kept so getMyGraphics can hand back the graphics of the most recent paint, even when no
    	// state is active.
    	myLastCanvas = paintGraphic;
        if (activeState != null) {
                activeState.paint(paintGraphic);
        } 
    }

	
	public void keyPressed(int keyCode)
	{
		
		// On a dual-screen emulator the star key flips the screen and forces a full repaint, and
		// is then still passed to the state like any other key.
		if( DeviceConfiguration.isEmulatorDualScreen() && (keyCode == UiFactory.KEY_STAR) )
		{
			DeviceConfiguration.flipScreen();		
			// 	refresh the ui
			if( activeState != null )
				activeState.repaint(true);
		}
		// On the simulator the pound key is delivered as the menu key.
		if( DeviceConfiguration.isSimulator() && (keyCode == UiFactory.KEY_POUND) )
			keyCode = UiFactory.MENU;
		if (activeState != null) {
			activeState.keyPressed(keyCode);
		}
	}
	        
    public void keyRepeated(int keyCode)
    { 
    	if (activeState != null) {
            activeState.keyRepeated(keyCode);
    	}
    }
    
    public void keyReleased(int keyCode)
    {

    	if (activeState != null) {
            activeState.keyReleased(keyCode);
    	}
    }
    
	public void pointerPressed(int x, int y) {
		if (activeState == null) 
			return;
		activeState.pointerPressed(x, y);
	}

	public void pointerDragged(int x, int y) {
		if (activeState == null) 
			return;
		activeState.pointerDragged(x, y);
	}

	public void pointerReleased(int x, int y) {
		if (activeState ==null)
			return;
		// The rolling timer starts before the state handles the release, so that work falls inside
		// the measured span.
		Logger.startRollingTimer("pointerAction");
		activeState.pointerReleased(x, y);
	}
	
    /** 
     * Setting the dirty region to the entire screen
     */
    public void setDrawAll(){
    	if (activeState != null) {
    		activeState.setDrawAll();
    	}
    }
    
	public void showKeyboard(boolean isVisible) {
		
		// Dropping the cached entry makes the next text call re-read whichever TextEntry has
		// focus.
		clearActiveTextEntry();
		
		AndroidPlatformAdapter apa = AndroidPlatformAdapter.getInstance();
		// In landscape with no hardware keyboard, showing opens a native text entry for the
		// focused entry instead of the virtual keyboard; hiding always goes through
		// setVirtualKeyboardVisible.
		if (isVisible && apa.isOrientationLandscape() && !UiManager.isHardKeyboardVisible())
			apa.showNativeTextEntry(UiManager.getFocusedTextEntry());
		else
			apa.setVirtualKeyboardVisible(isVisible);
		
		UiManager.setSoftKeyboardVisible(isVisible);
	}
    /**
     * Redraws the Ui
     */
    public void redrawUi(){
    	repaint();
    }
    
    /**
     * @return height of the playing canvas
     */
    public int getUiHeight(){
    	// Dual-screen emulation reports the configured screen size instead of the view's;
    	// otherwise 0 is returned until the view exists.
    	if(DeviceConfiguration.isEmulatorDualScreen())
    		return DeviceConfiguration.getDualScreenH();
        return ((internalView == null) ? 0 : internalView.getHeight());
    }
	
    /**
     * @return width of the playing canvas
     */
    public int getUiWidth(){
    	if(DeviceConfiguration.isEmulatorDualScreen())
    		return DeviceConfiguration.getDualScreenW();
    	return ((internalView == null) ? 0 : internalView.getWidth());
    }

	public void repaint() {
		if (internalView != null)
		{
			// The expectedPaint flag is raised only when a state will actually be painted.
			if( activeState != null )
				AppState.expectedPaint = true;
			// postInvalidate may be called from any thread; the draw itself happens later on the
			// UI thread through ViewWrapper.onDraw.
			internalView.postInvalidate();
		}
	}
	
	public boolean onTouchEvent(MotionEvent evt)
	{
		float y =evt.getY();
		float x =evt.getX();
		
		// These fields record the last touch position; the trackball keeps its own running
		// totals.
		lastX = x;
		lastY = y;
		boolean needsDraw = false;
		try {
			
		// Touch goes to UiManager rather than to activeState's pointer methods, and a repaint is
		// queued only when UiManager reports a change.
		if (evt.getAction() == evt.ACTION_DOWN){
			needsDraw = UiManager.pointerPressed((int) x, (int)y);
			if( needsDraw )
				repaint();
		}else if (evt.getAction() == evt.ACTION_UP){
			needsDraw = UiManager.pointerReleased((int) x, (int)y);
			if( needsDraw )
				repaint();
		}else if (evt.getAction() == evt.ACTION_MOVE){
			needsDraw = UiManager.pointerDragged((int) x, (int)y);
			if( needsDraw )
				repaint();
		}
		}catch (Exception e) {
			HLogger.error("Exeption in Touch Event", e);
		}
		// Returning true for every action, including failures, keeps the view receiving the rest
		// of the gesture.
		return true;
	}
	/**
	 * dragXtotal and dragYtotal accumulate trackball motion between steps and are reset to 0 each
	 * time a step fires.
	 */
	float lastX, lastY, dragXtotal, dragYtotal;
	public boolean onTrackballEvent(MotionEvent evt)
	{
		boolean needsDraw = false;
		float y =evt.getY();
		float x =evt.getX();
		
		// Y is checked first; X is accumulated only when Y has not crossed the 0.8 threshold.
		// Example: two events with y 0.5 sum to 1.0, which fires one DPAD_DOWN and resets
		// dragYtotal to 0.
		dragYtotal += evt.getY();
		
		if (dragYtotal > .8 ){
			dragYtotal = 0;
			needsDraw = UiManager.keyPressed(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
			repaint();
		}
		else if (dragYtotal < -.8){
			dragYtotal = 0;
			needsDraw = UiManager.keyPressed(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
			repaint();
		}else {
			dragXtotal += evt.getX();
			if (dragXtotal > .8 ){
				dragXtotal = 0;
				needsDraw = UiManager.keyPressed(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
				repaint();
			}
			else if (dragXtotal < -.8){
				dragXtotal = 0;
				needsDraw = UiManager.keyPressed(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
					repaint();
			}
		}
		// The result is UiManager's answer for the synthesized key, or false when no step fired; a
		// repaint is queued whenever a step fires regardless of that answer.
		return needsDraw;
	}

	/**
	 * The stored code is the GravCanvas-converted value, and isIgnored later compares incoming
	 * codes against it unchanged; keys already present are skipped.
	 */
	public void ignoreKey(int keycode) {
		int convertedKey = GravCanvas.convertClockworkKey(keycode);
		if( !isIgnored( convertedKey ) ) {
			if(ignoredKeys == null) {
				ignoredKeys = new int[10];
				numIgnoredKeys = 0;
			}
			// The array grows one slot early: with the initial 10 slots, the tenth distinct key
			// sees numIgnoredKeys 9, which is >= 9, so the array doubles to 20 before the key
			// lands at index 9.
			if(numIgnoredKeys >= ignoredKeys.length - 1) {
				int[] tArray = ignoredKeys;
				ignoredKeys = new int[2*ignoredKeys.length];
				for(int i = 0; i < numIgnoredKeys; i++)
					ignoredKeys[i] = tArray[i];
				tArray = null;
			}
			ignoredKeys[numIgnoredKeys] = convertedKey;
			numIgnoredKeys++;
		}
	}

	/**
	 * Linear scan of the used entries; returns false when nothing has been ignored yet.
	 */
	protected boolean isIgnored(int keycode) {
		if(ignoredKeys != null) {
			for(int i = 0; i < numIgnoredKeys && i < ignoredKeys.length; i++) {
				if( keycode == ignoredKeys[i] )
					return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Static so the view made by getCanvas is shared by every instance; size queries return 0 and
	 * repaints are skipped while it is null.
	 */
	public static View internalView;
	public boolean onKeyDown(int keyCode, KeyEvent evt)
	{
	    boolean	strip = false;
		
	    Logger.info("KeyCode:" + keyCode);
	    Logger.info("Num: " + (char)evt.getUnicodeChar());
	    
	    // Ignored keys return false so the platform can handle them itself.
	    if( isIgnored( keyCode ) )
	    	return false;
		
		switch (keyCode){
		
		// Alt sets holdAlt so the next non-modifier key goes through the remap table below; Shift
		// is consumed with no further effect.
		case KeyEvent.KEYCODE_ALT_LEFT: 
		case KeyEvent.KEYCODE_ALT_RIGHT: 
			GravCanvas.altPressed(); 
			holdAlt  = true;
			return true;

		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			return true;
		
		default:
			break;
		}

		if( holdAlt )	// 	remap keys pressed while alt is held
		{	
			// strip marks a key the table remapped, which keeps GravCanvas.convertKey from
			// converting it again; unmatched keys reset strip to false.
			strip = true;
			switch( keyCode )
			{
			case	33:
				keyCode = 51;
				break;
			case	37:
				keyCode = 56;
				break;
			case	43:
				keyCode = 57;
				break;
			case	44:
				keyCode = 48;
				break;
			case	45:
				keyCode = 49;
				break;
			case	46:
				keyCode = 52;
				break;
			case	48:
				keyCode = 53;
				break;
			case	49:
				keyCode = 55;
				break;
			case	51:
				keyCode = 50;
				break;
			case	53:
				keyCode = 54;
				break;
			default:
				strip = false;
				break;
			}
			// Alt applies to a single key: it is cleared whether or not that key was remapped.
			holdAlt = false;
		}
		
		// holdAlt has already been cleared by this point, so convertKey always receives false
		// here.
		if( !strip && GravCanvas.isSpecial( keyCode ) )
			keyCode = GravCanvas.convertKey( keyCode, evt, holdAlt );

		// While HLogger is logging, volume down opens the logger and volume up sends a defaultMenu
		// event, and neither key reaches the state.
		if (keyCode == UiFactory.VOLUME_DOWN && HLogger.isLogging()){
    		AndroidHornbillPlatformAdapter.getInstance().showLogger();
    		return true;
		}else if (keyCode == UiFactory.VOLUME_UP && HLogger.isLogging()){
			UiManager.sendEvent(NodeFactory.createEvent("defaultMenu"), null);
			return true;
		}

    	Logger.info("Final: " + keyCode);
		
        if (activeState != null) {
	            activeState.keyPressed(keyCode);
        }
        // A repaint is queued after every forwarded key, even when no state is active.
        repaint();
        return true;
	}

	public boolean holdAlt = false;
	
	/**
	 * Uses onKeyDown's ignore list and modifier handling but has no Alt remap table; releasing Alt
	 * calls altPressed again and leaves holdAlt unchanged.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent evt)
	{
		if( isIgnored( keyCode ) )
	    	return false;
			
		switch (keyCode){
		case KeyEvent.KEYCODE_ALT_LEFT: 
		case KeyEvent.KEYCODE_ALT_RIGHT: 
			GravCanvas.altPressed(); 
			return true;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			return true;
		}
		
		if( GravCanvas.isSpecial( keyCode ) )
			keyCode = GravCanvas.convertKey( keyCode, evt, holdAlt );
		
    	if (activeState != null) {
    		activeState.keyReleased(keyCode);
    	}
    	
    	repaint();
    	
        return true;
	}
	
    /**
     * Paints the state straight into the frame's canvas with no back buffer, marking the whole
     * state dirty first so nothing is skipped.
     */
    public void onDrawLight(Canvas canvas) {
    	if( activeState != null )
    	{
    		AndroidGraphics aGraphics = new AndroidGraphics(new Paint(), canvas);
    		activeState.setDrawAll();
    		activeState.paint(aGraphics);
    	}
    }
    
    AndroidGraphics graphics = null;
    GGraphics myLastCanvas;
	public void onDraw(Canvas canvas) 
	{		
		try{
			int uiw = getUiWidth();
			int uih = getUiHeight();
			int	rw = (graphics == null ? 0 : graphics.getWidth());
			int	rh = (graphics == null ? 0 : graphics.getHeight());
			
			// The back buffer only ever grows: each side becomes the larger of the old buffer and
			// the current UI size. Example: a 480x800 buffer with an 800x480 UI becomes 800x800.
			if( graphics == null || rw < uiw || rh < uih )
			{
				int	nw = (rw > uiw ? rw : uiw);
				int nh = (rh > uih ? rh : uih);
				graphics = new AndroidGraphics(new Paint(), nw, nh);
				HLogger.warn("Making new back buffer: old = (" + rw + "," + rh + "), new = (" + nw + "," + nh + ")");
			}
			
			if (activeState != null) {
				// The state paints into the buffer clipped to the UI area, and the canvas clip is
				// replaced with that same area so only that part of a possibly larger buffer
				// reaches the screen.
				graphics.setClip(0, 0, uiw, uih);
				activeState.paint(graphics);
				UiManager.getDirtyRect();
				canvas.clipRect(0, 0, uiw, uih, Region.Op.REPLACE);
				canvas.drawBitmap(graphics.getBitmap(), 0, 0, graphics.getPaint());
			} else if (getWidth() <= 400) {
				boolean	usePortrait = true;
				InputStream returnvalue = 
					this.getClass().getResourceAsStream("/assets/res/splash_portrait.jpg");
				
				BitmapDrawable bd = null;
				Bitmap bm;
				if (usePortrait && returnvalue != null){
					bd = (BitmapDrawable) BitmapDrawable.createFromStream(returnvalue,"/assets/res/splash_portrait.jpg");
					closeStream(returnvalue);
					
				} else {
					returnvalue = this.getClass().getResourceAsStream("/assets/res/portrait/res/splash.png");
					bd = (BitmapDrawable) BitmapDrawable.createFromStream(returnvalue, "/assets/res/portrait/res/splash.png");
					closeStream(returnvalue);
				}
				
				// If the first choice is missing or fails to decode, the generic splash.png is
				// tried last.
				if (bd == null || returnvalue == null) {
					returnvalue = null;
					returnvalue = this.getClass().getResourceAsStream("/assets/res/splash.png");
					bd = null;
					bd = (BitmapDrawable) BitmapDrawable.createFromStream(returnvalue,"/assets/res/splash.png");
					closeStream(returnvalue);
				}

				
				if (returnvalue != null) {
					if (bd != null) {
						bm = bd.getBitmap();
						canvas.drawBitmap(bm, 0, 0, new Paint());
					}
				}
			} else {
				InputStream returnvalue = 
					this.getClass().getResourceAsStream("/assets/res/splash_landscape.jpg");
				
				BitmapDrawable bd = null;
				Bitmap bm;
				int resID = 0;
				if (returnvalue != null){
					bd = (BitmapDrawable) BitmapDrawable.createFromStream(returnvalue,"/assets/res/splash_landscape.jpg");
					closeStream(returnvalue);
				} else if (resID != 0 && returnvalue != null) {
					returnvalue = this.getClass().getResourceAsStream("/assets/res/splash.png");
					bd = (BitmapDrawable) BitmapDrawable.createFromStream(returnvalue, "/assets/res/splash.png");
					closeStream(returnvalue);
				} else {
					returnvalue = this.getClass().getResourceAsStream("/assets/res/portrait/res/splash.png");
					bd = (BitmapDrawable) BitmapDrawable.createFromStream(returnvalue,"/assets/res/portrait/res/splash.png");
					closeStream(returnvalue);
				}
				if (returnvalue != null) {
					if (bd != null) {
						bm = bd.getBitmap();
						canvas.drawBitmap(bm, 0, 0, new Paint());
					}
				}
			}
			
			
		}catch (Exception e) {
			// Any exception while drawing is logged and not rethrown, so one failed frame does not
			// stop later draws.
			HLogger.error("Failed on draw", e);
		}
	}

	/**
	 * Close failures are swallowed, since the drawable has already been decoded from the stream.
	 */
	private void closeStream(InputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Flushes the offscreen buffer
	 */
	public void flushGraphics() {
		if (activeState != null) {
			activeState.setDrawAll();
		}
		if (internalView!= null)
			internalView.invalidate();
	}

	public void setFullScreenMode(boolean fullscreen) {
		return ;
	}

	public void serviceRepaints() {
		
	}

	public int getGameAction(int keyCode) {
		return keyCode;
	}
    /**
     * Gets the playing canvas's width
     */
    public int getWidth(){
        return ((internalView == null) ? 0 : internalView.getWidth());
    }
    
    /**
     * Gets the playing canvas's height
     */
    public int getHeight(){
        return ((internalView == null) ? 0 : internalView.getHeight());
    }
    
    public void setDrawable(Drawable d) {}
    /**
     * Returns the graphics passed to the last paint call, or null before any.
     */
    public GGraphics getMyGraphics() {
    	return myLastCanvas;
    }

	@Override
	public void setUsesGravInputConnection(boolean value) {
		usesGravInputConnection = value;
	}
	
	/**
	 * Returns null, so the view gets no input connection, when the flag is off or when the active
	 * SearchState's entry or TellAFriendState's message or filter has state 1 or 2; otherwise a
	 * new GravInputConnection is built on each call and kept for resetText.
	 */
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		
		Logger.info("=========================");
		Logger.info("onCreateInputConnection: ");
		Logger.info(" - inputType: " + outAttrs.inputType);
		Logger.info(" - imeOptions: " + outAttrs.imeOptions);
		
		// This flag is only true for GravInputConnection
		if (!usesGravInputConnection) {
			Logger.info("Doesn't use GravInputConnection - exiting.");
			return null;
		}
		
		SearchState searchState = null;
		if (activeState instanceof SearchState) 
			searchState = (SearchState) activeState;

		if (searchState != null && searchState.getTextEntry() != null && 
				(searchState.getTextEntry().state == 2
				|| searchState.getTextEntry().state == 1))
			return null;
		
		TellAFriendState tellAFriendState = null;
		if (activeState instanceof TellAFriendState) 
			tellAFriendState = (TellAFriendState) activeState;
		
		if (tellAFriendState != null && 
				(	(tellAFriendState.getMessage() != null && 
						(tellAFriendState.getMessage().state == 2 
								|| tellAFriendState.getMessage().state == 1))
					||
					(tellAFriendState.getFilter() != null && 
						(tellAFriendState.getFilter().state == 2 
								|| tellAFriendState.getFilter().state == 1)) ))
			return null;
		
		gravInputConnection = new GravInputConnection(internalView, this, true, outAttrs);
		Logger.info("Uses GravInputConnection - created.");
		
		return gravInputConnection;
	}

	public boolean onCheckIsTextEditor() {
		Logger.info("=========================");
		Logger.info("onCheckIsTextEditor()");
		
		// This flag is only true for GravInputConnection
		if (!usesGravInputConnection) {
			Logger.info("Doesn't use GravInputConnection - exiting.");
			return false;
		}
		
		// Reports being a text editor only while UiManager has a focused TextEntry.
		boolean isTextEditor = UiManager.getFocusedTextEntry() != null;
		Logger.info("Use GravInputConnection - isTextEditor = " + isTextEditor);
		
		return isTextEditor;
	}

	@Override
	public void clearActiveTextEntry() {
		activeTextEntry = null;
	}
	protected TextEntry activeTextEntry;
	
	@Override
	public void setTextOnActiveTextEntry(String text) {
		// The focused entry is looked up once and cached until clearActiveTextEntry; with none,
		// the call does nothing.
		if( activeTextEntry == null )
			activeTextEntry = UiManager.getFocusedTextEntry();
		if( activeTextEntry != null )
		{
			// The cursor index is read before setText and restored after, so replacing the text
			// keeps the caret where it was.
			int cp = activeTextEntry.getCursorIndex();
			activeTextEntry.setText( text );
			activeTextEntry.setCursorIndex( cp );
			repaint();
		}
	}

	@Override
	public void setTextOnActiveTextEntry(String text, int cursorPosition) {
		if( activeTextEntry == null )
			activeTextEntry = UiManager.getFocusedTextEntry();
		if( activeTextEntry != null )
		{
			activeTextEntry.setText( text );
			activeTextEntry.setCursorIndex( cursorPosition );
			repaint();
		}
	}

	@Override
	public String getTextFromActiveTextEntry() {
		String	ret = null;
		if( activeTextEntry == null )
			activeTextEntry = UiManager.getFocusedTextEntry();
		// With no entry an empty string is returned, never null.
		if( activeTextEntry != null )
			ret = activeTextEntry.getText();
		else
			ret = "";
		return ret;
	}

	@Override
	public int getCursorPosFromActiveTextEntry() {
		if( activeTextEntry == null )
			activeTextEntry = UiManager.getFocusedTextEntry();
		// With no entry the cursor position is reported as 0.
		return ( activeTextEntry != null ? activeTextEntry.getCursorIndex() : 0 );
	}

	@Override
	public GGraphics getMyGraphics(GGraphics opt) {
		return myLastCanvas;
	}
	public void resetText() {
		if (gravInputConnection != null) 
			gravInputConnection.resetText();
	}
}
