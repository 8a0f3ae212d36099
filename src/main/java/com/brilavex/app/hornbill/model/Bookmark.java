/*
 * Records a saved catalog item: a locator string (clu) built from the content's ID, plus display
 * text, publisher, rating figures and a save time. setFromContent fills it from a Content node,
 * and getId and getThumbnailURL turn the locator back into an ID through IDFactory. encode and
 * decode persist every field except the thumbnail url, which is held only in memory. Two bookmarks
 * are equal when both clu and text match.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;
import com.brilavex.utils.hornbill.IDFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Bookmark implements Persistent
{
    private final static int VERSION = 2;

    /**
     * buildCLU prepends this to the ID string and getId strips it by length, so both depend on
     * this same value.
     */
    public static String     CLU_PREFIX = "vzw://id/";
    public static String     THUMB_PREFIX = "icon=";

    private String  clu;
    private String  text;
    private String  publisher;
    private String  url;
    private long    timestamp;
    private int     rating;
    private int     ratingCount;

    public Bookmark()
    {
        clu = "";
        text = "";
        publisher = "";

        rating = 0;
        ratingCount = 0;
    }

    public String getCLU() { return clu; }
    public void setCLU(String clu) { this.clu = clu; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long millis) { timestamp = millis; }

    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }

    public int getRating() { return rating; }
    public void setRating(int rating) { this.rating = rating; }

    public int getRatingCount() { return ratingCount; }
    public void setRatingCount(int ratingCount) { this.ratingCount = ratingCount; }

    /**
     * A non-empty title wins; otherwise name is used if non-null. A null name or publisher leaves
     * the previous value in place, which keeps these strings non-null for encode.
     */
    public void setFromContent(Content c)
    {
        String title = c.getTitle();

        if (title != null && title.length() > 0) {
            this.text = title;
        }
        else {
            if (c.getName() != null) {
                this.text = c.getName();
            }
        }

        if (c.getPublisher() != null) {
            this.publisher = c.getPublisher();
        }

        this.url = c.getThumbnailURL();
        this.rating = c.getRating();
        this.clu = buildCLU(c);
        // Milliseconds since the epoch.
        this.timestamp = System.currentTimeMillis();
        this.ratingCount = c.getRatingCount();
    }

    public String buildCLU(Content content)
    {
        // For example, an ID whose string form is 42 yields CLU_PREFIX followed by 42, and getId
        // reverses this.
        return CLU_PREFIX + IDFactory.getIDString(content.getId());
    }

    public Persistent getId()
    {
        if (clu != null) {
            // Drops the first CLU_PREFIX.length() characters and passes the rest to
            // IDFactory.getID, so clu must start with the prefix as buildCLU produces it.
            return IDFactory.getID(clu.substring(CLU_PREFIX.length()));
        }

        return null;
    }

    public void setThumbnailUrl(String url)
    {
        this.url = url;
    }

    public String getThumbnailURL()
    {
        // Server type 1 uses the stored thumbnail URL; others derive it from the ID
        if (HornbillApplication.getServerType() == HornbillApplication.ALU_ODP) {
            return url;
        }
        else {
            // Yields null when clu is null; otherwise THUMB_PREFIX followed by the ID's string
            // form.
            Persistent p = getId();
            return (p == null) ? null : THUMB_PREFIX + IDFactory.getIDString(p);
        }
    }

    public void encode(DataOutputStream dos) throws IOException
    {
        // Field order here must match decode exactly; url is not written, so a decoded bookmark
        // has no stored thumbnail URL.
        Utils.writeVersion(this, dos);

        dos.writeUTF(clu);
        dos.writeUTF(text);
        dos.writeLong(timestamp);
        dos.writeUTF(publisher);
        dos.writeInt(rating);
        dos.writeInt(ratingCount);
    }

    public void decode(DataInputStream dis) throws IOException
    {
        Utils.verifyVersion(this, dis);

        clu = dis.readUTF();
        text = dis.readUTF();
        timestamp = dis.readLong();
        publisher = dis.readUTF();
        rating = dis.readInt();
        ratingCount = dis.readInt();
    }

    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal bookmarks share a hash.
        int hash = 3;

        hash = 19 * hash + (clu != null ? clu.hashCode() : 0);
        hash = 19 * hash + (text != null ? text.hashCode() : 0);

        return hash;
    }

    public boolean equals(Object o)
    {
        if (o instanceof Bookmark) {
            Bookmark b = (Bookmark)o;

            if ( ( (b.clu == null && clu == null) || (b.clu != null && b.clu.equals(clu)) )
                 && ( (b.text == null && text == null) || (b.text != null && b.text.equals(text)) ) ) {
                return true;
            }
        }

        return false;
    }

    public int getDataVersion()
    {
        return VERSION;
    }
}
