/*
 * With packages not served, two purchases end on the download error: the first is removed when
 * offered after backing out, and the second is left unconfirmed when the phone closes. The server
 * then restarts on the same port with packages served, and the next start offers to complete the
 * second purchase, which lands in history.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;

import catalog.CatalogServer;

import java.io.File;

import org.junit.Test;

import start.Phone;

public class IncompletePurchaseTest extends ShopTest {
	@Override
	protected CatalogServer newServer() throws Exception {
		return withoutPackages();
	}

	@Test
	public void anUnconfirmedPurchaseIsOfferedToRemoveOrOnTheNextStartToFinish() throws Exception {
		details("Tools", "Utilities", "Flash Light");
		run("down", "fire");
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("DownloadError");
		run("right", "fire"); // Cancel
		waitFor("ContentSummary");
		run("back");
		waitFor("IncompletePurchase", "Flash Light");
		run("right", "fire"); // Remove
		open("Unit Convert");
		run("down", "fire");
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("DownloadError");
		run("close");

		// the next start, with the packages served again
		int port = server.getPort();
		// Reusing the port lets the app reach the new server at the address it already uses.
		server.stop();
		server = new CatalogServer(port, new File("stubs/catalog/data"), null);
		server.start();
		launch(null);
		waitFor("IncompletePurchase", "Unit Convert");
		run("fire"); // Complete
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("PurchaseComplete");
		assertEquals("unit_convert", server.getPurchaseHistory(Phone.MSISDN).get(0).item);
	}
}
