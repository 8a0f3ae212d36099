/*
 * Stores three licences under KEYWORD in turn: one for another keyword, one for another MDN and
 * one that ended a day ago. Each request must answer status 2 and delete the stored file.
 */
package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import start.Phone;

public class RefusedLicenceTest extends LicenseServiceTest {
	@Test
	public void aStoredLicenceForAnotherKeywordOrDeviceOrPastItsEndIsRefusedAndRemoved() throws Exception {
		long now = System.currentTimeMillis();
		String[] licences = { LicenseAuthenticatorTest.license("block_drop", Phone.MSISDN, now - DAY, now + DAY),
				LicenseAuthenticatorTest.license(KEYWORD, "5555550199", now - DAY, now + DAY),
				LicenseAuthenticatorTest.license(KEYWORD, Phone.MSISDN, now - 2 * DAY, now - DAY) };
		for (String licence : licences) {
			File file = store(KEYWORD, licence);
			assertTrue(licence(KEYWORD).startsWith("getLicense(astro_miner) = 2\n"));
			assertFalse(file.exists());
		}
	}
}
