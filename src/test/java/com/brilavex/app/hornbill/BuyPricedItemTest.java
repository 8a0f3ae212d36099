/*
 * Tries to buy a priced item and checks that the charge screen shows 1.99, that confirming ends on
 * the purchase error with an empty server purchase history, and that History does not list the
 * item.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import start.Phone;

public class BuyPricedItemTest extends ShopTest {
	@Test
	public void anUnpaidPricedItemShowsThePurchaseErrorAndStaysOutOfHistory() throws Exception {
		details("Games", "Action", "Laser Pong");
		run("down", "fire");
		waitFor("AdviceOfCharge");
		assertTrue(texts("AdviceOfCharge").contains("1.99"));
		run("fire");
		waitFor("PurchaseError");
		assertTrue(server.getPurchaseHistory(Phone.MSISDN).isEmpty());

		run("right", "fire");
		waitFor("ContentSummary");
		run("press 198 451", "release 198 451");
		waitFor("History");
		assertFalse(texts("History").contains("Laser Pong"));
	}
}
