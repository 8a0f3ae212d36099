package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;

import com.brilavex.common.ui.UiManager;
import com.brilavex.utils.TextEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class NativeTextEntryTest extends PhoneTest {
	@Test
	public void aFieldInLandscapeIsEditedInTheNativeEntryAndGetsTheTextBack() throws Exception {
		launchAndAcceptTerms();
		run("press 280 451", "release 280 451");
		waitFor("Search");
		run("text tas");

		// turned to landscape; the phone has no hard keyboard
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = new Configuration(phone.controller.get().getResources().getConfiguration());
		landscape.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		phone.controller.configurationChange(landscape);
		run("press 200 71", "release 200 71");

		ShadowActivity.IntentForResult asked = shadowOf(phone.controller.get()).getNextStartedActivityForResult();
		assertEquals(223, asked.requestCode);
		TextEntryActivity entry = Robolectric.buildActivity(TextEntryActivity.class, asked.intent).setup().get();
		EditText field = (EditText) entry.findViewById(R.id.nativeTextEntry);
		assertEquals("tas", field.getText().toString());
		field.setSelection(3);
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("k".toCharArray())) {
			entry.dispatchKeyEvent(e);
		}
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		run("wait 50");
		assertTrue(entry.isFinishing());

		shadowOf(phone.controller.get()).receiveResult(asked.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		waitFor("SearchResults");
		assertEquals("task", UiManager.findTextEntry("Search", "enter").getText());
		assertTrue(texts("SearchResults").contains("Task Pad"));
	}
}
