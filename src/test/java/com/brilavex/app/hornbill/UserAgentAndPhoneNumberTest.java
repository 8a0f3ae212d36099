/*
 * Sets a user agent and then a phone number through the Testing screen, restarting after each. It
 * checks that the agent survived both restarts, and that a bookmark added afterwards is stored by
 * the server under the new number.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import java.util.Collections;

import org.junit.Test;

public class UserAgentAndPhoneNumberTest extends PhoneTest {
	@Test
	public void aUserAgentAndAPhoneNumberSetOnTheTestingScreenAreKeptAndUsedAfterTheRestart() throws Exception {
		launchAndAcceptTerms();
		testing("ua");
		waitFor("EditUserAgent");
		// The expected agent is the current entry with "-test" appended, which matches the text
		// typed next.
		String agent = UiManager.findText("EditUserAgent", "entry").getText() + "-test";
		run("text -test", "fire");
		restart();
		waitFor("Category");
		testing("phone");
		waitFor("EditPhoneNumber");
		assertEquals(start.Phone.MSISDN, UiManager.findText("EditPhoneNumber", "entry").getText());
		// One DEL for each character of the MSISDN empties the entry before the new number is
		// typed.
		for (int i = 0; i < start.Phone.MSISDN.length(); i++) {
			run("key DEL");
		}
		run("text 5559876543", "fire");
		restart();
		waitFor("Category");
		testing("ua");
		waitFor("EditUserAgent");
		assertEquals(agent, UiManager.findText("EditUserAgent", "entry").getText());

		// the server keeps a bookmark for the subscriber the app logged in as
		run("back", "back");
		waitFor("Category");
		// Each down and fire opens the next level; the third one lands on an item's
		// ContentSummary.
		run("down", "fire");
		waitFor("Category");
		run("down", "fire");
		waitFor("Category");
		run("down", "fire");
		waitFor("ContentSummary");
		run("menu");
		waitFor("DefaultMenuWithAddBookmark");
		run("fire");
		// A fixed one-second idle gives the bookmark request time to reach the server before the
		// server is asked.
		phone.idle(1000);
		assertEquals(Collections.singletonList("astro_miner"), server.getBookmarks("5559876543"));
	}
}
