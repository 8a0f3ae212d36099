package com.brilavex.platform.rim;

import com.brilavex.common.logger.Logger;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.EventHandler;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeManager;
import com.brilavex.common.utils.J2MEPlatformAdapter;

import net.rim.device.api.ui.MenuItem;

/**
 * MenuItem type.  This is effectively a nub class.
 *
 */
public class BlackberryMenuItem extends MenuItem {
    /** Event sent when this menu item is run. */
    private Event event;

    /** Event handler to notify of menu items being run. */
    private final static EventHandler sender = new MenuItemEventHandler("BlackberryMenuItem");
    /** Inner class for sending events for menu items being run. */
    private static class MenuItemEventHandler extends Node {
        /**
         * Sets the name field inherited from Node.
         */
        public MenuItemEventHandler(String name) { this.name = name; }
    }

    /**
     * Ordinal and priority go straight to MenuItem, which uses them for placement and default
     * selection.
     */
    public BlackberryMenuItem(String title, Event e, int ordinal, int priority) {
        super(title, ordinal, priority);
        this.event = e;
    }

    /**
     * Returns the event associated with this menu item.
     */
    public Event getEvent() { return event; }

    /**
     * Runs when the user picks this item.
     */
    public void run() {
        Logger.info("Running blackberry menu item.");
        // see if our node handles the event
        boolean success = NodeManager.sendEvent(event, sender);

        // fall back to default handling
        if (!success) {
            // "Exit" and "Close" are only honored when no node handled them. Other unhandled
            // events are dropped.
            if ("Exit".equals(event.getType()) || "Close".equals(event.getType()))
                J2MEPlatformAdapter.getInstance().exitApp();
        }
        Logger.info("Item was run.");
    }

}
