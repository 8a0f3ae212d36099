/*
 * Downloads an item kept in the cloud over CDS, with the server waiting a quarter second before
 * each cloud part. It first quits the cloud download screen once progress shows and checks the
 * cancelled result. It then downloads again, pauses once 2048 bytes are on disk, checks that
 * nothing more is written while paused, and resumes. At the end the 4096-byte file goes to the
 * installer, the app is in front again and the server holds the delivery notice.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import catalog.CatalogServer;

import com.brilavex.platform.android.cloud.CloudDownloadActivity;

import java.io.File;

import org.junit.Test;

public class CdsCloudTest extends CdsTest {
	/** The stand-in sends the cloud parts slowly: 1 KB each half second. */
	@Override
	protected CatalogServer newServer() throws Exception {
		return new CatalogServer(0, new File("stubs/catalog/data"), null) {
			@Override
			protected void pace(String path) {
				try {
					// Only paths under /cloud/ wait, 250 ms each, which leaves time to quit or
					// pause between parts while catalog answers stay quick.
					Thread.sleep(path.startsWith("/cloud/") ? 250 : 0);
				} catch (InterruptedException e) {
				}
			}
		};
	}

	@Test
	public void aCloudItemsPartsAreDownloadedWithCancelPauseAndResumeAndTheWholeGoesToTheInstaller() throws Exception {
		launchOnCds();
		run("press 80 173", "release 80 173"); // Tools
		waitFor("Category", "Productivity");
		run("press 80 173", "release 80 173");
		waitFor("Category", "Trail Maps");
		run("press 80 253", "release 80 253");
		waitFor("ContentSummary", "Trail Maps");

		// quit while the first part comes in
		CloudDownloadActivity cloud = download();
		// Waits up to 10 seconds for the percent to appear, so the quit lands while the first part
		// is still coming in.
		for (int i = 0; i < 100 && text(cloud, R.id.progressPercent).isEmpty(); i++) {
			phone.idle(100);
		}
		touch(cloud.findViewById(R.id.quit));
		waitFor("DownloadCanceled");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cloud).getResultCode());
		run("fire");
		waitFor("ContentSummary", "Trail Maps");

		// pause once the first of the two parts is in, then resume: that part is not written twice
		cloud = download();
		File apk = new File(Environment.getExternalStorageDirectory(), CloudDownloadActivity.getCloudLocalName(1016));
		// Polls every 50 ms, at most 100 times, until the file holds exactly 2048 bytes, and only
		// then pauses.
		for (int i = 0; i < 100 && apk.length() != 2048; i++) {
			phone.idle(50);
		}
		touch(cloud.findViewById(R.id.toggle));
		// 1.5 seconds spans several 250 ms part delays, so a download that kept running would have
		// pushed the file past 2048 before the check below.
		phone.idle(1500);
		assertEquals("Paused Resume 2048", text(cloud, R.id.status) + " " + text(cloud, R.id.toggle) + " " + apk.length());
		touch(cloud.findViewById(R.id.toggle));
		for (int i = 0; i < 100 && server.getDeliveryNotifications().isEmpty(); i++) {
			phone.idle(100);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(cloud).getResultCode());
		assertTrue(phone.front() instanceof HornbillActivity);
		assertEquals(4096, apk.length());
		assertEquals(apk.getPath(), last().getData().getPath());
		assertTrue(printed.toString().contains("installer: installed com.example.trailmaps 1.0"));
		assertEquals("trail_maps", server.getDeliveryNotifications().get(0).item);
	}

	/** Download, Confirm: the phone runs the cloud download screen that the app asks for over it. */
	private CloudDownloadActivity download() throws Exception {
		run("press 265 164", "release 265 164");
		waitFor("AdviceOfCharge", "This app is kept online");
		run("fire");
		for (int i = 0; i < 100 && !(phone.front() instanceof CloudDownloadActivity); i++) {
			phone.idle(100);
		}
		return (CloudDownloadActivity) phone.front();
	}

	private static String text(CloudDownloadActivity cloud, int id) {
		return ((TextView) cloud.findViewById(id)).getText().toString();
	}
}
