/*
 * Launches straight to an item, buys it, and files two problem reports from its details. The first
 * uses the default choice and also hands out a mail intent addressed to the publisher. The second
 * uses the other option. The server keeps the reports in order.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class ReportProblemTest extends PhoneTest {
	@Test
	public void reportsANotWorkingAndAnInappropriateItem() throws Exception {
		launchAndAcceptTerms("id/1001");
		waitFor("ContentSummary", "Astro Miner");
		run("press 265 164", "release 265 164"); // Download
		waitFor("AdviceOfCharge");
		run("fire");
		waitFor("PurchaseComplete");
		run("press 188 450", "release 188 450"); // Done
		waitFor("ContentSummary", "Report a problem");
		touch("ContentSummary", "report");
		waitFor("ReportProblem", "(x)\nIt does not work\n( )\nInappropriate content\npebbleforge@example.com");
		run("press 126 450", "release 126 450"); // Send
		waitFor("ProblemReported", "Thank you. Your report was sent.");
		Intent mail = last().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("pebbleforge@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		run("fire");
		waitFor("ContentSummary", "Report a problem");
		touch("ContentSummary", "report");
		waitFor("ReportProblem");
		run("press 160 96", "release 160 96", "press 126 450", "release 126 450"); // Inappropriate content, Send
		waitFor("ProblemReported", "Thank you. Your report was sent.");
		assertEquals(2, server.getProblemReports().size());
		assertEquals("astro_miner", server.getProblemReports().get(0).item);
		// The default choice, It does not work, is sent as code 2 and Inappropriate content as
		// code 1, so the codes do not follow the order on the screen.
		assertEquals(2, server.getProblemReports().get(0).code);
		assertEquals("astro_miner", server.getProblemReports().get(1).item);
		assertEquals(1, server.getProblemReports().get(1).code);
	}
}
