/*
 * Checked exception for file input or output failures; the no-argument constructor uses an empty
 * message.
 */
package com.cytavex.tools.requests.exceptions;

public class FileIOException extends Exception {
	
	private static final long serialVersionUID = 3338828777492416076L;

	public FileIOException() {
		super("");
	}
	
	public FileIOException(String detailMessage) {
		super(detailMessage);
	}
}
