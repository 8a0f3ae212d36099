/*
 * Wraps an int so it can go through the same Persistent encode and decode calls as other ids, with
 * numeric ordering, equality and hashing.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.common.utils.Persistent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 
 * Class that encapsulates an int to play nice with the other Persistents
 */
public class PersistentInt implements Persistent {
	
	private Integer value;
	public PersistentInt(int value){
		this.value = new Integer(value);
	}
	public int intValue(){
		return value.intValue();
	}
	public int getDataVersion(){
		return 0;
	}
	
	/**
	 * Writes the bare 4-byte int with no version header, unlike IDPair, so decode reads exactly
	 * those 4 bytes back.
	 */
	public void encode(DataOutputStream dos) throws IOException {
		dos.writeInt((value));
	}
	
	public void decode(DataInputStream dis) throws IOException {
		value = new Integer(dis.readInt());
	}
	
	/**
	 * A null or non-PersistentInt argument yields -1, so equals is false for it.
	 */
	public int compareTo(Object another){
		int result = -1;
		if(another == null || !(another instanceof PersistentInt)){
			return result;
		} else {
			PersistentInt other = (PersistentInt)another;
			int otherVal = other.intValue();
			int myVal = this.intValue();
			if(myVal < otherVal){
				result = -1;
			} else if(myVal > otherVal){
				result = 1;
			} else {
				result = 0;
			}
		}
		return result;
	}
	
	public boolean equals(Object o){
		return compareTo(o) == 0;
	}
	public String toString(){
		return value == null ? "" : value.toString();
	}
	/**
	 * Uses the value itself, so equal values hash alike.
	 */
	public int hashCode(){
		return value.intValue();
	}
}
