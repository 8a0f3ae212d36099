/*
 * Accepts the tutorial and the terms, then checks the licence service's permission and asks it for
 * KEYWORD. The server has no licence, so the answer is status 2 and the store opens at the item's
 * ContentSummary. Backing out through the exit confirmation and declining the shortcut still
 * finishes the activity.
 */
package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NoLicenceTest extends LicenseServiceTest {
	@Test
	public void theServerRefusesTheLicenceTheStoreOpensAtTheItemAndItsExitStillEndsIt() throws Exception {
		run("fire");
		waitFor("Terms");
		run("fire");
		waitFor("Category");
		assertEquals("com.pelvatix.vcast.apps.VCAST_APPS_LICENSE_SERVICE", RuntimeEnvironment.getApplication().getPackageManager()
				.getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), VCastAppsLicenseService.class), 0).permission);
		assertTrue(licence(KEYWORD).startsWith("getLicense(astro_miner) = 2\n"));
		waitFor("ContentSummary", "Astro Miner\n");
		run("back");
		waitFor("Category");
		run("back");
		waitFor("ExitConfirm");
		run("left", "fire");
		waitFor("AddShortcut");
		run("right", "fire"); // No
		assertTrue(phone.controller.get().isFinishing());
	}
}
