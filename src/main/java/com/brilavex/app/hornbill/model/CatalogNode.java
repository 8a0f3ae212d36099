/*
 * Abstract base for nodes of the catalog tree, holding a name, a title, an ID and a loaded flag
 * and encoding those four in a fixed order. Subclasses report their kind through getType; Category
 * writes that code before each child so its decode can choose the class to rebuild.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.common.graphics.GFactory;
import com.brilavex.common.graphics.GImage;
import com.brilavex.common.utils.Persistent;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.utils.hornbill.IDFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class CatalogNode implements Persistent
{
    /**
     * Node type codes returned by getType and written ahead of each child by Category;
     * Category.decode rebuilds only codes 1, 2 and 100.
     */
    public static final int     TYPE_TESTING    = 100;

    public static final int     TYPE_CATEGORY   = 1;
    public static final int     TYPE_CONTENT    = 2;
    public static final int     TYPE_PREVIEW    = 3;
    public static final int     TYPE_SEARCH     = 4;
    public static final int     TYPE_PURCHASED  = 5;
    public static final int     TYPE_INSTALLED  = 6;
    public static final int     TYPE_HISTORY    = 7;
    public static final int     TYPE_ROOT       = 8;

    public static final String  SHARED_SECRET_PART_3    = "<SHARED_SECRET_PART_3>";

    protected String name;
    protected String title;
    protected Persistent id;
    protected boolean loaded;

    protected CatalogNode()
    {
        name = "";
        title = "";
    }

    /**
     * Shallow copy: the new node shares the very same id object as the source.
     */
    public CatalogNode(CatalogNode copy)
    {
        this.name = copy.name;
        this.title = copy.title;
        this.id = copy.id;
        this.loaded = copy.loaded;
    }

    public abstract int getType();

    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }

    public Persistent getId() { return id; }
    public void setId(Persistent id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { if (name != null) this.name = name; }

    public String getTitle()
    {
        return title;
    }

    /**
     * Null is ignored here and in setName, so name and title never become null and encode's
     * writeUTF calls cannot fail on them.
     */
    public void setTitle(String title)
    {
        if (title != null) {
            this.title = title;
        }
    }

    private GImage loadImage(String name)
    {
        try {
            return GFactory.createImage(getClass().getResourceAsStream(name));
        }
        catch (IOException ioe) {
            HLogger.error("Failed to load image " + name, ioe);
            return null;
        }
    }

    public void encode(DataOutputStream dos) throws IOException
    {
        dos.writeUTF(name);
        dos.writeUTF(title);
        // The ID goes through IDFactory rather than writeUTF, so decode must read it with
        // IDFactory.decodeID at the same position.
        IDFactory.encode(id, dos);
        dos.writeBoolean(loaded);
    }

    public void decode(DataInputStream dis) throws IOException
    {
        name = dis.readUTF();
        title = dis.readUTF();
        id = IDFactory.decodeID(dis);
        loaded = dis.readBoolean();
    }
}
