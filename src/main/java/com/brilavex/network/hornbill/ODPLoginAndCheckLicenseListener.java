package com.brilavex.network.hornbill;

/**
 * Success passes a download URL once entitlement is granted; failures go to error.
 */
public interface ODPLoginAndCheckLicenseListener extends ODPListener {
	/**
	 * while logging in and checking if the user is entitled to a license this returns the path
	 * to a privately curried temporary jad file.  At this point the entitlement has been
	 * granted and only the downloading of the content remains.
	 * 
	 * @param downloadURL
	 */
	void loginAndCheckLicenseComplete(String downloadURL);
}
