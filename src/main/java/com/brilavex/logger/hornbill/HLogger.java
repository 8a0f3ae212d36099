/*
 * Adds file logging and interval timing on top of the base Logger. The info and error wrappers
 * forward to Logger and also hand the text to log, which appends to one file under glogs/ but
 * writes nothing until init has succeeded and lowered the level threshold. Timing calls key the
 * inherited timings map by interval and id. A rolling timer keeps its interval and id in shared
 * static fields until stopRollingTimer reports it through doLog, and depth sets the number of plus
 * signs in nested timing messages.
 */
package com.brilavex.logger.hornbill;

import com.brilavex.app.hornbill.HornbillDeviceConfiguration;
import com.brilavex.common.app.DeviceConfiguration;
import com.brilavex.common.io.File;
import com.brilavex.common.io.FileFactory;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Persistent;

import java.util.Date;

public class HLogger extends Logger {

	/**
	 * Starting threshold: it is above every severity constant, so log drops all messages until
	 * init sets the level to SEVERITY_INFO.
	 */
	public final static int NONE = 10;
	
	/**
	 * Interval codes passed to the timing methods; the value 0 also tells stopRollingTimer that no
	 * rolling timer is pending.
	 */
	public final static int INTERVAL_NONE 						= 0;
	public final static int INTERVAL_STARTUP 					= 1;
	public final static int INTERVAL_ITEM_DETAILS 				= 2;
	public final static int INTERVAL_CATALOG_BACK 				= 3;
	public final static int INTERVAL_BUY 						= 4;
	public final static int INTERVAL_ACCEPT_AOC 				= 5;
	public final static int INTERVAL_SEARCH 					= 6;
	public final static int INTERVAL_SAVE_BOOKMARK 				= 7;
	public final static int INTERVAL_HISTORY 					= 8;
	public final static int INTERVAL_MORE_CATEGORIES 			= 9;
	public final static int INTERVAL_DELETE_BOOKMARK 			= 10;
	public final static int INTERVAL_CHECK_LICENSE 				= 11;
	public final static int INTERVAL_CATEGORY 					= 12;
	public final static int INTERVAL_ACCEPT_TERMS 				= 13;
	public final static int INTERVAL_CATEGORY_UI_INTERACTION 	= 14;
	public final static int INTERVAL_PARSE_CATEGORY_DATA 		= 15;
	public final static int INTERVAL_PARSE_APPLICATION_DETAILS	= 16;

	public final static int SEVERITY_INFO = 0;
	public final static int SEVERITY_WARN = 4;
	public final static int SEVERITY_ERROR = 7;
	private static int logLevel = NONE;
	private static final String LOG_PATH = "glogs";
	/**
	 * Chosen on first use and then reused for the rest of the process.
	 */
	private static String logFilename = null;

	/**
	 * Nesting count. The three-argument startTiming raises it, and only stopTiming(String, int,
	 * Persistent) lowers it, and only when it finds a start time.
	 */
	public static int depth = 0;
	public static boolean isLogging = false;
	/**
	 * Rolling timer state, shared by every caller. A new rolling start overwrites the previous
	 * interval and id without logging them.
	 */
	private static volatile com.brilavex.common.utils.Persistent currentID;
	private static volatile int currentInterval;

	public static int getLogLevel()
	{
		return logLevel;
	}

	public static void info(String module, String text)
	{
		Logger.info(module, text);
		HLogger.log(HLogger.SEVERITY_INFO, text);
	}

	public static void info(String module, String text, Throwable t)
	{
		Logger.info(module, text, t);
		HLogger.log(HLogger.SEVERITY_INFO, text);
	}

	public static void error(String module, String text)
	{
		Logger.error(module, text);
		HLogger.log(HLogger.SEVERITY_ERROR, text);
	}

	public static void error(String module, String text, Throwable t)
	{
		Logger.error(module, text, t);
		HLogger.log(HLogger.SEVERITY_ERROR, text);
	}

	private static String getLogFilename()
	{
		// The name comes from the current millisecond clock, giving glogs/ followed by that count
		// and .txt, so every later write in the process goes to the same file.
		if (logFilename == null)
		{
			Date theDate = new Date(System.currentTimeMillis());
			logFilename = getLogPath() + theDate.getTime() + ".txt";
		}
		return logFilename;
	}

	private static String getRoot()
	{
		return "";
	}

	public static void startTiming(int interval, Persistent id) {
		// Intentionally does nothing.
	}

	public static void startTiming(int interval, Persistent id, boolean rollingTimer) {
		// depth rises even when timing logging is off. The key is the interval, a colon and the
		// id's string form, so interval 4 with a null id gives 4:null, and stop calls must rebuild
		// the same key.
		depth++;
		if (HornbillDeviceConfiguration.isLogTiming())
		{
			if (rollingTimer)
			{
				currentInterval = interval;
				currentID = id;
				startRollingTimer(interval + ":" + id);
			}
			else
			{
				startTiming(interval + ":" + id);
			}

		}
	}

	public static void stopRollingTimer()
	{
		// Zero means no rolling timer is pending, so a second call logs nothing, and a rolling
		// timer started with interval 0 is never reported here.
		if (currentInterval != 0)
		{
			doLog(currentInterval, currentID);
			currentID = null;
			currentInterval = 0;
		}
	}

