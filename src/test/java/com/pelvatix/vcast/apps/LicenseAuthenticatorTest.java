/*
 * Unit-tests LicenseAuthenticator on licence XML built by the license helper, with no phone
 * involved. device() fakes an ApplicationDelegate through dynamic proxies, so the authenticator
 * sees a chosen MSISDN and ESN. One test accepts a matching, current licence and reads its fields.
 * Another refuses a wrong keyword, device or time window. A third feeds null, empty and malformed
 * texts and expects every reader to fail.
 */
package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.utils.PlatformAdapter;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class LicenseAuthenticatorTest {
	static final String MDN = "5555550100", ESN = "12812192180";
	/**
	 * NOW is read once, when the class loads, so every licence window in these tests is measured
	 * from the same instant.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L, NOW = System.currentTimeMillis();

	private final LicenseAuthenticator auth = new LicenseAuthenticator(device(MDN, ESN));

	/** A delegate whose platform adapter reports the given MSISDN and ESN. */
	static ApplicationDelegate device(final String mdn, final String esn) {
		// Every other PlatformAdapter method answers null, as does every ApplicationDelegate
		// method except getPlatformAdapter.
		final Object adapter = Proxy.newProxyInstance(PlatformAdapter.class.getClassLoader(), new Class[] { PlatformAdapter.class },
				(p, m, a) -> "getMSISDN".equals(m.getName()) ? mdn : "getESN".equals(m.getName()) ? esn : null);
		return (ApplicationDelegate) Proxy.newProxyInstance(ApplicationDelegate.class.getClassLoader(), new Class[] { ApplicationDelegate.class },
				(p, m, a) -> "getPlatformAdapter".equals(m.getName()) ? adapter : null);
	}

	/**
	 * The MEID always carries this class's ESN; only the keyword, MDN, start and end vary. The
	 * Price holds an escaped ampersand, which getValue must give back as a plain one.
	 */
	static String license(String keyword, String mdn, long start, long end) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<license>\n  <Keyword>" + keyword + "</Keyword>\n  <MDN>" + mdn
				+ "</MDN>\n  <MEID>" + ESN + "</MEID>\n  <StartDate>" + start + "</StartDate>\n  <EndDate>" + end
				+ "</EndDate>\n  <Price>$2.99 &amp; tax</Price>\n  <PriceType>Subscription</PriceType>\n</license>\n";
	}

	@Test
	public void acceptsThisDevicesLicenseForItsKeywordWhileValid() {
		String lic = license("kor_color30", MDN, NOW - DAY, NOW + 10 * DAY);
		assertTrue(auth.checkLicense(lic.getBytes(), "kor_color30"));
		// The licence ends 10 days after NOW, so the days remaining at NOW are 10.
		assertEquals(10, auth.getDaysRemaining(lic.getBytes(), NOW));
		assertEquals("$2.99 & tax", auth.getValue(lic, "Price"));
		assertTrue(auth.checkSubscriptionData(lic, "PriceType"));
		assertTrue(new String(LicenseAuthenticator.convertToLegacyLicense(lic.getBytes())).matches("Subscription14\\d\\d\\d"));
		// Dropping the EndDate element along with the whitespace before it still gives an accepted
		// licence.
		assertTrue(auth.checkLicense(lic.replaceAll("\\s*<EndDate>.*</EndDate>", "").getBytes(), "kor_color30"));
	}

	@Test
	public void refusesOtherKeywordDeviceOrTime() {
		byte[] lic = license("kor_color30", MDN, NOW - DAY, NOW + DAY).getBytes();
		assertFalse(auth.checkLicense(lic, "kor_color31"));
		// A null keyword is refused rather than matched.
		assertFalse(auth.checkLicense(lic, null));
		assertFalse(auth.checkLicense(license("kor_color30", "5555550199", NOW - DAY, NOW + DAY).getBytes(), "kor_color30"));
		assertFalse(new LicenseAuthenticator(device(MDN, "99999999999")).checkLicense(lic, "kor_color30"));
		// A null delegate gives no device to compare, and the licence is refused without an
		// exception.
		assertFalse(new LicenseAuthenticator(null).checkLicense(lic, "kor_color30"));
		// One window ended a day ago and the next starts tomorrow, so NOW lies outside both.
		assertFalse(auth.checkLicense(license("kor_color30", MDN, NOW - 2 * DAY, NOW - DAY).getBytes(), "kor_color30"));
		assertFalse(auth.checkLicense(license("kor_color30", MDN, NOW + DAY, NOW + 2 * DAY).getBytes(), "kor_color30"));
	}

	@Test
	public void refusesNullEmptyAndMalformed() {
		String lic = license("kor_color30", MDN, NOW - DAY, NOW + DAY);
		// The bad texts are an empty string, plain text, a truncated document, markup inside MDN,
		// a second Keyword, a non-numeric StartDate, a missing MEID, an unescaped ampersand and a
		// second root element.
		String[] bad = { "", "kor_color30", lic.substring(0, lic.length() - 5), lic.replace("<MDN>", "<MDN><b>x</b>"),
				lic.replace("</license>", "<Keyword>kor_color30</Keyword></license>"), lic.replace("StartDate>" + (NOW - DAY), "StartDate>yesterday"),
				lic.replace("<MEID>" + ESN + "</MEID>", ""), lic.replace("$2.99 &amp;", "$2.99 &"), lic + "<license/>" };
		assertFalse(auth.checkLicense(null, "kor_color30"));
		for (int i = 0; i < bad.length; i++) {
			assertFalse(bad[i], auth.checkLicense(bad[i].getBytes(), "kor_color30"));
			assertNull(auth.getValue(bad[i], "Price"));
			// Each unreadable licence gives -1 days remaining and null from both readers.
			assertEquals(-1, auth.getDaysRemaining(bad[i].getBytes(), NOW));
			assertNull(LicenseAuthenticator.convertToLegacyLicense(bad[i].getBytes()));
		}
	}
}
