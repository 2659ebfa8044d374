/*
 * Pairs an HTTP status code with a response body of any type.
 */
package de.briredex.ife.bc.model;

public class AsiHttpResponse {
	public Object response;
	public int code;
	
	public AsiHttpResponse(int code, Object response) {
		this.response = response;
		this.code = code;
	}
}
