/*
 * Types a query into the search field in portrait, then turns to landscape and touches the field.
 * This opens the native text entry in the activity, holding the same text. The edit made there
 * comes back to the app's search field on Enter, and the search runs.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class NativeTextEntryTest extends PhoneTest {
	@Test
	public void aFieldInLandscapeIsEditedInTheNativeEntryAndGetsTheTextBack() throws Exception {
		launchAndAcceptTerms();
		run("press 280 451", "release 280 451");
		waitFor("Search");
		run("text tas");

		// turned to landscape, where the phone has no keyboard out: the field opens the native entry
		run("rotate landscape", "press 200 71", "release 200 71");
		EditText field = (EditText) phone.front().findViewById(R.id.nativeTextEntry);
		assertEquals("tas", field.getText().toString());
		// Three rights move the cursor past the three letters of tas, so the k is added at the
		// end.
		run("right", "right", "right", "text k", "key ENTER");

		waitFor("SearchResults");
		assertTrue(phone.front() instanceof HornbillActivity);
		assertEquals("task", UiManager.findTextEntry("Search", "enter").getText());
		assertTrue(texts("SearchResults").contains("Task Pad"));
	}
}
