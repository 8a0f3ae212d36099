package com.brilavex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brilavex.app.hornbill.R;
import com.brilavex.logger.hornbill.HLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Edits the string passed in PARAM_VALUE. It returns the text in PARAM_VALUE and the reason for
 * closing in PARAM_EXIT_CODE, always with RESULT_OK.
 */
public class TextEntryActivity extends Activity
{
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_EXIT_CODE = "exitCode";
	
	public static final int REQUEST_NATIVE_EDIT = 223;
	
	public static final int EXIT_NONE      = 0;
	public static final int EXIT_ENTER     = 1; // user pressed the enter key
	public static final int EXIT_SUBMIT    = 2;
	public static final int EXIT_BACK      = 3; // user pressed the "back" button
	public static final int EXIT_PORTRAIT  = 4;
	
	private EditText et;
	
	private Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.textentry);
		
		// Blur whatever is behind the window and keep the soft keyboard visible.
		this.getWindow().setFlags(4, 4);
		this.getWindow().setSoftInputMode(4);
		
		// Missing extras or a missing title throw here. The exception is swallowed, so the default
		// title stays.
		try
		{
			// Set the title of the activity from the intent, if one was given.
			String title = this.getIntent().getExtras().getString("title");
			if (title.length() > 0)
			{
				this.setTitle(title);
			}
		}
		catch (Exception e)
		{
			
		}
		
		et = (EditText)findViewById(R.id.nativeTextEntry);
		
		// Without extras, this whole block is skipped, so no text is set and no ENTER listener is
		// added.
		try
		{
			// Set the entered string to the EditText widget.
			String str = this.getIntent().getExtras().getString(PARAM_VALUE);
			HLogger.info("TextEntryActivity.onCreate() called with string: " + str);
			et.setText(str);
			et.requestFocus();

			// Add a key listener so that we can detect the user pressing the enter key
			// and treat it as closing out of the activity.
			et.setOnKeyListener(new OnKeyListener()
			{
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// If the event is on the "enter" key
					if ((keyCode == KeyEvent.KEYCODE_ENTER))
					{
						HLogger.info("TextEntryActivity.onKeyDown(): User pressed ENTER. Returning text to app.");
						executeDone(true, EXIT_ENTER);
						// Consuming ENTER keeps a newline out of the text.
						return true;
					}
					
					return false;
				}
			});
		}
		catch (Exception e)
		{
		
		}
		
		this.activateExternalKeyboard(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		HLogger.info("TextEntryActivity.onConfigurationChanged(): orientation = " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
		
		// Turning to portrait closes the editor and still returns the text.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			executeDone(true, EXIT_PORTRAIT);
		}
	}
	
	/*
	 * This method shows or hides the soft keyboard so that users can begin typing without having to manually tap the text entry box
	 */
	public void activateExternalKeyboard(boolean active)
	{
		final View view = findViewById(R.id.nativeTextEntry);
		final InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
		
		if (active)
		{
			imm.showSoftInput(view, 0);
		}
		else
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Timer tasks run off the UI thread. The second attempt at 500 ms covers a first attempt
		// that comes before the view can take input.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				activateExternalKeyboard(true);
			}
		}, 200);
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				activateExternalKeyboard(true);
			}
		}, 500);
	}
	
	@Override
	public void onStop()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		super.onStop();
	}
	
	@Override
	public void onPause()
	{
		this.activateExternalKeyboard(false);
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		HLogger.info("TextEntryActivity.onDestroy()");
		this.activateExternalKeyboard(false);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back does not cancel. The current text is still returned, with EXIT_BACK, and finishing
		// is left to executeDone.
		this.executeDone(true, EXIT_BACK);
	}
	
	private void executeDone(boolean forceFinish, int exitCode)
	{
		this.activateExternalKeyboard(false);
		Intent resultIntent = new Intent();
		final String entryText = et.getText().toString();
		resultIntent.putExtra(PARAM_VALUE, entryText);
		resultIntent.putExtra(PARAM_EXIT_CODE, exitCode);

		HLogger.info("TextEntryActivity.executeDone() setting text '" + entryText + "' and return code '" + exitCode + "' on return Intent.");
		
		// When the activity is embedded, the result goes on the parent so the caller receives it.
		if (this.getParent() == null)
		{
			this.setResult(RESULT_OK, resultIntent);
		}
		else
		{
			this.getParent().setResult(RESULT_OK, resultIntent);
		}
		
		if (forceFinish)
		{
			// Every caller here passes true, so the activity always closes after the result is
			// set.
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			});
		}
	}
}
