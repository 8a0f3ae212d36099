package com.brilavex.common.logger;

import com.brilavex.common.app.DeviceConfiguration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A simple logging class used for keeping track of errors and other debugging info.
 */
public class Logger {
	private static final String DEFAULT = "default";
	
	/**
	 * Memory storage is used until setStorageProvider replaces it.
	 */
	private static StorageProvider provider = new MemoryStorageProvider();
	/**
	 * These match the cacheStatus numbers in logTimedInterval: 2 for memory and disc, 1 for disc
	 * only, 0 otherwise.
	 */
	private static final int CACHE_LEVEL_NONE = 0; 
	private static final int CACHE_LEVEL_DISC = 1;
	private static final int CACHE_LEVEL_ALL = 2;
	
    
    protected static Hashtable timings = new Hashtable();
    protected static String activeTimer;
    
    /**
     * All three levels start enabled.
     */
    protected static boolean error = true, info = true, warning = true;
    
    // Comamnd parameters
    protected volatile static int currentInterval, currentID;
    
    /**
     * Discards the entries of the default log; the section is ignored.
     */
    public static void clearLog(String section) {
    	// every section maps to the default log
    	section = "default";
    	// Clears only the Vector that loadLog returns, so stored entries change only if the
    	// provider hands back its own storage.
    	Vector log = provider.loadLog(section);  
    	log.removeAllElements();
    }
    
    /**
     * Logs an error message.
     * @param msg The error message.
     */
    public static void error(String msg) {
    	error(DEFAULT, msg);
    }
    
    /**
     * Logs an error message.
     * @param section The log section or key.
     * @param msg The error message.
     */
    public static void error(String section, String msg) {
    	// every section maps to the default log
    	section = "default";
    	
		if (error) { log(section, "ERROR: " + msg); }
    }
    
    /**
     * Logs an error message and stack trace.
     * @param msg The info message.
     * @param e The exception.
     */
    public static void error(String msg, Throwable e) {
    	error(DEFAULT, msg, e);
    }
    
    /**
     * Logs an error message and stack trace.
     * @param section The log section or key.
     * @param msg The error message.
     * @param e The exception.
     */
    public static void error(String section, String msg, Throwable e) {
    	// every section maps to the default log
    	section = "default";
    	
    	if (error) { 
    		// The exception is printed twice, once through concatenation and once through
    		// toString; a null exception shows "null" both times and skips the stack trace.
    		log(section, "ERROR: " + msg + ": " + e + ": " + (e==null ? "null" : e.toString()));
    		if (e != null) {
    			e.printStackTrace();    
    		}
    	}
    }
    /**
     * @param label
     * @return
     */
    protected static long getDuration(String label) {
    	// An unknown label gives a duration of 0.
    	Long oldTime = (Long)timings.get(label);
    	long duration = 0;
    	if (oldTime != null) {
    		long now = System.currentTimeMillis();
    		duration = (now - oldTime.longValue());
    	}
		return duration;
    }
    
    /**
     * Returns the entries of the default log; the section is ignored. 
     * @param section The log section or key.
     */
    public static Vector getLog(String section) {
    	// every section maps to the default log
    	section = "default";
    	return provider.loadLog(section);
    }
    
    /**
     * Returns the log sections (or keys).
     */
    public static Enumeration getLogSections() {
    	return provider.getLogSections();
    }
    
    /**
     * Logs an info message.
     * @param msg The info message.
     */
    public static void info(String msg) {
    	info(DEFAULT, msg);
    }
    
    /**
     * Logs an info message.
     * @param section The log section or key.
     * @param msg The info message.
     */
    public static void info(String section, String msg) {
    	// every section maps to the default log
    	section = "default";
    	
		if (info) { log(section, "INFO: " + msg); }
    }

    /**
     * Logs an info message and stack trace.
     * @param msg The info message.
     * @param e The exception.
     */
    public static void info(String msg, Throwable e) {
    	info(DEFAULT, msg, e);
    }
    
    /**
     * Logs an info message and stack trace.
     * @param section The log section or key.
     * @param msg The info message.
     * @param e The exception.
     */
    public static void info(String section, String msg, Throwable e) {
    	// every section maps to the default log
    	section = "default";

    	if (info) { 
    		// The exception is dereferenced without a check, so e must not be null here; the same
    		// holds in warn.
    		log(section, "INFO: " + msg + ": " + e + ": " + e.toString());
    		e.printStackTrace();    
    	}
    }

    /**
     * @return Returns whether or not to log errors.
     */
    public static boolean isLogError() {
    	return error;
    }

    /**
     * @return Returns whether or not to log informational messages.
     */
    public static boolean isLogInfo() {
    	return info;
    }

    /**
     * @return Returns whether or not to log warnings.
     */
    public static boolean isLogWarning() {
    	return warning;
    }

    /**
     * The section argument is overwritten, so every message goes to the console and to the
     * provider twice: once under "default" and once under "".
     */
    protected static void log(String section, String msg) {
    	// every section maps to the default log
    	section = "default";

    	System.out.println(msg);
    	
        provider.log(DEFAULT, msg);
    	provider.log("", msg);
    }
    
    protected static void logTimedInterval(int interval, int id) {
    	// Keys have the form interval:id, so 3 and 7 give "3:7", the same key
    	// startTiming(int,int,boolean) stores.
    	Long oldTime = (Long)timings.get(interval + ":" + id);
    	if (oldTime != null) {
    		timings.remove(interval + ":" + id);
    		long now = System.currentTimeMillis();
    		long duration = (now - oldTime.longValue());
    		boolean memCache = DeviceConfiguration.isCacheInMemory();
    		boolean discCache = DeviceConfiguration.getCacheValidIntervalMinutes() > 0;
    		int cacheStatus = 0;
    		
    		// Disc caching counts only when the valid interval is above 0 minutes.
    		if (memCache && discCache)
    			cacheStatus = 2;
    		else if (discCache)
    			cacheStatus = 1;

    		// Then, log the timestamps
    		Logger.log("timing", System.currentTimeMillis() + 
    							":" + DeviceConfiguration.getDeviceCode() + 
    							":" + DeviceConfiguration.getAppVersion() + 
    							":" + interval + 
    							":" + id + 
    							":" + cacheStatus + 
    							":" + duration + 
    							":0");
        }
     }
    
