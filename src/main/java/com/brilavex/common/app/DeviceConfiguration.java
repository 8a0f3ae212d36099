package com.brilavex.common.app;

import com.brilavex.common.logger.Logger;

/**
 * A class that reads in the app's configuration properties and makes them available.
 * The loadAppProperties() method is all that's needed to be called.  It will load the properties
 * from the application delegate.  
 *  
 */
public class DeviceConfiguration {
    // Defaults below can be overridden by the app properties
    // noPauseApp, bgColor, splashBGColor, splashDisplay, debugKeyCode,
    // debugNextKeyCode, debugPrevKeyCode, sendLogKeyCode and logFileKeyCode
   
    protected static boolean jvmCallsPauseApp = false;  // whether the JVM calls pauseApp(), cleared by noPauseApp=true
    protected static boolean showLogging = false;  // if true, show debug logging in app
    protected static boolean logToFile = false;  // if true, output java ME logging to file

	protected static int bgColor = 0x000000;	// black background
	protected static int splashBGColor = 0x000000; // black splash background
    protected static long splashDisplay = 0;	// leave no delay
   
    protected static int debugKeyCode = 0;  // no key assigned for debug window toggle
    protected static int debugNextKeyCode = 268500992;  // key for section advancement of debug window
    protected static int debugPrevKeyCode = -6;  // key for section decrement of debug window
    protected static int sendLogKeyCode = 108;  // l letter, key for emailing debug log data
    protected static int logFileKeyCode = 102;  // f letter, key for writing debug log data to file
	protected static int pointerDragPaintDelay = 20;
	
    /**
     * Each of these is replaced by the raw property and becomes null when that property is absent.
     */
    protected static String midletVersion = "";
    protected static String appVersion = "";
    protected static String appVersionCode = "";
    protected static String deviceCode = "";

    protected static boolean isEmulatorDualScreen = false;  // indicates whether app should be forced to run as if the device has two screens (used for testing layouts)
    protected static boolean isScreenFlipped = false;  // indicates whether app screen is flipped, applies to emulator dual screen only
    protected static boolean isSimulator = false;
    protected static int dualScreenW = 0;  // if isEmulatorDualScreen is true, specifies device's top screen width
    protected static int dualScreenH = 0;  // if isEmulatorDualScreen is true, specifies device's top screen height
   
    private static boolean cacheInMemory = true; // Should content be cached in memory for faster access
    /**
     * 24 * 60 = 1440 minutes, one day.
     */
    private static long cacheValidIntervalMinutes = 24 * 60; // This is the number of minutes until the memory cache is considered invalid
    private static boolean logTiming = false; // defaults to no timing logging
    private static String fileStorageRoot = "file:///root1";
    private static boolean testMode = false;
    protected static String testMDN = "";
    protected static String testESN = "";
    protected static String testIMEI = "";
    protected static String testICCID = "";
    protected static String testUserAgent = "";

