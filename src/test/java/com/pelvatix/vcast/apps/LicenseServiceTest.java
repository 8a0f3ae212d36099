package com.pelvatix.vcast.apps;

import com.brilavex.app.hornbill.PhoneTest;

import java.io.File;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The licence service as another app on the phone binds it, the store having been started once. */
public abstract class LicenseServiceTest extends PhoneTest {
	static final String KEYWORD = "astro_miner";
	/** The phone's pseudo-ESN, from its MEID. */
	static final String ESN = "12813280529";
	static final long DAY = 24 * 60 * 60 * 1000L;

	@Before
	public void launchTheStore() throws Exception {
		launch(null);
		waitFor("Tutorial");
	}

	/** Another app asks the store's licence service for the keyword's licence; returns what the phone prints. */
	protected String licence(String keyword) throws Exception {
		printed.reset();
		run("licence " + keyword);
		return printed.toString();
	}

	/** Stores a licence for the keyword as the store stores one from the server; returns its file. */
	protected File store(String keyword, String licence) throws Exception {
		LicenseManager.saveLicense(keyword, licence.replace(LicenseAuthenticatorTest.ESN, ESN).getBytes());
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "vzl/" + keyword + ".vpal");
	}
}
