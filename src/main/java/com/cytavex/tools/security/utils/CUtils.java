/*
 * Static crypto helpers over the JDK's MessageDigest and Cipher. Digests go through digest and
 * toHex to become lower-case hex. The file encrypt and decrypt methods share one layout, in which
 * a null IV means the file's first 16 bytes hold a random IV. The generic crypt builds its
 * transformation from three parts. The file and CTR helpers report failure as null or false, while
 * the generic encode and decode let exceptions through.
 */
package com.cytavex.tools.security.utils;

import com.cytavex.tools.data.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, encryption and the root check of the security layer, in plain Java in place of the
 * helpers of the native security library. Files are AES/CBC/PKCS5Padding; without an IV a random
 * one is written before the data.
 */
public final class CUtils {

	private static final String HSS_HASH_ALGORITHM = "SHA-256";

	private static final String FILE_TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	/**
	 * Only the existence of a file named su is tested. Nothing is run or read.
	 */
	private static final String[] SU_DIRS = { "/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/",
			"/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" };

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private CUtils() {
	}

	/**
	 * @return true when an su binary is found in one of the places where rooting tools put it
	 */
	public static boolean nCR() {
		for (String dir : SU_DIRS) {
			if (new File(dir, "su").exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the MD5 of the file as lower-case hex, or null when it cannot be read
	 */
	public static String nMS(String filePath) {
		// Declared outside the try so that finally can close the stream even when a read fails
		// part way.
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(filePath);
			// Reads in 8 KB chunks, so a large file is hashed without loading it whole.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				md.update(buffer, 0, count);
			}
			return toHex(md.digest());
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * @return the raw MD5 digest of data
	 */
	public static byte[] nMSRaw(byte[] data) {
		return digest("MD5", data);
	}

	public static String hssHash(String data) {
		return toHex(hssHashRaw(data));
	}

	public static String hssHash(byte[] data) {
		return toHex(digest(HSS_HASH_ALGORITHM, data));
	}

	/**
	 * @return the 32-byte digest of the string's bytes
	 */
	public static byte[] hssHashRaw(String data) {
		// getBytes uses the platform's default charset, so the same text gives the same digest
		// only where that charset matches.
		return digest(HSS_HASH_ALGORITHM, data.getBytes());
	}

	/**
	 * AES-CTR; the same call encrypts and decrypts.
	 * @return the transformed bytes, or null when the key or IV is not valid
	 */
	public static byte[] nDBCTR(byte[] key, byte[] iv, byte[] input) {
		try {
			// CTR turns AES into a keystream that is XORed with the input, which is why
			// DECRYPT_MODE also encrypts. The key must be 16, 24 or 32 bytes long and the IV 16
			// bytes.
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(input);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the digest of data with the named algorithm, as lower-case hex
	 */
	public static String hash(byte[] data, String algorithm) {
		return toHex(digest(algorithm, data));
	}

	/**
	 * Reads a file written by {@link #encodeBytesToFileNative}.
	 * @param iv the IV it was written with, or null when it was written with a random one
	 * @return the plain data, or null when the file is missing or cannot be decrypted with key
	 */
	public static byte[] decodeFileNative(byte[] key, byte[] iv, String path) {
		try {
			byte[] data = FileUtils.getFile(path);
			int offset = 0;
			if (iv == null) {
				// Without a given IV, the first 16 bytes are the IV and decryption starts at
				// offset 16. A file shorter than 16 bytes gives a negative length, which throws
				// and ends as null.
				iv = Arrays.copyOf(data, IV_LENGTH);
				offset = IV_LENGTH;
			}
			Cipher cipher = Cipher.getInstance(FILE_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			// A wrong key normally fails the padding check here, and the catch turns that into
			// null.
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Encrypts data with key into the file at path, replacing it.
	 * @param iv the IV to use, or null for a random one stored at the start of the file
	 * @return false when the data could not be encrypted or written
	 */
	public static boolean encodeBytesToFileNative(byte[] key, byte[] iv, byte[] data, String path) {
		try {
			byte[] storedIv = null;
			if (iv == null) {
				// The same array is also kept in storedIv so that it can be written in front of
				// the ciphertext. An IV given by the caller is not stored.
				iv = storedIv = new byte[IV_LENGTH];
				new SecureRandom().nextBytes(iv);
			}
			Cipher cipher = Cipher.getInstance(FILE_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			// PKCS5 padding rounds up to the next 16-byte block: 20 bytes of data give 32, and 16
			// bytes also give 32.
			byte[] encrypted = cipher.doFinal(data);
			if (storedIv != null) {
				// The layout is IV first, then ciphertext, for example 16 + 32 = 48 bytes for 20
				// bytes of data. decodeFileNative relies on this order.
				byte[] withIv = new byte[storedIv.length + encrypted.length];
				System.arraycopy(storedIv, 0, withIv, 0, storedIv.length);
				System.arraycopy(encrypted, 0, withIv, storedIv.length, encrypted.length);
				encrypted = withIv;
			}
			FileUtils.saveFile(path, encrypted);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decrypts data with algorithm/mode/padding (e.g. RSA/ECB/PKCS1Padding).
	 * @param iv null when the mode takes none
	 */
	public static byte[] decodeBytes(String algorithm, String mode, String padding, Key key, byte[] iv, byte[] data) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, algorithm, mode, padding, key, iv, data);
	}

	/**
	 * Encrypts data with algorithm/mode/padding (e.g. RSA/ECB/PKCS1Padding).
	 * @param iv null when the mode takes none
	 */
	public static byte[] encodeBytes(String algorithm, String mode, String padding, Key key, byte[] iv, byte[] data) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, algorithm, mode, padding, key, iv, data);
	}

	private static byte[] crypt(int opmode, String algorithm, String mode, String padding, Key key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding);
		// Initialising without an IV suits modes such as ECB and keys such as RSA. A CBC cipher
		// initialised this way for encryption picks its own IV, which the caller never receives.
		if (iv != null) {
			cipher.init(opmode, key, new IvParameterSpec(iv));
		} else {
			cipher.init(opmode, key);
		}
		return cipher.doFinal(data);
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			// The checked exception becomes an unchecked one, so an unknown algorithm name passed
			// to hash throws IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0x0F undoes sign extension. For example, the byte 0xAB is -85, shifts
			// to -6 and masks to 10, which gives "ab".
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

}
