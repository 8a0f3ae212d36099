package com.brilavex.app.hornbill;

/**
 * This class holds information about the user that is used by the UI.
 */
public class UserInfo {

    /**
     * Shared across the app; false until setLoggedIn(true) is called.
     */
    private static boolean loggedIn = false;

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
    }
}
