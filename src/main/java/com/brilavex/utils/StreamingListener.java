package com.brilavex.utils;

/**
 * Interface for listening to the progress of a streaming media file
 *
 */
public interface StreamingListener {
	
	/**
	 * status codes passed to update, from 0 to 5.
	 */
	public static final int TYPE_BUFFERING                 = 0;
	public static final int TYPE_BUFFER_UPDATE             = 1;
	public static final int TYPE_FINISHED_DOWNLOAD         = 2;
	public static final int TYPE_BUFFER_READY_TO_PLAY      = 3; 
	public static final int TYPE_READY_TO_START            = 4;
	public static final int TYPE_NETWORK_ERROR             = 5; 
	
	
	/**
	 * status takes one of the TYPE_ codes above; related and data accompany that update.
	 */
	public boolean update(int status, Object related, Object data);

}
