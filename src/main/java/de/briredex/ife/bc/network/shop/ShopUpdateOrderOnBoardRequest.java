/*
 * Posts a Shop/Order/UpdateOrderOnBoard message built from the caller's property array, and
 * reports true once the reply carries a CommandStatus of Success. Only that status is read;
 * everything else in the reply is ignored. Each non-success outcome reaches the error listener
 * instead of a false value.
 */
package de.briredex.ife.bc.network.shop;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopUpdateOrderOnBoardRequest extends JsonRequest<Boolean> {
    private static final String TAG = ShopUpdateOrderOnBoardRequest.class.getSimpleName();

    /**
     * Creates a new request to update the on-board state of a shop order
     *
     * @param listener      the callback function
     * @param errorListener the error callback function
     */
    public ShopUpdateOrderOnBoardRequest(JSONArray props, Response.Listener<Boolean> listener,
                                         Response.ErrorListener errorListener) {
        // The props array is turned into the body here, so changes to it after construction are
        // not sent.
        super(Request.Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage(
                "Shop/Order/UpdateOrderOnBoard", props).toString(), listener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObj = new JSONObject(jsonString);
            L.i(TAG, jObj.toString(2));

            // Properties is looked up again on each pass. A reply without that array throws
            // JSONException and ends as ParseError, while an empty array falls through to the
            // status-code error.
            for (int i = 0; i < jObj.getJSONArray("Properties").length(); i++) {
                JSONObject obj = jObj.getJSONArray("Properties").optJSONObject(i);
                if (obj.optString("Key").equals("CommandStatus")) {
                    if (obj.getString("Value").equals("Success")) {
                        // The Boolean is always true on this path; success and failure are told
                        // apart by which listener is called, not by this value.
                        return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            // Raised when the charset named in the Content-Type header is not supported.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
        // Covers both a reply whose statuses are all something other than Success and a reply with
        // no CommandStatus entry at all.
        return Response.error(new VolleyError("Error code[" + response.statusCode + "]"));
    }

    @Override
    public Priority getPriority() {
        // Volley orders waiting requests by priority first and sequence number second, so this one
        // overtakes normal requests queued before it.
        return Priority.HIGH;
    }
}
