/*
 * Searches for pong, checks that the search list then holds just that entry, clears recent
 * searches from Settings and checks that the list is left empty.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class ClearSearchesTest extends PhoneTest {
	@Test
	public void clearingRecentSearchesInSettingsEmptiesTheSearchList() throws Exception {
		launchAndAcceptTerms();
		touch("Category", "Search");
		waitFor("Search");
		run("text pong", "fire");
		waitFor("SearchResults");
		run("back");
		waitFor("Search");
		assertEquals("pong\n", texts(UiManager.findMenu("Search", "search_menu")));

		run("menu");
		waitFor("DefaultMenuWithKeyboardDebug");
		run("down", "down", "fire");
		waitFor("Settings");
		touch("Settings", "clearSearches");
		waitFor("Search");
		assertEquals("", texts(UiManager.findMenu("Search", "search_menu")));
	}
}
