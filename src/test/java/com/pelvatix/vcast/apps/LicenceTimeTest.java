/*
 * The getTime() value printed after a licence request must lie between the clock readings taken
 * before and after it.
 */
package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenceTimeTest extends LicenseServiceTest {
	@Test
	public void getTimeGivesTheAppsNetworkTime() throws Exception {
		long before = System.currentTimeMillis();
		String printed = licence(KEYWORD);
		// 12 is the length of "getTime() = ", so the substring starts at the number.
		long time = Long.parseLong(printed.substring(printed.indexOf("getTime() = ") + 12).trim());
		assertTrue(before <= time && time <= System.currentTimeMillis());
	}
}
