/*
 * Holds a byte type tag and a string id, and writes and reads them as a versioned record. Equality
 * and hashing use both fields, and ordering goes by type and then by id. IDFactory writes tag 1
 * before this record and decodes into an empty instance.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IDPair implements Persistent {

	private byte type;
	private String id;

	/**
	 * Leaves type at 0 and id null until decode fills them.
	 */
	public IDPair() {
	}

	public IDPair(byte type, String id) {
		this.type = type;
		this.id = id;
	}

	public byte getType() {
		return type;
	}

	public String getID() {
		return id;
	}

	public int getDataVersion() {
		return 0;
	}

	/**
	 * The write order must match decode; writeUTF needs a non-null id.
	 */
	public void encode(DataOutputStream dos) throws IOException {
		Utils.writeVersion(this, dos);
		dos.writeByte(type);
		dos.writeUTF(id);
	}

	public void decode(DataInputStream dis) throws IOException {
		Utils.verifyVersion(this, dis);
		type = dis.readByte();
		id = dis.readUTF();
	}

	/**
	 * Type decides first, so (1,"z") sorts before (2,"a"). With equal types, a null id sorts
	 * before any non-null one. A null or non-IDPair argument gives -1.
	 */
	public int compareTo(Object another) {
		int result = -1;
		if (another != null && another instanceof IDPair) {
			// These may be null
			{
				IDPair other = (IDPair) another;
				String otherID = other.getID();
				String myID = getID();
				byte otherType = other.getType();
				byte myType = getType();
				if (otherType < myType) {
					result = 1;
				} else if (otherType > myType) {
					result = -1;
				} else if (myID == null && otherID == null) {
					result = 0;
				} else if (myID == null) {
					result = -1;
				} else if (otherID == null) {
					result = 1;
				} else {
					result = myID.compareTo(otherID);
				}
			}
		}
		return result;
	}

	public int hashCode() {
		return (type * 37) + (id == null ? 0 : id.hashCode());
	}

	public boolean equals(Object o) {
		if (!(o instanceof IDPair)) {
			return false;
		}
		return (id == null ? ((IDPair) o).id == null : id.equals(((IDPair) o).id)) && type == ((IDPair) o).type;
	}

	/**
	 * A null id prints as the type plus an underscore, e.g. "3_"; both null branches yield that
	 * form.
	 */
	public String toString() {
		if ((id == null) && (type == 0)) {
			return "0_";
		} else if ((id == null) && (type != 0)) {
			return (type) + "_";
		}
		return (type) + "_" + id;
	}
}
