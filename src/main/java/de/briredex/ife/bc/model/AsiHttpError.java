/*
 * Carries an HTTP error code and message; toString logs both at debug level but returns Object's
 * default string.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

public class AsiHttpError {
	public String message;
    public int code;
	
	public AsiHttpError(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	@Override
	public String toString() {
		L.d(String.format("response error with %d code and message: %s",code,message));
		
		return super.toString();
	}
}
