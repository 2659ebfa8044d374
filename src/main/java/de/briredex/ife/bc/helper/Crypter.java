/*
 * The single constant keeps the key text and decodes it lazily into mPublicKey on the first
 * encryption. encryptData and reset share that field under the constant's lock; generateSHA256
 * uses no state and takes no lock. Checked crypto and charset exceptions are rethrown as
 * IllegalStateException, so callers handle no checked exceptions.
 */
package de.briredex.ife.bc.helper;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Protects card data before it is sent to the portal: RSA encryption of the card token with the
 * portal's public key, and SHA-256 hashes of card numbers.
 */
public enum Crypter {
	RSA;

	/** The same RSA transformation as CryptoManager.encodeBytesAsymetric. */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String CHARSET = "UTF-8";

	/**
	 * The portal's RSA public key (X.509 SubjectPublicKeyInfo, Base64). The portal keeps the
	 * private half to read the CCToken.
	 */
	private static final String PUBLIC_KEY =
			"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnd/RUNo0JR2AMOeAXK7t68vFd6mbzfNE" +
			"ybxHJHVQorFmy0Yhnq/HpRkyWEqogZ3uywwQjHyzoWourho5jqREiLnpx7AjVVpIXV1WoICrGztH" +
			"6KL2ouflYR5Mw/CImi7g7SwASGPbdtob6Jpa4JdUOGD5gCOlBh83JxNMI0+DPV7I8nBKX11GLkhf" +
			"3Kq4cUZKOmD1Ckr95rA2pd8t2arm3ybuvaWV6KohqHPGXaLX9bnmrlQCGtnekVjdsydzA4AQ6rf9" +
			"SwP8zxUh1fkpLcR2R/iuAuCfmFvQJRUK7oVruOGpqGRwqE8z8eSL32nr0QAJNckxNPKDwd1HZVrQ" +
			"dccV8wIDAQAB";

	/**
	 * Null until getPublicKey() first runs and again after reset(); only the synchronized methods
	 * reach it.
	 */
	private PublicKey mPublicKey;

	/**
	 * data encrypted with the portal's public key, Base64 without line breaks. A failure is
	 * thrown with the cipher's message (e.g. "input too large for RSA cipher").
	 */
	public synchronized String encryptData(String data) {
		try {
			// A new Cipher on every call, so no cipher state carries over between encryptions.
			// With PKCS#1 v1.5 padding the UTF-8 input must be at least 11 bytes shorter than the
			// key's modulus; longer data fails in doFinal.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
			// NO_WRAP leaves out the line breaks that Base64.DEFAULT inserts every 76 characters.
			return Base64.encodeToString(cipher.doFinal(data.getBytes(CHARSET)), Base64.NO_WRAP);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The SHA-256 hash of data (UTF-8) as lower-case hex.
	 */
	public String generateSHA256(String data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(CHARSET));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so each byte prints
				// as exactly two digits ("ff") and the 32-byte hash gives 64 characters.
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Drops the loaded key; the next encryption loads it again.
	 */
	public synchronized void reset() {
		mPublicKey = null;
	}

	private PublicKey getPublicKey() throws GeneralSecurityException {
		if (mPublicKey == null) {
			// A key text that cannot be decoded or parsed surfaces as the IllegalStateException
			// thrown from encryptData.
			byte[] encoded = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
			mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		}
		return mPublicKey;
	}
}
