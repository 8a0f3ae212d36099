package com.brilavex.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 over the bytes given to update; digest returns the 20-byte hash and starts anew.
 */
public class ShaOneBytes {
	private final MessageDigest sha;

	public ShaOneBytes() {
		try {
			sha = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-1 unavailable");
		}
	}

	public void update(byte[] data, int offset, int length) {
		sha.update(data, offset, length);
	}

	public byte[] digest() {
		return sha.digest();
	}
}