	/**
	 * Reads in the app properties and uses their values to set the device configuration properties 
	 * @param applicationDelegate
	 */
	public static void loadAppProperties(ApplicationDelegate applicationDelegate) {
		
		// Case-insensitive, unlike the other flags, which need exactly "true"; any other value, or
		// none, keeps pauseApp calls expected.
		String noPause = applicationDelegate.getApplicationProperty("noPauseApp");
		setJVMCallsPauseApp(noPause == null|| !noPause.toLowerCase().equals("true"));

		// These flags are only ever switched on here, so reloading never clears a value set
		// earlier.
		if ("true".equals(applicationDelegate.getApplicationProperty("showLogging")))
		{
			setShowLogging(true);
		}
		if ("true".equals(applicationDelegate.getApplicationProperty("simulator"))) {
			setIsSimulator(true);
		}
		if ("true".equals(applicationDelegate.getApplicationProperty("isSimulator"))) {
			setIsSimulator(true);
		}

		// Width and height are read only when this is enabled; a missing or non-numeric value
		// keeps the previous number.
		if ("true".equals(applicationDelegate.getApplicationProperty("emulatorDualScreen")))
		{
			isEmulatorDualScreen = true;
			try
			{
				dualScreenW = Integer.parseInt( applicationDelegate.getApplicationProperty("dualScreenW") );
			} catch (Exception e) {}
			try
			{
				dualScreenH = Integer.parseInt( applicationDelegate.getApplicationProperty("dualScreenH") );
			} catch (Exception e) {}
		}
		
		String splashDisplayString = applicationDelegate.getApplicationProperty("splashDisplay");
		if (splashDisplayString != null && splashDisplayString.length() > 0)
		{
			// Unlike the colors, a non-numeric value here is not caught, and the thrown
			// NumberFormatException leaves everything after it unloaded. The key codes below
			// behave the same way.
			setSplashDisplay( Long.parseLong(splashDisplayString) );
		}

		try {
			// Parsed as hex without a prefix: "FF0000" gives 0xFF0000, while "0xFF0000" or a
			// missing property logs an error and keeps the previous color.
			bgColor = Integer.parseInt( applicationDelegate.getApplicationProperty("bgColor"), 16 );
		} catch (Exception e) {
			Logger.error("Unable to load bgColor");
		}

		try {
			splashBGColor = Integer.parseInt( applicationDelegate.getApplicationProperty("splashBGColor"), 16 );
		} catch (Exception e) {
			Logger.error("Unable to load splashBGColor");
		}

		
		String debugKeyCodeString = applicationDelegate.getApplicationProperty("debugKeyCode");
		if (debugKeyCodeString != null && debugKeyCodeString.length() > 0)
		{
			debugKeyCode = Integer.parseInt(debugKeyCodeString);
		}
	
		String debugNextKeyCodeString = applicationDelegate.getApplicationProperty("debugNextKeyCode");
		if (debugNextKeyCodeString != null && debugNextKeyCodeString.length() > 0)
		{
			debugNextKeyCode = Integer.parseInt(debugNextKeyCodeString);
		}
		
		String debugPrevKeyCodeString = applicationDelegate.getApplicationProperty("debugPrevKeyCode");
		if (debugPrevKeyCodeString != null && debugPrevKeyCodeString.length() > 0)
		{
			debugPrevKeyCode = Integer.parseInt(debugPrevKeyCodeString);
		}
		
		String sendLogKeyCodeString = applicationDelegate.getApplicationProperty("sendLogKeyCode");
		if (sendLogKeyCodeString != null && sendLogKeyCodeString.length() > 0)
		{
			sendLogKeyCode = Integer.parseInt(sendLogKeyCodeString);
		}
		
		String logFileKeyCodeString = applicationDelegate.getApplicationProperty("logFileKeyCode");
		if (logFileKeyCodeString != null && logFileKeyCodeString.length() > 0)
		{
			logFileKeyCode = Integer.parseInt(logFileKeyCodeString);
		}
		
		midletVersion = applicationDelegate.getApplicationProperty( "MIDlet-Version" );
		appVersion = applicationDelegate.getApplicationProperty( "app_version" );
		// normalizeAppVersion needs a non-null value, so app_version must be present.
		appVersion = normalizeAppVersion( appVersion );
		appVersionCode = applicationDelegate.getApplicationProperty( "app_versionCode" );
		deviceCode = applicationDelegate.getApplicationProperty( "deviceCode" );
		if ( deviceCode == null )
			deviceCode = "Default";
		
		// Must run after showLogging has been read above.
		testMode = showLogging;
		
		testMDN = applicationDelegate.getApplicationProperty( "testMDN" );
		testESN = applicationDelegate.getApplicationProperty( "testESN" );
		testIMEI = applicationDelegate.getApplicationProperty( "testIMEI" );
		testICCID = applicationDelegate.getApplicationProperty( "testICCID" );
		// The user agent comes from the UserAgent property, not testUserAgent.
		testUserAgent = applicationDelegate.getApplicationProperty( "UserAgent" );
		
	}

	/**
	 * The first component and parts with two or more characters are never padded: "10.2" becomes
	 * "10.02" and "1.10" stays as it is. An empty string is returned unchanged.
	 */
	private static String normalizeAppVersion(String version) {
		// pads single-digit version parts after a dot with a leading zero, e.g. 1.2.3 becomes 1.02.03
		for ( int counter = 0; counter < version.length(); counter++ )
		{
			// Pads when a dot is followed by exactly one character and then another dot or the
			// end.
			if ( version.charAt( counter ) == '.' &&
				(
					((counter + 2) < version.length() && version.charAt( counter + 2 ) == '.')
					|| (counter + 2) == version.length()
				)
			)
			{
				// The insertion lengthens the string; the loop reads the new length on each pass
				// and moves on past the inserted zero.
				version = version.substring(0, counter + 1) + "0" + version.substring(counter + 1);
			}
		}
		return version;
	}
	
	public static boolean jvmCallsPauseApp() {
		return jvmCallsPauseApp;
	}

	public static void setJVMCallsPauseApp(boolean jvmCallsPauseApp) {
		DeviceConfiguration.jvmCallsPauseApp = jvmCallsPauseApp;
	}

    public static boolean showLogging() {
        return showLogging;
    }

	public static void setShowLogging(boolean showDebugWindow) {
		DeviceConfiguration.showLogging = showDebugWindow;
	}

