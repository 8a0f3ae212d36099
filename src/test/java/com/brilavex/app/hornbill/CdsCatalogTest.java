/*
 * Walks the CDS-format catalog from browsing to search: a category list with its icons, re-sorting
 * by release date, an item's details with its icon and two screenshots in the preview, a bookmark
 * that the server records, the bookmarks list with its icon, and a search. Each step waits for a
 * named screen and usually a text on it. List order is checked with regexes over the menu's texts,
 * which the list helper reads from the category menu.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.UiManager;

import java.util.Arrays;

import org.junit.Test;

import start.Phone;

public class CdsCatalogTest extends CdsTest {
	@Test
	public void browseSortDetailsScreenshotsBookmarksAndSearchOverCds() throws Exception {
		launchOnCds();
		// browse: the items' icons come in one getIconsForContentIDs answer
		run("press 80 133", "release 80 133"); // Games
		waitFor("Category", "Puzzle");
		run("press 80 173", "release 80 173");
		waitFor("Category", "Sudoku Daily");
		// (?s) lets .* span newlines, so this checks only the relative order of the three names,
		// whatever rows lie between them.
		assertTrue(list().matches("(?s)Block Drop\n.*Word Weave\n.*Sudoku Daily\n.*"));
		// Waits until the first icon found in the list has loaded; waitShown fails after 10
		// seconds.
		waitShown((Img) UiManager.findMenu("Category", "category_menu").find("icon"));
		// sorted newest first
		touch("Category", "sort");
		waitFor("SortMenu");
		touch("SortMenu", "sortReleaseDate");
		waitFor("Category", "Sudoku Daily");
		assertTrue(list().matches("(?s)Sudoku Daily\n.*Word Weave\n.*Block Drop\n.*"));

		// details: the icon, and the screenshots through getContentPreview
		run("press 80 133", "release 80 133");
		waitFor("ContentSummary", "A fresh sudoku puzzle every day.");
		waitShown(UiManager.findImage("ContentSummary", "icon"));
		waitShown(UiManager.findImage("ContentSummary", "thumb"));
		touch("ContentSummary", "thumb");
		waitFor("Preview", "1 of 2");
		waitShown(UiManager.findImage("Preview", "item"));
		run("right", "fire");
		waitFor("Preview", "2 of 2");
		waitShown(UiManager.findImage("Preview", "item"));
		run("back");

		// bookmarks, the list's icon asked for by its bookmark
		waitFor("ContentSummary", "Add bookmark");
		touch("ContentSummary", "bookmark");
		waitFor("ContentSummary", "Remove bookmark");
		assertEquals(Arrays.asList("sudoku_daily"), server.getBookmarks(Phone.MSISDN));
		touch("ContentSummary", "Bookmarks");
		waitFor("Bookmarks", "Sudoku Daily");
		waitShown((Img) UiManager.findMenu("Bookmarks", "bookmark_menu").find("icon"));

		// search, still newest first
		touch("Bookmarks", "Search");
		waitFor("Search");
		run("text pad", "fire");
		waitFor("SearchResults");
		assertTrue(texts(UiManager.findMenu("SearchResults", "search_menu")).matches("(?s)Task Pad\n.*Laser Pong\n.*"));
	}

	private static String list() {
		return texts(UiManager.findMenu("Category", "category_menu"));
	}
}
