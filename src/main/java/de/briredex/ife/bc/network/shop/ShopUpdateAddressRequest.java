/*
 * Changes the addresses on a shop order by posting Shop/Order/UpdateAddress. NetworkHelper builds
 * its properties from the order id, the client data and the old and new address models. The reply
 * is scanned as in GetOrder: CommandStatus sets success, and an Order entry holding a JSON string
 * is parsed into the updated order the listener receives. Unreadable replies fail as ParseError,
 * and a missing or other status fails as a VolleyError wrapping the response.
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
import de.briredex.ife.bc.model.AdressModel;
import de.briredex.ife.bc.model.ClientData;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopUpdateAddressRequest extends JsonRequest<JSONObject> {
    private static final String TAG = ShopUpdateAddressRequest.class.getSimpleName();

    /**
     * Filled from the reply's Order entry and null until one is parsed, so a Success reply with no
     * Order gives the listener null.
     */
    private JSONObject order;

    /**
     * Creates a new request to update the addresses of a shop order
     *
     * @param listener      the callback function
     * @param errorListener the error callback function
     * @throws JSONException if the request properties can't be built
     */
    public ShopUpdateAddressRequest(String orderId, ClientData clientData,
                                    AdressModel addressOld, AdressModel addressNew,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
            throws JSONException {
        // The properties are built while the arguments to super are evaluated, so a JSONException
        // there means no request object is created at all.
        super(Request.Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage(
                "Shop/Order/UpdateAddress", NetworkHelper.getPropertiesForUpdateAdressRequest(orderId,
                        clientData, addressOld, addressNew)).toString(), listener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObj = new JSONObject(jsonString);
            L.i(TAG, jObj.toString(2));

            // Each CommandStatus entry overwrites this flag. Failed then Success makes the request
            // succeed, and Success then Failed makes it fail.
            boolean isSuccess = false;
            for (int i = 0; i < jObj.getJSONArray("Properties")
                    .length(); i++) {
                JSONObject obj = jObj.getJSONArray("Properties")
                        .optJSONObject(i);
                if (obj.optString("Key").equals("CommandStatus")) {
                    isSuccess = obj.getString("Value").equals("Success");
                } else if (obj.optString("Key").equals("Order")) {
                    // This parse is strict, unlike optString on the key. A Value that is not a
                    // JSON object throws, and the whole reply becomes a ParseError even if
                    // CommandStatus was Success.
                    order = new JSONObject(obj.optString("Value"));
                }
            }
            // A missing or non-Success status yields a VolleyError that carries the
            // NetworkResponse, whose status code may still be 200.
            return isSuccess ? Response.success(order, HttpHeaderParser.parseCacheHeaders(response)) : Response.error(new VolleyError(response));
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
