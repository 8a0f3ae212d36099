/*
 * Sends launch and new-intent requests whose prefixes select an item, a category, a search,
 * history or an update check, and checks that each screen shows the expected text. The server
 * holds one purchase of Astro Miner 0.9 and the package manager has that version installed, so the
 * update check for it must report an update once the store ends. A later check for an item that
 * was not bought must report no error.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import catalog.CatalogServer;

import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.UiManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import start.Phone;

public class LaunchRequestTest extends PhoneTest {
	/** The subscriber bought Astro Miner 0.9; the catalog has 1.0. */
	@Override
	protected CatalogServer newServer() throws Exception {
		File state = File.createTempFile("state", ".json");
		state.deleteOnExit();
		Files.write(state.toPath(), ("{\"purchases\":{\"" + Phone.MSISDN + "\":[{\"transactionId\":\"T1\",\"subscriber\":\""
				+ Phone.MSISDN + "\",\"item\":\"astro_miner\",\"purchaseToken\":\"astro_miner_1\",\"price\":\"0\","
				+ "\"priceType\":\"Unlimited uses\",\"versionCode\":\"0.9\",\"time\":0}]}}").getBytes("UTF-8"));
		return new CatalogServer(0, new File("stubs/catalog/data"), state);
	}

	/**
	 * Sends the request as a new intent to the running app; on failure the message gives the
	 * request and the screen's text.
	 */
	private void open(String request, String screen, String text) throws Exception {
		run("intent " + request);
		waitFor(screen);
		assertTrue(request + ": " + texts(screen), texts(screen).contains(text));
	}

	@Test
	public void launchAndNewIntentsOpenTheScreensTheRequestsName() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.astrominer";
		installed.versionName = "0.9";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

		launchAndAcceptTerms("vzw://id/1002");
		waitFor("ContentSummary");
		assertTrue(texts("ContentSummary").contains("Laser Pong"));

		open("ky/task_pad", "ContentSummary", "Task Pad");
		open("vzw://ca/2_games/2_games_puzzle", "Category", "Block Drop");
		Menu list = UiManager.findMenu("Category", "category_menu");
		// Counts rows whose name ends in ad; this category's list must hold exactly one.
		int ads = 0;
		for (int i = 0; i < list.getNumChildren(); i++) {
			ads += list.getChild(i).getName().endsWith("ad") ? 1 : 0;
		}
		assertEquals("the ad row, only the list's own", 1, ads);
		open("sr/pong", "SearchResults", "Laser Pong");
		open("dh/", "History", "Astro Miner");
		// An unrecognised prefix still opens a Category list holding Tools.
		open("zz/x", "Category", "Tools");
		open("ud/11_astro_miner/0.9", "ContentSummary", "Astro Miner");

		// the asking app gets "update available" when the store ends
		run("menu");
		waitFor("DefaultMenuDebug");
		touch("DefaultMenuDebug", "exit");
		waitFor("AddShortcut");
		touch("AddShortcut", "no");
		assertEquals(CHAPIListener.ODP_OKUPDATEAVAILABLE, resultCode());
		// and the next request's own result: Block Drop was not bought, so no update
		launch(null);
		waitFor("Category");
		run("intent ud/11_block_drop/1.0");
		assertEquals(CHAPIListener.ODP_NOERROR, resultCode());
	}

	/** The code that the store hands the asking app once it has ended. */
	private int resultCode() throws Exception {
		// Polls up to 5 seconds for the activity to finish, because the result is read only after
		// it has ended.
		for (int i = 0; i < 50 && !phone.controller.get().isFinishing(); i++) {
			phone.idle(100);
		}
		assertTrue(phone.controller.get().isFinishing());
		Intent result = shadowOf(phone.controller.get()).getResultIntent();
		// Yields -1 when the result intent carries no code extra.
		return result.getIntExtra(HornbillActivity.ODP_RETURN_KEY_CODE, -1);
	}
}
