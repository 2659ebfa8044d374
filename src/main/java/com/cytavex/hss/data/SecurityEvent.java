/*
 * Serializable value carrying the integer reason of one security event.
 */
package com.cytavex.hss.data;

import java.io.Serializable;

/**
 * A security event reported to the application's HSSSecurityHandler.
 */
public class SecurityEvent implements Serializable {

	/**
	 * Fixed, so a serialized event stays readable after a rebuild as long as the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Data or crypto storage corrupted
	 */
	public static final int REASON_CORRUPTED = 3;

	/**
	 * The device is rooted
	 */
	public static final int REASON_ROOTED = 8;

	/**
	 * The server refused the application
	 */
	public static final int REASON_APP_REFUSED = 12;

	private int reason;

	/**
	 * The reason is not checked against the REASON constants; any int is kept as given.
	 */
	public SecurityEvent(int reason) {
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}

	@Override
	public String toString() {
		// For example, reason 8 gives "SecurityEvent 8".
		return "SecurityEvent " + reason;
	}
}
