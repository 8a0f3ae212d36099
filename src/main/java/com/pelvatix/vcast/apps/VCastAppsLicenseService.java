/*
 * Runs as an Android bound service that hands out licenses and network time through a binder,
 * while also acting as a minimal ApplicationDelegate. Each binder call first runs checkInitted,
 * which registers this service as delegate when needed, starts the platform adapters and caches
 * the device MSISDN and ESN. It also performs a one-time setup of storage, logging and
 * LicenseManager. getLicense tries the stored license, then checkServer, which hashes joined
 * strings, the device identity and a truncated network time to request and save a new license. If
 * the license is still invalid, it opens the ODP activity. Callers get a legacy license or a
 * one-byte code: 1 when the item is not in the catalog, 2 when the ODP was launched, 3 for other
 * failures.
 */
package com.pelvatix.vcast.apps;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.app.hornbill.R;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.graphics.GFont;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.platform.android.AndroidPlatformAdapter;
import com.brilavex.utils.ShaOneBytes;
import com.brilavex.utils.hornbill.AndroidHornbillPlatformAdapter;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;

import java.io.IOException;

public class VCastAppsLicenseService 
extends Service 
implements ApplicationDelegate {

	private static final String LOG_TAG = "VCastLicenseService";

	private static final String VCAST_LICENSE_SERVICE_INTENT = "application/vnd.vzlicense";
	/**
	 * Extra key under which launchOdpToKeyword passes the request URI to the activity.
	 */
	private static final String INTENT_REQUEST = "request";

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static long MILLIS_IN_HOUR = 60 * 60 * 1000;
	/**
	 * Created on first use by getPlatformAdapter.
	 */
	private AndroidPlatformAdapter adapter;

	private volatile long lastNetworkTime = 0; // Time of last check
	private volatile long lastLocalTime = 0; // Our system's time at last check
	/**
	 * deviceID and msisdn are refreshed by every checkInitted call and read by checkServer, so
	 * checkServer depends on checkInitted having run first.
	 */
	private String deviceID;
	private String msisdn;

	@Override
	public void onStart(
			Intent intent,
			int startId) {
		super.onStart(
				intent,
				startId);
		Log.d(
				LOG_TAG,
				"onStart");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind, whatever the intent, receives the same stub instance.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(
				LOG_TAG, 
				"onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(
				LOG_TAG, 
				"onDestroy");
	}

	/**
	 * Checks if we've set up the Logger, and args to the HLogger.
	 */
	public void checkInitted() {
		// Registers this service only when no delegate exists, though the branch below sets it
		// again when it creates the Hornbill adapter.
		if (ClockworkApplication.getApplicationDelegate() == null) {
			ClockworkApplication.setApplicationDelegate(this);
		}
		AndroidPlatformAdapter platformAdapter = AndroidPlatformAdapter.getInstance();
		// The shared platform adapter is started on every call, not just the first.
		platformAdapter.start(ClockworkApplication.getInstance());
		HornbillPlatformAdapter hornbillPlatformAdapter = HornbillPlatformAdapter.getInstance();
		// The Hornbill adapter is created and started only while no instance exists, with this
		// service's platform adapter.
		if (hornbillPlatformAdapter == null) {
			hornbillPlatformAdapter = new AndroidHornbillPlatformAdapter();
			hornbillPlatformAdapter.start(
					null, 
					platformAdapter);
			ClockworkApplication.setApplicationDelegate(this);
		}
		this.msisdn = platformAdapter.getMSISDN();
		this.deviceID = platformAdapter.getESN();
		// The configuration block runs while LicenseManager has no context; storage root, device
		// settings and saved Preferences are all set before LicenseManager.init(this) closes it.
		if (LicenseManager.getContext() == null) {
			String fileStorageRoot = this.getFilesDir().getAbsolutePath();
			String testMDN = this.getString(R.string.testMDN);
			String testESN = this.getString(R.string.testESN);
			// A flag counts as true for any capitalization of "true"; any other text is false.
			boolean isSimulator = "true".equals(this.getString(R.string.isSimulator).toLowerCase());
			boolean isLogging = "true".equals(this.getString(R.string.showLogging).toLowerCase());
			HornbillDeviceConfiguration.setFileStorageRoot(fileStorageRoot);
			HornbillDeviceConfiguration.setIsSimulator(isSimulator);
			HornbillDeviceConfiguration.setTestMDN(testMDN);
			HornbillDeviceConfiguration.setTestESN(testESN);
			Preferences prefs = Preferences.getInstance();
			FileUtils.loadRmsObject(
					"Preferences",
					prefs);
			if (isSimulator || isLogging) {
				// Force logging if we're a simulator
				try {
					Logger.setLogError(true);
					Logger.setLogWarning(true);
					Logger.setLogInfo(true);
					HLogger.setMaxLogLines(500);
				} catch (Exception error) {
				}
			}
			LicenseManager.init(this); // Prevent re-entry.
		}
	}

	/**
	 * Indexes 0 to 4 each map to their own part, and any other index, negative ones included, maps
	 * to the last part; checkServer uses only 0, 2 and 4.
	 */
	private String getSecret(
			int idx) {
		switch (idx) {
		case 0: return "SECRET_PART_0";
		case 1: return "SECRET_PART_1";
		case 2: return "SECRET_PART_2";
		case 3: return "SECRET_PART_3";
		case 4: return "SECRET_PART_4";
		default:
			return "SECRET_PART_5";
		}
	}

	/**
	 * Talk to server to get a license.
	 * On failure, launch the ODP.
	 */
	private final IVCastAppsLicenseService.Stub binder = new IVCastAppsLicenseService.Stub() {
		/**
		 * Get a license
		 * @param keyword the complete keyword string (no spaces or slashes, e.g. kor_color30)
		 * @return byte[] the legacy license string or special error code
		 */
		public byte[] getLicense(String keyword) {
			byte[] license;
			try {
				checkInitted();
				// The stored license may be null and is passed straight to checkLicense.
				license = LicenseManager.readLicense(keyword);
				boolean licenseValid = LicenseManager.checkLicense(license, keyword);
				if (!licenseValid) {
					HLogger.info("VCastLicenseService.getLicense(): No valid local license, downloading");
					// Only when the local license fails is the server contacted; checkServer saves
					// any non-null result it gets.
					license = checkServer(keyword);
					licenseValid = LicenseManager.checkLicense(
							license, 
							keyword);
				} else {
					HLogger.info("VCastLicenseService.getLicense(): Valid local license.");
				}
				// A null or still-invalid license opens the ODP and returns code 2.
				if (!licenseValid) {
					if (license == null) {
						HLogger.info("VCastLicenseService.getLicense(): Couldn't find license on server. Launching ODP");
					} else {
						HLogger.info("VCastLicenseService.getLicense(): License exists but is invalid. Launching ODP");
					}
					launchOdpToKeyword(
							keyword);
					license = new byte[] {2};
				} else {
					// Only a valid license is converted to the legacy form returned to the caller.
					license = LicenseAuthenticator.convertToLegacyLicense(license);
					HLogger.info("VCastLicenseService.getLicense(): returning license: "+new String(
							license));
				}
			}
			catch (IOException e) {
				license = new byte[] {3};
				HLogger.info("VCastLicenseService.getLicense() failure: Network error reading license: " + e);
			}
			catch (RuntimeException e) {
				license = new byte[] {3};
				HLogger.info("VCastLicenseService.getLicense() failure: Transient error checking license: " + e);
			}
			catch (Exception e) {
				String error = e.getMessage();
				// A missing message becomes empty, so it matches none of the codes below and falls
				// to the last branch with code 3.
				if (error == null) {
					error = "";
				}
				// Only these two catalog error names produce code 1; the auth errors and
				// everything else produce 3.
				if (error.contains("CDS_EX_CONTENT_NOT_AVAILABLE")
						|| error.contains("PROXY_EX_SUBSCRIPTIONS")) {
					// The item is not in the catalog
					HLogger.info("VCastLicenseService.getLicense() failure: Couldn't find item in catalog: ", e);
					license = new byte[] {1};
				} else if (error.contains("CDS_EX_INVALID_AUTH_KEY")
						|| error.contains("CDS_EX_USER_AGENT_DOES_NOT_MATCH_A_MODEL")
						|| error.contains("CDS_EX_INVALID_CREDENTIALS")
						|| error.contains("CDS_EX_DEVICE_NUMBER_NOT_FOUND")) {
					HLogger.info("VCastLicenseService.getLicense() failure: Auth error connecting to server: ", e);
					license = new byte[] {3};
				} else {
					HLogger.info("VCastLicenseService.getLicense() failure: Other error connecting or fetching item from catalog: ", e);
					license = new byte[] {3};
				}
			}
			return license;
		}

		/**
		 * Get time
		 * @return long
		 */
		public long getTime() {
			// Also runs setup, since checkServer calls it from inside getLicense and other clients
			// may call it directly.
			checkInitted();
			long time = HornbillPlatformAdapter.getInstance().getNetworkTime();
			HLogger.info("VCastLicenseService.getTime(): " + time);
			return time;
		}
	};

	private byte[] checkServer(
			String keyword) 
	throws Exception {
		byte[] license = null;
		// The network time is rendered in decimal and its last six digits dropped, e.g.
		// 1234567890123 becomes "1234567", so the hash stays the same across 1,000,000 units of
		// time; a value under six digits makes substring throw.
		String timeStr = "" + binder.getTime();
		timeStr = timeStr.substring(
				0,
				timeStr.length() - 6);
		// The joined order is parts 0, 2 and 4, then MSISDN, truncated time, then device ID;
		// getBytes uses the platform default charset, so both ends must agree on the bytes.
		String sharedSecret = getSecret(0) + getSecret(2) + getSecret(4);
		String joined = sharedSecret + this.msisdn + timeStr + this.deviceID;
		byte[] data = joined.getBytes();
		ShaOneBytes sha = new ShaOneBytes();
		sha.update(
				data, 
				0, 
				data.length);
		byte[] result = sha.digest();
		license = LicenseManager.getLicenseFromServer(
				keyword, 
				this.msisdn, 
				this.deviceID, 
				result);
		// A null license is not saved and returns to getLicense, which then launches the ODP.
		if (license == null) {
			Log.e(
					LOG_TAG,
					"checkServer(): got null license");
		} else {
			HLogger.info("VCastLicenseService.checkServer(): got license: "+new String(
					license));
			LicenseManager.saveLicense(
					keyword, 
					license);
		}
		return license;
	}

	/**
	 * @param keyword - the keyword to pass to the ODP, eg "kor_color30"
	 */
	private void launchOdpToKeyword(String keyword) {
		String uri = "ky/"+keyword;
		Intent intent = new Intent();
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		intent.setComponent(new ComponentName("com.brilavex.app.hornbill","com.brilavex.app.hornbill.HornbillActivity"));
		intent.addFlags(flags);
		intent.putExtra(INTENT_REQUEST,"vzw://"+uri);
		startActivity(intent);
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#getApplicationProperty(java.lang.String)
	 */
	@Override
	public String getApplicationProperty(String key) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#getDrawableArea()
	 */
	@Override
	public DrawableArea getDrawableArea() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#getFont(int, int, int)
	 */
	@Override
	public GFont getFont(int face, int style, int size) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#getInvocationString()
	 */
	@Override
	public String getInvocationString() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#getPlatformAdapter()
	 */
	@Override
	public PlatformAdapter getPlatformAdapter() {
		// Built lazily from this service's context and kept, since setPlatformAdapter ignores its
		// argument; it is a separate object from the shared instance that checkInitted starts.
		if (this.adapter == null) {
			this.adapter = new AndroidPlatformAdapter();
			this.adapter.startFromContext(this);
		}
		return this.adapter;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#getVersionCode()
	 */
	@Override
	public String getVersionCode() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#getVersionName()
	 */
	@Override
	public String getVersionName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#getFilesPath()
	 */
	@Override
	public String getFilesPath() {
		// The same directory checkInitted sets as the file storage root.
		return this.getFilesDir().getAbsolutePath();
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#initializeDisplay()
	 */
	@Override
	public void initializeDisplay() {
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#isForegroundApp()
	 */
	@Override
	public boolean isForegroundApp() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#notifyApplicationDestroyed()
	 */
	@Override
	public void notifyApplicationDestroyed() {
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#overrideApplicationProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public String overrideApplicationProperty(String string, String deviceInfo) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#sendDelayedEvent(java.lang.String)
	 */
	@Override
	public void sendDelayedEvent(String event) {
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#setCurrentUI()
	 */
	@Override
	public void setCurrentUI() {
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#setDrawableArea(com.brilavex.common.canvas.DrawableArea)
	 */
	@Override
	public void setDrawableArea(DrawableArea drawableArea) {
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#setForegroundApp(boolean)
	 */
	@Override
	public void setForegroundApp(boolean foreground) {
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#setPlatformAdapter(com.brilavex.common.utils.PlatformAdapter)
	 */
	@Override
	public void setPlatformAdapter(PlatformAdapter platformAdapter) {
	}

	/* (non-Javadoc)
	 * @see com.brilavex.common.app.ApplicationDelegate#setResult(int, int, byte[])
	 */
	@Override
	public void setResult(
			int status, 
			int result, 
			byte[] data) {
	}
}
