package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class StartTest extends PhoneTest {
	@Test
	public void firstStartGoesThroughTutorialAndTermsToTheRootListAndTheNextStartGoesStraightThere() throws Exception {
		launchAndAcceptTerms();
		assertTrue(texts(UiManager.findMenu("Category", "category_menu")).contains("Games\nTools\nMusic\nNews and Weather\n"));
		assertTrue(Preferences.getInstance().isAcceptedTerms());

		phone.close();
		launch(null);
		waitFor("Category");
	}
}
