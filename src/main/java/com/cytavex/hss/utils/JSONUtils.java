/*
 * Builds an org.json object from a Java map, one key per entry.
 */
package com.cytavex.hss.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * JSON helpers of the HSS library.
 */
public final class JSONUtils {

	private JSONUtils() {
	}

	/**
	 * Converts a map to a JSON object; nested maps and collections are converted too.
	 * @param map the map
	 * @return the JSON object
	 * @throws JSONException if a value cannot be put in JSON (a NaN or infinite number)
	 */
	public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// JSONObject.wrap turns maps, collections and arrays into JSONObject and JSONArray
			// values, so nesting carries over; a null map throws NullPointerException at entrySet.
			json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
		}
		return json;
	}
}
