/*
 * On each of the four tabs, touches the tab, opens the menu with the menu key, checks its items in
 * order, and closes it with the key again, which returns to the tab's screen.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuKeyTest extends PhoneTest {
	@Test
	public void theMenuKeyOpensTheMenuOnEachTabAndClosesItAgain() throws Exception {
		launchAndAcceptTerms();
		// tab, its screen, its menu
		String[][] tabs = {{"Categories", "Category", "DefaultMenuDebug"}, {"Bookmarks", "Bookmarks", "DefaultMenuDebug"},
				{"History", "History", "DefaultMenuDebug"}, {"Search", "Search", "DefaultMenuWithKeyboardDebug"}};
		for (String[] tab : tabs) {
			touch(screen(), tab[0]);
			waitFor(tab[1]);
			run("menu");
			waitFor(tab[2]);
			assertTrue(texts(tab[2]).contains("Home\nSettings\nHelp\nTest settings\nExit\nClose\n"));
			run("menu");
			waitFor(tab[1]);
		}
	}
}
