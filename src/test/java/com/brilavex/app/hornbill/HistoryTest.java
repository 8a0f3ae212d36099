/*
 * Seeds the server's purchase state with three purchases for the phone, installs two of them in
 * the package manager and checks the History tab. The tab's updates badge must show 1, and the
 * history list must group rows under update, installed and download headers. The rows are
 * flattened into one string, a header as its group plus a colon and an item as its name plus a
 * newline, for a single compare.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import catalog.CatalogServer;

import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import start.Phone;

public class HistoryTest extends PhoneTest {
	/** The person bought Astro Miner and Block Drop (an older version) and Flash Light. */
	@Override
	protected CatalogServer newServer() throws Exception {
		File state = File.createTempFile("state", ".json");
		state.deleteOnExit();
		// One purchase record as JSON, with the item and version filled in by String.format; every
		// record shares the same price type and time.
		String p = "{\"item\":\"%s\",\"versionCode\":\"%s\",\"priceType\":\"Unlimited uses\",\"time\":1280000000000}";
		Files.write(state.toPath(), ("{\"purchases\":{\"" + Phone.MSISDN + "\":[" + String.format(p, "astro_miner", "1.0") + ","
				+ String.format(p, "block_drop", "0.9") + "," + String.format(p, "flash_light", "1.0") + "]}}").getBytes());
		return new CatalogServer(0, new File("stubs/catalog/data"), state);
	}

	@Test
	public void theHistoryTabListsPurchasesByStatusAndShowsTheUpdatesCount() throws Exception {
		// Astro Miner is installed, Block Drop is installed at the version bought, Flash Light is not installed
		install("com.example.astrominer", "1.0");
		install("com.example.blockdrop", "0.9");
		launchAndAcceptTerms();
		assertEquals(1, UiManager.getRect("t.tabbar.History.updates").activity);
		assertEquals("1\n", texts(UiManager.getRect("t.tabbar.History.updates")));
		run("press 200 452", "release 200 452");
		waitFor("History");
		StringBuilder rows = new StringBuilder();
		Menu menu = UiManager.findMenu("History", "history_menu");
		for (int i = 0; i < menu.getNumChildren(); i++) {
			Node row = menu.getChild(i);
			// Header rows are named header- plus their group; substring(7) drops those seven
			// characters, so header-update becomes update.
			rows.append(row.getName().startsWith("header-") ? row.getName().substring(7) + ":"
					: ((Text) row.find("name")).getText() + "\n");
		}
		assertEquals("update:Block Drop\ninstalled:Astro Miner\ndownload:Flash Light\n", rows.toString());
	}

	private static void install(String name, String version) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.versionName = version;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = name;
		// Registers the package in the shadow package manager, so the app sees it installed under
		// this version name.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}
}
