/*
 * Edits the server URL on the testing screen three ways and checks each after a restart. Replacing
 * the host with an address keeps the catalog loading, and the info screen shows the new URL.
 * Entering just the key 3 sets the preset production URL. An empty entry restarts with the URL
 * unchanged.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class ServerUrlTest extends PhoneTest {
	@Test
	public void anAluServerUrlOrNumberSetOnTheTestingScreenIsUsedAfterTheRestart() throws Exception {
		launchAndAcceptTerms();
		testing("aluServer");
		waitFor("EditALUServerUrl");
		// http://localhost:PORT/MCMProxy/proxy becomes http://127.0.0.1:PORT/MCMProxy/proxy
		for (int i = 0; i < (":" + server.getPort() + "/MCMProxy/proxy").length(); i++) {
			run("left");
		}
		for (int i = 0; i < "localhost".length(); i++) {
			// Each DEL removes the character before the cursor, nine in all for localhost.
			run("key DEL");
		}
		run("text 127.0.0.1", "fire");
		// Saving the URL finishes the activity, so restart is needed for the app to come up with
		// the new URL.
		assertTrue(phone.controller.get().isFinishing());

		restart();
		waitFor("Category");
		assertTrue(texts(UiManager.findMenu("Category", "category_menu")).contains("Games\nTools\n"));
		testing("info");
		waitFor("PhoneInfo");
		assertTrue(texts("PhoneInfo").contains("Server URL = http://127.0.0.1:" + server.getPort() + "/MCMProxy/proxy\n"));

		run("back");
		touch("Testing", "aluServer");
		waitFor("EditALUServerUrl");
		while (UiManager.findText("EditALUServerUrl", "entry").getText().length() > 0) {
			run("key DEL");
		}
		run("key 3", "fire");
		restart();
		testing("info");
		waitFor("PhoneInfo");
		assertTrue(texts("PhoneInfo").contains("Server URL = " + Preferences.TEST_PROD_ALU_SERVER + "\n"));

		// an empty entry restarts with the URL kept
		run("back");
		touch("Testing", "aluServer");
		waitFor("EditALUServerUrl");
		while (UiManager.findText("EditALUServerUrl", "entry").getText().length() > 0) {
			run("key DEL");
		}
		run("fire");
		assertTrue(phone.controller.get().isFinishing());
		assertEquals(Preferences.TEST_PROD_ALU_SERVER, Preferences.getInstance().getALUServerURL());
	}
}
