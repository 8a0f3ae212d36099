package com.brilavex.platform.rim;

import com.brilavex.common.app.AppState;
import com.brilavex.common.logger.Logger;

import java.util.Vector;

import net.rim.device.api.system.Application;
import net.rim.device.api.ui.Screen;
import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.ui.component.Menu;

/**
 * Wrapper for a menu on Blackberry platforms.
 */
public class BlackberryMenu {
    /** Mutex for accessing menu resources. */
    public static Object menuMutex = new Object();

    /** Currently active menu. */
    public static Menu menu;

    /** Counter indicating whether menu construction is currently in progress. */
    private static volatile int critical = 0;

    /** List of menu items in this menu. */
    private Vector menuItems;

    /**
     * Constructor.
     *
     * @param menuItems List of menu items to appear on this menu.
     */
    public BlackberryMenu(Vector menuItems) {
        this.menuItems = menuItems;
    }

    /**
     * Fills the active screen's menu with this menu's items and shows it.
     */
    public void activateMenu() {
        // The try only covers queuing the Runnable. Exceptions thrown inside run() on the event
        // thread are not caught here.
        try {
            Application.getApplication().invokeLater(new Runnable() { public void run() {
                // This check is unlocked, so a build already in progress is skipped cheaply. The
                // count taken under the lock below is the real guard.
                if (critical > 0) return;

                //make sure we don't spawn multiple instances of this process
                synchronized (menuMutex) {
                    critical++;
                    // Any entrant after the first returns here while still holding an increment.
                    if (critical > 1) return;

                    // see what the active screen is at that point of time so as to get the menu for it
                    Screen s = UiApplication.getUiApplication().getActiveScreen();

                    if (s == null) { critical = 0; return; }

                    // get the menu and populate it with this menu's items
                    Menu menu = s.getMenu(0);
                    // The menu is published statically so other code can reach the currently
                    // active menu.
                    BlackberryMenu.menu = menu;
                    // get rid of everything
                    menu.deleteAll();

                    if (menuItems.size() > 0) {
                        // Every element must be a BlackberryMenuItem, or the cast throws
                        // ClassCastException.
                        for (int x = 0; x < menuItems.size(); x++) menu.add((BlackberryMenuItem)menuItems.elementAt(x));
                    }

                    // make a new thread so that we're not interfering with the normal flow of the event thread
                    new Thread() { public void run() {
                        // The 1 ms sleep lets the event thread move on before the repaint.
                        try { Thread.sleep(1); } catch (InterruptedException e) { }
                        // paint the active screen so that the screen doesn't still look like it did before the menu became active
                        UiApplication.getUiApplication().getActiveScreen().doPaint();
                        AppState.repaint();
                    }}.start();
                }
                // The menu is shown outside the lock. Resetting critical afterward lets the next
                // activation proceed.
                menu.show();
                critical = 0;
            }});
        }
        catch (Exception e) {
            Logger.error("activatemenu: "+e.getMessage());
            e.printStackTrace();
        }
    }

}
