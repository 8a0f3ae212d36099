/*
 * Drives the app through Phone commands to a content item's details. There it taps one point three
 * times, checking the server's bookmark list for the phone's number after each tap. Then it opens
 * the bookmark from the Bookmarks tab and deletes it there.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import start.Phone;

public class BookmarksTest extends PhoneTest {
	@Test
	public void bookmarkOnTheDetailsListOpenAndDeleteFromTheBookmarksTab() throws Exception {
		launchAndAcceptTerms();
		run("down", "fire");
		waitFor("Category");
		run("down", "down", "fire");
		waitFor("Category");
		run("down", "fire");
		waitFor("ContentSummary");
		// Add bookmark, Remove bookmark, Add bookmark
		run("press 160 197", "release 160 197", "wait 1000");
		// The tap toggles the bookmark, so the same point adds it, removes it and adds it again.
		// The wait 1000 idles the app for a second before the server's list is read.
		assertEquals(Arrays.asList("block_drop"), server.getBookmarks(Phone.MSISDN));
		run("press 160 197", "release 160 197", "wait 1000");
		assertEquals(Collections.emptyList(), server.getBookmarks(Phone.MSISDN));
		run("press 160 197", "release 160 197", "wait 1000");
		assertEquals(Arrays.asList("block_drop"), server.getBookmarks(Phone.MSISDN));
		// the Bookmarks tab lists it and opens it
		run("press 120 452", "release 120 452");
		waitFor("Bookmarks");
		assertEquals("Bookmarks", UiManager.findMenu("Bookmarks", "tabbar").getRadioChild().getName());
		assertTrue(texts("Bookmarks").contains("Block Drop\nPebble Forge\n"));
		run("fire");
		waitFor("ContentSummary");
		assertTrue(texts("ContentSummary").contains("Block Drop\n"));
		// Delete removes it here and on the server
		run("back");
		waitFor("Bookmarks");
		run("right", "fire", "wait 1000");
		assertEquals(Collections.emptyList(), server.getBookmarks(Phone.MSISDN));
		assertTrue(!texts("Bookmarks").contains("Block Drop"));
	}
}
