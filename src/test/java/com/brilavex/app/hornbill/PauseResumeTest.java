/*
 * Opens two levels of lists, pauses and resumes the app, and checks the inner list and its items
 * still show. Back then still leads to the parent list.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class PauseResumeTest extends PhoneTest {
	@Test
	public void afterPauseAndResumeTheAppShowsTheSameListAndGoesOnFromIt() throws Exception {
		launchAndAcceptTerms();
		run("down", "fire");
		waitFor("Category");
		run("down", "fire");
		waitFor("Category");
		run("pause", "wait 500", "resume");
		waitFor("Category");
		assertTrue(texts("Category").startsWith("Action\n"));
		assertTrue(texts(UiManager.findMenu("Category", "category_menu")).contains("Astro Miner\n"));
		run("back");
		waitFor("Category");
		assertTrue(texts("Category").startsWith("Games\n"));
	}
}
