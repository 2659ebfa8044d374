/*
 * Posts Shop/Order/UpdateReceipt with the caller's properties and returns the receipt from the
 * reply as a JSONObject. The reply's Properties are read in full. CommandStatus decides success,
 * and a Receipt entry holding JSON as a string is parsed into the object given to the listener.
 * Unreadable replies become ParseError, and a missing or other status becomes a VolleyError
 * wrapping the response.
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

public class ShopUpdateReceiptRequest extends JsonRequest<JSONObject> {
    private static final String TAG = ShopUpdateReceiptRequest.class.getSimpleName();

    /**
     * Creates a new request to update the receipt of a shop order
     *
     * @param listener      the callback function
     * @param errorListener the error callback function
     */
    public ShopUpdateReceiptRequest(JSONArray props, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        super(Request.Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage(
                "Shop/Order/UpdateReceipt", props).toString(), listener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObj = new JSONObject(jsonString);
            L.i(TAG, jObj.toString(2));

            boolean isSuccess = false;
            // A local variable, unlike the order field in the GetOrder and address requests, so
            // each parse starts from null and a Success reply with no Receipt entry delivers null.
            JSONObject receipt = null;
            for (int i = 0; i < jObj.getJSONArray("Properties")
                    .length(); i++) {
                JSONObject obj = jObj.getJSONArray("Properties")
                        .optJSONObject(i);
                if (obj.optString("Key").equals("CommandStatus")) {
                    // The last CommandStatus entry decides. With entries Success, Receipt, Failed,
                    // the parsed receipt is discarded and the error path is taken.
                    isSuccess = obj.getString("Value").equals("Success");
                } else if (obj.optString("Key").equals("Receipt")) {
                    // The receipt arrives as a JSON string inside Value and is parsed again. A
                    // missing or non-object Value throws JSONException, which becomes a
                    // ParseError.
                    receipt = new JSONObject(obj.optString("Value"));
                }
            }
            // Failure wraps the NetworkResponse, so the error listener still has the status code
            // and raw body.
            return isSuccess ? Response.success(receipt, HttpHeaderParser.parseCacheHeaders(response)) : Response.error(new VolleyError(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
