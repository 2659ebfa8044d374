/*
 * Holds a postal address and serializes it as a JSON object string whose keys are the capitalized
 * field names, such as Address1 and CountryCode.
 */
package de.briredex.ife.bc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdressModel {
	public String address1;

	public String address2;

	public String city;

	public String postcode;

	public String country;

	public String countryCode;

	/**
	 * Each put has its own try block, so a failure on one key still lets the remaining keys be
	 * written; org.json leaves out a key whose value is null.
	 */
	public String serialize() {
		JSONObject object = new JSONObject();
		try {
			object.put("Address1", this.address1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			object.put("Address2", this.address2);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			object.put("City", this.city);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			object.put("Postcode", this.postcode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			object.put("Country", this.country);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			object.put("CountryCode", this.countryCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return object.toString();
	}
}
