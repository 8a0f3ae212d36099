package com.pelvatix.vcast.apps;

import java.util.Enumeration;

/**
 * Store of the last known device time, which keeps a clock that was set back from reviving an
 * expired license. Times are kept as decimal strings of milliseconds since the epoch.
 */
public interface DatabaseHelper
{
	/** @return every stored time, as Strings */
	Enumeration selectAll();

	/** Stores a time. @return the platform's result of the insert */
	long insert(String lastDeviceTime);

	/** Removes every stored time. */
	void deleteAll();

	/** Releases the store; it may be used again afterwards. */
	void cleanup();
}
