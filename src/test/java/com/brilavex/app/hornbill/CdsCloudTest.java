package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import catalog.CatalogServer;

import com.brilavex.platform.android.cloud.CloudDownloadActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CdsCloudTest extends CdsTest {
	private Intent request;

	/** The stand-in sends the cloud parts slowly: 1 KB each half second. */
	@Override
	protected CatalogServer newServer() throws Exception {
		return new CatalogServer(0, new File("stubs/catalog/data"), null) {
			@Override
			protected void pace(String path) {
				try {
					Thread.sleep(path.startsWith("/cloud/") ? 500 : 0);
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
		ActivityController<CloudDownloadActivity> cloud = download();
		for (int i = 0; i < 100 && text(cloud, R.id.progressPercent).isEmpty(); i++) {
			phone.idle(100);
		}
		cloud.get().findViewById(R.id.quit).performClick();
		handBack(cloud);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cloud.get()).getResultCode());
		waitFor("DownloadCanceled");
		run("fire");
		waitFor("ContentSummary", "Trail Maps");

		// pause once the first of the two parts is in, then resume: that part is not written twice
		cloud = download();
		File apk = new File(Environment.getExternalStorageDirectory(), CloudDownloadActivity.getCloudLocalName(1016));
		for (int i = 0; i < 100 && apk.length() != 2048; i++) {
			phone.idle(50);
		}
		cloud.get().findViewById(R.id.toggle).performClick();
		phone.idle(1500);
		assertEquals("Paused Resume 2048", text(cloud, R.id.status) + " " + text(cloud, R.id.toggle) + " " + apk.length());
		cloud.get().findViewById(R.id.toggle).performClick();
		handBack(cloud);
		assertEquals(Activity.RESULT_OK, shadowOf(cloud.get()).getResultCode());
		assertEquals(4096, apk.length());
		for (int i = 0; i < 100 && server.getDeliveryNotifications().isEmpty(); i++) {
			phone.idle(100);
		}
		assertEquals(apk.getPath(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPath());
		assertEquals("trail_maps", server.getDeliveryNotifications().get(0).item);
	}

	/** Download, Confirm; the phone starts the cloud download screen that the app asks for. */
	private ActivityController<CloudDownloadActivity> download() throws Exception {
		run("press 265 164", "release 265 164");
		waitFor("AdviceOfCharge", "This app is kept online");
		run("fire");
		for (int i = 0; i < 100 && (request = shadowOf(phone.controller.get()).getNextStartedActivity()) == null; i++) {
			phone.idle(100);
		}
		return Robolectric.buildActivity(CloudDownloadActivity.class, request).setup();
	}

	/** Once the cloud download screen ends, the phone hands its result back to the app. */
	private void handBack(ActivityController<CloudDownloadActivity> cloud) throws Exception {
		for (int i = 0; i < 100 && !cloud.get().isFinishing(); i++) {
			phone.idle(100);
		}
		shadowOf(phone.controller.get()).receiveResult(request, shadowOf(cloud.get()).getResultCode(), null);
	}

	private static String text(ActivityController<CloudDownloadActivity> cloud, int id) {
		return ((TextView) cloud.get().findViewById(id)).getText().toString();
	}
}
