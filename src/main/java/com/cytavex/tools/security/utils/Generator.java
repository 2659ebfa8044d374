/*
 * Derives storage keys with SHA-256 and hands out random bytes and hex strings from one shared
 * SecureRandom. generateSecondKey builds on generateFirstKey, so both keys change when the package
 * name or ANDROID_ID changes.
 */
package com.cytavex.tools.security.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Keys of the encrypted storage and random data. The first key depends only on the app and the
 * device, so the config written with it can be read back on every run; the second key adds the
 * random key part kept in that config.
 */
public final class Generator {

	private static final String KEY_KEYPART = "klmno";

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * One static generator is shared by generateSecretKeyBytes and getRandomHexString.
	 */
	private static final SecureRandom random = new SecureRandom();

	private Generator() {
	}

	/**
	 * @return 32 bytes derived from the package name and the device's ANDROID_ID
	 */
	public static byte[] generateFirstKey(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A device without an ANDROID_ID hashes only the package name followed by the slash.
		return sha256((context.getPackageName() + "/" + (androidId != null ? androidId : "")).getBytes());
	}

	/**
	 * @return 32 bytes derived from the first key and the key part of metadata, or null when the
	 * metadata holds no key part
	 */
	public static byte[] generateSecondKey(Context context, HashMap<String, Object> metadata) {
		// A value that is not a String throws ClassCastException here.
		String keyPart = (String) metadata.get(KEY_KEYPART);
		if (keyPart == null) {
			return null;
		}
		byte[] firstKey = generateFirstKey(context);
		byte[] part = keyPart.getBytes();
		// The material is the 32 first-key bytes followed by the key part's bytes. For example, a
		// 10-byte part gives 42 bytes, which are hashed down to 32.
		byte[] material = new byte[firstKey.length + part.length];
		System.arraycopy(firstKey, 0, material, 0, firstKey.length);
		System.arraycopy(part, 0, material, firstKey.length, part.length);
		return sha256(material);
	}

	/**
	 * @return size random bytes
	 */
	public static byte[] generateSecretKeyBytes(int size) {
		byte[] bytes = new byte[size];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * @return a random string of length lower-case hex digits
	 */
	public static String getRandomHexString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each digit is drawn separately, so a length of 8 gives 32 random bits.
			sb.append(HEX[random.nextInt(16)]);
		}
		return sb.toString();
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
