/*
 * Holds a key and a value as two public strings.
 */
package de.briredex.ife.bc.model;

public class KeyValuePair {
	public String Key;
	public String Value;
	
	@Override
	public String toString()
	{
		// Values are not escaped, and null prints as "null" inside the quotes.
		return "{\"Key\":\""+Key+"\", \"Value\":\""+Value+"\"}";
	}
}
