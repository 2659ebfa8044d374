/*
 * Sends payment options for the shop order by posting a Shop/Payment/Set message built from the
 * caller's property array. The reply is only checked for a CommandStatus of Success. On success
 * the listener receives the same property array that was sent, not data from the reply. Any other
 * reply goes to the error listener.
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

public class ShopPaymentSetRequest extends JsonRequest<JSONArray> {
    private static final String TAG = ShopPaymentSetRequest.class.getSimpleName();
    /**
     * Kept only so that the success response can hand the sent properties back to the listener.
     */
    private JSONArray props;

    /**
     * Creates a new request to set payment options
     *
     * @param props
     *            the payment props
     * @param listener
     *            the callback function
     * @param errorListener
     *            the error callback function
     */
    public ShopPaymentSetRequest(JSONArray props, Response.Listener<JSONArray> listener,
                                 Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage(
                "Shop/Payment/Set", props).toString(), listener, errorListener);
        // Assigned after super, since the call to super must come first. The body was already
        // turned into a string, so later changes to this array alter what the listener receives
        // but not what was sent.
        this.props = props;
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObj = new JSONObject(jsonString);
            L.i(TAG, jObj.toString(2));

            // Returns on the first CommandStatus equal to Success and ignores entries with other
            // keys. A CommandStatus entry with no Value throws JSONException, which becomes a
            // ParseError.
            for (int i = 0; i < jObj.getJSONArray("Properties").length(); i++) {
                JSONObject obj = jObj.getJSONArray("Properties").optJSONObject(i);
                if (obj.optString("Key").equals("CommandStatus")) {
                    if (obj.getString("Value").equals("Success")) {
                        return Response.success(props, HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
        // Reached when no entry reported Success, whatever the HTTP status; the status code goes
        // into the error message.
        return Response.error(new VolleyError("Error code[" + response.statusCode + "]"));
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
