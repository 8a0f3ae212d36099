package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import catalog.CatalogServer;

import com.brilavex.app.hornbill.HornbillActivity;
import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.utils.Utils;
import com.brilavex.microedition.rms.RecordStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The phone's part, under Robolectric: a phone number, a device id and a memory card, the app
 * pointed at the catalog server through its stored ALU and CDS server URL preferences,
 * HornbillActivity launched as a phone launches it, and the keys, touches and other commands of
 * Start handed to it.
 */
public class Phone {
	public static final String MSISDN = "5555550123";
	public static final String DEVICE_ID = "A0000012345678";

	/** The phone's contacts: id, name and mobile number (Cy Young has no number). */
	public static final String[][] CONTACTS = { { "1", "Ann Lee", "555-555-0101" }, { "2", "Bob Lee", "5555550102" },
			{ "3", "Cy Young", null }, { "4", "Dan Ross", "5555550104" } };

	public final ActivityController<HornbillActivity> controller;
	private Bitmap display;

	/** The phone's contacts provider: CONTACTS, as contacts and as their mobile numbers. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			MatrixCursor c = new MatrixCursor(phones ? new String[] { "display_name", "data1", "data2" } : new String[] { "_id", "has_phone_number" });
			for (String[] p : CONTACTS) {
				if (!phones) {
					c.addRow(new Object[] { p[0], p[2] == null ? "0" : "1" });
				} else if (selection.endsWith(" " + p[0])) { // contact_id = <id>
					c.addRow(new Object[] { p[1], p[2], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE });
				}
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * @param aluUrl the catalog server's ALU URL, or null to keep the stored settings (a restart)
	 * @param request the launch request (a vzw:// URI or an ODP request), or null
	 */
	public Phone(String aluUrl, String request) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		// a CDMA phone, whose MEID gives the app its pseudo-ESN
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
		shadowOf(tm).setLine1Number(MSISDN);
		shadowOf(tm).setDeviceId(DEVICE_ID);
		// a 2 GB memory card, half of it free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 262144, 262144);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

		// The app's own settings: the stored CDS server URLs, used once the Testing screen switched
		// the format (which resets them; its Edit server URL only picks among built-in URLs), and
		// the stored ALU server URL, as the Testing screen writes it.
		controller = Robolectric.buildActivity(HornbillActivity.class, launchIntent(request));
		ClockworkApplication.setApplicationDelegate(controller.get());
		if (aluUrl != null) {
			String cdsUrl = aluUrl.replace(CatalogServer.PROXY_PATH, CatalogServer.CDS_PATH);
			Preferences.getInstance().setServerURL(cdsUrl);
			Preferences.getInstance().setSecureServerURL(cdsUrl);
		}
		HornbillDeviceConfiguration.setFileStorageRoot(app.getFilesDir().getAbsolutePath());
		if (aluUrl != null) {
			Preferences prefs = Preferences.getInstance();
			prefs.setBypassAuthentication(true);
			prefs.setFixedRootCategories(true);
			prefs.setALUServerUrl(aluUrl);
			byte[] record = Utils.serialize(prefs);
			RecordStore.openRecordStore(Preferences.RMS_RECORD_NAME, true).addRecord(record, 0, record.length);
		}

		controller.setup();
	}

	public static Intent launchIntent(String request) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(RuntimeEnvironment.getApplication(), HornbillActivity.class);
		if (request != null && request.startsWith("vzw://")) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(request));
		} else if (request != null) {
			intent.putExtra(HornbillActivity.ODP_REQUEST_KEY, request);
		}
		return intent;
	}

	/** Does one command of Start; false for an unknown one. */
	public boolean command(String line) throws IOException, InterruptedException {
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		HornbillActivity activity = controller.get();
		idle(50);
		if (w[0].equals("up")) {
			key(KeyEvent.KEYCODE_DPAD_UP);
		} else if (w[0].equals("down")) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		} else if (w[0].equals("left")) {
			key(KeyEvent.KEYCODE_DPAD_LEFT);
		} else if (w[0].equals("right")) {
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		} else if (w[0].equals("fire")) {
			key(KeyEvent.KEYCODE_DPAD_CENTER);
		} else if (w[0].equals("back")) {
			key(KeyEvent.KEYCODE_BACK);
		} else if (w[0].equals("menu")) {
			key(KeyEvent.KEYCODE_MENU);
		} else if (w[0].equals("key") && arg.equals("DEL")) {
			key(KeyEvent.KEYCODE_DEL);
		} else if (w[0].equals("key") || w[0].equals("text")) {
			for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray())) {
				activity.dispatchKeyEvent(e);
			}
		} else if (w[0].equals("press") || w[0].equals("drag") || w[0].equals("release")) {
			String[] xy = arg.split("\\s+");
			int action = w[0].equals("press") ? MotionEvent.ACTION_DOWN
					: w[0].equals("drag") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			long now = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
			activity.dispatchTouchEvent(e);
			e.recycle();
		} else if (w[0].equals("rotate")) {
			RuntimeEnvironment.setQualifiers(arg.equals("landscape") ? "+land" : "+port");
			controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		} else if (w[0].equals("intent")) {
			controller.newIntent(launchIntent(arg));
		} else if (w[0].equals("pause")) {
			controller.pause().stop();
		} else if (w[0].equals("resume")) {
			controller.restart().resume();
		} else if (w[0].equals("shot")) {
			try (FileOutputStream out = new FileOutputStream(arg)) {
				screen().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} else if (w[0].equals("wait")) {
			idle(Long.parseLong(arg));
		} else {
			return false;
		}
		idle(50);
		return true;
	}

	private void key(int code) {
		HornbillActivity activity = controller.get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Lets the app's threads work for ms milliseconds, running what they post to the main looper
	 * meanwhile (Robolectric's clock, which the app reads, goes along with the real one), and
	 * redraws the screen as a display does.
	 */
	public void idle(long ms) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 10) {
			looper.idleFor(Duration.ofMillis(10));
			if (t % 50 == 0) {
				screen();
			}
			Thread.sleep(10);
		}
		looper.idle();
		screen();
	}

	/** What the screen shows now. */
	public Bitmap screen() {
		View view = controller.get().getWindow().getDecorView();
		if (display == null || display.getWidth() != view.getWidth() || display.getHeight() != view.getHeight()) {
			display = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		}
		view.draw(new Canvas(display));
		return display;
	}

	/** Ends the app as the phone ends an activity. */
	public void close() {
		controller.pause().stop().destroy();
	}
}
