package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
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
import com.pelvatix.vcast.apps.IVCastAppsLicenseService;
import com.pelvatix.vcast.apps.VCastAppsLicenseService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The phone's part, under Robolectric: a phone number, a device id, a memory card and contacts;
 * the app pointed at the catalog server through its stored ALU and CDS server URL preferences and
 * launched as a phone launches it; the app's own activities run over it; a package installer; a
 * messaging app and another app that asks the store for licences; and the keys, touches and other
 * commands of Start handed to it.
 */
public class Phone {
	public static final String MSISDN = "5555550123";
	public static final String DEVICE_ID = "A0000012345678";
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/** The phone's contacts: id, name and mobile number (Cy Young has no number). */
	public static final String[][] CONTACTS = { { "1", "Ann Lee", "555-555-0101" }, { "2", "Bob Lee", "5555550102" },
			{ "3", "Cy Young", null }, { "4", "Dan Ross", "5555550104" } };

	/** The app's start activity; a new one at each start of the app. */
	public ActivityController<HornbillActivity> controller;
	/** What the phone was asked to open outside the app, oldest first; each is printed as it comes. */
	public final List<Intent> opened = new ArrayList<Intent>();
	/** Where the phone prints what it shows besides the screen. */
	public PrintStream out = System.out;

	private final Application app = RuntimeEnvironment.getApplication();
	private final String cdsUrl;
	/** The app's activities that run: its start activity first, then those it started over it. */
	private final List<Shown> shown = new ArrayList<Shown>();
	private Bitmap display;

	/** An activity that the phone runs, with the request code that its result answers (or -1). */
	private static class Shown {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		boolean paused, stopped;

		Shown(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}

		Activity get() {
			return controller.get();
		}
	}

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

