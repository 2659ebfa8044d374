/*
 * Collects a client's salutation, names, phone and email and serializes them into a JSON object
 * string. Each key is put in its own try block, so a JSONException on one key is printed and the
 * remaining keys are still added.
 */
package de.briredex.ife.bc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientData {

    public String Salutation;
    public String FirstName;
    public String LastName;
    public String Phone;
    public String Email;

    public String serialize() {
        // Fields left null do not appear in the output, since JSONObject.put with a null value
        // removes the key.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("Salutation", Salutation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonData.put("FirstName", FirstName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonData.put("LastName", LastName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonData.put("Phone", Phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonData.put("Email", Email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  jsonData.toString();
    }
}
