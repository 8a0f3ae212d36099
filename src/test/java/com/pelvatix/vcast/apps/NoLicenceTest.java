package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;

public class NoLicenceTest extends LicenseServiceTest {
	@Test
	public void theServerRefusesTheLicenceAndTheStoreOpensAtTheItem() throws Exception {
		assertEquals("com.pelvatix.vcast.apps.VCAST_APPS_LICENSE_SERVICE",
				app.getPackageManager().getServiceInfo(new ComponentName(app, VCastAppsLicenseService.class), 0).permission);
		assertArrayEquals(new byte[] { 2 }, service.getLicense(KEYWORD));
		Intent store = shadowOf(app).getNextStartedActivity();
		launch(store.getStringExtra("request"));
		waitFor("Tutorial");
		run("fire");
		waitFor("Terms");
		run("fire");
		waitFor("ContentSummary");
		assertTrue(texts("ContentSummary").contains("Astro Miner\n"));
	}
}
