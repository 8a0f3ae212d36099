/*
 * Runs the app against a copy of the catalog whose client update has a higher version, and accepts
 * the optional update dialog. Checks that the server got a delivery notification for the update
 * with code 0. Also checks that the first intent the phone opened points at a file equal to the
 * update package.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import catalog.CatalogServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class SelfUpdateTest extends ShopTest {
	/** The stand-in's catalog with a client update newer than the app's version 1.0. */
	@Override
	protected CatalogServer newServer() throws Exception {
		// Only catalog.json is rewritten in the temporary directory; images and packages are
		// linked to the shared data rather than copied.
		Path data = Files.createTempDirectory("catalog");
		String json = new String(Files.readAllBytes(new File("stubs/catalog/data/catalog.json").toPath()), StandardCharsets.UTF_8);
		// The replace must match the stock catalog's text exactly; if it does not, String.replace
		// changes nothing and no update is offered.
		Files.write(data.resolve("catalog.json"), json.replace("\"clientUpdate\": {\"versionCode\": \"1.0\"",
				"\"clientUpdate\": {\"versionCode\": \"2.0\"").getBytes(StandardCharsets.UTF_8));
		for (String dir : new String[] { "images", "packages" }) {
			Files.createSymbolicLink(data.resolve(dir), new File("stubs/catalog/data", dir).getAbsoluteFile().toPath());
		}
		return new CatalogServer(0, data.toFile(), null);
	}

	@Test
	public void aNewerClientUpdateIsOfferedAndAcceptingItDownloadsAndInstallsIt() throws Exception {
		launchAndAcceptTerms();
		run("down", "fire"); // the dialog shows at the next screen
		waitFor("OptionalUpdateDialog");
		run("fire"); // Update
		// No screen marks the end of the download, so this idles up to 5 seconds, 50 times 100 ms,
		// until the server records a notification.
		for (int i = 0; i < 50 && server.getDeliveryNotifications().isEmpty(); i++) {
			phone.idle(100);
		}
		assertEquals("store_update", server.getDeliveryNotifications().get(0).item);
		assertEquals(0, server.getDeliveryNotifications().get(0).code);
		Intent install = phone.opened.get(0);
		assertArrayEquals(Files.readAllBytes(new File("stubs/catalog/data/packages/store_update.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
