/*
 * Contract for a view target that ad scheduling hands images to.
 */
package com.brilavex.app.hornbill;

public interface AdDisplayer {
	public void displayAd(Object image);
}
