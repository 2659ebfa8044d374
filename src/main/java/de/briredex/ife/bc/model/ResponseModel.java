/*
 * Holds a response code, -1 until set, along with body and error text.
 */
package de.briredex.ife.bc.model;

public class ResponseModel {
	public int responseCode = -1;
	public String responseData;
	public String error;
}
