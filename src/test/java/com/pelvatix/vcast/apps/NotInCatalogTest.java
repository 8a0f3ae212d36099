package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class NotInCatalogTest extends LicenseServiceTest {
	@Test
	public void aKeywordTheCatalogLacksGetsTheNotInCatalogAnswer() throws Exception {
		assertArrayEquals(new byte[] { 1 }, service.getLicense("no_such_app"));
	}
}
