package com.brilavex.common.utils;

import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.canvas.DrawableArea;
import com.brilavex.common.content.InvocationProvider;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileProvider;
import com.brilavex.common.io.HttpConnection;
import com.brilavex.common.io.RMSProvider;

import java.io.IOException;

/**
 * Per-platform services. J2MEPlatformAdapter supplies the default behaviour.
 */
public interface PlatformAdapter {
	/**
	 * J2MEPlatformAdapter repeats these constants with the same values, so the two sets must stay
	 * in step.
	 */
	public static final int CONNECTION_TYPE_CELLULAR = 1;
	public static final int CONNECTION_TYPE_WIFI = 2;

	public static final int CONTACT_TYPE_MOBILE = 1;
	public static final int CONTACT_TYPE_EMAIL = 2;
	
	/**
	 * These are the adapter's own mode values, not Connector's. Implementations translate them;
	 * J2MEPlatformAdapter maps READ to Connector.READ and the other two to Connector.READ_WRITE.
	 */
	public static final int READ = 1;
	public static final int READ_WRITE = 2;
	public static final int WRITE = 3;

	public static final int INPUT_MODE_NOT_DEFINED = 0;
	public static final int INPUT_MODE_TOUCH = 1;
	public static final int INPUT_MODE_CLICK = 2;

	/**
	 * Call this before the lifecycle methods, which rely on the application passed here.
	 */
	public void start(ClockworkApplication midlet);
	public int interpretAction(int keyCode, int keyActionType);
	public int interpretKey(int keyCode);
	public void startApp();
	public void pauseApp();
	public void exitApp();
	public void textEntry();
	public HttpConnection open(String url) throws IOException;
	/**
	 * mode takes one of READ, READ_WRITE or WRITE above.
	 */
	public HttpConnection open(String url, int mode, boolean timeout) throws IOException;
	public void browseURL(String url);
	
	public FileProvider getFileProvider();
	
	/**
	 * @return the mobile subscriber ID (e.g. "1234-567890ABCDEF")
	 */
	public String getSubNo();
	
	/**
	 * @return the mobile equivalent of IMEI
	 */
	public String getESN();
	
	/**
	 * @return the phone number (MSISDN) of the device
	 */
	public String getMSISDN();

	/**
	 * @return the mobile equivalent of IMEI
	 */
	public String getMEID();
	
	/**
	 * @return the device equivalent of MEID
	 */
	public String getIMEI();

    /**
     * Creates a new empty file which can be used to write data that should
     * not be stored in RMS
     * @return the new file
     */
    public File getTempFile() throws IOException;

    /**
     * Create / retrieve a temp file.
     * @param tmpFileName the name of the file (directory location depends on plugin)
     * @param deleteExisting if true, deletes an existing file with the given tmpFileName. Otherwise opens the existing file.
     * @return the file
     */
    public File getTempFile(String tmpFileName, boolean deleteExisting);

    
	/**
	 * Returns the splash image.
	 * @return the splash image, or null if it is not available
	 */
	public GImage getSplashImage();
	
	/**
	 * Returns the current time as reported by the network.
	 * 
	 * @return time in milliseconds
	 */
	public long getNetworkTime();
	
	public boolean supportsMultipleInputModes();
	
	public void showInputOptions();
	
	/**
	 * mode takes one of the INPUT_MODE_ constants above.
	 */
	public void setInputMode(int mode);
	
	public int getInputMode();
	
	public DrawableArea getDrawableArea();
	
	public void lockBacklight(boolean lock);
	
	public boolean is4GDevice();
	
	public String getDeviceInfoString();
	
	public boolean hasWiFi();
	
	public boolean defaultWiFiAvailable();
	
	public boolean wifiAvailable();

	public void connectWiFi();

	public void launchApplication(String uniqueLocator);

	public boolean isLaunchable(String uniqueLocator);
	/**
	 * Return the proper RMS provider for this platform.
	 * @return Platform specific RMS provider.
	 */
	public RMSProvider getRMSProvider();

	/**
	 * Return the proper InvocationProvider for this platform.
	 * @return Platform specific InvocationProvider.
	 */
	public InvocationProvider getInvocationProvider();
	
	/**
	 * Send an e-mail
	 * @param email the email recipients
	 * @param subject email subject
	 * @param body email body
	 * 
	 * @return true if supported on this platform.
	 */
	public boolean composeEmail(String email, String subject, String body);
	
	
	/**
	 * Return the proper Canvas for this platform.
	 * 
	 * @return Platform specific console canvas.
	 */
	public DrawableArea getLoggerCanvas();
	
    /**
     * Return the current applications current locale
     * @return locale in the format language-COUNTRY (ex. en-US) 
     */
    public String getLocale();
    
}
