package com.brilavex.network.hornbill;

import java.util.Vector;

/**
 * icon is indexed in step with packageNames: icon[i] belongs to element i.
 */
public interface ODPGetIconsListener extends ODPListener {
	/**
	 * a parrallel set of packageNames and icons
	 */
	void iconsReceived(Vector packageNames, byte[][] icon);

}