	public static void stopTiming(String msg, int interval, Persistent id)
	{
		Long oldTime = (Long)timings.get(interval + ":" + id);
		// Only a start time still in the map is reported. An unknown or already stopped key does
		// nothing and leaves depth unchanged.
		if (oldTime!=null)
		{
			timings.remove(interval + ":" + id);

			long newTime = System.currentTimeMillis();
			long diff = newTime - oldTime.longValue();

			boolean isCaching = HornbillDeviceConfiguration.isCacheInMemory();
			boolean isPersistentCaching = (HornbillDeviceConfiguration.getCacheValidIntervalMinutes() > 0);

			String tabs = "";
			// Adds one plus sign per nesting level, so depth 2 prefixes the message with ++.
			for (int i = 0; i < depth; i++)
			{
				tabs = tabs + "+";
			}

			Logger.log("timing", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			Logger.log("timing", tabs + "Stopped timing " + msg + " (" + interval+ ") - Finished in " + diff + " millisecond(s)");
			Logger.log("timing", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

			depth--;
		}
	}


	public static void stopTiming(int interval, Persistent id)
	{
		// doLog removes the key before the inherited stopTiming(String) runs, so that call finds
		// no entry under it.
		doLog(interval, id);
		stopTiming(interval + ":" + id);
	}

	/**
	 * Reports the elapsed time as one colon-separated line: current time, device code, app
	 * version, interval, id, cache level, duration text and a trailing 0.
	 */
	private static void doLog(int interval, Persistent id)
	{
		Long oldTime = (Long)timings.get(interval + ":" + id);
		if (oldTime!=null)
		{
			timings.remove(interval + ":" + id);

			long newTime = System.currentTimeMillis();
			long diff = newTime - oldTime.longValue();

			boolean isCaching = HornbillDeviceConfiguration.isCacheInMemory();
			boolean isPersistentCaching = (HornbillDeviceConfiguration.getCacheValidIntervalMinutes() > 0);

			// Both in-memory caching and a positive persistent interval give 2, and a persistent
			// interval alone gives 1. Anything else stays 0, including in-memory caching on its
			// own.
			int cacheInfo = CACHE_LEVEL_NONE;

			if (isCaching && isPersistentCaching)
			{
				cacheInfo = CACHE_LEVEL_ALL;
			}

			else if (isPersistentCaching)
			{
				cacheInfo = CACHE_LEVEL_DISC;
			}

			Logger.log("timing", System.currentTimeMillis() + ":" + DeviceConfiguration.getDeviceCode() + ":" + DeviceConfiguration.getAppVersion() + ":" + interval + ":" + id + ":" + cacheInfo + ":finished in " + diff + " millisecond(s):" + 0);
		}
	}

	private static final int CACHE_LEVEL_NONE = 0;
	private static final int CACHE_LEVEL_DISC = 1;
	private static final int CACHE_LEVEL_ALL = 2;

	public static String getSharedSecretPart2() {
		return "SHARED_SECRET_PART2";
	}

	public static String getSwitchKey2() {
		return "server url ";
	}

	public static void die (String module, String text)
	{
		// The message is logged at error severity before the exception carrying module:text is
		// thrown.
		error(module, text);
		throw new RuntimeException(module + ":" + text);
	}


	private static String getLogPath() {
		return getRoot() + LOG_PATH + "/";
	}

	public static boolean isLogging() {
		return isLogging;
	}

	/**
	 * Initiates the HLogger: creates the log directory and file and enables
	 * logging. Errors are printed and otherwise ignored.
	 */
	public static void init() {
		try {
			String root = getRoot();
			String logPath = root + LOG_PATH + "/";
			FileFactory.mkdir(logPath);

			String fn = getLogFilename();
			File f = FileFactory.createFile(fn);

			byte[] buffer = ("Log start: " + f + "\n").getBytes();
			FileUtils.writeToFile(fn, buffer, false);

			// These are set only after the directory, file and header writes succeed, so a failure
			// leaves logging off and the level at NONE.
			isLogging = true;
			logLevel = SEVERITY_INFO;
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Couldn't init HLogger: " + t);
		}
	}


	/**
	 * Appends a message to the log file if logging is enabled and the
	 * severity is at least the current log level.
	 * 
	 * @param severity -
	 *            the severity of the message
	 * @param s -
	 *            the string to log
	 */
	public static synchronized void log(int severity, String s) {
		// Before init the level is NONE (10), so even SEVERITY_ERROR (7) is dropped. After init,
		// any severity of 0 or more is written.
		if (!isLogging() || severity < logLevel) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		// Each entry starts on a new line as severity: (date) text, for example 7: (date) message.
		sb.append("\r");
		sb.append("\n");
		sb.append(severity);
		sb.append(": (");
		Date theDate = new Date(System.currentTimeMillis());
		sb.append(theDate.toString());
		sb.append(") ");
		sb.append(s);


		String logText = sb.toString();
		String fn = getLogFilename();
		FileUtils.appendToFile(fn, logText);
	}

}
