/*
 * After switching to CDS, checks that the root list shows the top categories and that the phone
 * info screen gives the server URL joined with the CDS path.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import catalog.CatalogServer;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class CdsSwitchTest extends CdsTest {
	@Test
	public void theTestingScreensSwitchMakesTheNextStartLogInAndBrowseOverCds() throws Exception {
		launchOnCds();
		assertTrue(texts(UiManager.findMenu("Category", "category_menu")).contains("Games\nTools\nMusic\nNews and Weather\n"));
		testing("info");
		waitFor("PhoneInfo", "Server URL = " + server.getBaseUrl() + CatalogServer.CDS_PATH);
	}
}
