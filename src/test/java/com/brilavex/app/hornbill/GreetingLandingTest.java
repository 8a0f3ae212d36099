/*
 * Launches with greeting requests: a known id goes from the greeting screen to its details, and an
 * unknown id goes to not-found naming A friend, or the sender's number when the greeting starts
 * with From, a number and a colon (sent in the running app).
 */
package com.brilavex.app.hornbill;

import org.junit.Test;

public class GreetingLandingTest extends PhoneTest {
	@Test
	public void aGreetingShowsAndGoesOnToTheItemOrToNotFound() throws Exception {
		launchAndAcceptTerms("id/1001?g=Hello+friend%21");
		waitFor("TAFLanding", "A friend recommends an app: Hello friend!");
		run("fire");
		waitFor("ContentSummary", "Astro Miner");

		phone.close();
		launch("id/9999?g=Hello+friend");
		waitFor("TAFLanding", "A friend recommends an app: Hello friend");
		run("fire");
		waitFor("TAFNotFoundRoot", "Sorry, the app that A friend recommended could not be found.");

		// a greeting in the sender's format names the number, here in the running app
		launch("id/9999?g=From+5555550101%3AHave+a+look");
		waitFor("TAFLanding", "A friend recommends an app: From 5555550101:Have a look");
		run("fire");
		waitFor("TAFNotFound", "Sorry, the app that 5555550101 recommended could not be found.");
	}
}
