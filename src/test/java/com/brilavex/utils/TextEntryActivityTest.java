/*
 * Starts TextEntryActivity under Robolectric with a value in its intent, and checks that the field
 * shows that value. It then edits the text and presses Enter. The activity must finish with
 * RESULT_OK and a result intent that carries the edited text and the EXIT_ENTER exit code.
 */
package com.brilavex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.brilavex.app.hornbill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TextEntryActivityTest {
	@Test
	public void showsTheValueAndHandsBackTheEditedTextOnEnter() {
		Intent intent = new Intent().putExtra(TextEntryActivity.PARAM_VALUE, "chess");
		// setup() takes the activity through create, start and resume, so its views exist for
		// findViewById.
		ActivityController<TextEntryActivity> controller = Robolectric.buildActivity(TextEntryActivity.class, intent).setup();
		TextEntryActivity activity = controller.get();
		EditText field = (EditText) activity.findViewById(R.id.nativeTextEntry);
		assertEquals("chess", field.getText().toString());

		field.setText("chess clock");
		// Only the key-down event is sent; that alone is enough to end the entry.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Runs anything the key handler posted to the main looper before the result is checked.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		Intent result = Shadows.shadowOf(activity).getResultIntent();
		assertEquals("chess clock", result.getStringExtra(TextEntryActivity.PARAM_VALUE));
		assertEquals(TextEntryActivity.EXIT_ENTER, result.getIntExtra(TextEntryActivity.PARAM_EXIT_CODE, -1));
	}
}
