/*
 * Plain Android View through which SharedGameCanvas receives touch, trackball, key, draw and
 * input-method callbacks; getCanvas creates it and sets the static sharedCanvas. Each handler runs
 * the View default first, then returns the canvas's result in place of the default's.
 */
package com.brilavex.platform.android.viewWrappers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class ViewWrapper extends View {

	public static SharedGameCanvas sharedCanvas;
	public ViewWrapper(Context context) {
		super(context);
		setFocusable(true);
		setId(4);
		setFocusableInTouchMode(true);
	}
	
	public boolean onTouchEvent(MotionEvent evt)
	{
		super.onTouchEvent(evt);
		return sharedCanvas.onTouchEvent(evt);
		
	}
	
	public boolean onTrackballEvent(MotionEvent evt)
	{
		super.onTrackballEvent(evt);
		return sharedCanvas.onTrackballEvent(evt);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent evt)
	{
		super.onKeyDown(keyCode, evt);
		return sharedCanvas.onKeyDown(keyCode, evt);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent evt)
	{
		super.onKeyUp(keyCode, evt);
		return sharedCanvas.onKeyUp(keyCode, evt);
	}
	
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only drawing and input-connection creation check sharedCanvas for null; the event
		// handlers need it set.
		if (sharedCanvas != null)
			sharedCanvas.onDraw(canvas);
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		
		InputConnection ic = null;
		if (sharedCanvas != null)
			ic =  sharedCanvas.onCreateInputConnection(outAttrs);
		// Null leaves this view without an input method connection.
		return ic;
	}
}
