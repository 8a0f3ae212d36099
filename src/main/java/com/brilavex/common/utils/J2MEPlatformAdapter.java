/*
 * Serves as the baseline PlatformAdapter for MIDP devices. A single static instance is kept, and
 * both the constructor and start() reassign it, so the most recently built or started adapter
 * becomes the global one. start() stores the application, and the lifecycle methods forward to it,
 * so start() must run before startApp, pauseApp, exitApp or textEntry. HTTP opens translate
 * PlatformAdapter modes into Connector modes and wrap the resulting connection. Most device
 * queries return constants or empty results, temp files live under the FileUtils storage
 * directory, and the device info string falls back through several sources.
 */
package com.brilavex.common.utils;

import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.canvas.J2MEDrawableArea;
import com.brilavex.common.canvas.WTKLoggerCanvas;
import com.brilavex.common.content.InvocationProvider;
import com.brilavex.common.content.WTKInvocationProvider;
import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileFactory;
import com.brilavex.common.io.FileProvider;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.io.JSR75FileProvider;
import com.brilavex.common.io.RMSProvider;
import com.brilavex.common.io.WTKRMSProvider;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.logger.MemoryStorageProvider;
import com.brilavex.common.logger.StorageProvider;
import com.brilavex.common.microedition.io.HttpConnectionAdapter;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Default platform adapter for J2ME devices, providing the behaviour
 * shared by the platform specific adapters.
 */
public class J2MEPlatformAdapter implements PlatformAdapter {

	/**
	 * These repeat the PlatformAdapter constants with the same values, so code using either name
	 * gets the same numbers.
	 */
	public static final int CONNECTION_TYPE_CELLULAR = 1;
	public static final int CONNECTION_TYPE_WIFI = 2;
	public static final int CONTACT_TYPE_EMAIL = 2;
	public static final int CONTACT_TYPE_MOBILE = 1;
	public static final int INPUT_MODE_CLICK = 2;
	public static final int INPUT_MODE_NOT_DEFINED = 0;
	public static final int INPUT_MODE_TOUCH = 1;

	/**
	 * Filled eagerly, but every constructor call overwrites it with the new object, including
	 * subclass construction; volatile so other threads see the latest assignment.
	 */
	protected static volatile J2MEPlatformAdapter instance = new J2MEPlatformAdapter();

	protected DrawableArea drawableArea; 
	protected volatile ClockworkApplication midlet;
	
	protected GImage splashImage;

	protected static String deviceInfoString;
	
	/**
	 * Handed to the four-argument open, which does not use it in this class.
	 */
	protected int defaultConnectionType = CONNECTION_TYPE_CELLULAR;

	public J2MEPlatformAdapter() {
		instance = this;
		drawableArea = new J2MEDrawableArea();
	}

	public static J2MEPlatformAdapter getInstance() {
		return instance;
	}

	@Override
	public FileProvider getFileProvider() {
		return JSR75FileProvider.getInstance();
	}
	
	@Override
	public void start(ClockworkApplication m) {
		midlet = m;
		// Re-registers this adapter as the global instance, even if another adapter was
		// constructed after it.
		instance = this;
	}

	@Override
	public void exitApp() {
		// midlet is only set by start(); before that, this call and the other lifecycle forwards
		// throw NullPointerException.
		midlet.exitApp();
	}

	@Override
	public void browseURL(String url) {
		// Nothing happens before start(). The request goes to the application delegate, which must
		// be a MIDlet. A missing handler is logged, not rethrown.
		if (midlet != null) {
			try {
				((MIDlet) ClockworkApplication.getApplicationDelegate()).platformRequest(url);
			} catch (ConnectionNotFoundException e) {
				Logger.error("browseURL: platformRequest failed", e);
			}
		}
	}

	/**
	 * mode must already be a Connector constant, and connectionType is ignored. A URL whose
	 * connection is not an HTTP connection fails the cast with ClassCastException.
	 */
	public HttpConnection open(String url, int mode, boolean timeout, int connectionType) throws IOException {
		return new HttpConnectionAdapter((javax.microedition.io.HttpConnection) Connector.open(url, mode, timeout));
	}

