/*
 * Posts a Shop/Order/UpdateOrderSeat message with the caller's property array and delivers true
 * when the reply reports success. The props go into the body unchanged through
 * NetworkHelper.getMessage. In the reply only the CommandStatus property of the Properties array
 * is inspected. A reply that cannot be read, or that never says Success, goes to the error
 * listener.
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

public class ShopUpdateOrderSeatRequest extends JsonRequest<Boolean> {
    private static final String TAG = ShopUpdateOrderSeatRequest.class.getSimpleName();

    /**
     * Creates a new request to update the seat of a shop order
     *
     * @param listener      the callback function
     * @param errorListener the error callback function
     */
    public ShopUpdateOrderSeatRequest(JSONArray props, Response.Listener<Boolean> listener,
                                      Response.ErrorListener errorListener) {
        // The caller must supply the order and seat properties in the form the shop service
        // expects; they are not checked here.
        super(Request.Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage(
                "Shop/Order/UpdateOrderSeat", props).toString(), listener, errorListener);
        // NoRetryPolicy takes the place of Volley's default policy for this POST.
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObj = new JSONObject(jsonString);
            L.i(TAG, jObj.toString(2));

            // For example, Properties of [{Key: CommandStatus, Value: Success}] returns true at
            // once, while [{Key: CommandStatus, Value: Failed}] ends in the status-code error
            // below.
            for (int i = 0; i < jObj.getJSONArray("Properties").length(); i++) {
                JSONObject obj = jObj.getJSONArray("Properties").optJSONObject(i);
                if (obj.optString("Key").equals("CommandStatus")) {
                    // getString, unlike optString on the key, throws when Value is absent, and
                    // that turns the reply into a ParseError.
                    if (obj.getString("Value").equals("Success")) {
                        return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            // Reply bytes in a charset the platform cannot decode end here.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
        // The message holds only the HTTP status code; the reply body is not kept in this error.
        return Response.error(new VolleyError("Error code[" + response.statusCode + "]"));
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
