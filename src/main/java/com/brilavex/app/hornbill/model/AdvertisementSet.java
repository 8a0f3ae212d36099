/*
 * Groups advertisements under a name, a version number and a display index, and persists the group
 * as one record followed by each ad's own encoding. Unlike Advertisement it writes no separate
 * version marker: the version field is plain data written as an int, and it is also what
 * getDataVersion returns. reset puts every field back to the values the constructor leaves.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.common.utils.Persistent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AdvertisementSet implements Persistent
{
    private String          name;
    private int             version;
    private Vector          ads;

    private int displayIndex;
    
    public AdvertisementSet()
    {
        ads = new Vector();

        version = -1;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getDataVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public void addAd(Advertisement ad) { ads.addElement(ad); }
    public Vector getAds() { return ads; }

    public int getDisplayIndex() { return displayIndex; }
    public void setDisplayIndex(int i) { this.displayIndex = i; }

    public void reset()
    {
        ads.removeAllElements();
        version = -1;
        name = null;
        displayIndex = 0;
    }

    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        else if (getClass() != obj.getClass()) {
            return false;
        }

        final AdvertisementSet other = (AdvertisementSet)obj;

        // The ad lists are compared element by element through Vector.equals, which relies on
        // Advertisement.equals; displayIndex plays no part in equality.
        return (name == other.name || (name != null && name.equals(other.name)) )
                && version == other.version
                && (ads == other.ads || (ads != null && ads.equals(other.ads)) );
    }

    public int hashCode()
    {
        int hash = 7;
        hash = 17 * hash + (name != null ? name.hashCode() : 0);
        hash = 17 * hash + version;
        hash = 17 * hash + (ads != null ? ads.hashCode() : 0);

        return hash;
    }

    //-------------------------------------------------------------------------
    // Persistent interface implementation
    //-------------------------------------------------------------------------

    public void encode(DataOutputStream dos) throws IOException
    {
        // name has no default, so it must be set before encoding, since writeUTF throws
        // NullPointerException on the null left by construction or reset.
        dos.writeUTF(name);
        dos.writeInt(version);
        dos.writeInt(displayIndex);

        // The ad count comes before the ads so decode knows how many Advertisement records to
        // read.
        int len = ads.size();
        dos.writeInt(len);

        for (int i=0; i<len; i++) {
            Advertisement ad = (Advertisement)ads.elementAt(i);
            ad.encode(dos);
        }
    }

    public void decode(DataInputStream dis) throws IOException
    {
        name = dis.readUTF();
        version = dis.readInt();
        displayIndex = dis.readInt();

        int len = dis.readInt();

        // Decoded ads are appended after any the vector already holds; reset empties it.
        for (int i=0; i<len; i++) {
            Advertisement ad = new Advertisement();
            ad.decode(dis);
            
            ads.addElement(ad);
        }
    }
}
