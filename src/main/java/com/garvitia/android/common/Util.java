/*
 * Computes the hex MD5 digest of a string.
 */
package com.garvitia.android.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	/**
	 * MD5 of the UTF-8 bytes of aText, as lower-case hex.
	 */
	public static String MD5(String aText){
		try {
			StringBuilder iHex = new StringBuilder();
			for(byte b : MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8))){
				// %02x pads each byte to two digits, so 0x0a gives 0a and 0xff gives ff, and the
				// 16-byte digest becomes 32 characters.
				iHex.append(String.format("%02x", b));
			}
			return iHex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5, so this only wraps a case that should not occur.
			throw new IllegalStateException(e);
		}
	}
}
