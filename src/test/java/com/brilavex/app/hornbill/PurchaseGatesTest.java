/*
 * Tries to buy a large item several times to pass each check that comes before a purchase. A
 * network in range brings a WiFi prompt, no free storage brings a storage error, and a restricted
 * item brings a mature warning. Declining the warning returns to the details; accepting it reaches
 * the charge advice.
 */
package com.brilavex.app.hornbill;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;

public class PurchaseGatesTest extends ShopTest {
	@Test
	public void noStorageTheWiFiPromptForALargeItemAndTheMatureWarningComeBeforeAPurchase() throws Exception {
		details("Tools", "Productivity", "Offline Atlas"); // 64 MiB
		WifiManager wifi = (WifiManager) phone.controller.get().getSystemService(Context.WIFI_SERVICE);
		// With only a scan result and no saved network, the prompt shown is WiFiPromptAvailable;
		// after a saved network is added, it becomes WiFiPrompt.
		shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:55", "", -50, 2412)));
		run("down", "fire");
		waitFor("WiFiPromptAvailable");
		run("right", "fire");
		waitFor("ContentSummary");
		// a saved network in range: Android quotes its SSID
		WifiConfiguration cafe = new WifiConfiguration();
		cafe.SSID = "\"Cafe\"";
		wifi.addNetwork(cafe);
		run("down", "fire");
		waitFor("WiFiPrompt");
		run("back");
		waitFor("ContentSummary");

		// Zero free and available blocks leave no space on external storage, so the purchase stops
		// at the storage error.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 0, 0);
		run("down", "fire");
		waitFor("SdcardError");
		run("fire");
		waitFor("ContentSummary");
		// Giving back free and available blocks lets the later purchase pass the storage check.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 262144, 262144);

		run("intent id/1003");
		waitFor("ContentSummary", "Night Raid"); // M18+
		run("down", "fire");
		waitFor("MatureWarning");
		run("right", "fire");
		waitFor("ContentSummary");
		run("down", "fire");
		waitFor("MatureWarning");
		run("left", "fire");
		waitFor("AdviceOfCharge");
	}
}
