package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

public class RunInstalledItemTest extends ShopTest {
	@Test
	public void anInstalledItemRunsFromPurchaseCompleteAndFromHistory() throws Exception {
		details("Games", "Action", "Astro Miner");
		run("down", "fire");
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("PurchaseComplete");

		// the installer installs the package and hands the phone back to the app
		PackageInfo p = new PackageInfo();
		p.packageName = "com.example.astrominer";
		p.versionName = "1.0";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(p);
		ComponentName main = new ComponentName(p.packageName, p.packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		run("pause", "resume");

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStartedActivity() != null) {
		}
		run("fire"); // Open
		assertEquals(main, app.getNextStartedActivity().getComponent());
		waitFor("ContentSummary");

		run("press 198 451", "release 198 451");
		waitFor("History", "Astro Miner");
		run("right", "fire"); // the item's Open button
		assertEquals(main, app.getNextStartedActivity().getComponent());
	}
}
