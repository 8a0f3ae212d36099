package com.brilavex.utils;

/**
 * This interface allows the caller to get notified during various install phases.
 */
public interface InstallListener {

	/**
	 * Stage values run from 0 to 6 in the order they are listed here.
	 */
	public static final int STAGE_STARTING = 0;
	public static final int STAGE_DOWNLOADING_DESCRIPTOR = 1;
	public static final int STAGE_DOWNLOADING_APP = 2;
	public static final int STAGE_DOWNLOADING_RIGHTS = 3;
	public static final int STAGE_INSTALLING= 4;
	public static final int STAGE_NOTIFYING = 5;
	public static final int STAGE_COMPLETE = 6;
	
	/**
	 * Called to notify the listener that an install is starting.
	 */
	public void installStarting(int totalStages);
	
	/**
	 * Called on each progress update
	 */
	public void installProgress(int completed);
	
	/**
	 * Called if the install completed
	 */
	public void installComplete();
	
	/**
	 * Called if an error occurs during install
	 * 
	 * @param thrown Exception if there was one thrown during the installation
	 */
	public void installError(Throwable thrown);
	
}
