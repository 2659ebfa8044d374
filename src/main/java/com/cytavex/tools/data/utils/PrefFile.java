/*
 * Key-value store kept in one JSONObject, created empty or parsed from the bytes that getData
 * produces. Every accessor is synchronized on the instance; getters answer a missing or mistyped
 * key with the given default or null, and each put first removes the key and swallows any
 * JSONException. Byte and string arrays are stored as JSON arrays.
 */
package com.cytavex.tools.data.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefFile {
	
	JSONObject preferences = null;
	
	
	public PrefFile(){
		preferences = new JSONObject();
	}
	
	public PrefFile(byte[] data) throws JSONException{
		// The bytes are decoded with the platform default charset, the same one getData encodes
		// with; input that is not a JSON object throws JSONException.
		preferences = new JSONObject(new String(data));
	}
	
	
	public synchronized String getValueString(String key){
		
		try {
			return preferences.getString(key);
		} catch (JSONException e) {
			return null;
		}
		
	}
	
	public synchronized boolean hasKey(String key){
		return preferences.has(key);
	}

	public synchronized int getValueInt(String key, int defValue){
		
		try {
			return preferences.getInt(key);
		} catch (JSONException e) {
			return defValue;
		}
		
	}
	
	public synchronized long getValueLong(String key, long defValue){
		
		try {
			return preferences.getLong(key);
		} catch (JSONException e) {
			return defValue;
		}
		
	}
	
	public synchronized boolean getValueBool(String key, boolean defValue){
		
		try {
			return preferences.getBoolean(key);
		} catch (JSONException e) {
			return defValue;
		}
		
	}

	public synchronized double getValueDouble(String key, double defValue){
		
		try {
			return preferences.getDouble(key);
		} catch (JSONException e) {
			return defValue;
		}
		
	}
	
	public synchronized void putString(String key, String value){
		preferences.remove(key);
		try {
			preferences.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	public synchronized void putInt(String key, int value){
		preferences.remove(key);
		try {
			preferences.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	public synchronized void putLong(String key, long value){
		preferences.remove(key);
		try {
			preferences.put(key, value);
		} catch (JSONException e) {
		}
	}

	public synchronized void putDouble(String key, double value){
		preferences.remove(key);
		try {
			// put rejects NaN and infinities with a JSONException; since the key was already
			// removed, it ends up absent.
			preferences.put(key, value);
		} catch (JSONException e) {
		}
	}	
	
	public synchronized void putBoolean(String key, boolean value){
		preferences.remove(key);
		try {
			preferences.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 
	 * @param key
	 * @param value
	 * save a byte array in shared preferences
	 * (saved as a JSONArray)
	 * 
	 */
	public synchronized void putByteArray(String key, byte[] value){
		// A null array throws NullPointerException in the loop below, after the old entry is
		// already gone.
		preferences.remove(key);
		List<Byte> tmp = new ArrayList<Byte>();
		for(int i=0; i<value.length; i++){
			tmp.add(value[i]);
		}
		try {
			// Each byte is stored as a signed number, so 0xFF becomes -1 and reads back as the
			// same byte.
			preferences.put(key, new JSONArray(tmp));
		} catch (JSONException e) {
		}
	}
	
	public synchronized byte[] getByteArray(String key){
		
		try {
			JSONArray jarray = preferences.getJSONArray(key);
			byte[] array = new byte[jarray.length()];
			for(int i=0; i<array.length; i++){
				// The cast keeps only the low eight bits, so a stored 300 reads back as 44.
				array[i] = (byte)jarray.getInt(i);
			}
			return array;
			
		} catch (JSONException e) {
		}
		// Reached for a missing key, a non-array value or an element that cannot be read as an
		// int.
		return null;
	}
	
	/**
	 * 
	 * @param key
	 * @param value
	 * save a string array in shared preferences
	 * (saved as a JSONArray)
	 * 
	 */
	public synchronized void putStringArray(String key, String[] value){
		preferences.remove(key);
		try {
			
			preferences.put(key, new JSONArray(Arrays.asList(value)));
		} catch (JSONException e) {
		}
	}
		
	public synchronized String[] getStringArray(String key){
		
		try {
			JSONArray jarray = preferences.getJSONArray(key);
			String[] array = new String[jarray.length()];
			for(int i=0; i<jarray.length(); i++){
				array[i] = jarray.getString(i);
			}
			return array;
			
		} catch (JSONException e) {
			e.getMessage();

		}
		return null;
	}
	
	
	public synchronized void removeValue(String key){
		preferences.remove(key);
	}
	
	
	
	
	public synchronized byte[] getData(){
		
		// Feeding these bytes to the byte-array constructor rebuilds an equivalent store.
		return preferences.toString().getBytes();
		
	}
	
	
	
	
}
