/*
 * With the catalog server stopped, the licence request for KEYWORD must answer with status 3.
 */
package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenceNetworkErrorTest extends LicenseServiceTest {
	@Test
	public void withTheServerDownTheAnswerIsTheError() throws Exception {
		server.stop();
		assertTrue(licence(KEYWORD).startsWith("getLicense(astro_miner) = 3\n"));
	}
}
