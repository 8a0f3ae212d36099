/*
 * The program's start here: Robolectric stands in for the phone. It starts the catalog stand-in
 * (stubs/catalog) on this machine, points the app at it through the app's stored ALU server URL
 * preference, launches HornbillActivity as a phone would, and then hands the app one command a
 * line from standard input:
 *
 *   up | down | left | right | fire | back | menu   a key
 *   key C                                          the digit or letter key C
 *   text WORDS                                     typed text
 *   press X Y | drag X Y | release X Y             a touch
 *   rotate landscape | rotate portrait
 *   intent REQUEST                                 a new launch intent with that request
 *   pause | resume
 *   shot FILE                                      what the screen shows, as a PNG
 *   wait MS                                        lets the app work for MS milliseconds
 *   quit                                           (or the end of input) stops
 *
 * Usage: Start [--port N] [REQUEST]   (REQUEST: an ODP request such as id/123, or a vzw:// URI)
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

public class Start {
	public static void main(String[] args) throws Exception {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		int port = 0;
		String request = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else {
				request = args[i];
			}
		}
		CatalogServer server = new CatalogServer(port, new File("stubs/catalog/data"), null);
		server.start();
		// The phone runs in Robolectric's sandbox, which loads its own copy of this class.
		String aluUrl = server.getBaseUrl() + CatalogServer.PROXY_PATH;
		System.setProperty("start.aluUrl", aluUrl);
		if (request != null) {
			System.setProperty("start.request", request);
		}
		System.out.println("Catalog stand-in at " + aluUrl);
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The phone: Robolectric's Android, with native graphics. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Phone {
		private ActivityController<HornbillActivity> controller;

		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS");
			TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
			shadowOf(tm).setLine1Number("5555550123");
			shadowOf(tm).setDeviceId("A0000012345678");

			// The app's own setting: the stored ALU server URL, as the Testing screen writes it.
			controller = Robolectric.buildActivity(HornbillActivity.class, launchIntent(System.getProperty("start.request")));
			ClockworkApplication.setApplicationDelegate(controller.get());
			HornbillDeviceConfiguration.setFileStorageRoot(app.getFilesDir().getAbsolutePath());
			Preferences prefs = Preferences.getInstance();
			prefs.setBypassAuthentication(true);
			prefs.setFixedRootCategories(true);
			prefs.setALUServerUrl(System.getProperty("start.aluUrl"));
			byte[] record = Utils.serialize(prefs);
			RecordStore.openRecordStore(Preferences.RMS_RECORD_NAME, true).addRecord(record, 0, record.length);

			controller.setup();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
				idle(50);
				if (line.trim().length() > 0) {
					command(line.trim());
				}
				idle(50);
			}
			controller.pause().stop().destroy();
		}

		private Intent launchIntent(String req) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(RuntimeEnvironment.getApplication(), HornbillActivity.class);
			if (req != null && req.startsWith("vzw://")) {
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(req));
			} else if (req != null) {
				intent.putExtra(HornbillActivity.ODP_REQUEST_KEY, req);
			}
			return intent;
		}

		private void command(String line) throws Exception {
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			HornbillActivity activity = controller.get();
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
			} else if (w[0].equals("key") || w[0].equals("text")) {
				KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray());
				for (KeyEvent e : events) {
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
				Configuration config = new Configuration(activity.getResources().getConfiguration());
				controller.configurationChange(config);
			} else if (w[0].equals("intent")) {
				controller.newIntent(launchIntent(arg));
			} else if (w[0].equals("pause")) {
				controller.pause().stop();
			} else if (w[0].equals("resume")) {
				controller.restart().resume();
			} else if (w[0].equals("shot")) {
				View view = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(arg)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("saved " + arg);
			} else if (w[0].equals("wait")) {
				idle(Long.parseLong(arg));
			} else {
				System.out.println("unknown command: " + line);
			}
		}

		private void key(int code) {
			HornbillActivity activity = controller.get();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}

		/** Lets the app's threads work, running what they post to the main looper meanwhile. */
		private void idle(long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			do {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			} while (System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}
}
