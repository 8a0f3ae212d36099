/*
 * Holds one advertisement's id, image URL, action, title and display time, and reads or writes
 * them as one binary record through the Persistent encode/decode pair. Equality and hashing use
 * only id, imageURL and action, so two ads that differ only in title or display time compare
 * equal.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Advertisement implements Persistent
{
    private final static int VERSION = 1;

    private String  id;
    private String  imageURL;
    private String  action;
    private String  title;
    private long    displayTime;

    /**
     * Strings start empty rather than null because DataOutputStream.writeUTF throws
     * NullPointerException on null, so encode works even before any setter runs; displayTime
     * defaults to 0.
     */
    public Advertisement()
    {
        id = "";
        imageURL = "";
        action = "";
        title = "";
    }

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }

    public long getDisplayTime() { return displayTime; }
    public void setDisplayTime(long millis) { displayTime = millis; }

    public String getId() { return id; }
    public void setId(String clu) { this.id = clu; }

    public String getImageURL() { return imageURL; }
    public void setImageURL(String text) { this.imageURL = text; }

    public String getTitle() { return title; }
    public void setTitle(String text) { this.title = text; }

    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        else if (getClass() != obj.getClass()) {
            return false;
        }

        final Advertisement other = (Advertisement)obj;

        // Each field matches when both sides are the same reference (including both null) or
        // equals agrees; title and displayTime are left out, matching hashCode.
        return (id == other.id || (id != null && id.equals(other.id)) )
                && (imageURL == other.imageURL || (imageURL != null && imageURL.equals(other.imageURL)) )
                && (action == other.action || (action != null && action.equals(other.action)) );
    }

    public int hashCode()
    {
        int hash = 7;
        hash = 97 * hash + (id != null ? id.hashCode() : 0);
        hash = 97 * hash + (imageURL != null ? imageURL.hashCode() : 0);
        hash = 97 * hash + (action != null ? action.hashCode() : 0);

        return hash;
    }

    //-------------------------------------------------------------------------
    // Persistent interface implementation
    //-------------------------------------------------------------------------
    
    public void encode(DataOutputStream dos) throws IOException {
        // The version record goes first and the fields follow in a fixed order, which decode must
        // read back in exactly the same sequence.
        Utils.writeVersion(this, dos);
        dos.writeUTF(id);
        dos.writeUTF(imageURL);
        dos.writeUTF(action);
        dos.writeUTF(title);
        dos.writeLong(displayTime);
    }

    public void decode(DataInputStream dis) throws IOException {
        Utils.verifyVersion(this, dis);
        id = dis.readUTF();
        imageURL = dis.readUTF();
        action = dis.readUTF();
        title = dis.readUTF();
        displayTime = dis.readLong();
    }

    public int getDataVersion() {
        return VERSION;
    }
}
