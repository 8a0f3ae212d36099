/*
 * Opens an item's details three lists down and checks its name, maker, rating count, size, price
 * and description, the star image's width and the activity values of two badges. It then steps the
 * screenshot preview forward and back through its two images.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.UiManager;

import java.io.File;

import org.junit.Test;

public class DetailsTest extends PhoneTest {
	@Test
	public void anItemsDetailsShowWhatItIsAndItsScreenshotsStepLeftAndRight() throws Exception {
		launchAndAcceptTerms();
		run("down", "fire");
		waitFor("Category");
		run("down", "fire");
		waitFor("Category");
		run("down", "down", "down", "fire");
		waitFor("ContentSummary");
		assertTrue(texts("ContentSummary").contains("Night Raid\nQuietfox Games\n75 ratings\n"));
		// The size must equal the byte length of the package file on disk, so replacing that file
		// changes the expected text.
		assertTrue(texts("ContentSummary").contains("Size: " + new File("stubs/catalog/data/packages/night_raid.apk").length() + " bytes\nBuy\n$4.99\n"));
		assertTrue(texts("ContentSummary").contains("Gritty stealth action for grown-up players."));
		// Expects exactly four star widths, so a different rating on the item or a different
		// configured star width changes this value.
		assertEquals(4 * HornbillDeviceConfiguration.getStarImageWidth(), UiManager.findImage("ContentSummary", "stars").getW());
		assertEquals(1, UiManager.findImage("ContentSummary", "M18").activity);
		assertEquals(-1, UiManager.findImage("ContentSummary", "C7").activity);
		// the screenshot opens the preview; Next and Prev step through the screenshots
		run("press 160 360", "release 160 360");
		waitFor("Preview");
		assertPreview("1 of 2", "night_raid_1.png");
		run("right", "fire", "wait 500");
		assertPreview("2 of 2", "night_raid_2.png");
		run("left", "fire", "wait 500");
		assertPreview("1 of 2", "night_raid_1.png");
		run("back");
		waitFor("ContentSummary");
	}

	/**
	 * Checks that the preview's text holds the position and that its first image's name ends with
	 * the expected file.
	 */
	private static void assertPreview(String position, String image) {
		assertTrue(texts("Preview").contains(position));
		assertTrue(((String) UiManager.findImage("Preview", "item").getImage(0)).endsWith(image));
	}
}