	@Override
	public HttpConnection open(String url, int mode, boolean timeout) throws IOException {
		// Only PlatformAdapter.READ (1) maps to Connector.READ; any other value, WRITE (3)
		// included, becomes Connector.READ_WRITE.
		switch (mode) {
		case PlatformAdapter.READ:
			mode = Connector.READ;
			break;
		default:
			mode = Connector.READ_WRITE;
		}
		return open(url, mode, timeout, defaultConnectionType);
	}
	
	@Override
	public HttpConnection open(String url) throws IOException {
		return open(url, Connector.READ_WRITE, false, defaultConnectionType);
	}

	public void setDefaultConnectionType(int defaultType) {
		this.defaultConnectionType = defaultType;
	}

	@Override
	public int interpretKey(int keyCode) {
		// Key codes pass through unchanged, and interpretAction also ignores keyActionType.
		return keyCode;
	}

	@Override
	public int interpretAction(int keyCode, int keyActionType) {
		return keyCode;
	}

	@Override
	public void pauseApp() {
		midlet.pauseApplication();
	}

	@Override
	public void startApp() {
		midlet.startApplication();
	}

	@Override
	public void textEntry() {
		midlet.doNativeTextEntry();
	}
	
	public DrawableArea getSharedCanvas() {
		return drawableArea;
	}

	@Override
	public String getSubNo() {
		return null;
	}

	/**
	 * Always reports 0; no heap measurement is made.
	 */
	public int getFreeHeap() {
		return 0;
	}

	public void setVirtualKeyboardVisible(boolean visible) {		
		Logger.info("Default setVirtualKeyboardVisible called: "+visible);
	}

	public boolean getVirtualKeyboardVisible() {		
		return false;
	}
	
	@Override
	public boolean supportsMultipleInputModes() {
		return false;
	}

	@Override
	public void setInputMode(int mode) {
	}

	@Override
	public int getInputMode() {
		// Reports touch regardless of setInputMode, which discards its argument.
		return INPUT_MODE_TOUCH;
	}
	
	/**
	 * Blocks in receive() until a message arrives. A binary payload becomes a String in the
	 * platform default charset. An unknown Message type raises IOException, which the catch below
	 * logs and rethrows. The connection is closed in every case.
	 */
	public String receiveSMS(String url) throws IOException {		
		MessageConnection conn = null;
		try {
			Logger.info("Opening SMS url "+url);
			conn = (MessageConnection)Connector.open(url,Connector.READ);
			Logger.info("SMS connection open, receiving.");
			Message msg = conn.receive();
			Logger.info("Received, got the message.");
			if (msg instanceof TextMessage) {
				TextMessage tmsg = (TextMessage)msg;
				Logger.info("Converted to TextMessage, about to get payload.");
				return tmsg.getPayloadText();
			} else if (msg instanceof BinaryMessage) {
				BinaryMessage bmsg = (BinaryMessage)msg;
				Logger.info("Converted to BinaryMessage, about to get payload.");
				return new String(bmsg.getPayloadData());
			} else {
				String className = (msg.getClass().getName()); 
				Logger.warn("Unexpected class.  Message subclass was "+className);
				throw new IOException("Unexpected subclass.");
			}		
		} catch (IOException except) {
			Logger.error("Failed to read incoming SMS",except);
			throw except;
		} catch (java.lang.ClassCastException except) {
			// Raised when Connector.open returns something other than a MessageConnection; it is
			// logged and rethrown unchanged.
			Logger.info("Class cast while receiving SMS",except);
			if (except != null) {
				Logger.info(except.toString());
				Logger.info(except.getMessage());
			}
			throw except;
		} finally {
			WTKUtils.close(conn);
		}
	}



	@Override
	public String getMSISDN() {
		// Constant values, the same on every device.
		return "5555550100";
	}

	@Override
	public String getESN() {
		return "12812192180";
	}

	@Override
	public String getMEID() {
		return null;
	}
	
	@Override
	public String getIMEI() {
		return null;
	}

	@Override
	public GImage getSplashImage() {		
		// Loaded lazily and cached. A failed load is swallowed and leaves the field null, so each
		// later call tries again and may return null.
		if (splashImage == null) {
			try {
				splashImage = GFactory.createImage("/res/splash.png");
			} catch (Exception ex) {
			}
		}
		return splashImage;
	}

	@Override
	public long getNetworkTime() {
		// Uses the local device clock; nothing is fetched from the network.
		return System.currentTimeMillis();
	}

	public int getBatteryLevel() {
		return 100;
	}

