/*
 * With the server from withoutPackages, buys an item and checks that the download error shows,
 * that the server gets a delivery notice with code -1 after up to 5 seconds, and that no purchase
 * is kept.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import catalog.CatalogServer;

import org.junit.Test;

import start.Phone;

public class DownloadFailureTest extends ShopTest {
	@Override
	protected CatalogServer newServer() throws Exception {
		return withoutPackages();
	}

	@Test
	public void aFailedPackageFetchIsRolledBackOnTheServerAndShowsTheDownloadError() throws Exception {
		details("Games", "Action", "Astro Miner");
		run("down", "fire");
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("DownloadError");
		for (int i = 0; i < 50 && server.getDeliveryNotifications().isEmpty(); i++) {
			phone.idle(100);
		}
		assertEquals(-1, server.getDeliveryNotifications().get(0).code);
		assertTrue(server.getPurchaseHistory(Phone.MSISDN).isEmpty());
	}
}
