/*
 * Opens the help menu and, for each of its three entries in turn, opens the page, checks its title
 * line, goes back and moves down, then backs out to the root list.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends PhoneTest {
	@Test
	public void theHelpMenuOpensEachHelpPageAndBackReturns() throws Exception {
		launchAndAcceptTerms();
		run("menu", "down", "down", "fire");
		waitFor("HelpMenu");
		String[] titles = {"Finding apps", "Buying and downloading", "History and bookmarks"};
		for (int i = 1; i <= 3; i++) {
			run("fire");
			waitFor("Help" + i);
			assertTrue(texts("Help" + i).startsWith(titles[i - 1] + "\n"));
			run("back");
			waitFor("HelpMenu");
			run("down");
		}
		run("back");
		waitFor("Category");
	}
}