    /**
     * @param checkpointName
     */
    public static void markRollingTimer(String checkpointName) {
    	// Reports the time since the active timer started, without restarting it, so successive
    	// checkpoints show cumulative times.
    	if (activeTimer != null) {
    		long duration = getDuration(activeTimer);
    		info("rollingTiming", "  " + activeTimer + "->" + checkpointName + ": " + duration + "ms");
    	}
    }
    
    /**
     * Sets whether or not to log errors.
     * @param error Whether or not to log errors.
     */
    public static void setLogError(boolean error) {
    	Logger.error = error;
    }
    
    /**
     * Sets whether or not to log informational messages.
     * @param info Whether or not to log informational messages.
     */
    public static void setLogInfo(boolean info) {
    	Logger.info = info;
    }
    
    /**
     * Sets whether or not to log warnings.
     * @param warning Whether or not to log warnings.
     */
    public static void setLogWarning(boolean warning) {
    	Logger.warning = warning;
    }
    
    /**
     * Sets whether or not to do logging.
     * @param log Whether or not to do logging.
     */
    public static void setLogging(boolean log) {
    	// Switches error, warning and info together; each can still be changed on its own
    	// afterwards.
    	Logger.error = log;
    	Logger.warning = log;
    	Logger.info = log;
    }
    
    /**
     * Sets the maximum number of logged messages that can be saved in each log.
     * @param num The maximum number of logged messages.
     */
    public static void setMaxLogLines(int num) {
    	provider.setMaxLogLines(num);
    }
    
    /**
     * Sets the StorageProvider used to persist log messages.
     * @param provider The provider used to persist log messages.
     */
    public static void setStorageProvider(StorageProvider provider) {
    	Logger.provider  = provider;
    }

    /**
     * @param name
     */
    public static void startRollingTimer(String name) {
    	activeTimer = name;
    	startTiming(name);
    }
    
    /**
     * Start timing on the given label.
     * @param label The key used to identify this log message.
     */
    public static void startTiming(String label) {
    	timings.put(label, new Long(System.currentTimeMillis()));
    }
    
    /**
     * Start timing on the interval
     * @param interval
     * @param id
     */
    public static void startTiming(int interval, int id) {
        // Nothing is timed unless the device configuration turns timing on, and this form always
        // uses the rolling timer.
        if (DeviceConfiguration.isLogTiming()) {
        	startTiming(interval, id, true);
        }
    }
    
    /**
     * 
     * @param interval
     */
    public static void startTiming(int interval, int id, boolean rolling) {
        if (DeviceConfiguration.isLogTiming()) {
        	if (rolling) {
            	currentInterval = interval;
            	currentID = id;
        		// Starting a rolling timer replaces the active one, and the old entry stays in
        		// timings until it is stopped by label.
        		startRollingTimer(interval + ":" + id);
        	} else {
        		startTiming(interval + ":" + id);
        	}
        }
    }
    
    public static void stopRollingTimer() {
    	if (activeTimer != null) {
    		// Logs the active timer's total as an info line and clears it, so a second call does
    		// nothing.
    		stopTiming(activeTimer);
    		activeTimer = null;
    	}
    }
    
    /**
     * Stops and logs how long this key took in milliseconds.
     * @param label The key used to identify this log message.
     */
    public static void stopTiming(String label) {
    	Long oldTime = (Long)timings.get(label);
    	if (oldTime != null) {
    		long duration = getDuration(label);
	        timings.remove(label);
	        Logger.info("timing", label + ": " + duration + "ms");
        }
     }
    
    /**
     * Stops and logs how long the interval took in milliseconds.
     * @param interval
     * @param id
     */
    public static void stopTiming(int interval, int id) {
        // This must run first: it removes the key when present, so stopTiming then finds nothing
        // and only the timing line is logged.
        logTimedInterval(interval, id);  
        stopTiming(interval + ":" + id);  
    }
    
    /**
     * Logs a warning message.
     * @param msg The warning message.
     */
    public static void warn(String msg) {
    	warn(DEFAULT, msg);
    }
    
    /**
     * Logs a warning message.
     * @param section The log section or key.
     * @param msg The warning message.
     */
    public static void warn(String section, String msg) {
    	// every section maps to the default log
    	section = "default";
    	
		if (warning) { log(section, "WARN: " + msg); }
    }

    /**
     * Logs a warning message and stack trace.
     * @param msg The warning message.
     * @param e The exception.
     */
    public static void warn(String msg, Throwable e) {
    	warn(DEFAULT, msg, e);
    }
    
    /**
     * Logs a warning message and stack trace.
     * @param section The log section or key.
     * @param msg The warning message.
     * @param e The exception.
     */
    public static void warn(String section, String msg, Throwable e) {
    	// every section maps to the default log
    	section = "default";
    	
    	if (warning) { 
    		log(section, "WARN: " + msg + ": " + e + ": " + e.toString());
    		e.printStackTrace();  
    	}
    }

    // Hide the constructor for this static class.
    protected Logger() {
    }

    /**
     * Returns the entries of the default log.
     */
    public static Vector getAllLogs() {
    	// getLog replaces the empty section with "default", so this returns the same entries as
    	// getLog.
    	return getLog("");
    }
}
