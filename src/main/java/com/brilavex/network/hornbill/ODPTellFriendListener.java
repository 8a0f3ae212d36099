package com.brilavex.network.hornbill;

/**
 * tellAFriendComplete receives one of the RESULT_ codes; only RESULT_OK (1) means success.
 */
public interface ODPTellFriendListener extends ODPListener {
	
	public static final int RESULT_OK = 1;
	public static final int RESULT_NO_ODP = 2;
	public static final int RESULT_NO_VZW = 3;
	public static final int RESULT_OTHER_ERROR = 4;
	
	
	/**
	 * Returns the result code (one of the ones defined in ODPTellFriendListener
	 * @param result
	 */
	void tellAFriendComplete(int result);
}