	/** The phone's messaging app, which gets each SMS that the store's receiver passes on. */
	private final BroadcastReceiver messaging = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"));
				out.println("SMS from " + sms.getOriginatingAddress() + ": " + sms.getMessageBody());
			}
		}
	};

	/**
	 * @param aluUrl the catalog server's ALU URL
	 * @param request the launch request (a vzw:// URI or an ODP request), or null
	 */
	public Phone(String aluUrl, String request) throws Exception {
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS");
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// a CDMA phone, whose MEID gives the app its pseudo-ESN
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
		shadowOf(tm).setLine1Number(MSISDN);
		shadowOf(tm).setDeviceId(DEVICE_ID);
		// a 2 GB memory card, half of it free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 262144, 262144);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		IntentFilter sms = new IntentFilter(SMS_RECEIVED);
		sms.setPriority(-1); // after the store's receiver
		app.registerReceiver(messaging, sms);

		cdsUrl = aluUrl.replace(CatalogServer.PROXY_PATH, CatalogServer.CDS_PATH);
		HornbillDeviceConfiguration.setFileStorageRoot(app.getFilesDir().getAbsolutePath());
		start(launchIntent(request), aluUrl);
	}

	/**
	 * Starts the app as its icon does. Its stored settings point it at the catalog server: the CDS
	 * server URLs at each start (the Testing screen's format switch resets them to the built-in
	 * ones, and its Edit server URL only picks among those), and at the first start (aluUrl not
	 * null) the ALU server URL, as the Testing screen writes it, which the app keeps afterwards.
	 */
	private void start(Intent intent, String aluUrl) throws Exception {
		controller = Robolectric.buildActivity(HornbillActivity.class, intent);
		ClockworkApplication.setApplicationDelegate(controller.get());
		Preferences prefs = Preferences.getInstance();
		prefs.setServerURL(cdsUrl);
		prefs.setSecureServerURL(cdsUrl);
		if (aluUrl != null) {
			prefs.setBypassAuthentication(true);
			prefs.setFixedRootCategories(true);
			prefs.setALUServerUrl(aluUrl);
		}
		byte[] record = Utils.serialize(prefs);
		RecordStore store = RecordStore.openRecordStore(Preferences.RMS_RECORD_NAME, true);
		try {
			store.addRecord(record, 0, record.length);
		} finally {
			store.closeRecordStore();
		}
		shown.add(new Shown(controller, -1));
		controller.setup();
	}

	public static Intent launchIntent(String request) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(RuntimeEnvironment.getApplication(), HornbillActivity.class);
		if (request != null && request.startsWith("vzw://")) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(request));
		} else if (request != null && request.length() > 0) {
			intent.putExtra(HornbillActivity.ODP_REQUEST_KEY, request);
		}
		return intent;
	}

	/** Does one command of Start; false for an unknown one. */
	public boolean command(String line) throws Exception {
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		idle(50);
		Activity top = front();
		if (w[0].equals("launch")) {
			if (top == null) {
				start(launchIntent(arg), null);
			} else {
				controller.newIntent(launchIntent(arg));
			}
		} else if (w[0].equals("sms")) {
			receiveSms(arg);
		} else if (w[0].equals("licence")) {
			licence(arg);
		} else if (w[0].equals("shot")) {
			try (FileOutputStream file = new FileOutputStream(arg)) {
				screen().compress(Bitmap.CompressFormat.PNG, 100, file);
			}
		} else if (w[0].equals("wait")) {
			idle(Long.parseLong(arg));
		} else if (top == null) {
			out.println("the app is not running: launch starts it");
		} else if (w[0].equals("up")) {
			key(top, KeyEvent.KEYCODE_DPAD_UP);
		} else if (w[0].equals("down")) {
			key(top, KeyEvent.KEYCODE_DPAD_DOWN);
		} else if (w[0].equals("left")) {
			key(top, KeyEvent.KEYCODE_DPAD_LEFT);
		} else if (w[0].equals("right")) {
			key(top, KeyEvent.KEYCODE_DPAD_RIGHT);
		} else if (w[0].equals("fire")) {
			key(top, KeyEvent.KEYCODE_DPAD_CENTER);
		} else if (w[0].equals("back")) {
			key(top, KeyEvent.KEYCODE_BACK);
		} else if (w[0].equals("menu")) {
			key(top, KeyEvent.KEYCODE_MENU);
		} else if (w[0].equals("volume") && (arg.equals("up") || arg.equals("down"))) {
			key(top, arg.equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
		} else if (w[0].equals("key") && arg.equals("DEL")) {
			key(top, KeyEvent.KEYCODE_DEL);
		} else if (w[0].equals("key") && arg.equals("ENTER")) {
			key(top, KeyEvent.KEYCODE_ENTER);
		} else if (w[0].equals("key") || w[0].equals("text")) {
			for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray())) {
				top.dispatchKeyEvent(e);
			}
		} else if (w[0].equals("press") || w[0].equals("drag") || w[0].equals("release")) {
			String[] xy = arg.split("\\s+");
			int action = w[0].equals("press") ? MotionEvent.ACTION_DOWN
					: w[0].equals("drag") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			long now = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
			top.dispatchTouchEvent(e);
			e.recycle();
		} else if (w[0].equals("rotate")) {
			RuntimeEnvironment.setQualifiers(arg.equals("landscape") ? "+land" : "+port");
			// the phone has no hard keyboard out
			Configuration config = new Configuration(app.getResources().getConfiguration());
			config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
			for (Shown s : new ArrayList<Shown>(shown)) {
				s.controller.configurationChange(config);
			}
		} else if (w[0].equals("intent")) {
			controller.newIntent(launchIntent(arg));
		} else if (w[0].equals("pause")) {
			cover(top(), true);
		} else if (w[0].equals("resume")) {
			uncover(top());
		} else if (w[0].equals("close")) {
			close();
		} else {
			return false;
		}
		idle(50);
		return true;
	}

	private static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The activity in front, or null when no app runs. */
	public Activity front() {
		return shown.isEmpty() ? null : top().get();
	}

	private Shown top() {
		return shown.get(shown.size() - 1);
	}

	/**
	 * Lets the app's threads work for ms milliseconds, running what they post to the main looper
	 * meanwhile (Robolectric's clock, which the app reads, goes along with the real one), starting
	 * and ending activities as they ask, and redraws the screen as a display does.
	 */
	public void idle(long ms) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 10) {
			looper.idleFor(Duration.ofMillis(10));
			settle();
			if (t % 50 == 0) {
				screen();
			}
			Thread.sleep(10);
		}
		looper.idle();
		settle();
		screen();
	}

	/**
	 * Starts the activities that were asked for, oldest first, and ends those that finished,
	 * handing each one's result back to the activity that asked for it.
	 */
	private void settle() throws Exception {
		// Robolectric logs each start in two lists, its request code (-1 for none) in the second,
		// which any activity's shadow reads: that one is read, and the first only emptied.
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		for (ShadowActivity.IntentForResult i; (i = shadowOf(controller.get()).getNextStartedActivityForResult()) != null;) {
			started.add(0, i);
		}
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		for (ShadowActivity.IntentForResult i : started) {
			open(i.intent, i.requestCode);
		}

		if (!shown.isEmpty() && controller.get().isFinishing()) {
			close(); // the app has ended
		}
		while (shown.size() > 1 && top().get().isFinishing()) {
			Shown done = shown.remove(shown.size() - 1);
			end(done);
			if (done.requestCode >= 0) {
				shadowOf(top().get()).callOnActivityResult(done.requestCode, shadowOf(done.get()).getResultCode(),
						shadowOf(done.get()).getResultIntent());
			}
			uncover(top());
		}
	}

	/** Opens an activity that was asked for, as the phone's system does. */
	private void open(Intent intent, int requestCode) throws Exception {
		ComponentName c = intent.getComponent();
		String type = intent.getType();
		if (c != null && c.getClassName().equals(HornbillActivity.class.getName())) {
			if (shown.isEmpty()) {
				start(intent, null);
			} else {
				// a single task: what runs over the app ends
				for (int i = 1; i < shown.size(); i++) {
					shown.get(i).get().finish();
				}
				controller.newIntent(intent);
			}
		} else if (c != null && c.getPackageName().equals(app.getPackageName()) && !shown.isEmpty()) {
			Shown below = top();
			cover(below, false);
			Shown over = new Shown(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent), requestCode);
			shown.add(over);
			over.controller.setup();
			if (!translucent(over.get())) {
				cover(below, true);
			}
		} else if (type != null && type.endsWith("package-archive")) {
			install(intent);
		} else {
			opened.add(intent);
			out.println("opens " + intent);
		}
	}

	private static boolean translucent(Activity activity) {
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		boolean translucent = a.getBoolean(0, false);
		a.recycle();
		return translucent;
	}

	/** Pauses the activity, and stops it too when stop is set (it is no longer seen). */
	private static void cover(Shown s, boolean stop) {
		if (!s.paused) {
			s.controller.pause();
			s.paused = true;
		}
		if (stop && !s.stopped) {
			s.controller.stop();
			s.stopped = true;
		}
	}

	/** Brings the activity back to the front. */
	private static void uncover(Shown s) {
		if (s.stopped) {
			s.controller.restart();
			s.stopped = false;
		}
		if (s.paused) {
			s.controller.resume();
			s.paused = false;
		}
	}

	private static void end(Shown s) {
		cover(s, true);
		s.controller.destroy();
	}

	/**
	 * The package installer: reads the package that the app hands it, installs it with its
	 * launcher activity (the stand-in's packages have one activity, their launcher), and hands
	 * the phone back to the app. The store's own update can't replace the running store here.
	 */
	private void install(Intent intent) throws Exception {
		opened.add(intent);
		String path = intent.getData().getPath();
		PackageManager pm = app.getPackageManager();
		PackageInfo p = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if (p == null) {
			out.println("installer: there is a problem parsing the package " + path);
		} else if (p.packageName.equals(app.getPackageName())) {
			out.println("installer: " + p.packageName + " " + p.versionName + " is the store itself");
		} else {
			ShadowPackageManager packages = shadowOf(pm);
			ComponentName main = new ComponentName(p.packageName, p.activities[0].name);
			p.activities = null; // the package manager learns its activity with its intent filter
			packages.installPackage(p);
			packages.addActivityIfNotPresent(main);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			packages.addIntentFilterForActivity(main, launcher);
			out.println("installer: installed " + p.packageName + " " + p.versionName);
		}
		if (!shown.isEmpty() && !controller.get().isFinishing()) {
			cover(top(), true);
			uncover(top());
		}
	}

	/**
	 * Receives an SMS with the text from another number (5555550199), as the platform delivers one:
	 * an ordered SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU in UCS-2, so up to 70 characters.
	 */
	private void receiveSms(String text) throws IOException {
		// a text longer than one PDU's 70 characters comes in parts of 67, in one broadcast
		int parts = text.length() <= 70 ? 1 : (text.length() + 66) / 67;
		Object[] pdus = new Object[parts];
		for (int i = 0; i < parts; i++) {
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			// no SMSC; SMS-DELIVER; the sender's 10 digits; protocol 0; UCS-2; a time stamp
			pdu.write(new byte[] { 0, 4, 10, (byte) 0x81, 0x55, 0x55, 0x55, 0x10, (byte) 0x99, 0, 8, 0x21, 0x10, 0x10, 0x21, 0x43, 0x65, 0 });
			byte[] body = text.substring(i * 67, Math.min(text.length(), (i + 1) * 67)).getBytes("UTF-16BE");
			pdu.write(body.length);
			pdu.write(body);
			pdus[i] = pdu.toByteArray();
		}
		Intent sms = new Intent(SMS_RECEIVED);
		sms.putExtra("pdus", pdus);
		sms.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(sms, "android.permission.RECEIVE_SMS");
	}

	/**
	 * Another app binds the store's licence service, holding the permission that the service asks
	 * for, calls getLicense(keyword) and getTime() and prints both answers: a licence, or the code
	 * 1 (not in the catalog), 2 (no valid licence: the store opens at the item) or 3 (an error).
	 */
	private void licence(String keyword) throws Exception {
		Intent bind = new Intent().setClassName(app, VCastAppsLicenseService.class.getName());
		shadowOf(app).grantPermissions(app.getPackageManager().getServiceInfo(bind.getComponent(), 0).permission);
		ServiceController<VCastAppsLicenseService> service = Robolectric.buildService(VCastAppsLicenseService.class, bind).create();
		IVCastAppsLicenseService licences = IVCastAppsLicenseService.Stub.asInterface(service.get().onBind(bind));
		byte[] licence = licences.getLicense(keyword);
		out.println("getLicense(" + keyword + ") = " + (licence.length == 1 ? "" + licence[0] : new String(licence, "UTF-8")));
		out.println("getTime() = " + licences.getTime());
		service.destroy();
	}

	/** What the screen shows now: the app's activities from the top one that fills the screen up. */
	public Bitmap screen() {
		int from = shown.size() - 1;
		while (from > 0 && translucent(shown.get(from).get())) {
			from--;
		}
		if (from < 0) { // no app runs
			if (display == null) {
				display = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			display.eraseColor(Color.BLACK);
			return display;
		}
		View first = shown.get(from).get().getWindow().getDecorView();
		if (display == null || display.getWidth() != first.getWidth() || display.getHeight() != first.getHeight()) {
			display = Bitmap.createBitmap(Math.max(1, first.getWidth()), Math.max(1, first.getHeight()), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(display);
		for (int i = from; i < shown.size(); i++) {
			shown.get(i).get().getWindow().getDecorView().draw(canvas);
		}
		return display;
	}

	/** Ends the app as the phone ends its activities. */
	public void close() {
		while (!shown.isEmpty()) {
			end(shown.remove(shown.size() - 1));
		}
	}
}
