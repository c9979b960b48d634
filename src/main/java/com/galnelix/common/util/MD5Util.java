/*
 * Hashes a string with MD5 and writes the digest as hex text.
 */
package com.galnelix.common.util;

import java.security.MessageDigest;

public class MD5Util {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String getMD5String(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// The mask drops the sign bits a negative byte carries after the shift: byte 0xA7
			// (-89) gives 'a' then '7'.
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
