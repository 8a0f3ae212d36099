package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuKeyTest extends PhoneTest {
	@Test
	public void theMenuKeyOpensTheMenuOnEachTabAndClosesItAgain() throws Exception {
		launchToRoot();
		String[][] tabs = {{"40", "Category", "DefaultMenuDebug"}, {"120", "Bookmarks", "DefaultMenuDebug"},
				{"200", "History", "DefaultMenuDebug"}, {"280", "Search", "DefaultMenuWithKeyboardDebug"}};
		for (String[] tab : tabs) {
			run("press " + tab[0] + " 455", "release " + tab[0] + " 455");
			waitFor(tab[1]);
			run("menu");
			waitFor(tab[2]);
			assertTrue(texts(tab[2]).contains("Home\nSettings\nHelp\nTest settings\nExit\nClose\n"));
			run("menu");
			waitFor(tab[1]);
		}
	}
}
