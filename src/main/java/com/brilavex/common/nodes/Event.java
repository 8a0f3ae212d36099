/*
 * Holds one event: its type string, the handler that raised it, and a name-to-value table that
 * stays null until the first addData call, so getData(String) returns null before then. The
 * two-argument constructor copies the type into origEventStr, which setType does not change, so it
 * still holds the first type after a rename.
 */
package com.brilavex.common.nodes;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Encapsulates an event and any data associated with that event.
 */
public class Event {

    protected EventHandler source = null;
    protected String type = null;
    protected String target = null;
    protected Hashtable data = null;
    protected String origEventStr = null;

    public Event() {
    }

    public Event(String aType, EventHandler aSource) {
        source = aSource;
        type = aType;
        origEventStr = aType;
    }

    /**
     * Calls equals on type, so this throws NullPointerException after the no-argument constructor
     * until setType is called.
     */
    public boolean isType(String aType) {
        return type.equals(aType);
    }

    public String getType() {
        return type;
    }

    public EventHandler getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public Hashtable getData() {
        return data;
    }

    public String getOrigEventString() {
        return origEventStr;
    }

    public void setSource(EventHandler aSource) {
        source = aSource;
    }

    public void setType(String aType) {
        type = aType;
    }

    public Object getData(String aValue) {
        return data != null ? data.get(aValue) : null;
    }

    public void addData(String aName, Object aValue) {
        if (data == null) {
            data = new Hashtable();
        }

        data.put(aName, aValue);
    }

    /**
     * Copies each entry into this event's own table, replacing values under names it already has.
     * A null argument is skipped and leaves data untouched.
     */
    public void addData(Hashtable aDataHash) {
        if (aDataHash != null) {
            if (data == null) {
                data = new Hashtable();
            }

            Enumeration keys = aDataHash.keys();
            Object key;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                data.put(key, aDataHash.get(key));
            }
        }
    }
}
