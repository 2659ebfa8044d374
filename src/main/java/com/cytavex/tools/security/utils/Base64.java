/*
 * Thin static wrapper over android.util.Base64 with fixed flags. Encoding never wraps lines, and
 * decoding turns IllegalArgumentException into the checked IOException.
 */
package com.cytavex.tools.security.utils;

import java.io.IOException;

/**
 * Base64 in the standard alphabet, without line breaks.
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0, source.length);
	}

	public static String encodeBytes(byte[] source, int off, int len) {
		// NO_WRAP keeps the padded output on one line. For example, 3 bytes give 4 characters and
		// 4 bytes give 8.
		return android.util.Base64.encodeToString(source, off, len, android.util.Base64.NO_WRAP);
	}

	/**
	 * Characters outside the alphabet (line breaks, spaces) are skipped.
	 * @throws IOException when the data is not valid Base64
	 */
	public static byte[] decode(byte[] source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data: " + e.getMessage());
		}
	}

	public static byte[] decode(String s) throws IOException {
		return decode(s.getBytes("US-ASCII"));
	}

}
