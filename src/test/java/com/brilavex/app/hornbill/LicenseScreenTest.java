/*
 * Launches with an item request and accepts the terms, opens the item's licence choices, picks the
 * demo, and expects the network error screen.
 */
package com.brilavex.app.hornbill;

import org.junit.Test;

public class LicenseScreenTest extends PhoneTest {
	@Test
	public void theLicenceChosenOnTheLicenceScreenCannotBeFetchedAndTheErrorShows() throws Exception {
		launchAndAcceptTerms("ky/astro_miner");
		waitFor("ContentSummary");
		run("press 160 285", "release 160 285"); // Test license
		waitFor("LicenseChoices");
		run("fire"); // Demo
		waitFor("NetworkError");
	}
}
