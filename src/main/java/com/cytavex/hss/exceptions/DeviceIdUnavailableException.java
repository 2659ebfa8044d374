/*
 * Checked exception with a fixed message, so callers must catch or declare an unreadable device
 * id.
 */
package com.cytavex.hss.exceptions;

/**
 * Thrown when the device id cannot be read (its status is neither 0 nor 1).
 */
public class DeviceIdUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceIdUnavailableException() {
		super("Device id unavailable");
	}
}
