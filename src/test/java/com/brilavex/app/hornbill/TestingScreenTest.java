/*
 * Checks the Testing screen. Its PhoneInfo page reports the MSISDN and the server URL. Firing each
 * listed toggle twice must show two different Switched texts. The cache item resets the stored
 * preferences, so the terms count as unaccepted and the next start shows the tutorial again.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class TestingScreenTest extends PhoneTest {
	@Test
	public void theTestingScreenShowsPhoneInfoItsTogglesSwitchWhatTheyNameAndTheCacheResets() throws Exception {
		launchAndAcceptTerms();
		testing("info");
		waitFor("PhoneInfo");
		assertTrue(texts("PhoneInfo").contains("MDN = " + start.Phone.MSISDN + "\n"));
		assertTrue(texts("PhoneInfo").contains("Server URL = " + aluUrl() + "\n"));
		run("back");
		waitFor("Testing");

		String[] toggles = {"testMode", "renderCaching", "renderLogging", "inputLogging", "cacheLogging", "timing",
				"cacheMode", "discCacheMode", "license", "cloud", "fixedRoots", "bypassAuth", "acceptedTCs"};
		for (String toggle : toggles) {
			// Items after the info entry are reached by pressing down; the cache item is reached
			// afterwards by pressing up.
			focus(toggle, "down");
			String[] said = new String[2];
			for (int i = 0; i < 2; i++) {
				run("fire");
				waitFor("Switched");
				said[i] = texts(UiManager.findText("Switched", "large"));
				run("back");
				waitFor("Testing");
			}
			// The toggle's name is the assertion message, so a failure says which toggle kept
			// showing the same text.
			assertNotEquals(toggle, said[0], said[1]);
		}

		focus("cache", "up");
		run("fire");
		waitFor("Reset");
		assertFalse(Preferences.getInstance().isAcceptedTerms());
		restart();
		waitFor("Tutorial");
	}

	/** Moves the focus on the Testing screen to the item. */
	private void focus(String item, String key) throws Exception {
		Menu options = UiManager.findMenu("Testing", "options");
		// The key is pressed at most 30 times; if the item is never focused, the assertion after
		// the loop fails instead of looping forever.
		for (int i = 0; i < 30 && !item.equals(options.getFocusChild().name); i++) {
			run(key);
		}
		assertEquals(item, options.getFocusChild().name);
	}
}
