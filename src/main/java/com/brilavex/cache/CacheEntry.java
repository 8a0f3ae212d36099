/*
 * A cache record holding one payload, bytes, ints or an object, with an id, type, creation and
 * last-access times and an estimated size that the constructors, setObject and decode recompute.
 * It implements Persistent by writing the header fields and the byte payload; int and object
 * payloads are not written, so a decoded entry carries only bytes.
 */
package com.brilavex.cache;

import com.brilavex.common.utils.Persistent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CacheEntry implements Persistent {
    private int version;
    private int type;
    private long created;
    private long accessed;
    private Object object;
    private long objectSize;
    private String id;
    private byte[] data;
    private int[] intData;
    private long size;

    public static final int VERSION = 1;

    public CacheEntry(int type, String id, byte[] data, long created) {
        this.id = id;
        this.data = data;
        this.created = created;
        // A new entry counts as accessed at creation, so LRU ordering and age expiry start from
        // the same time.
        this.accessed = created;
        this.type = type;
        this.version = VERSION;

        updateSize();
    }

    public CacheEntry(int type, String id, byte[] data) {
        this(type, id, data, System.currentTimeMillis());
    }

    public CacheEntry(int type, String id, int[] data, long created) {
        this.id = id;
        this.intData = data;
        this.created = created;
        this.accessed = created;
        this.type = type;
        this.version = VERSION;

        updateSize();
    }

    public CacheEntry(int type, String id, int[] data) {
        this(type, id, data, System.currentTimeMillis());
    }

    /**
     * Empty entry with type 0 and no id, sized 28, which decode can fill.
     */
    public CacheEntry() {
        this(0, null, (byte[]) null);
    }

    public byte[] getData() {
        return data;
    }

    public int[] getInts() {
        return intData;
    }

    public String getID() {
        return id;
    }

    public int getDataVersion() {
        return version;
    }

    public int getType() {
        return type;
    }

    public long getCreated() {
        return created;
    }

    public long getAccessed() {
        return accessed;
    }

    public void setAccessed(long accessed) {
        this.accessed = accessed;
    }

    public void clearData() {
        data = null;
        intData = null;
        object = null;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object obj, long objectSize) {
        this.object = obj;
        this.objectSize = objectSize;
        updateSize();
    }

    public long getSize() {
        return size;
    }

    // updates our size estimation
    private void updateSize() {
        // Only one payload is counted, the object first, then bytes, then ints at 4 bytes each:
        // 100 ints with id "img" give 400 + 3 + 28 = 431.
        if (object != null) {
            size = objectSize;
        } else if (data != null) {
            size = data.length;
        } else if (intData != null) {
            size = intData.length * 4;
        } else {
            size = 0;
        }
        
        // adds the id bytes plus a fixed 28 bytes for the entry's own fields; class overhead is not counted
        size += (id == null ? 0 : id.getBytes().length) + 28;
    }

    public void decode(DataInputStream dis) throws IOException {
        // Reads fields in the order encode writes them; the length prefix sizes the byte array,
        // and readFully throws EOFException on a short stream.
        version = dis.readInt();
        type = dis.readInt();
        created = dis.readLong();
        accessed = dis.readLong();
        id = dis.readUTF();

        int numBytes = dis.readInt();
        data = new byte[numBytes];
        dis.readFully(data);

        updateSize();
    }

    public void encode(DataOutputStream dos) throws IOException {
        dos.writeInt(version);
        dos.writeInt(type);
        dos.writeLong(created);
        dos.writeLong(accessed);
        dos.writeUTF(id);

        // A null byte payload is written with length 0, so it decodes as an empty array rather
        // than null.
        byte[] bytes = data == null ? new byte[0] : data;
        dos.writeInt(bytes.length);
        dos.write(bytes, 0, bytes.length);
    }

}
