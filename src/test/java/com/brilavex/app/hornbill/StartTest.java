/*
 * Runs the app three times against one stored state. The first run rejects the terms, which
 * finishes the activity and leaves them unaccepted. The second accepts them and reaches the
 * Category root list. The third opens on Category at once, skipping the tutorial.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class StartTest extends PhoneTest {
	@Test
	public void rejectingTheTermsExitsAcceptingThemGoesToTheRootListAndTheNextStartGoesStraightThere() throws Exception {
		launch(null);
		waitFor("Tutorial");
		run("fire");
		waitFor("Terms");
		touch("Terms", "reject");
		assertTrue(phone.controller.get().isFinishing());
		assertFalse(Preferences.getInstance().isAcceptedTerms());

		// Closing the phone ends the first run, so the next launch starts a new activity against
		// the preferences saved so far.
		phone.close();
		launchAndAcceptTerms();
		assertTrue(texts(UiManager.findMenu("Category", "category_menu")).contains("Games\nTools\nMusic\nNews and Weather\n"));
		assertTrue(Preferences.getInstance().isAcceptedTerms());

		phone.close();
		launch(null);
		waitFor("Category");
	}
}
