/*
 * Buys an item and checks that its installed main activity starts both from Open on the purchase
 * complete screen and from the item's Open button on the History tab.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;

import org.junit.Test;

public class RunInstalledItemTest extends ShopTest {
	private static final ComponentName MAIN = new ComponentName("com.example.astrominer", "com.example.astrominer.Main");

	@Test
	public void anInstalledItemRunsFromPurchaseCompleteAndFromHistory() throws Exception {
		details("Games", "Action", "Astro Miner");
		run("down", "fire");
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("PurchaseComplete"); // the phone's installer has installed the package

		run("fire"); // Open
		assertEquals(MAIN, last().getComponent());
		waitFor("ContentSummary");

		run("press 198 451", "release 198 451");
		waitFor("History", "Astro Miner");
		// Clearing the opened intents makes last() show only what the History button starts, not
		// the earlier launch.
		phone.opened.clear();
		run("right", "fire"); // the item's Open button
		assertEquals(MAIN, last().getComponent());
	}
}
