package com.brilavex.app.hornbill;


import catalog.CatalogServer;

import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.UiManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** A job that starts at an item's details. */
public abstract class ShopTest extends PhoneTest {
	/** The stand-in with its catalog but without its package files: every package fetch fails. */
	protected static CatalogServer withoutPackages() throws Exception {
		Path data = Files.createTempDirectory("catalog");
		Files.copy(new File("stubs/catalog/data/catalog.json").toPath(), data.resolve("catalog.json"));
		Files.createSymbolicLink(data.resolve("images"), new File("stubs/catalog/data/images").getAbsoluteFile().toPath());
		Files.createDirectory(data.resolve("packages"));
		return new CatalogServer(0, data.toFile(), null);
	}

	/**
	 * Starts the app through the tutorial and terms, then picks the entries with the given names
	 * in the root list and the lists they open, the last of which is an item.
	 */
	protected void details(String... entries) throws Exception {
		launchAndAcceptTerms(null);
		open(entries);
	}

	/** From a list, moves down to each entry and picks it, and waits for the item's details. */
	protected void open(String... entries) throws Exception {
		for (String entry : entries) {
			waitFor("Category");
			AppState list = ClockworkApplication.getInstance().getCurrentState();
			Menu menu = UiManager.findMenu("Category", "category_menu");
			for (int i = 0; i < 20 && !focused(menu).startsWith(entry + "\n"); i++) {
				run("down");
			}
			run("fire");
			for (int i = 0; i < 100 && ClockworkApplication.getInstance().getCurrentState() == list; i++) {
				phone.idle(100);
			}
		}
		waitFor("ContentSummary");
	}

	private static String focused(Menu menu) {
		Rect r = menu.getFocusChild();
		return r == null ? "" : texts(r);
	}
}
