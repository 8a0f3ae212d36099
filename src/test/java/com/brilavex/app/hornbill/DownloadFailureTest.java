package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import catalog.CatalogServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import start.Phone;

public class DownloadFailureTest extends ShopTest {
	/** The stand-in's catalog without its package files: every package fetch fails. */
	@Override
	protected CatalogServer newServer() throws Exception {
		Path data = Files.createTempDirectory("catalog");
		Files.copy(new File("stubs/catalog/data/catalog.json").toPath(), data.resolve("catalog.json"));
		Files.createSymbolicLink(data.resolve("images"), new File("stubs/catalog/data/images").getAbsoluteFile().toPath());
		Files.createDirectory(data.resolve("packages"));
		return new CatalogServer(0, data.toFile(), null);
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
