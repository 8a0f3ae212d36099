package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.brilavex.platform.android.logreader.LogReaderActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogReaderTest extends PhoneTest {
	@Test
	public void theLogReaderShowsTheAppsLogFileAndMailsIt() throws Exception {
		launch(null);
		waitFor("Tutorial");

		LogReaderActivity reader = Robolectric.buildActivity(LogReaderActivity.class).setup().get();
		reader.findViewById(R.id.viewfile).performClick();
		run("wait 1000");
		String shown = ((TextView) reader.findViewById(R.id.console)).getText().toString();
		assertTrue(shown.contains("Log start:") && shown.contains("Inspecting launch command"));

		reader.findViewById(R.id.emailfile).performClick();
		run("wait 1000");
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(new String(Files.readAllBytes(attached.toPath()), "UTF-8").contains("Inspecting launch command"));
	}
}
