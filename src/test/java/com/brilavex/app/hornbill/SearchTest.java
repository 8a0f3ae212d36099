package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class SearchTest extends PhoneTest {
	@Test
	public void searchSortFilterPageOnRefuseAndReuseAndClearPastQueries() throws Exception {
		HornbillDeviceConfiguration.setItemFetchBatchsize(2);
		launchAndAcceptTerms();
		run("press 280 452", "release 280 452");
		waitFor("Search");
		// by name and by description
		run("text pad", "fire");
		waitFor("SearchResults");
		assertTrue(results().matches("(?s)Laser Pong\n.*Task Pad\n.*"));
		// by publisher, then more, sorted by price (high first), then free only
		run("back");
		search("forge");
		waitFor("SearchResults");
		assertTrue(results().matches("(?s)Astro Miner\n.*Block Drop\n.*More...\n"));
		run("down", "down", "fire");
		waitFor("SearchResults");
		assertTrue(results().contains("Headline Feed"));
		run("press 123 41", "release 123 41", "wait 500", "down", "down", "down", "fire");
		waitFor("SearchResults");
		assertTrue(results().matches("(?s)Headline Feed\n.*Astro Miner\n.*"));
		run("press 240 74", "release 240 74");
		waitFor("SearchResults");
		assertTrue(results().matches("(?s)Astro Miner\n.*Block Drop\n.*") && !results().contains("Headline"));
		// a query the server refuses
		run("back");
		search("?!");
		waitFor("InvalidSearch");
		run("fire");
		waitFor("Search");
		// past queries, newest first: one searches again; MENU, Settings clears them
		assertEquals("?!\nforge\npad\n", texts(UiManager.findMenu("Search", "search_menu")));
		run("press 100 196", "release 100 196");
		waitFor("SearchResults");
		assertTrue(results().startsWith("Astro Miner"));
		// the free filter holds for more: three free of six, by price (high first)
		run("back");
		search("to");
		waitFor("SearchResults");
		assertTrue(results().matches("(?s)Flash Light\n.*Offline Atlas\n.*More...\n"));
		run("down", "down", "fire");
		waitFor("SearchResults");
		assertTrue(results().matches("(?s)Flash Light\n.*Offline Atlas\n.*Ring Maker\n.*") && !results().contains("Word Weave"));
		run("back", "menu", "wait 500", "down", "down", "fire");
		waitFor("Settings");
		run("press 132 450", "release 132 450", "wait 1000", "press 280 452", "release 280 452");
		waitFor("Search");
		assertEquals("", texts(UiManager.findMenu("Search", "search_menu")));
	}

	/** Clears the entry, types the query and searches. */
	private void search(String query) throws Exception {
		waitFor("Search");
		run("press 97 103", "release 97 103", "press 160 71", "release 160 71", "text " + query, "fire");
	}

	private static String results() {
		return texts(UiManager.findMenu("SearchResults", "search_menu"));
	}
}
