/*
 * Opens a second-level list and checks its items appear in one order. Then moves down three
 * entries in the sort menu, picks that entry, and checks the list now shows them reversed.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class SortMenuTest extends PhoneTest {
	@Test
	public void theSortButtonOpensTheSortMenuAndTheChosenOrderReordersTheList() throws Exception {
		launchAndAcceptTerms();
		run("down", "fire");
		waitFor("Category");
		run("down", "fire");
		waitFor("Category");
		assertTrue(texts(UiManager.findMenu("Category", "category_menu")).matches("(?s).*Astro Miner.*Laser Pong.*Night Raid.*"));
		touch("Category", "sort");
		waitFor("SortMenu");
		run("down", "down", "down", "fire");
		waitFor("Category");
		assertTrue(texts(UiManager.findMenu("Category", "category_menu")).matches("(?s).*Night Raid.*Laser Pong.*Astro Miner.*"));
	}
}
