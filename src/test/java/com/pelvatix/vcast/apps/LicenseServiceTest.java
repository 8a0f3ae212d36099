package com.pelvatix.vcast.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.PhoneTest;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.common.app.ClockworkApplication;

import java.io.File;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import start.Phone;

/**
 * The licence service as another app binds it, with the store not running: the phone's part as
 * start.Phone does it (its SIM serial is the ESN of LicenseAuthenticatorTest's licences).
 */
public abstract class LicenseServiceTest extends PhoneTest {
	static final String KEYWORD = "astro_miner";
	static final long DAY = 24 * 60 * 60 * 1000L;
	protected final Application app = RuntimeEnvironment.getApplication();
	protected IVCastAppsLicenseService service;

	@Before
	public void bind() throws Exception {
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setLine1Number(Phone.MSISDN);
		shadowOf(tm).setDeviceId(Phone.DEVICE_ID);
		shadowOf(tm).setSimSerialNumber(LicenseAuthenticatorTest.ESN);
		VCastAppsLicenseService s = Robolectric.setupService(VCastAppsLicenseService.class);
		ClockworkApplication.setApplicationDelegate(s);
		HornbillDeviceConfiguration.setFileStorageRoot(app.getFilesDir().getAbsolutePath());
		Preferences.getInstance().setALUServerUrl(aluUrl());
		Preferences.getInstance().persist();
		service = IVCastAppsLicenseService.Stub.asInterface(s.onBind(new Intent()));
	}

	/** Stores a licence for the keyword as the store stores one from the server; returns its file. */
	protected File store(String keyword, String licence) throws Exception {
		service.getTime(); // the service's first call sets its licence store up
		LicenseManager.saveLicense(keyword, licence.getBytes());
		return new File(app.getFilesDir(), "vzl/" + keyword + ".vpal");
	}
}
