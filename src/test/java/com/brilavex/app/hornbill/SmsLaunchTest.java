/*
 * Sends SMS messages to the phone. One without the tell-a-friend prefix is passed on and printed.
 * Messages carrying the prefix open their item's details, whether the app is running or closed.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsLaunchTest extends PhoneTest {
	@Test
	public void smsWithTheTellAFriendPrefixOpensItsRequestRunningOrNotAndOtherSmsPassOn() throws Exception {
		launchAndAcceptTerms();
		run("sms See you at 8");
		assertEquals("SMS from 5555550199: See you at 8\n", printed.toString());
		waitFor("Category");

		phone.close();
		run("sms Try Astro Miner //VZWbodpa4242:id/1001");
		waitFor("ContentSummary", "Astro Miner");

		run("sms Try Laser Pong //VZWbodpa4242:id/1002");
		waitFor("ContentSummary", "Laser Pong");

		// one too long for a PDU comes in two parts
		run("sms Night Raid is a great stealth game, have a look: //VZWbodpa4242:id/1003");
		waitFor("ContentSummary", "Night Raid");
		// The printed output is unchanged and nothing was opened outside the app, so none of the
		// prefixed messages were passed on.
		assertEquals("SMS from 5555550199: See you at 8\n", printed.toString());
		assertTrue(phone.opened.isEmpty());
	}
}