	public static long getSplashDisplay() {
		return splashDisplay;
	}

	public static void setSplashDisplay(long splashDisplay) {
		DeviceConfiguration.splashDisplay = splashDisplay;
	}

	public static int getBgColor() {
		return bgColor;
	}

	public static void setBgColor(int bgColor) {
		DeviceConfiguration.bgColor = bgColor;
	}

	public static int getDebugKeyCode() {
		return debugKeyCode;
	}

	public static void setDebugKeyCode(int debugKeyCode) {
		DeviceConfiguration.debugKeyCode = debugKeyCode;
	}

	public static int getSendLogKeyCode() {
		return sendLogKeyCode;
	}

	public static void setSendLogKeyCode(int sendLogKeyCode) {
		DeviceConfiguration.sendLogKeyCode = sendLogKeyCode;
	}

	public static int getLogFileKeyCode() {
		return logFileKeyCode;
	}

	public static void setLogFileKeyCode(int logFileKeyCode) {
		DeviceConfiguration.logFileKeyCode = logFileKeyCode;
	}

	public static int getDebugNextKeyCode() {
		return debugNextKeyCode;
	}

	public static void setDebugNextKeyCode(int nextDebugSectionKeyCode) {
		DeviceConfiguration.debugNextKeyCode = nextDebugSectionKeyCode;
	}

	public static int getDebugPrevKeyCode() {
		return debugPrevKeyCode;
	}

	public static void setDebugPrevKeyCode(int previousDebugSectionKeyCode) {
		DeviceConfiguration.debugPrevKeyCode = previousDebugSectionKeyCode;
	}

	public static int getPointerDragPaintDelay() {
		return pointerDragPaintDelay;
	}

	public static void setPointerDragPaintDelay(int pointerDragPaintDelay) {
		DeviceConfiguration.pointerDragPaintDelay = pointerDragPaintDelay;
	}

	public static String getMidletVersion() {
		return midletVersion;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static String getAppVersionCode() {
		return appVersionCode;
	}

	public static String getDeviceCode() {
		return deviceCode;
	}

    public static boolean isEmulatorDualScreen() {
        return isEmulatorDualScreen;
    }

	/**
	 * The unflipped state swaps the stored values: with dualScreenW 240 and dualScreenH 320, this
	 * returns 320 until flipScreen is called.
	 */
	public static int getDualScreenW()
	{
		if (isScreenFlipped)
			return dualScreenW;
		else
			return dualScreenH;
	}

	public static int getDualScreenH()
	{
		if (isScreenFlipped)
			return dualScreenH;
		else
			return dualScreenW;
	}

    public static void flipScreen()
	{
		isScreenFlipped = !isScreenFlipped;
	}

	public static boolean isSimulator() {
		return isSimulator;
	}

	public static void setIsSimulator(boolean socket) {
		DeviceConfiguration.isSimulator = socket;
	}

	public static int getSplashBGColor() {
		return splashBGColor;
	}

	public static void setSplashBGColor(int splashBGColor) {
		DeviceConfiguration.splashBGColor = splashBGColor;
	}

	public static boolean isCacheInMemory() {
		return cacheInMemory;
	}

	public static void setCacheInMemory(boolean cacheInMemory) {
		DeviceConfiguration.cacheInMemory = cacheInMemory;
	}

	public static long getCacheValidIntervalMinutes() {
		return cacheValidIntervalMinutes;
	}

	public static void setCacheValidIntervalMinutes(
			long cacheValidIntervalMinutes) {
		DeviceConfiguration.cacheValidIntervalMinutes = cacheValidIntervalMinutes;
	}

	public static boolean isLogTiming() {
		return logTiming;
	}
	
	public static void setLogTiming( boolean logTiming ) {
		DeviceConfiguration.logTiming = logTiming;
	}

    public static void setFileStorageRoot(String root) {
        fileStorageRoot = root;
    }
    public static String getFileStorageRoot() {
        return fileStorageRoot;
    }

    public static boolean logToFile() {
        return logToFile;
    }

    public static void setLogToFile(boolean logToFile) {
        DeviceConfiguration.logToFile = logToFile;
    }

    public static void setTestMDN(String mdn) {
        testMDN = mdn;
    }

    public static void setTestESN(String esn) {
        testESN = esn;
    }

    public static void setTestUserAgent(String userAgent) {
        testUserAgent = userAgent;
    }

    public static String getTestESN() {
        return testESN;
    }

    public static String getTestMDN() {
        return testMDN;
    }

    public static String getTestIMEI() {
        return testIMEI;
    }

    public static String getTestICCID() {
        return testICCID;
    }

    public static String getTestUserAgent() {
        return testUserAgent;
    }
    
    
    
}
