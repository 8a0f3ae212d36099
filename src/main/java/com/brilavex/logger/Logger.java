package com.brilavex.logger;

import com.brilavex.microedition.rms.RecordStore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to log information, warning, and error messages to System.out and either a RecordStore or
 * an in-memory table of Vectors. Every message is written to System.out.
 * <br// >
 * Logging to RecordStore is done at a per-record level. Rather than attempting to append to a single
 * record, a new record is created for each line of logging output. Obviously, this should be used sparingly.
 * <br// >
 * Logging into memory keeps the messages in a Vector per section. {@link #getLog(String) getLog(String)} obtains
 * the messages of a section as a Vector. This should only be used during debugging; there is the potential
 * of quickly running out of memory on the device.
 * <br// >
 * There is a set of methods info(), warn(), and error(). Those messages are logged to the correct level.
 * By default, all levels are logged. Each level can be enabled or disabled separately, or all of them at once.
 */
public class Logger {

    /**
     * Section used by the overloads that take no label.
     */
    private final static String DEFAULT = "default";

    /**
     * Label of the single rolling timer; null means none is running, and starting another replaces
     * it.
     */
    protected static String activeTimer = null;

    // Whether the information, warning, and error log entires themselves should be sent to the log
    protected static boolean info = true;
    protected static boolean warning = true;
    protected static boolean error = true;

    // Whether the log should be sent to the RecordStore or not
    protected static boolean logToRMS = false;

    // RecordStore properties for opening the record store
    protected static String recordName = "logger";
    protected static String vendorName = null;
    protected static String suiteName = null;
    protected static boolean isPublic = true;
    protected static boolean isWritable = true;

    // The table of Vectors containing all log entries in lines (for easy outputing) in the in-memory log, keyed by section
    protected static Hashtable logSections = new Hashtable();
    /**
     * Applies per section, including the "" section; zero or any negative value means no limit.
     */
    protected static int maxLogLines = -1;

    /**
     * Shared line number prefixed to every in-memory line; it is only increased in memory mode and
     * is never reset, not even by clearLog.
     */
    protected static int linesAdded = 0;

    // The Hashtable containing each timing in the system, keyed by the name. Name overlap lets the most recent timing win.
    protected static Hashtable timings = new Hashtable();


    /**
     * Protected constructor.
     */
    protected Logger() {
        // Intentionally empty
    }


    /**
     * Returns {@code true} if the logger logs informational log entries, and {@code false} otherwise. This method is
     * meant to be used to be used to help determine if log string output should be obtained or constructed. Then, calling the
     * info( ... ) version of the Logger makes sense.
     *
     * @return {@code true} if the logger logs informational log entries, and {@code false} otherwise
     */
    public static boolean isLogInfo() {
        return info;
    }


    /**
     * Returns {@code true} if the logger logs warning log entries, and {@code false} otherwise. This method is
     * meant to be used to be used to help determine if log string output should be obtained or constructed. Then, calling the
     * warn( ... ) version of the Logger makes sense.
     *
     * @return {@code true} if the logger logs warning log entries, and {@code false} otherwise
     */
    public static boolean isLogWarning() {
        return warning;
    }


    /**
     * Returns {@code true} if the logger logs error log entries, and {@code false} otherwise. This method is
     * meant to be used to be used to help determine if log string output should be obtained or constructed. Then, calling the
     * error( ... ) version of the Logger makes sense.
     *
     * @return {@code true} if the logger logs error log entries, and {@code false} otherwise
     */
    public static boolean isLogError() {
        return error;
    }


    /**
     * Returns {@code true} if the logger logs any of information, warning, or error log entries, and {@code false} otherwise.
     *
     * @return {@code true} if any level is logged, and {@code false} otherwise
     */
    public static boolean isLogging() {
        return info || warning || error;
    }


    /**
     * Sets the logger to log information {@code true}, or not {@code false}. Note that if the log is not logging information
     * "info()" messages, they are ignored.
     *
     * @param     log     {@code true} if information messages should be logged. Disregard any "info()" messages otherwise
     */
    public static void setLogInfo(final boolean log) {
        info = log;
    }


    /**
     * Sets the logger to log warnings {@code true}, or not {@code false}. Note that if the log is not logging warnings
     * "warn()" messages, they are ignored.
     *
     * @param     log     {@code true} if warning messages should be logged. Disregard any "warn()" messages otherwise
     */
    public static void setLogWarning(final boolean log) {
        warning = log;
    }


    /**
     * Sets the logger to log errors {@code true}, or not {@code false}. Note that if the log is not logging errors
     * "error()" messages, they are ignored.
     *
     * @param     log     {@code true} errors messages should be logged. Disregard any "error()" messages otherwise
     */
    public static void setLogError(final boolean log) {
        error = log;
    }


    /**
     * Sets the logger to log {@code true}, or not {@code false}. Note that if the log is not logging the "info()",
     * "warn()" or "error()" messages, they are ignored. Turning logging off also drops the in-memory log.
     *
     * @param     log     {@code true} if any message are should be logged. Disregard any "info()", "warn()" or "error()" messages otherwise
     */
    public static void setLogging(final boolean log) {
        info = log;
        warning = log;
        error = log;

        // Turning logging back on starts with an empty table; lines dropped by turning it off are
        // not restored.
        if(logSections == null && log) {
            logSections = new Hashtable();
        }

        if(!log) {
            // getLog, getAllLogs and getLogSections read logSections directly, so in memory mode
            // they need it to be non-null.
            logSections = null;
        }
    }


    /**
     * Sets the maximum number of entries in the in-memory log. Note that this does nothing if the in-memory log is not
     * being used (if logging is only occurring to System.out or the RecordStore).
     *
     * @param     max     The maximum number of entries in the log at any given time
     */
    public static void setMaxLogLines(final int max) {
        maxLogLines = max;
    }


    /**
     * Indicates if the log should be written to the RecordStore or not. This does not have an effect on System.out; any information that was ever
     * written to System.out will still be written.
     *
     * @param     rms     {@code true} if the log should be written to the RecordStore, and {@code false} to use only an in-memory Vector
     */
    public static void setWriteToRMS(final boolean rms) {
        logToRMS = rms;

        if(rms) {
            // Switching to the RecordStore discards every in-memory line; switching back starts an
            // empty table.
            logSections = null;
        }

        // Set up the in-memory table if needed.
        if(logSections == null && !rms) {
            logSections = new Hashtable();
        }
    }


    /**
     * Assigns the recordName and properties of the RecordStore.
     *
     * @param record     base name of the record store
     * @param vendor     vendor name
     * @param suite      suite name
     * @param aPublic    whether the record store is shared with other suites
     * @param aWritable  whether other suites may write to the record store
     */
    public static void setRmsProperties(final String record, final String vendor, final String suite, final boolean aPublic, final boolean aWritable) {
        // A null record name turns RecordStore logging into a no-op: logToRMS returns false and
        // loadLogFromRMS returns null.
        Logger.recordName = record;
        Logger.vendorName = vendor;
        Logger.suiteName = suite;
        Logger.isPublic = aPublic;
        Logger.isWritable = aWritable;
    }


    /**
     * Obtains an Enumeration of the labeled keys in the logSections table
     * @return Enumeration of keys in logSections Hashtable
     */
    public static Enumeration getLogSections() {
        // Needs logSections to be non-null, so this is only valid in memory mode while logging is
        // on.
        return logSections.keys();
    }


    /**
     * Obtains the Vector holding all of the log entries as Strings according to the indicated section.
     * The caller may then just output this data.
     * <br// >
     * If logging to RMS, all of the data is read from the RecordStore and repackaged into the Vector return value.
     * This can be expensive.
     *
     * @param label     the section to obtain
     * @return     The Vector of String lines ready for logging
     */
    public static Vector getLog(final String label) {
        // In RecordStore mode the section is the store named recordName + label; in memory mode an
        // unknown label gives null.
        return (logToRMS ? loadLogFromRMS(label) : (Vector)logSections.get(label));
    }


    /**
     * Shortcut for getLog("") as the section "" holds every logged line.
     *
     * @return     The Vector of String lines ready for logging
     */
    public static Vector getAllLogs() {
        // The "" section only collects every line in memory mode; in RecordStore mode this reads
        // the store named by recordName alone.
        return getLog("");
    }


    /**
     * Clears the logging data of the given section.
     *
     * @param label
     */
    public static void clearLog(final String label) {
        // In RecordStore mode the whole store for the section is deleted.
        if(logToRMS) {
            clearLogFromRMS(label);
        } else {
            if(logSections != null) {
                final Vector logLines = (Vector)logSections.get(label);

                if(logLines != null) {
                    // Just clears out the elements
                    logLines.removeAllElements();
                }
            }
        }
    }


    /**
     * Loads the logging data and returns a Vector with all of the entries in String format so that they could just
     * be displayed as-is.
     *
     * @param label
     * @return     Vector of Strings with each String representing one line of the log, or null if there are none
     */
    public static Vector loadLogFromRMS(final String label) {
        // Returns null when recordName is null, when the store cannot be opened, or when no record
        // could be read.
        Vector ret = null;

        if(recordName != null) {
            // Open the existing record store with the proper record name; it is not created if missing
            RecordStore recordStore = null;
            ret = new Vector();

            try {
                if(vendorName == null || suiteName == null) {
                    recordStore = RecordStore.openRecordStore(recordName + label, false);
                } else {
                    recordStore = RecordStore.openRecordStore(recordName + label, false);
                }

                // Pull all records out (batching isn't allowed, so loop over each record)
                final int numRecords = recordStore.getNumRecords();

                // Every id from 0 to numRecords inclusive is tried; an id that cannot be read
                // leaves data null and is skipped.
                for(int i = 0; i <= numRecords; i++) {
                    byte[] data = null;

                    try {
                        data = recordStore.getRecord(i);
                    } catch(final Exception re) {	}

                    // Records that could not be read are skipped
                    if(data != null) {
                        // Decoded with the platform default charset, the same one getBytes() used
                        // when the record was written.
                        ret.addElement(new String(data));
                    }
                }
            } catch(final Exception e) {
                // On failure ret is still an empty Vector, which becomes null below.
                System.out.println("Can't open record store: " + recordName);
                e.printStackTrace();
            }

            // Clean up internally

            if(recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch(final Exception re) {	}
            }

            // An empty result is reported as null, so callers must check for null rather than for
            // size zero.
            if(ret.size() == 0) {
                ret = null;
            }
        }

        return ret;
    }


    /**
     * Clears the logging data. Returns {@code true} if successful, and {@code false} otherwise.
     *
     * @param label
     * @return     {@code true} if successful in clearing the log, and {@code false} otherwise
     */
    public static boolean clearLogFromRMS(final String label) {
        boolean ret = false;

        try {
            // Any exception here, whatever its cause, is reported as false.
            RecordStore.deleteRecordStore(recordName + label);

            ret = true;
        } catch(final Exception e) {
            ret = false;
        }

        return ret;
    }


    /**
     * Logs a single line to the record store; adds a single record.
     *
     * @param     label     The section to log to
     * @param     toAdd     The string line to log
     * @return    true if successful
     */
    public static boolean logToRMS(final String label, final String toAdd) {
        boolean ret = false;

        // Nothing is written when no record name is set, and the result stays false.
        if(recordName == null) {
            // Not much to do
        } else {
            RecordStore recordStore = null;

            // A null line is not stored and the result stays false.
            if(toAdd != null) {
                try {
                    // Auth mode 1 shares the store with other suites, 0 keeps it private
                    recordStore = RecordStore.openRecordStore(recordName + label, true, (isPublic ? 1 : 0), isWritable);
                    final byte[] data = toAdd.getBytes();
                    RecordStore.addRecord(data, 0, data.length);

                    // Only reached when the open and the add both completed without throwing.
                    ret = true;
                } catch(final Exception e) {	}
            }

            if(recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch(final Exception re) {	}
            }
        }

        return ret;
    }


    /**
     * Logs to a specific section within the table of logs
     * @param label
     * @param toAdd
     */
    protected static void logTo(final String label, final String toAdd) {
        // The caller must ensure logSections is non-null; sections are created on their first
        // line.
        Vector logLines = (Vector)logSections.get(label);

        if(logLines == null) {
            logLines = new Vector();
            logSections.put(label, logLines);
        }
        // For example, the third logged line reads "3 INFO: text".
        logLines.addElement(linesAdded + " " +  toAdd);

        // Remove the oldest lines if there are too many
        while((maxLogLines > 0) && (logLines.size() > maxLogLines)) {
            logLines.removeElementAt(0);
        }
    }


    /**
     * Handles logging to the correct destination. The {@code label} is the name of the Hashtable entry in the logSections table;
     * in memory every line is also added to the "" section.
     *
     * @param label
     * @param toAdd
     */
    protected static void log(final String label, final String toAdd) {
        // Every message that passes the level check reaches System.out, whatever the destination.
        System.out.println(toAdd);

        if(logToRMS) {
            logToRMS(label, toAdd);
        } else {
            if(logSections != null) {
                // Increased once before both copies are added, so the labelled line and its ""
                // copy carry the same number.
                linesAdded++;
                logTo(label, toAdd);
                // A message logged with the label "" is therefore added to that section twice.
                logTo("", toAdd);
            }

        }
    }


    /**
     * Logs information using Logger.DEFAULT as the label
     *
     * @param     toAdd     Log message
     */
    public static void info(final String toAdd) {
        Logger.info(Logger.DEFAULT, toAdd);
    }


    /**
     * Logs information with the given label
     *
     * @param     label     Section
     * @param     toAdd     Message
     */
    public static void info(final String label, final String toAdd) {
        if(info) {
            log(label, "INFO: " + toAdd);
        }
    }


    /**
     * Logs information using Logger.DEFAULT as the label
     *
     * @param message
     * @param throwable
     */
    public static void info(final String message, final Throwable throwable) {
        Logger.info(Logger.DEFAULT, message, throwable);
    }


    /**
     * Logs information with the given label
     *
     * @param label
     * @param message
     * @param throwable
     */
    public static void info(final String label, final String message, final Throwable throwable) {
        if(info) {
            // throwable must not be null, since toString() is called on it directly; the stack
            // trace is printed only when info is on.
            log(label, "INFO: " + message + ": " + throwable + ": " + throwable.toString());
            throwable.printStackTrace();
        }
    }


    /**
     * Logs warning using Logger.DEFAULT as the label
     *
     * @param     toAdd     Log message
     */
    public static void warn(final String toAdd) {
        Logger.warn(Logger.DEFAULT, toAdd);
    }


    /**
     * Logs warning with the given label
     *
     * @param     label     Section
     * @param     toAdd     Message
     */
    public static void warn(final String label, final String toAdd) {
        if(warning) {
            log(label, "WARN: " + toAdd);
        }
    }


    /**
     * Logs warning using Logger.DEFAULT as the label
     *
     * @param message
     * @param throwable
     */
    public static void warn(final String message, final Throwable throwable) {
        Logger.warn(Logger.DEFAULT, message, throwable);
    }


    /**
     * Logs warning with the given label
     *
     * @param label
     * @param message
     * @param throwable
     */
    public static void warn(final String label, final String message, final Throwable throwable) {
        if(warning) {
            // Same rule as the info overload: throwable must not be null, since toString() is
            // called on it.
            log(label, "WARN: " + message + ": " + throwable + ": " + throwable.toString());
            throwable.printStackTrace();
        }
    }


    /**
     * Logs error using Logger.DEFAULT as the label
     *
     * @param     toAdd     Log message
     */
    public static void error(final String toAdd) {
        Logger.error(Logger.DEFAULT, toAdd);
    }


    /**
     * Logs error with the given label
     *
     * @param     label     Section
     * @param     toAdd     Message
     */
    public static void error(final String label, final String toAdd) {
        if(error) {
            log(label, "ERROR: " + toAdd);
        }
    }


    /**
     * Logs errorr using Logger.DEFAULT as the label
     *
     * @param message
     * @param throwable
     */
    public static void error(final String message, final Throwable throwable) {
        Logger.error(Logger.DEFAULT, message, throwable);
    }


    /**
     * Logs error with the given label
     *
     * @param label
     * @param message
     * @param throwable
     */
    public static void error(final String label, final String message, final Throwable throwable) {
        if(error) {
            // Same rule as the info overload: throwable must not be null, since toString() is
            // called on it.
            log(label, "ERROR: " + message + ": " + throwable + ": " + throwable.toString());
            throwable.printStackTrace();
        }
    }

    /**
     * Starts the rolling timer, an interval of time that can be marked at several checkpoints before it is stopped.
     *
     * @see #markRollingTimer(String) markRollingTimer(String)
     * @see #stopRollingTimer() stopRollingTimer()
     * @see #startTiming(String) startTiming(String)
     * @see #stopTiming(String) stopTiming(String)
     *
     * @param     label     Label for the timer
     */
    public static void startRollingTimer(final String label) {
        // A previous rolling timer is not stopped; its start time stays in timings under its own
        // label.
        activeTimer = label;
        startTiming(label);
    }


    /**
     * Marks the end of one stage in the measurement of the looping timer interval. This timer interval
     * measures an amount that is broken up into multiple pieces.
     *
     * @param     checkpointName     Name of the timer stage being marked
     */
    public static void markRollingTimer(final String checkpointName) {
        if(activeTimer != null) {
            getDuration(activeTimer);
        }
    }


    /**
     * Marks the end of the rolling timer interval
     */
    public static void stopRollingTimer() {
        if(activeTimer != null) {
            // The result is logged through info, so it is dropped while info logging is off.
            stopTiming(activeTimer);

            // Clear out the state
            activeTimer = null;
        }
    }


    /**
     * With this method, the Logger instance knows the time at which to begin recording the duration of this event
     *
     * @see #stopTiming(String) stopTiming(String)
     *
     * @param     label     The label for the interval
     */
    public static void startTiming(final String label) {
        // Reusing a label overwrites its start time, so only the latest start is measured.
        timings.put(label, new Long(System.currentTimeMillis()));
    }


    /**
     * With this method, the Logger instance can log the time discrepancy in logging "timing" label
     *
     * @see #startTiming(String) startTiming(String)
     *
     * @param     label     The label for the interval
     */
    public static void stopTiming(final String label) {
        // An unknown or already stopped label logs nothing.
        final Long oldTime = (Long)timings.get(label);

        if(oldTime != null) {
            // Get the timing
            final long duration = getDuration(label);

            // Remove the entry and log the timing
            timings.remove(label);
            // Logged in the "timing" section, for example "load: 250ms".
            info("timing", label + ": " + duration + "ms");
        }
    }


    /**
     * Computes the duration for the given Hashtable entry
     *
     * @see #startTiming(String) startTiming(String)
     *
     * @param     label     The label for the interval
     * @return    The interval (in milliseconds. 0 is returned if no entry found.
     */
    protected static long getDuration(final String label) {
        // Reading a duration never removes the entry, so it can be read repeatedly.
        final Long oldTime = (Long)timings.get(label);
        long duration = 0;

        if(oldTime != null) {
            // Get the current time
            final long now = System.currentTimeMillis();

            // Subtract from the old value
            duration = now - oldTime.longValue();
        }

        return duration;
    }
}
