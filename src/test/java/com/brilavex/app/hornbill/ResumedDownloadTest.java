/*
 * Leaves a 100-byte partial package on external storage, then buys the item from a server that
 * ignores Range. Checks that the install intent points at that same file, which now holds exactly
 * the whole package, without the old bytes in front.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import catalog.CatalogServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ResumedDownloadTest extends ShopTest {
	/** A server that ignores Range and always sends the whole package. */
	@Override
	protected CatalogServer newServer() throws Exception {
		// Returning false from honoursRange makes the server answer with the whole file even when
		// the app asks to go on from an offset.
		return new CatalogServer(0, new File("stubs/catalog/data"), null) {
			@Override
			protected boolean honoursRange() {
				return false;
			}
		};
	}

	@Test
	public void aPartLeftByAnEarlierDownloadIsReplacedWhenTheServerSendsTheWholePackage() throws Exception {
		// The assertion below requires this exact path to be the file the app installs from, so
		// the app must treat it as this item's earlier part.
		File part = new File(Environment.getExternalStorageDirectory(), "temp_11_flash_light.apk");
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), new byte[100]);
		details("Tools", "Utilities", "Flash Light");
		run("down", "fire");
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("PurchaseComplete");
		assertEquals(part.getPath(), phone.opened.get(0).getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/catalog/data/packages/flash_light.apk").toPath()),
				Files.readAllBytes(part.toPath()));
	}
}
