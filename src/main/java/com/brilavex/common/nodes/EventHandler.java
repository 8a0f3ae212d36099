package com.brilavex.common.nodes;

/**
 * An <code>EventHandler</code> handles events of the types it is interested in.
 *
 * Implementations should take particular note of the return value of <code>handleEvent</code>.
 */
public interface EventHandler {
    /**
     * Handles an event.
     *
     * @param aEvent the <code>Event</code> itself
     * @param aOriginator the originator of the event, which can be used to respond, or can be <code>null</code>
     * @return typically this should be <code>true</code> if the event has been handled, and <code>false</code> if not.
     */
    public boolean handleEvent(Event aEvent, EventHandler aOriginator);
}
