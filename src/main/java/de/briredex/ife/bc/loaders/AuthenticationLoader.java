/*
 * Fetches device authentication data over HTTP on a background thread and writes it into the
 * client state reached through FE. The constructor picks the URL: a plain one, or a personalised
 * one built from two keys, which also marks the request as personalised. loadInBackground runs the
 * GET and stores the status in code. Only a 200 reply is passed to handleResponse, which parses a
 * JSON Properties array of Key/Value pairs and copies the authentication flag, message, client id,
 * token and passenger details into FE. Other statuses and caught exceptions are reported through
 * BaseLoader's message setters and yield null.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AuthenticationModel;
import de.briredex.ife.bc.model.EPDModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This loader authenticates devices requests new params such as token,
 * clientid
 */
@Deprecated
public class AuthenticationLoader extends BaseLoader<AuthenticationModel> {

    protected static final String TAG = "AuthenticationLoader";
    private String URL;
    /**
     * Set only by the two-key constructor; when true, handleResponse returns null without storing
     * the flag, message or token unless the reply carries a parseable EPD entry.
     */
    public boolean isPersonilizedRequest = false;

    public AuthenticationLoader(Context context) {
        super(context);
        URL = UrlManager.I.getNoSeatAuthUrl();
    }

    public AuthenticationLoader(Context context, String nameKey, String idkey) {
        super(context);
        URL = UrlManager.I.getNoSeatAuthUrlWithPersonalisation(nameKey, idkey);
        isPersonilizedRequest = true;
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh background load on every start request rather than delivering an earlier
        // result.
        forceLoad();
    }

    @Override
    public AuthenticationModel loadInBackground() {
        L.d(TAG, "AuthenticationLoader.loadInBackground");

        // INITALIZE CLIENT AND HTTPGET
        DefaultHttpClient client = AsiHttpRequestManager.getClient();
        HttpResponse response = null;
        // Network failures and an unusable URL are recorded but not rethrown, leaving response
        // null so the method falls through to return null.
        try {
            response = client.execute(new HttpGet(URL));

        } catch (ClientProtocolException e) {
            setExceptionMessage(e);
        } catch (IOException e) {
            setExceptionMessage(e);
        } catch (IllegalArgumentException e) {
            setExceptionMessage(e);
        }

        // HANDLE RESPONSE
        if (null != response) {
            // The status is stored in the inherited code field before any message setter runs, so
            // the error logs built by BaseLoader include it.
            this.code = response.getStatusLine().getStatusCode();
            switch (code) {
                case 200:
                    try {
                        // Any failure while reading or parsing the body is logged and ends in the
                        // break, so the caller receives null.
                        return handleResponse(response.getEntity());
                    } catch (IllegalStateException e) {
                        setExceptionMessage(e);
                    } catch (IOException e) {
                        setExceptionMessage(e);
                    } catch (JSONException e) {
                        setExceptionMessage(e);
                    } catch (Exception e) {
                        setExceptionMessage(e);
                    }
                    break;
                case 401:
                    setErrorMessage(TAG, "Oops! We need new authentication cause we get " + code + " in AuthenticationLoader.");
                    // A 401 also broadcasts that authentication must be requested again; the
                    // loader itself still returns null.
                    getContext().sendBroadcast(new Intent(
                                    FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID)
                    );
                    break;
                case 403:
                case 404:
                    setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + code + " in AuthenticationLoader.");
                    break;
                default:
                    setErrorMessage(TAG, "Oops! Something went wrong in AuthenticationLoader. StatusCode is: " + code);
                    break;
            }
        }
        return null;
    }

    /**
     * HANDLE RESPONSE, MANAGE HTTPENTITY
     *
     * @param entity
     * @throws JSONException, IOException
     */
    private AuthenticationModel handleResponse(final HttpEntity entity)
            throws JSONException, IOException {

        if (entity != null) {

            JSONObject json = new JSONObject();

            // READ STREAM AND STRING
            InputStream instream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Each line is re-terminated with a newline; a read error stops reading but keeps the
            // text read so far, which is still handed to the JSON parser.
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                L.w(TAG, e.getMessage());
            } finally {
                try {
                    instream.close();
                } catch (IOException e) {
                    L.w(TAG, e.getMessage());
                }
            }

            // A body that is not valid JSON or lacks a Properties array throws JSONException,
            // which loadInBackground catches and logs.
            String ret = sb.toString();

            // CREATE JSONOBJECT, CLOSE STREAM
            json = new JSONObject(ret);
            instream.close();

            String message = null;
            Boolean IsAuthenticated = false;
            String secureToken = null;
            JSONObject epdObject = null;

            // Properties
            JSONArray properties = json.getJSONArray("Properties");
            // Entries are matched by Key and unknown keys are skipped; a repeated key overwrites
            // the earlier value. ClientID is written to FE at once, even if the method later
            // returns null.
            for (int i = 0; i < properties.length(); i++) {
                JSONObject proObj = properties.getJSONObject(i);

                if (proObj.opt("Key").equals("IsAuthenticated")) {
                    // ISAUTHENTICATED
                    IsAuthenticated = proObj.getBoolean("Value");

                } else if (proObj.opt("Key").equals("Message")) {
                    // MESSAGE
                    message = proObj.getString("Value");

                } else if (proObj.opt("Key").equals("ClientID")) {
                    // CLIENTID
                    FE.setClientId(proObj.getString("Value"));

                } else if (proObj.opt("Key").equals("SecureToken")) {
                    // SECURETOKEN
                    // URL-encode the token, but keep "==" and "/" unencoded
                    secureToken = URLEncoder.encode(proObj.getString("Value"), "UTF-8")
                            .replace("%3D%3D", "==") // URLEncoder.encode() turns "==" into "%3D%3D"
                            .replace("%2F", "/"); // URLEncoder.encode() turns "/" into "%2F"
                    // For example a/b+c== becomes a/b%2Bc==: only slashes and a double equals sign
                    // are restored, so + and a single = stay percent-encoded.
                    L.d(TAG, "secure token received and encoded");
                } else if (proObj.opt("Key").equals("EPD")) {
                    // The EPD value is itself a JSON string; if it cannot be parsed, epdObject
                    // stays null as if the entry were absent.
                    try {
                        epdObject = new JSONObject(proObj.getString("Value"));
                    } catch (Exception e) {
                        epdObject = null;
                    }
                }
            }

            // For personalised requests without passenger data nothing below runs, so the
            // authenticated flag, message and token in FE keep their previous values.
            if (isPersonilizedRequest && epdObject == null) {
                return null;
            }

            // BUILD APPMODEL OBJECT
            FE.setAuthenticated(IsAuthenticated);
            FE.client().message = message;
            FE.setToken(secureToken);
            // Missing EPD fields become empty strings through optString, not null; without EPD
            // data the existing EPD model in FE is left as it was.
            if (epdObject != null) {
                FE.client().EPD = new EPDModel();
                FE.client().EPD.Name = epdObject.optString("Name");
                FE.client().EPD.Surname = epdObject.optString("Surname");
                FE.client().EPD.Seatnumber = epdObject.optString("Seatnumber");
                FE.client().EPD.RecordLocator = epdObject.optString("RecordLocator");
                FE.client().EPD.FQTV = epdObject.optString("FQTV");
                FE.client().EPD.SSR = epdObject.optString("SSR");
            }

            L.d(TAG, "seatnumber: " + FE.clientId() + " isPersonilised: " + FE.client().isPersonalized());

            // Returns the model FE.client() yields, whose fields were filled in above.
            return FE.client();
        }

        // A response without an entity yields null.
        return null;
    }

}
