package com.brilavex.logger;

import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.logger.hornbill.HLogger;

/**
 * Placeholder canvas for showing the log on screen.
 */
public class BaselineLoggerCanvas extends LoggerCanvas {
	
	/**
	 * Instantiates a new {@link BaselineLoggerCanvas}.
	 * @param midlet the running application
	 */
	public BaselineLoggerCanvas(final ClockworkApplication midlet) {
	}
	
	/**
	 * Showing the log is not implemented yet; this only logs a notice.
	 */
	public static void showLog() {
		// This only writes a notice through HLogger; nothing is drawn, and the constructor keeps
		// no reference to the midlet.
		HLogger.info("showLog: NIY");
	}
}
