package com.brilavex.common.cache;

import com.brilavex.common.utils.Persistent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** This represents a single entry in the cache. */

public class CacheEntry implements Persistent {

   public static final int VERSION = 1;

   private int version;
   private int type;

   // raw data
   private byte[] data;

   // int data
   private int[] intData;

   // a java object representation of the piece of data
   private Object object;

   private long objectSize;

   private String id;

   private long created;
   private long accessed;

   private long size;

   /** Constructs a new <code>CacheEntry</code> object. */
   public CacheEntry(int type, String id, byte[] data, long timestamp) {
      this.id = id;
      this.data = data;
      created = timestamp;
      accessed = timestamp;
      this.type = type;
      // New entries always carry VERSION. decode instead keeps the version that was read.
      version = VERSION;
      updateSize();
   }

   /** Constructs a new <code>CacheEntry</code> using the current time. */
   public CacheEntry(int type, String id, byte[] data) {
      this(type, id, data, System.currentTimeMillis());
   }

   /** Constructs a new <code>CacheEntry</code> object. */
   public CacheEntry(int type, String id, int[] data, long timestamp) {
      this.id = id;
      this.intData = data;
      created = timestamp;
      accessed = timestamp;
      this.type = type;
      version = VERSION;
      updateSize();
   }

   /** Constructs a new <code>CacheEntry</code> using the current time. */
   public CacheEntry(int type, String id, int[] data) {
      this(type, id, data, System.currentTimeMillis());
   }

   /**
    * Constructs a new <code>CacheEntry</code> object. This is used for persisting
    * the object at the least.
    */
   public CacheEntry() {
      // Used as an empty shell for decode to fill in.
      this(0, null, (byte[])null);
   }

   /** Returns this entry's raw data. */
   public byte[] getData() {
      return data;
   }

   public int[] getInts() {
      return intData;
   }

   /** Returns the ID associated with this entry (probably a URL of some sort). */
   public String getID() {
      return id;
   }

   public int getDataVersion() {
      return version;
   }

   /** Returns the type of data. */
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

   /** Clears the data. */
   public void clearData() {
      // The recorded size is not recalculated here.
      data = null;
      intData = null;
      object = null;
   }

   /** Gets the object for this entry. */
   public Object getObject() {
      return object;
   }

   /** Sets the object for this entry. The total object size should include all children. */
   public void setObject(Object object, long objectSize) {
      this.object = object;
      this.objectSize = objectSize;
      updateSize();
   }

   /** Returns the total size in bytes of this CacheEntry object. */
   public long getSize() {
      return size;
   }

   /** Updates this entry's size based on its underlying data. */
   private void updateSize() {
      // An object's given size takes precedence over the byte or int data. Ints count 4 bytes
      // each.
      if (object != null) {
         size = objectSize;
      }
      else if (data != null) {
         size = data.length;
      }
      else if (intData != null) {
         size = 4 * intData.length;
      }
      else {
         size = 0;
      }

      // For example, 100 bytes of data with a 5-byte ID gives 100 + 5 + 28 = 133. getBytes uses
      // the platform default encoding.
      size += id == null ? 0 : id.getBytes().length;
      size += 28; // fixed overhead for the entry's attributes
   }

   /**
    * Implementation of the <code>Persistent</code> interface to read any
    * other data from a DataInputStream.
    *
    * @param dis  the DataInputStream to read from
    */
   public void decode(DataInputStream dis) throws IOException {
      // The field order must match encode exactly.
      version = dis.readInt();
      type = dis.readInt();
      created = dis.readLong();
      accessed = dis.readLong();
      id = dis.readUTF();

      int dataLength = dis.readInt();
      // Only byte data is read back. Int and object payloads are never persisted.
      data = new byte[dataLength];
      dis.readFully(data);

      updateSize();
   }

   /**
    * Implementation of the <code>Persistent</code> interface to write any
    * other data out to a DataOutputStream.
    *
    * @param dos  the DataOutputStream to write to
    */
   public void encode(DataOutputStream dos) throws IOException {
      dos.writeInt(version);
      dos.writeInt(type);
      dos.writeLong(created);
      dos.writeLong(accessed);
      // Requires a non-null ID. Missing byte data is written as an empty array.
      dos.writeUTF(id);
      byte[] bytes = data == null ? new byte[0] : data;
      dos.writeInt(bytes.length);
      dos.write(bytes, 0, bytes.length);
   }
}
