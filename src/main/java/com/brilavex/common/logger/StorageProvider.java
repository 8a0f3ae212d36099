/*
 * Contract for sectioned log storage: append, load, list and clear sections, and cap line count.
 */
package com.brilavex.common.logger;

import java.util.Enumeration;
import java.util.Vector;

public interface StorageProvider {

    public void clearLog();

    public void clearLog(String logSection);

    public Enumeration getLogSections();

    public Vector loadLog(String logSection);

    public void log(String section, String string);

    public void setMaxLogLines(int maxLines);
}
