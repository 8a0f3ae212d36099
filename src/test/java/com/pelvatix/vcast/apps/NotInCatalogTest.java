/*
 * A keyword missing from the catalog gets licence status 1.
 */
package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotInCatalogTest extends LicenseServiceTest {
	@Test
	public void aKeywordTheCatalogLacksGetsTheNotInCatalogAnswer() throws Exception {
		assertTrue(licence("no_such_app").startsWith("getLicense(no_such_app) = 1\n"));
	}
}
