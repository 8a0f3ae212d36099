package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class ClearSearchesTest extends PhoneTest {
	@Test
	public void clearingRecentSearchesInSettingsEmptiesTheSearchList() throws Exception {
		launchToRoot();
		run("press 280 455", "release 280 455");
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
		run("press 130 450", "release 130 450");
		waitFor("Search");
		assertEquals("", texts(UiManager.findMenu("Search", "search_menu")));
	}
}
