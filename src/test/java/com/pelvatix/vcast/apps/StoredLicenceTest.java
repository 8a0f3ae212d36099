/*
 * A stored licence for this phone, valid ten more days, comes back from the service as the price
 * type followed by five digits.
 */
package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import start.Phone;

public class StoredLicenceTest extends LicenseServiceTest {
	@Test
	public void aValidStoredLicenceIsHandedBack() throws Exception {
		long now = System.currentTimeMillis();
		store(KEYWORD, LicenseAuthenticatorTest.license(KEYWORD, Phone.MSISDN, now - DAY, now + 10 * DAY));
		assertTrue(licence(KEYWORD).matches("getLicense\\(astro_miner\\) = Subscription14\\d\\d\\d\n(.|\n)*"));
	}
}
