/*
 * Buys an item and rates it four stars from its details. Checks that the server stored the rating
 * under the phone's number, that its count rose by one, and that the star image is four stars
 * wide. Leaving and reopening the item shows the new count.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

import start.Phone;

public class RateTest extends PhoneTest {
	@Test
	public void ratingAnOwnedItemChangesTheServersRatingAndTheDetailsShowIt() throws Exception {
		launchAndAcceptTerms();
		run("press 80 133", "release 80 133"); // Games
		waitFor("Category", "Action");
		run("press 80 133", "release 80 133");
		waitFor("Category", "Astro Miner");
		run("press 80 133", "release 80 133");
		waitFor("ContentSummary", "Astro Miner");
		run("press 265 164", "release 265 164"); // Download
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("PurchaseComplete");
		run("press 188 450", "release 188 450"); // Done
		waitFor("ContentSummary", "Rate");
		touch("ContentSummary", "rate");
		waitFor("RatingsDialog");
		run("press 204 78", "release 204 78", "press 126 450", "release 126 450"); // four stars, OK
		// Right after rating, the details still show the count they loaded, 120, while the server
		// already counts 121; the new count shows only once the item is opened again.
		waitFor("ContentSummary", "120 ratings");
		assertEquals(4, (int) server.getRatings(Phone.MSISDN).get("astro_miner"));
		assertEquals(121, server.getRatingCount("astro_miner"));
		// The stars button's width is one star image width times the stars given, so four stars
		// give four widths.
		assertEquals(HornbillDeviceConfiguration.getStarImageWidth() * 4, UiManager.findImage("ContentSummary", "starsButton").getW());

		run("press 26 41", "release 26 41"); // Back
		waitFor("Category", "Astro Miner");
		run("press 80 133", "release 80 133");
		waitFor("ContentSummary", "121 ratings");
	}
}
