/*
 * Opens the log reader with the volume-down key and checks both of its buttons. Viewing the file
 * puts the app's log text in the console. Mailing it opens a chooser that wraps a send intent,
 * whose attachment is a content URI with a read grant. Going back brings the app's activity to the
 * front again.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.brilavex.platform.android.logreader.LogReaderActivity;

import org.junit.Test;

public class LogReaderTest extends PhoneTest {
	@Test
	public void theVolumeDownKeyOpensTheLogReaderWhichShowsTheAppsLogFileAndMailsIt() throws Exception {
		launch(null);
		waitFor("Tutorial");
		run("volume down");
		Activity reader = phone.front();
		assertTrue(reader instanceof LogReaderActivity);

		touch(reader.findViewById(R.id.viewfile));
		// waitFor only watches the app's own screens, so a fixed one-second wait lets the reader
		// act before its console or the opened intents are read.
		run("wait 1000");
		String shown = ((TextView) reader.findViewById(R.id.console)).getText().toString();
		assertTrue(shown.contains("Log start:") && shown.contains("Inspecting launch command"));

		touch(reader.findViewById(R.id.emailfile));
		run("wait 1000");
		assertEquals(Intent.ACTION_CHOOSER, last().getAction());
		Intent mail = last().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail app reads the private log through a content URI that it is granted.
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", attached.getScheme());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the bytes through the reader's content resolver shows that the URI resolves to
		// the log itself, beyond having the right scheme and flag.
		byte[] log = reader.getContentResolver().openInputStream(attached).readAllBytes();
		assertTrue(new String(log, "UTF-8").contains("Inspecting launch command"));

		run("back");
		assertTrue(phone.front() instanceof HornbillActivity);
	}
}
