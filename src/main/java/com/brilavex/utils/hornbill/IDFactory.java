package com.brilavex.utils.hornbill;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IDFactory {
	public static final char TYPE_ALU = 1;
	public static final char TYPE_CDS = 2;
	public static final char TYPE_LOCAL = 3;
	
	public static final Persistent STATE_TESTING = new LocalID("STATE_TESTING");
	public static final Persistent STATE_CONTENT = new LocalID("STATE_CONTENT");
	public static final Persistent STATE_CATEGORY = new LocalID("STATE_CATEGORY");
	public static final Persistent STATE_BOOKMARKS = new LocalID("STATE_BOOKMARKS");
	public static final Persistent STATE_SETTINGS = new LocalID("STATE_SETTINGS");
	public static final Persistent STATE_HELP = new LocalID("STATE_HELP");
	
	public static boolean isRoot(Persistent id){
		boolean retVal = false;
		if(id instanceof IDPair){
			retVal = 
				((IDPair)id).getID().equals("VCAST Home Page") ||
				(((IDPair)id).getID().equals("0") && ((IDPair)id).getType() == IDFactory.TYPE_ALU) ||
				(((IDPair)id).getID().equals("1") && ((IDPair)id).getType() == 0);
		} else if(id instanceof PersistentInt){
			retVal = ((PersistentInt)id).intValue() == 0;
		}
		return retVal;
	}
	
	public static Persistent getALUId(String serial, int typeStart, int typeEnd){
		String stype = serial.substring(typeStart, typeEnd);
		String id = serial.substring(typeEnd + 1, serial.length());
		byte type = Byte.parseByte(stype);
		return new IDPair(type,id);
	}
	public static Persistent getCDSId(String[] split, int id_pos){
		int id = Integer.parseInt(split[id_pos]);
		return new PersistentInt(id);
	}
	
	public static Persistent getID(String serial){
		Persistent aluId = null;
		Logger.info("Serial is" + serial);
		int underscorePos, slashPos;
		String[] split;
		if(HornbillApplication.getServerType() == HornbillApplication.ALU_ODP){
			if(serial.charAt(1) == '/'){
				underscorePos = serial.indexOf('_');
				slashPos = serial.indexOf('/');
				aluId = getALUId(serial, slashPos + 1, underscorePos);
			} else {
				underscorePos = serial.indexOf('_');
				if(underscorePos != -1){
					aluId = getALUId(serial, 0, underscorePos);
				} else {
					// Should give an exception here
					aluId = new IDPair((byte) 10, serial);
				}
			}
		} else {
			split = Utils.tokenize(serial, '/');
			if(serial.charAt(1) == '/'){
				aluId = getCDSId(split, 1);
			} else {
				aluId = getCDSId(split, 0);
			}
		}
		return aluId;
	}
	public static String getIDString(Persistent id){
		String aluId = "";
		
		if(id instanceof PersistentInt){
			aluId = "\u0002/" + ((PersistentInt)id).intValue();
		} else if(id instanceof IDPair){
			IDPair idPair = ((IDPair)id);
			aluId = "\u0001/" + idPair.getType() + "_" + idPair.getID();
		} 
		
		return aluId;
	}
	
	public static void encode(Persistent p, DataOutputStream dos) throws IOException {
		if (p instanceof IDPair) {
			dos.writeInt(1);
		} else if (p instanceof PersistentInt) {
			dos.writeInt(2);
		} else if (p instanceof LocalID) {
			dos.writeInt(3);
			dos.writeUTF(((LocalID)p).name);
		}
		p.encode(dos);
	}

	public static Persistent decodeID(DataInputStream dis) throws IOException {
		int type = dis.readInt();
		Persistent p = null;
		if (type == 1) {
			p = new IDPair();
		} else if (type == 2) {
			p = new PersistentInt(0);
		} else if (type == 3) {
			p = new LocalID(dis.readUTF());
		} else {
			return null;
		}
		p.decode(dis);
		return p;
	}
	
	
	private static final class LocalID implements Persistent {
		public LocalID(String s){
			name = s;
		}
		private String name;
		public boolean equals (Object o){
			return o instanceof LocalID && ((LocalID)o).name.equals(name);
		}
		public int getDataVersion() {
			return 0;
		}
		public void encode(DataOutputStream dos) throws IOException {}
		public void decode(DataInputStream dis) throws IOException {}
	}
}
