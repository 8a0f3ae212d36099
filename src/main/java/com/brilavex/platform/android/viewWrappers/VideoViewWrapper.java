/*
 * Video view that passes touch, trackball, key-down and draw callbacks on to the static
 * SharedGameCanvas after its own handling; drawing uses onDrawLight, so the state paints straight
 * onto the video's canvas each frame.
 */
package com.brilavex.platform.android.viewWrappers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

public class VideoViewWrapper extends VideoView {

	public static SharedGameCanvas sharedCanvas;
	public VideoViewWrapper(Context context) {
		super(context);
		setBackgroundColor(0);
		setFocusable(true);
		setId(4);
		setFocusableInTouchMode(true);
	}
	
	public boolean onTouchEvent(MotionEvent evt)
	{
		super.onTouchEvent(evt);
		// sharedCanvas must be assigned before events arrive, since no handler checks it for null.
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
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		sharedCanvas.onDrawLight(canvas);
	}



}
