/*
 * Buys a free item from its details screen and checks the whole delivery: download progress shown
 * above 0%, the exact package bytes handed over in a view intent, a delivery notice with code 0 on
 * the server, and the item listed in History. The server waits only before package downloads, so
 * the progress can be read while the transfer is still running.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import catalog.CatalogServer;

import com.brilavex.common.ui.UiManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BuyFreeItemTest extends ShopTest {
	@Override
	protected CatalogServer newServer() throws Exception {
		return new CatalogServer(0, new File("stubs/catalog/data"), null) {
			@Override
			protected void pace(String path) {
				try {
					// Each .apk response waits 600 ms, which keeps PurchaseComplete's percent
					// readable mid-download; every other path answers at once.
					Thread.sleep(path.endsWith(".apk") ? 600 : 0);
				} catch (InterruptedException e) {
				}
			}
		};
	}

	@Test
	public void aFreeItemIsDownloadedWithProgressHandedToTheInstallerConfirmedAndThenInHistory() throws Exception {
		details("Tools", "Utilities", "Flash Light");
		run("down", "fire");
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("PurchaseComplete");
		assertNotEquals("0%", UiManager.findText("Downloading", "percent").getText());

		Intent install = phone.opened.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertArrayEquals(Files.readAllBytes(new File("stubs/catalog/data/packages/flash_light.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals("flash_light", server.getDeliveryNotifications().get(0).item);
		assertEquals(0, server.getDeliveryNotifications().get(0).code);

		run("right", "fire");
		waitFor("ContentSummary");
		run("press 198 451", "release 198 451");
		waitFor("History", "Flash Light");
	}
}
