/*
 * Posts a new order to the shop endpoint and, once the server reports success, records it in the
 * local order history. The constructor wraps the given properties into the message body under the
 * Shop/Order/Add path. parseNetworkResponse reads the reply's Properties array, takes the order
 * details from the first property's Value and looks for a CommandStatus of Success. On success the
 * listener receives the props array that was sent, not data from the reply.
 */
package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAddRequest extends JsonRequest<JSONArray> {

    private static final String TAG = "OrderAddRequest";
    private static final String MESSAGE_PATH = "Shop/Order/Add";

    /**
     * Kept so parseNetworkResponse can hand the sent properties back to the listener on success.
     */
    private JSONArray props;

    public OrderAddRequest(JSONArray props, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        super(Method.POST,
                UrlManager.I.getShopUrl(),
                NetworkHelper.getMessage(OrderAddRequest.MESSAGE_PATH, props).toString(),
                listener,
                errorListener);

        this.props = props;

        setRetryPolicy(new NoRetryPolicy());

    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {

        try {

            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObject = new JSONObject(jsonString);

            L.i(TAG, jObject.toString(2));

            // The first property's Value must be a JSON object string that holds OrderID. If it is
            // missing or not valid JSON, a JSONException is thrown here, before the status is
            // checked, and the result is a ParseError even when the order succeeded. An empty
            // Properties array fails here the same way.
            JSONObject orderProperty = new JSONObject(((JSONObject) jObject.getJSONArray("Properties")
                    .get(0)).optString("Value"));
            L.d(orderProperty.toString(2));

            for (int i = 0; i < jObject.getJSONArray("Properties").length(); i++) {

                JSONObject tempObject = jObject.getJSONArray("Properties").optJSONObject(i);

                // Because && short-circuits, Value is read with getString only when Key is
                // CommandStatus. A CommandStatus entry without a Value throws and ends as a
                // ParseError.
                if (tempObject.optString("Key").equals("CommandStatus")
                        && tempObject.getString("Value").equals("Success")) {

                    // The history gets the order at most once per OrderID, and only when it was placed.
                    if (!FE.orderHistoryManager.hasOrder(orderProperty.getString("OrderID"))) {
                        FE.orderHistoryManager.addOrderToHistory(orderProperty);
                    }
                    return Response.success(props, HttpHeaderParser.parseCacheHeaders(response));

                }

            }

            // Reached when no property carries CommandStatus Success. The HTTP status goes into
            // the message, for example Error code[200] for a well-formed but failed reply.
            return Response.error(new VolleyError("Error code[" + response.statusCode + "]"));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));

        } catch (JSONException je) {
            return Response.error(new ParseError(je));

        }

    }

}
