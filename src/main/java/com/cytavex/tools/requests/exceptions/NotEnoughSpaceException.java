/*
 * Checked exception signalling that there is not enough space; the no-argument constructor gives
 * an empty message.
 */
package com.cytavex.tools.requests.exceptions;

public class NotEnoughSpaceException extends Exception {
	
	private static final long serialVersionUID = -90501954714759843L;

	public NotEnoughSpaceException() {
		super("");
	}
	
	public NotEnoughSpaceException(String detailMessage) {
		super(detailMessage);
	}
}
