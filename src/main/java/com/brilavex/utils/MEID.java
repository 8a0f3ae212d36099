package com.brilavex.utils;

import com.brilavex.logger.hornbill.HLogger;

/**
 * Holds an MEID as 14 hex digits. Accepts an optional "0x" prefix, an 18-digit decimal form, or 15
 * hex digits ending in a check digit.
 */
public class MEID
{
	private String hexMEID;
	private String decimalMEID;
	
	public MEID(String meid)
	{
		String origMeid = meid;
		
		if (meid == null)
			throw new IllegalArgumentException("Null MEID string.");
		
		if (meid.startsWith("0x"))
		{
			meid = meid.substring(2);
		}
		
		// If this MEID is in decimal form, convert it to hex.
		if (meid.length() == 18)
		{
			this.decimalMEID = meid;
			
			// The decimal form is 10 manufacturer digits then 8 serial digits. For example, a
			// serial of 00000255 becomes "ff", which is padded to "0000ff".
			long manufacturerInt = Long.parseLong(meid.substring(0, 10));
			long serialInt = Long.parseLong(meid.substring(10));
			
			String manuStr = Long.toString(manufacturerInt, 16);
			String serialStr = Long.toString(serialInt, 16);
			
			// The serial number always takes 6 hex digits.
			while (serialStr.length() < 6)
			{
				serialStr = "0" + serialStr;
			}
			
			HLogger.info("Converting decimal MEID (" + origMeid + ") to manufacturer hex: (" +
					manuStr + ") and serial hex: (" + serialStr + ")");
			meid = manuStr + serialStr;
		}
		
		// The manufacturer hex is not padded, so a converted decimal reaches 14 digits only when
		// it gives 8 hex digits. Any other length is rejected below.
		if (meid.length() == 15)
		{
			String meid15 = meid;
			meid = meid.substring(0, 14);
			HLogger.info("Stripping check byte (" + meid + "[" + meid15.charAt(14) + "]) to produce 14-digit meid: (" + 
					meid + ")");
		}
		
		if (meid.length() != 14)
			throw new IllegalArgumentException("Malformed MEID string: orig: " + origMeid + ", final: " + meid);
		
		HLogger.info("Hex MEID: " + meid);
		
		hexMEID = meid;
	}
	
	public String getSerialNumberHex()
	{
		return hexMEID.substring(8, 14);
	}
	
	public String getManufacturerCodeHex()
	{
		// This skips the first two hex digits. The decimal form below uses all eight.
		return hexMEID.substring(2, 8);
	}
	
	public String getHexMEID()
	{
		return hexMEID;
	}
	
	/**
	 * The decimal form is computed once and then cached.
	 */
	public String getDecimalMEID()
	{
		if (decimalMEID == null)
		{
			if (hexMEID == null)
				return null;

			// The decimal form encodes the full 8 hex digits ahead of the serial number.
			String manufacturerHex = hexMEID.substring(0, 8);
			String serialHex = getSerialNumberHex();

			// Convert hex to decimal.
			String manufacturerDecimal = "" + Long.parseLong(manufacturerHex, 16);
			// Six hex digits reach at most 16777215, which fits in an int and 8 decimal digits.
			String serialDecimal = "" + Integer.parseInt(serialHex, 16);

			// Pad the manufacturer code out to 10 digits with leading zeros, if necessary.
			while (manufacturerDecimal.length() < 10)
			{
				manufacturerDecimal = "0" + manufacturerDecimal;
			}

			// Now pad out the serial number to 8 digits.
			while (serialDecimal.length() < 8)
			{
				serialDecimal = "0" + serialDecimal;
			}

			decimalMEID = manufacturerDecimal + serialDecimal;
		}
		
		return decimalMEID;
	}
	
	public String getHexESN()
	{
		// First convert the hex MEID to a byte array.
		byte[] byteArray = hexStringToByteArray(hexMEID);
		ShaOneBytes sha1 = new ShaOneBytes();
		sha1.update(byteArray, 0, byteArray.length);
		byte[] digest = sha1.digest();
		
		String hexSt = byteArrayToHexString(digest);
		
		// Now get the byte digest (last 3 bytes aka 6 hex chars), and convert to a pseudo ESN.
		String lastSix = hexSt.substring(hexSt.length() - 6, hexSt.length());
		
		// Prepend 80 to mark it as a pseudo ESN
		String esn = "80" + lastSix;
		HLogger.info("Hex pESN: " + esn);
		return esn;
	}
	
	public String getDecimalESN()
	{
		// This drops the "80" prefix. For example, "80000001" gives 1, then "00000001", then
		// "12800000001".
		int esnDec = Integer.parseInt(getHexESN().substring(2), 16);
		String esnStr = "" + esnDec;
		
		// Pad with leading zeroes until it is eight characters in length.
		int esnLen = esnStr.length();
		while (esnLen < 8)
		{
			esnStr = "0" + esnStr;
			esnLen = esnStr.length();
		}

		// Now add the leading "128" because this is a pseudo ESN.
		esnStr = "128" + esnStr;
		
		HLogger.info("Decimal pESN: " + esnStr);

		return esnStr;
	}

	// Convert a string of hex characters to an array of bytes.
	public byte[] hexStringToByteArray(String hex)
	{
		// The hex length must be even, or charAt(i + 1) runs past the end.
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i + 1), 16));
		}
		return data;
	}

	public String byteArrayToHexString(byte[] bytes)
	{
		String result = "";
		for (int i = 0; i < bytes.length; i++)
		{
			// Adding 0x100 forces three hex digits, and the leading "1" is cut. For example, 0x0a
			// becomes "10a", then "0a".
			result += Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		
		return result;
	}
}
