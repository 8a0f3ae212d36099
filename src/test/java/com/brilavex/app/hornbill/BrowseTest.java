package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class BrowseTest extends PhoneTest {
	@Test
	public void browseSubCategoriesPageOnSortFollowTheBannerAndThePromosAndGoBack() throws Exception {
		HornbillDeviceConfiguration.setItemFetchBatchsize(2);
		launchAndAcceptTerms();
		assertTrue(list().contains("Games\nTools\nMusic\nNews and Weather\n"));
		// the banner ad (first in the list) opens its item, once the ad agency has shown one there
		Img ad = (Img) UiManager.findMenu("Category", "category_menu").getFocusChild().find("ad_image");
		for (int i = 0; i < 300 && !String.valueOf(ad.getImage(0)).startsWith("http"); i++) {
			phone.idle(100);
		}
		run("fire");
		waitFor("ContentSummary");
		assertTrue(texts("ContentSummary").contains("Astro Miner"));
		// back on the list, the carousel below it holds the category's banners: the second opens its item
		run("back");
		waitFor("Category");
		run("press 224 418", "release 224 418");
		waitFor("ContentSummary");
		assertTrue(texts("ContentSummary").contains("Block Drop"));
		run("back");
		waitFor("Category");
		run("press 80 133", "release 80 133");
		waitFor("Category");
		assertTrue(list().contains("Action\nPuzzle\n"));
		run("down", "down", "fire");
		waitFor("Category");
		assertTrue(list().contains("Block Drop\n") && !list().contains("Sudoku Daily"));
		run("down", "down", "down", "fire");
		waitFor("Category");
		assertTrue(texts(UiManager.findMenu("Category", "category_menu").getFocusChild()).startsWith("Sudoku Daily\n"));
		// back to Games, where Puzzle is still chosen
		run("back");
		waitFor("Category");
		run("fire");
		waitFor("Category");
		String[] sorted = { "Block Drop", "Sudoku Daily", "Block Drop", "Word Weave", "Sudoku Daily", "Word Weave",
				"Block Drop", "Sudoku Daily", "Sudoku Daily", "Block Drop", "Sudoku Daily", "Word Weave", "Sudoku Daily",
				"Word Weave", "Block Drop", "Word Weave" };
		for (int i = 0; i < 8; i++) {
			// MENU, Sort, then the next order (the menu opens on the last one chosen; Default last)
			run("menu", "wait 500", "fire", "wait 500");
			for (int k = 0; k < (i < 7 ? 1 : 7); k++) {
				run(i < 7 ? "down" : "up");
			}
			run("fire");
			waitFor("Category");
			assertTrue(list().matches("(?s)" + sorted[2 * i] + "\n.*" + sorted[2 * i + 1] + "\n.*"));
		}
		// the breadcrumb menu goes back to the root
		run("press 75 41", "release 75 41", "wait 500");
		assertTrue(texts("BreadcrumbMenu").contains("Games\nV CAST Apps\n"));
		run("down", "fire");
		waitFor("Category");
		assertTrue(list().contains("Games\nTools\n"));
	}

	private static String list() {
		return texts(UiManager.findMenu("Category", "category_menu"));
	}
}