	public boolean isSimulator() {
		return true;
	}

	public StorageProvider getStorageProvider() {
		// Builds a new provider on each call, so nothing stored through one result is visible
		// through another.
		return new MemoryStorageProvider();
	}
	
	/**
	 * Accepts null and swallows close failures.
	 */
	public static final void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (IOException e) {}
		}
	}

    @Override
    public File getTempFile() throws IOException {
        return getTempFile(null);
    }

	/**
     * Opens the temp file with the given name, deleting an existing one first.
     * @param tmpFileName the file name, or null for the default name
     * @throws IOException
     */
    public File getTempFile(String tmpFileName) throws IOException {
    	// Defaults to deleting any existing file, so callers always get a fresh empty file.
    	return getTempFile(tmpFileName, true);
    }
	
	@Override
    public File getTempFile(String tmpFileName,boolean deleteExisting) {
        // No separator is inserted, so the storage directory must end with "/". For example,
        // "app/" with a null name gives "app/temp.cod".
        String fileStorageRoot = FileUtils.getStorageDirectory();
        String name = tmpFileName == null ? "temp.cod" : tmpFileName;
        String filename = fileStorageRoot + name;
        File tmpFile = FileFactory.getFile(filename);
        // With deleteExisting false, an existing file is reused with its contents. Otherwise it is
        // deleted and then recreated empty.
        if(deleteExisting && tmpFile.exists()) {
            tmpFile.delete();
        }
        if(!tmpFile.exists()) {
        	tmpFile.createFile();
        }
        return tmpFile;
	}

	@Override
	public DrawableArea getDrawableArea() {
		return drawableArea;
	}

	@Override
	public boolean is4GDevice() {
		return false;
	}

	@Override
	public void lockBacklight(boolean lock) {
	}
	/**
	 * Get a string that uniquely identifies the device and version.
	 */
	@Override
	public String getDeviceInfoString() {
		String useragent;
		// Resolution order is a non-empty explicit string, then the browser.useragent system
		// property, then the UserAgent application property, then a fixed string. Nothing is
		// cached, so every call re-evaluates the chain.
		if (deviceInfoString!=null && deviceInfoString.length() > 0) {
			useragent = deviceInfoString;
		} else {
			useragent = System.getProperty("browser.useragent");
			if (useragent == null || useragent.length() == 0) {
            	// Requires the application delegate to be a MIDlet, or the cast throws.
            	useragent = ((MIDlet)ClockworkApplication.getApplicationDelegate()).getAppProperty("UserAgent");
                if (useragent == null || useragent.length() == 0) {
                	Logger.info("Falling back to default UA string.");
                	useragent = "BlackBerry8330/4.5.0.77 Profile/MIDP-2.0 Configuration/CLDC-1.1 VendorID/105";
                }
            }
		}
		return useragent;
	}

	@Override
    public void launchApplication(String uniqueLocator) {
    }

	@Override
	public boolean isLaunchable(String uniqueLocator) {
		return false;
	}
	

	@Override
	public void showInputOptions() {
	
	}
	
	@Override
	public boolean hasWiFi() {
		return false;
	}

	@Override
	public boolean defaultWiFiAvailable() {
		return false;
	}

	@Override
	public boolean wifiAvailable() {
		return false;
	}

	@Override
	public void connectWiFi() {
		
	}

	@Override
	public RMSProvider getRMSProvider() {
		// A new provider is created per call, as in getInvocationProvider.
		return new WTKRMSProvider();
	}

	@Override
	public InvocationProvider getInvocationProvider() {
		return new WTKInvocationProvider();
	}

	@Override
    public boolean composeEmail(String recipient,String subject,String body) {
        return false;
    }
	
	@Override
	public DrawableArea getLoggerCanvas() {
		// Pass in the main canvas to make sure the WTK creates one for us...
		return new WTKLoggerCanvas(ClockworkApplication.getInstance());
	}

	@Override
	public String getLocale() {
		// Returns null when the device does not define the property.
		return System.getProperty("microedition.locale");
	}
	
	/**
	 * Change the value of the device info string.
	 */
	public static void setDeviceInfoString(String s) {
		// Static, so it affects every adapter. A null or empty value restores the fallback chain
		// in getDeviceInfoString.
		deviceInfoString = s;
	}
	
	public String getDeviceIMEI() {
		return null;
	}

}
