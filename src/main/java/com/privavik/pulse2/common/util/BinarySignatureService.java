/*
 * Turns a byte array into its MD5 fingerprint as text, so binaries can be compared by a short
 * string.
 */
package com.privavik.pulse2.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BinarySignatureService {

	private BinarySignatureService() {
	}

	/**
	 * MD5 digest of the data as 32 lower-case hex digits.
	 */
	public static String calculateHexedMD5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder(32);
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// The high nibble goes first and the mask drops sign extension: byte 0xA5 (-91)
				// gives (b >> 4) & 0xf = 10 and b & 0xf = 5, so "a5".
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}
}
