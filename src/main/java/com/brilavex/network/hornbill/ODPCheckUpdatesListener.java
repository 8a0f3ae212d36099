package com.brilavex.network.hornbill;

import java.util.Vector;

/**
 * Receives names and descriptions of packages newer than those checked.
 */
public interface ODPCheckUpdatesListener extends ODPListener {
	/**
	 * passed the packages that are newer than the packages passed in
	 */
	void updatesChecked(Vector names, Vector descriptions);
}
