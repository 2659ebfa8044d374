/*
 * Runs a search query and returns the list of matching ids. The request is a GET to the search URL
 * with an empty body and HIGH priority. parseNetworkResponse accepts two reply shapes in
 * Properties. Either the first property's Value is a JSON array of objects whose ID is taken, or
 * the properties themselves are the results and their Key is taken.
 */
package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest extends JsonRequest<List<String>> {

    private static final String TAG = "SearchRequest";

    /**
     * Filled by parseNetworkResponse and delivered as the success result.
     */
    private List<String> list = new ArrayList<String>();

    public SearchRequest(String query, Response.Listener<List<String>> listener, Response.ErrorListener errorListener) {

        super(Method.GET,
                UrlManager.I.getSearchUrl(query),
                "",
                listener,
                errorListener);

        setRetryPolicy(new NoRetryPolicy());

    }

    @Override
    public Request.Priority getPriority() {
        // Volley dispatches higher-priority requests first, so searches are taken before queued
        // normal-priority requests.
        return Request.Priority.HIGH;
    }

    @Override
    protected Response<List<String>> parseNetworkResponse(NetworkResponse response) {

        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

            JSONObject jsonObject = new JSONObject(json);

            L.i(TAG, jsonObject.toString(2));

            // A missing Properties array throws, and the reply becomes a ParseError.
            JSONArray jsonArray = jsonObject.getJSONArray("Properties");

            boolean success = true;

            // true when the properties themselves are the key/value result list
            boolean isKeyValueList = false;

            if (jsonArray.length() != 0) {

                L.i(TAG, jsonArray.toString(2));

                JSONObject jsonObj = jsonArray.getJSONObject(0);

                L.i(TAG, jsonObj.toString(2));

                // The first property must carry a Value. Without one, the JSONException ends the
                // parse as a ParseError.
                String ranks = jsonObj.getString("Value");

                L.i(TAG, ranks);

                try { // the first value may hold the search result array
                    // Example: a first Value holding an array of two objects with ID a and b gives
                    // the list a, b. A plain text Value cannot be parsed as an array, so every
                    // property's Key becomes a result, including that first one.
                    jsonArray = new JSONArray(ranks);

                } catch (Exception e) {
                    // value is not a JSONArray, use the properties as results
                    jsonArray = jsonObject.getJSONArray("Properties");
                    isKeyValueList = true;
                }

            }

            // With an empty Properties array the loop does nothing, and an empty list is returned
            // as success.
            for (int i = 0; i < jsonArray.length(); i++) {

                try {

                    JSONObject searchInfoJson = jsonArray.getJSONObject(i);
                    L.i(TAG, searchInfoJson.toString(2));

                    if (isKeyValueList) {
                        list.add(searchInfoJson.getString("Key"));

                    } else {
                        list.add(searchInfoJson.getString("ID"));

                    }

                    if(isKeyValueList) {
                        L.d(TAG, "search item: " + searchInfoJson.getString("Key")  +  " url: " + searchInfoJson.getString("Value"));
                    }


                } catch (JSONException jsone) {
                    // set success as false, but continue with the remaining items
                    success = false;
                }

            }

            // One entry missing its ID or Key makes the whole result an error, even though the
            // other ids were already added to the list.
            if (success) {
                return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));

            } else {
                // The VolleyError carries the raw NetworkResponse for the error listener.
                return Response.error(new VolleyError(response));
            }


        } catch (UnsupportedEncodingException e) {
            // return appropriate error
            return Response.error(new ParseError(e));

        } catch (JSONException je) {
            // return appropriate error
            return Response.error(new ParseError(je));
        }

    }
}
