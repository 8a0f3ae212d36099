package com.pelvatix.vcast.apps;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.Preferences;
import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileFactory;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUClientException;
import com.brilavex.network.hornbill.ALUODPClient;
import com.brilavex.network.hornbill.ODPLoginAndCheckLicenseListener;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Handle interfacing with ALUODPClient.
 * Check for local licenses.
 * If there is no valid local license, attempt to get one from this storefront
 * (makes 1 attempt...up to the app programmer to deploy more intelligent fetching)
 *
 * @note See {@link #getLicenseFromServer} to get the license!
 * Do that to check if a particular task has a valid license.
 *
 */
public class LicenseManager
{
	// STATIC VARIABLES
	private	static	LicenseAuthenticator	authenticator	= null;
	private static	Preferences				prefs			= null;
	private static	String					serverURL		= null;	// an http URL
	private static   String					secureServerURL;			// an https URL

	private static ApplicationDelegate		context			= null;
	private static boolean prefsInitialized = false;

	static final String				HEXES			= "0123456789ABCDEF";

	private	static final	String		LICENSE_DIR		= "/vzl/";
	private static final	String		LICENSE_SUFFIX	= ".vpal";

	/** init
	 * Initializer.  Call when the app comes online.
	 * @param cont context in which we're running
	 */
	public static void init(ApplicationDelegate cont)
	{
		// The authenticator is built from the context. init must run before storeLicenseFromServer
		// or readLicense, which use it without a null check.
		LicenseManager.context = cont;
		authenticator = new LicenseAuthenticator(LicenseManager.context);

		// Always read the prefs
		prefs = Preferences.getInstance();
		// Preferences are loaded from the "Preferences" record on every init call.
		FileUtils.loadRmsObject("Preferences", prefs);

		HLogger.info("LicenseManager initted.");
	}

	private static ALUODPClient client = null;
	private static boolean gotLicense = false;

	private static byte[] license = null;
	private static Throwable failure = null;

	/**
	 * URLs are recomputed on every call. Later steps override earlier ones: the defaults, then the
	 * simulator URLs, then a valid index, then index -1 falling back to entry 0.
	 */
	private static void loadServerUrls()
	{
		// Server type 1 uses the ALU server URL for both plain and secure requests.
		if (HornbillApplication.getServerType() == 1)
		{
			serverURL = prefs.getALUServerURL();
			secureServerURL = prefs.getALUServerURL();
		}
		else 
		{
			int index = prefs.getServerIndex();
			serverURL = prefs.getServerURL();
			secureServerURL = prefs.getSecureServerURL();
			
			// The isSimulator property must be defined; its value matches "true" in any letter
			// case.
			boolean isSimulator = "true".equals(LicenseManager.context.getApplicationProperty("isSimulator").toLowerCase());
			if (isSimulator)
			{
				serverURL = "http://localhost:8123/";
				secureServerURL = "http://proxy.example/CDSProxy/servlet/com.sun.cds.proxy.servlet.CDSProxyListenerServlet";
			}

			// Only indexes from 1 up to below both list counts are used. Index 0 or an
			// out-of-range index keeps the default or simulator URLs. Example: with counts 3 and
			// 2, only index 1 applies.
			if (index > 0 && index < prefs.getServerURLCount() && index < prefs.getSecureServerURLCount())
			{
				serverURL = prefs.getServerURL(index);
				secureServerURL = prefs.getSecureServerURL(index);
			}

			// No server selected: fall back to the first entry.
			if (index == -1)
			{
				serverURL = prefs.getServerURL(0);
				secureServerURL = prefs.getSecureServerURL(0);
			}
		}
	}

	protected static String getTimeUrl()
	{
		loadServerUrls();
		String lastToken = "CDSProxyListenerServlet";
		int lastTokenPos = serverURL.indexOf(lastToken);

		String timeUrl = serverURL.substring(0,lastToken.length() + lastTokenPos);

		// The time URL is always plain http, even when the server URL is https.
		timeUrl = Utils.replaceAll(timeUrl, "https://", "http://");

		HLogger.info("LicenseManager.getTimeUrl(): time url = " + timeUrl);

		return timeUrl;
	}

	private static String getUserAgent()
	{
		boolean isSimulator = "true".equals(LicenseManager.context.getApplicationProperty("isSimulator").toLowerCase());
		boolean showLogging = "true".equals(LicenseManager.context.getApplicationProperty("showLogging").toLowerCase());

		String deviceInfo = LicenseManager.context.getPlatformAdapter().getDeviceInfoString();
		HLogger.info("LicenseManager: Device info string: " + deviceInfo);
		String userAgent = LicenseManager.context.getApplicationProperty("UserAgent");
		HLogger.info("LicenseManager: User agent from strings.xml: " + userAgent);

		// The device info string wins unless the simulator is running with a non-empty UserAgent
		// property.
		if(deviceInfo != null && (isSimulator == false || userAgent == null || userAgent.equals("")))
		{
			userAgent = deviceInfo;
		}

		HLogger.info("LicenseManager: using User-Agent string: " + userAgent);

		// The stored override applies only when logging or simulator mode is on, and an empty
		// override is ignored.
		if (showLogging || isSimulator)
		{
			String newAgent = Preferences.getInstance().getUserAgentOverride();
			HLogger.info("LicenseManager: User-Agent override string: " + newAgent);
			if (newAgent != null && newAgent.length() > 0)
			{
				HLogger.info("LicenseManager: forcing user agent to " + newAgent + " from " + userAgent);
				userAgent = newAgent;
			}
		}

		return userAgent;
	}

	public static ApplicationDelegate getContext()
	{
		return context;
	}


	// **********************************************************************
	// UTILITIES
	// **********************************************************************

	/**
	 * Break a String into pieces separated by token.
	 * @param in
	 * @param token
	 * @return array of strings
	 * @note Intended for USE INTERNALLY ONLY!!!
	 */
	private static String[] tokenize(String in, char token)
	{
		String[] ret = null;

		if (in == null)
		{
			ret = null;
		}
		else
		{
			// Empty pieces are kept. "/vzl/" split on '/' gives "", "vzl" and "", and input
			// without the token gives a one-element array.
			int at = in.indexOf(token);
			Vector tokenizeVector = new Vector();

			while (at != -1)
			{
				tokenizeVector.addElement(in.substring(0,at));
				in = in.substring(at + 1);
				at = in.indexOf(token);
			}
			tokenizeVector.addElement(in);

			// Create a string array out of what was found
			ret = new String[tokenizeVector.size()];
			for (int i = 0; i < tokenizeVector.size(); i++)
			{
				ret[i] = (String)tokenizeVector.elementAt(i);
			}

			// Clean up
			tokenizeVector.removeAllElements();
		}

		return ret;
	}

	// **********************************************************************
	// HARDWARE SPECIFIC
	// **********************************************************************

	/** getJILStatus
	 * @return String status, always empty
	 */
	public static String getJILStatus()
	{
		return "";
	}

	/** checkLicense
	 * Calls LicenseAuthenticator.checkLicense after checking for null
	 * @param license license to check for validity
	 * @param keyword keyword the license belongs to
	 * @return boolean true if the license is valid
	 * @note Use this if you already have the license, but want
	 * to check the validity.
	 */
	public static boolean checkLicense(byte[] license, String keyword)
	{
		boolean result = false;

		// A null license or keyword yields false without consulting the authenticator.
		if (license != null && keyword != null)
		{
			if (authenticator == null)
			{
				HLogger.error("LicenseManager.checkLicense(): need to call init(Context) first!  Exiting.");
			}
			else
			{
				result = authenticator.checkLicense(license, keyword);
			}
		}

		return result;
	}

	public static synchronized int getDaysRemaining(String keyword, long networkTime)
	{
		int daysRemaining = -1;

		if (authenticator == null)
		{
			HLogger.error("LicenseManager.getDaysRemaining(): need to call init(Context) first!  Exiting.");
		}
		else
		{
			// The license may be null if no file exists or it failed validation; it is passed to
			// the authenticator as is.
			byte[] license = readLicense(keyword);
			daysRemaining = authenticator.getDaysRemaining(license, networkTime);
		}

		return daysRemaining;
	}

	// **********************************************************************
	// FILE IO
	// **********************************************************************

	/**
	 * Get the proper URL for this machine from the keyword
	 * @param keyword
	 * @return String url
	 */
	private static String getUrlForKeyword(String keyword)
	{
		String fileRoot = LicenseManager.context.getPlatformAdapter().getFileProvider().getFile(".").getPath();
		// Example: root "r" and keyword "k" give "r/vzl/k.vpal", and a null keyword gives
		// "r/vzl/null.vpal".
		return fileRoot + LICENSE_DIR + keyword + LICENSE_SUFFIX;
	}

	/**
	 * Close the specified {@link InputStream}, ignoring any exception that might
	 * be thrown as a result of performing this operation.
	 * 
	 * @param stream The stream to close.
	 */
	private static void close(InputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				// Ignore.
			}
		}
	}

	/**
	 * Close the specified {@link OutputStream}, ignoring any exception that might
	 * be thrown as a result of performing this operation.
	 * 
	 * @param stream The stream to close.
	 */
	private static void close(OutputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				// Ignore.
			}
		}
	}

	/**
	 * Delete the specified file.
	 * 
	 * @param filename The path to the file to delete
	 */
	private static void deleteFile(String filename)
	{
		File file = FileFactory.getFile(filename);
		if (file != null)
		{
			file.delete();
		}
	}

	private static void exceptionThrower(byte[] data) throws Exception
	{
		String error = new String(data);
		int index = error.indexOf(",");

		if (index == -1)
		{
			throw new Exception(error);
		}

		String errorCode = error.substring(0, index);
		String errorMessage = error.substring(index + 1, error.length());
		throw new Exception("CDS Exception " + errorCode + ": " + errorMessage);
	}

	/**
	 * Sets up the storage directory.
	 * <p>
	 * This will create the {@value #LICENSE_DIR} directory in the File System
	 * used by Hornbill, relative to the {@code root} directory. If any sub
	 * directories are specified in the {@code locations} parameter, these will
	 * also be created inside {@value #LICENSE_DIR}.
	 * </p>
	 * <p>
	 * If any of the directories already exist, they will not be created and the
	 * method will continue as normal.
	 * </p>
	 * 
	 * @param root The root directory to use
	 * @param locations The sub parts of the storage directory. These can be
	 *            {@code null}.
	 */
	private static void initialize(String root, String[] locations)
	{
		// With "/vzl/" the pieces are "", "vzl" and "". mkdir runs on root+"/", then on
		// root+"/vzl/" twice, so it has to tolerate directories that already exist.
		String[] dirs = tokenize(LICENSE_DIR, '/');

		String dir = "";
		for (int i = 0; i < dirs.length; i++)
		{
			dir = appendTrailingSlash(dir + dirs[i]);
			verify(root + "/" + dir);
		}

		for (int i = 0; locations != null && i < locations.length; i++)
		{
			verify(appendTrailingSlash(root + "/" + dir + locations[i]));
		}
	}

	private static String appendTrailingSlash(String dir)
	{
		// An empty path is returned as is, so the leading empty piece does not become a lone "/".
		if (dir.length() <= 0 || "/".equals(dir.substring(dir.length() - 1)))
		{
			return dir;
		}
		else
		{
			return dir + "/";
		}
	}

	private static void verify(String dir)
	{
		FileFactory.mkdir(dir);
	}

	/**
	 * Fetches a license from the server and, if it validates, saves it to disk.
	 * 
	 * @param keyword The Remote Content ID
	 * @param MDN The phone number of the device
	 * @param MEID The device ID
	 * @param authKey Not used
	 * @return true if a valid license was received and saved
	 */
	public static boolean storeLicenseFromServer(String keyword, String MDN,
									   String MEID, byte[] authKey)
	{
		try
		{
			// Any exception from the request or the save is logged and reported as false. Only a
			// license that validates is written.
			byte[] license = getLicenseFromServer(keyword, MDN, MEID, authKey);

			if (license != null)
			{
				if (authenticator.checkLicense(license, keyword))
				{
					System.out.println("Storing license for " + keyword);
					saveLicense(keyword, license);
					return true;
				}
				else
				{
					HLogger.error("License found, but did not validate! Not writing license.");
				}
			}
		}
		catch (Exception e)
		{
			HLogger.warn("Couldn't get license from server for " + keyword);
		}

		return false;
	}
	
	/**
	 * Requests a license from the server for the specified Remote Content ID
	 * and blocks until the request completes or fails.
	 * 
	 * @param keyword The Remote Content ID
	 * @param MDN The phone number of the device
	 * @param MEID The device ID
	 * @param authkey Not used
	 * @return The license bytes, or {@code null} if the server refused it (error 512, not owned)
	 * @throws Exception If any Error occurs retrieving the new license
	 */
	public static byte[] getLicenseFromServer(String keyword, String MDN, String MEID, byte[] authkey)
	throws Exception
	{
		loadServerUrls();

		// The client is created once with the serverURL of the first call. URLs reloaded on later
		// calls do not reach it.
		if (client == null)
		{
			client = new ALUODPClient(new TransactionPool(3), serverURL, LicenseManager.context.getPlatformAdapter(), HornbillPlatformAdapter.getInstance());
		}
		HLogger.info("Requesting license for " + keyword + " from " + MDN + " on device " + MEID);
		
		// These results are static and shared, so calls must not overlap. They are reset so that
		// an earlier call's result is never returned.
		gotLicense = false;
		license = null;
		failure = null;
		final Object licenseCheckMutex = new Object();
		
		client.logInAndCheckLicense(keyword, MDN, MEID, new ODPLoginAndCheckLicenseListener()
		{
			public void error(Throwable th)
			{
				// The flag is set before notifying so the waiting loop can exit. On a refusal
				// (error 512, not owned) the license stays null; any other error is thrown to the
				// caller once the wait ends.
				if (!(th instanceof ALUClientException) || ((ALUClientException) th).getErrorCode() != 512)
				{
					failure = th;
				}
				gotLicense = true;
				synchronized(licenseCheckMutex)
				{
					licenseCheckMutex.notifyAll();
				}
			}

			public void loginAndCheckLicenseComplete(String licenseStr)
			{
				// Converted using the platform default charset.
				license = licenseStr.getBytes();
				gotLicense = true;
				synchronized (licenseCheckMutex)
				{
					licenseCheckMutex.notifyAll();
				}
			}
		});
		
		synchronized (licenseCheckMutex)
		{
			// The flag, not the wakeup, ends the wait, so a callback that fires before wait()
			// starts is not missed. Interrupts are swallowed, so this blocks until a callback
			// arrives.
			while (!gotLicense)
			{
				try
				{
					licenseCheckMutex.wait();
				}
				catch (InterruptedException ie) {}
			}
		}
		
		// A server's error answer is thrown with its code and message, which the caller reads for
		// the error names; a network failure is thrown as it came.
		if (failure instanceof ALUClientException)
		{
			exceptionThrower((((ALUClientException) failure).getErrorCode() + "," + failure.getMessage()).getBytes());
		}
		if (failure instanceof Exception)
		{
			throw (Exception) failure;
		}
		logLicense(license, "Network received license: ");
			
		return license;
	}
	
	// Flips the high bit of every byte; applying it twice restores the input.
	private static byte[] rot128(byte[] license)
	{
		byte[] crypt = null;

		// Null input yields null.
		if (license == null)
		{
			crypt = null;
		}
		else
		{
			crypt = new byte[license.length];

			for (int i = 0; i < license.length; i++)
			{
				byte b = license[i];

				// Example: 5 becomes 5 - 128 = -123 (0x85), and -123 becomes -123 + 128 = 5.
				if ((int)b < 0)
				{
					b = (byte)((int)b + 128);
				}
				else
				{
					b = (byte)((int)b - 128);
				}

				crypt[i] = b;
			}
		}

		return crypt;
	}

	private static void logLicense(String license, String msg)
	{
		logLicense(license.getBytes(), msg);
	}

	private static void logLicense(byte[] license, String msg)
	{
		StringBuffer sb = new StringBuffer(msg);

		if(license != null)
		{
			sb.append(license.length).append(" bytes");
		}
		else
		{
			sb.append("null");
		}

		HLogger.info(sb.toString());
	}

	/**
	 * Check for a saved license. Returns the license.
	 * @param keyword Remote Content ID
	 * @return A byte array of data
	 */
	public static byte[] readLicense(String keyword)
	{
		byte[] license = null;
		// Files hold the high-bit-flipped form written by saveLicense, so the bytes are flipped
		// back before validation.
		license = rot128(FileUtils.readFileBytes(getUrlForKeyword(keyword)));

		logLicense(license, "Read license from disk: ");

		if (license != null)
		{
			// A stored license that fails validation is deleted, so later reads return null until
			// a new one is saved.
			if (authenticator.checkLicense(license, keyword) == false)
			{
				HLogger.info("LicenseManager.readLicense() - license authentication check failed -- deleting license.");
				deleteLicense(keyword); 
				license = null;
			}
		}

		return license;
	}

	/**
	 * Check for a saved license, and delete it based on the keyword.
	 * 
	 * @param keyword Remote Content ID
	 */
	public static void deleteLicense(String keyword)
	{
		HLogger.info("LicenseManager.deleteLicense( " + keyword + ")");
		deleteFile(getUrlForKeyword(keyword));
	}

    /**
     * Delete the license cache.  Just go in and delete everything we're using.
     */
    public static void deleteLicenseCache()
    {
		// This is the same directory getUrlForKeyword builds into, so this clears the files saved
		// for every keyword.
		String licenseDir = LicenseManager.context.getPlatformAdapter().getFileProvider().getFile(".").getPath() + LICENSE_DIR;
		
    	HLogger.info("LicenseManager.deleteLicenseCache()");
    	FileUtils.deleteFilesInDir(licenseDir);
    }
    
	/**
	 * Write a license out to disk.
	 * @param keyword
	 * @param license
	 */
	public static void saveLicense(String keyword, byte[] license)
	{
		saveLicense(keyword, null, license);
	}

	/**
	 * Write a license out to disk.  Also saves under the remote content ID.
	 * @param keyword
	 * @param rcid
	 * @param license
	 */
	public static void saveLicense(String keyword, String rcid, byte[] license)
	{
		String fileRoot = LicenseManager.context.getPlatformAdapter().getFileProvider().getFile(".").getPath();

		// Creates the /vzl/ directory before writing; the empty array adds no subdirectories.
		initialize(fileRoot, new String[0]);

		String url = getUrlForKeyword(keyword);
		// With a null rcid this path is still built, but it is written only when rcid is non-empty
		// and not the text "null".
		String url2 = getUrlForKeyword(rcid);
		HLogger.info("LicenseManager.saveLicense() - saving license for '" + keyword + "'");

		// A null or empty license writes nothing and leaves any existing file in place.
		if (license != null && license.length != 0)
		{
			// Stored with the high bit flipped; readLicense undoes this.
			FileUtils.writeToFile(url, rot128(license), false);

			if (rcid != null && rcid.length() > 0 && !rcid.equals("null"))
			{
				HLogger.info(" Also saving for ID " + rcid);
				FileUtils.writeToFile(url2, rot128(license), false);
			}
		}
		else
		{
			HLogger.warn("Received empty license, aborting");
		}
	}

	// just to make logging a little prettier
	static class ProxyShim
		{
		protected String bytesToString(byte[] array)
			{
			StringBuffer sb = new StringBuffer("byte[" + array.length + "]={");
			for (int i = 0; i < array.length; i++)
				{
				int b = array[i];
				sb.append(Integer.toHexString(b & 0xFF).toUpperCase());
				}
			sb.append("}");

			return sb.toString();
			}
		}
}
