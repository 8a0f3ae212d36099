/*
 * Opens an item's details by launch request, taps Send as a gift, checks the not-available message
 * and returns to the same details.
 */
package com.brilavex.app.hornbill;

import org.junit.Test;

public class GiftTest extends PhoneTest {
	@Test
	public void giftOnAnItemsDetailsShowsItsMessage() throws Exception {
		launchAndAcceptTerms("id/1001");
		waitFor("ContentSummary", "Astro Miner");
		run("press 160 256", "release 160 256"); // Send as a gift
		waitFor("DemoGiftMessage", "Sending apps as gifts is not available yet.");
		run("fire");
		waitFor("ContentSummary", "Astro Miner");
	}
}
