/*
 * Chooses the second language in Settings, checks the Category labels and the Settings title in
 * Spanish, then picks the entry above and checks that the English labels return.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest extends PhoneTest {
	@Test
	public void choosingEspanolInSettingsShowsTheScreensInSpanishAndEnglishBringsThemBack() throws Exception {
		launchAndAcceptTerms();
		run("menu", "down", "fire");
		waitFor("Settings");
		run("down", "fire");
		waitFor("Category");
		assertTrue(texts("Category").contains("Marcadores\nHistorial\n"));

		run("menu", "down", "fire");
		waitFor("Settings");
		assertTrue(texts("Settings").contains("Ajustes\nIdioma\n"));
		run("up", "fire");
		waitFor("Category");
		assertTrue(texts("Category").contains("Bookmarks\nHistory\n"));
	}
}
