package com.brilavex.common.utils;

/** The listener used when installing an application bundle */
public interface InstallListener {

    /** Indicates we've starting the install */
    public static final int STAGE_STARTING = 0;
    /** Indicaes we're downloading the appliation descriptor */
    public static final int STAGE_DOWNLOADING_DESCRIPTOR = 1;
    /** Indicaes we're downloading the application bundle */
    public static final int STAGE_DOWNLOADING_APP = 2;
    /** Indicaes we're downloading the application rights */
    public static final int STAGE_DOWNLOADING_RIGHTS = 3;
    /** Indicaes we're initalising */
    public static final int STAGE_INSTALLING = 4;
    /** Indicaes we're notifing the server of a successful installation */
    public static final int STAGE_NOTIFYING = 5;
    /** Indicaes we're complete and happy. The application has been installed. */
    public static final int STAGE_COMPLETE = 6;


    /**
     * Indicates that the installation is starting
     * @param stage the stage we're beginning
     */
    public void starting(int stage);

    /**
     * Indicates that the installer has made some progress
     * @param percentComplete the percentage complete for this stage
     */
    public void progress(int percentComplete);

    /**
     * Indicates that the installer has encountered an error
     * @param e the error to indicate
     */
    public void error(Throwable e);

    /**
     * Indicates that the installer has completed installing
     * the application.
     */
    public void complete();
}
