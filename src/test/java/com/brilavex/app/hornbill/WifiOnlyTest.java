/*
 * Switches the Settings wifi-only choice on, off and on again, checking the radio texts and
 * Preferences after each press. It then restarts with the active network set to mobile and expects
 * the WiFiPrompt screen. The wifi helper sets up Robolectric's shadow WifiManager and
 * ConnectivityManager for either case.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiOnlyTest extends PhoneTest {
	@Test
	public void wifiOnlyTurnsOnAndOffAndWhenOnAStartWithoutWifiShowsTheWifiPrompt() throws Exception {
		wifi(true);
		launchAndAcceptTerms();
		run("menu", "down", "fire");
		waitFor("Settings");
		run("down", "down", "fire");
		// "(x)" marks the selected choice, so Yes is selected and Preferences agrees.
		assertTrue(texts("Settings").contains("(x)\nYes\n( )\nNo\n"));
		assertTrue(Preferences.getInstance().isExclusivelyWiFi());
		run("down", "fire");
		assertTrue(texts("Settings").contains("( )\nYes\n(x)\nNo\n"));
		assertFalse(Preferences.getInstance().isExclusivelyWiFi());
		run("up", "fire");
		assertTrue(Preferences.getInstance().isExclusivelyWiFi());

		wifi(false);
		restart();
		waitFor("WiFiPrompt");
	}

	private static void wifi(boolean on) throws Exception {
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		// With wifi on, one scan result is reported; off sets the scan results to null.
		shadowOf(wifi).setScanResults(on ? Collections.singletonList(ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -50, 2412)) : null);
		// Connection info with the same address is set in both cases, so only the scan results and
		// the network type depend on on.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(wifi).setConnectionInfo(info);
		// The active network is connected either way; only its type differs, TYPE_WIFI when on and
		// TYPE_MOBILE when off.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}
}
