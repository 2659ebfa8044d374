/*
 * Static conversions between bytes and hex text, plus formatting of a hex hash as a grouped id;
 * each method returns null for null input.
 */
package com.cytavex.hss.utils;

import java.util.Locale;

/**
 * Hex helpers of the HSS library.
 */
public final class HSSUtils {

	/**
	 * Lower case digits indexed by nibble value, so getHexString always produces lower case.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private HSSUtils() {
	}

	/**
	 * Formats a hex hash as a UUID: its first 32 hex digits, lower case, grouped 8-4-4-4-12.
	 * A shorter hash is returned in lower case, ungrouped.
	 * @param hexHash the hash in hex notation
	 * @return the formatted id, or null for a null hash
	 */
	public static String formatEUUID(String hexHash) {
		if (hexHash == null) {
			return null;
		}
		// Locale.US keeps the case mapping independent of the device locale; the input is not
		// checked to be hex. Example: the 40 digits "0123456789ABCDEF0123456789ABCDEF01234567"
		// give "01234567-89ab-cdef-0123-456789abcdef", and the last 8 digits are dropped.
		String hex = hexHash.toLowerCase(Locale.US);
		if (hex.length() < 32) {
			return hex;
		}
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20, 32);
	}

	/**
	 * Decodes a hex string (two digits per byte, either case).
	 * @param hex the hex string
	 * @return the bytes, or null for a null string
	 * @throws IllegalArgumentException if the string has an odd length or a non-hex digit
	 */
	public static byte[] parseHexString(String hex) {
		if (hex == null) {
			return null;
		}
		int len = hex.length();
		if (len % 2 != 0) {
			throw new IllegalArgumentException("hex string has an odd length");
		}
		byte[] out = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int hi = Character.digit(hex.charAt(i), 16);
			int lo = Character.digit(hex.charAt(i + 1), 16);
			// Character.digit returns -1 for a character that is not a hex digit. Example: "0aFF"
			// gives {0x0a, (byte) 0xff}, and an empty string gives an empty array.
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex string");
			}
			out[i / 2] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Encodes bytes as lower case hex, two digits per byte.
	 * @param data the bytes
	 * @return the hex string, or null for null data
	 */
	public static String getHexString(byte[] data) {
		if (data == null) {
			return null;
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask drops the sign bits that >> copies from a negative byte: -1 shifts to -1
			// and masks to 15, so the byte is written as "ff".
			out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[data[i] & 0x0f];
		}
		return new String(out);
	}
}
