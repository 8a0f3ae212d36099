package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenceTimeTest extends LicenseServiceTest {
	@Test
	public void getTimeGivesTheAppsNetworkTime() throws Exception {
		long before = System.currentTimeMillis(), time = service.getTime();
		assertTrue(before <= time && time <= System.currentTimeMillis());
	}
}
