/*
 * Buys a subscription from an item's launch page on a server whose billing always reports payment,
 * stores a 30-day licence for it, then cancels from the details screen. The test checks that the
 * warning counts the 30 days left, waits until the server marks the purchase cancelled, and checks
 * that the details no longer offer cancelling.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import catalog.CatalogServer;

import com.brilavex.common.ui.UiManager;
import com.pelvatix.vcast.apps.LicenseManager;

import java.io.File;

import org.junit.Test;

import start.Phone;

public class CancelSubscriptionTest extends PhoneTest {
	/**
	 * Milliseconds in one day; the licence's EndDate is now plus 30 of these, which the warning
	 * must report as 30 more days.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@Override
	protected CatalogServer newServer() throws Exception {
		return new CatalogServer(0, new File("stubs/catalog/data"), null) {
			@Override
			protected boolean isPaid(String subscriber, String item, String purchaseToken, String price) {
				return true; // this test's own billing: the subscription is paid
			}
		};
	}

	@Test
	public void cancellingAnOwnedSubscriptionWarnsThenCancelsItOnTheServer() throws Exception {
		launchAndAcceptTerms("id/1006");
		waitFor("ContentSummary", "Sudoku Daily");
		run("press 265 164", "release 265 164"); // $2.99
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("PurchaseComplete");
		// The licence the store would get for it, stored by this test (the stand-in refuses licences).
		long now = System.currentTimeMillis();
		LicenseManager.saveLicense("sudoku_daily", ("<license><Keyword>sudoku_daily</Keyword><MDN>" + Phone.MSISDN
				+ "</MDN><MEID>12813280529</MEID><StartDate>" + now + "</StartDate><EndDate>" + (now + 30 * DAY)
				+ "</EndDate><Price>$2.99</Price><PriceType>Subscription</PriceType></license>").getBytes());
		run("press 188 450", "release 188 450"); // Done
		waitFor("ContentSummary", "Cancel subscription");
		run("press 160 221", "release 160 221");
		waitFor("CancelSubscriptionWarning");
		assertTrue(UiManager.findText("CancelSubscriptionWarning", "large").getText().contains(" 30 more days"));
		run("fire"); // OK
		// Polls every 100 ms for up to 30 seconds, because the cancel reaches the server only
		// after the app has worked for a while; the assert after the loop fails if it never
		// arrives.
		for (int i = 0; i < 300 && !server.getPurchaseHistory(Phone.MSISDN).get(0).cancelled; i++) {
			phone.idle(100);
		}
		assertTrue(server.getPurchaseHistory(Phone.MSISDN).get(0).cancelled);
		run("wait 2000");
		waitFor("ContentSummary", "Sudoku Daily");
		assertFalse(texts("ContentSummary").contains("Cancel subscription"));
	}
}
