/*
 * Holds one preview of a catalog node: a persistent ID, a numeric type taken from the TYPE_
 * constants, a MIME type and a URL. It reads and writes itself on data streams through the
 * Persistent contract. Its equality and hash code are built from the ID, the type and the MIME
 * type.
 */
package com.brilavex.app.hornbill.model;

import com.brilavex.common.utils.Persistent;
import com.brilavex.utils.hornbill.IDFactory;
import com.brilavex.utils.hornbill.IDPair;
import com.brilavex.utils.hornbill.PersistentInt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A model object that represents a preview of a catalog node. A preview has an
 * ID, a type, a MIME type and a URL for retrieving the preview data.
 * 
 */
public class Preview implements Persistent {
    public final static int TYPE_NONE = 0;
    public final static int TYPE_IMAGE = 1;
    public final static int TYPE_IMAGE_STRIP = 2;
    public final static int TYPE_AUDIO = 3;

    /**
     * May be null; the encoded form records whether it is present.
     */
    private Persistent id;
    private int type;
    private String url;
    /**
     * Starts as an empty string so that encode can write it before any setter is called.
     */
    private String mimeType = "";

    public String getMimeType() {
		return mimeType;
	}
    
    public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Persistent getId() {
        return id;
    }

    public void setId(Persistent id) {
        this.id = id;
    }

    /*
     * Persistent interface begins.
     */

    public void encode(DataOutputStream dos) throws IOException {
        // A presence flag goes first, so decode knows whether an ID follows.
        dos.writeBoolean(id != null);

        if (id != null) {
            IDFactory.encode(id, dos);
        }

        // The fields are written in this order: flag, optional ID, type, MIME type. Decode reads
        // them back in the same order.
        dos.writeInt(type);
        dos.writeUTF(mimeType);
    }

    public void decode(DataInputStream dis) throws IOException {
        boolean hasID = dis.readBoolean();

        if (hasID) {
            // When the flag is false, id keeps whatever value it had before decode was called.
            id = IDFactory.decodeID(dis);
        }

        type = dis.readInt();
        mimeType = dis.readUTF();
    }

    public int getDataVersion() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Preview preview = (Preview) o;

        // IDs count as equal only when both fields point to the same object or both are null.
        if (id != preview.id)
            return false;
        if (type != preview.type)
            return false;
        if (mimeType != null ? !mimeType.equals(preview.mimeType) : preview.mimeType != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null ID contributes 0. A PersistentInt contributes its int value, and any other ID is
        // treated as an IDPair and contributes its type.
        int result = (id == null) ? 0 : (id instanceof PersistentInt) ? ((PersistentInt) id).intValue(): ((IDPair) id).getType();
        result = 31 * result + type;
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        return result;
    }
}
