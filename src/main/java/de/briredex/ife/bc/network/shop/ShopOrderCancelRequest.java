/*
 * Cancels the current shop order by posting a Shop/Order/Cancel message whose properties
 * NetworkHelper builds without any argument from the caller. A reply whose Properties hold
 * CommandStatus Success does two things: it calls orderCanceled on the orderHistoryManager held by
 * FE, and it yields true to the listener. Any other outcome goes to the error listener.
 */
package de.briredex.ife.bc.network.shop;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ShopOrderCancelRequest extends JsonRequest<Boolean> {
    private static final String TAG = ShopOrderCancelRequest.class.getSimpleName();
    private static final String MESSAGE_PATH = "Shop/Order/Cancel";

    public ShopOrderCancelRequest(Response.Listener<Boolean> listener,
                                  Response.ErrorListener errorListener) {
        // No order id is passed in; getOrderObjectRequest supplies the properties that identify
        // the order.
        super(Request.Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage(
                MESSAGE_PATH, NetworkHelper.getOrderObjectRequest()).toString(), listener, errorListener);
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jObj = new JSONObject(jsonString);
            L.i(TAG, jObj.toString(2));

            for (int i = 0; i < jObj.getJSONArray("Properties").length(); i++) {
                JSONObject obj = jObj.getJSONArray("Properties").optJSONObject(i);
                if (obj.optString("Key").equals("CommandStatus")) {
                    if (obj.getString("Value").equals("Success")) {
                        // Runs on Volley's parsing thread, before the result is delivered to the
                        // listener, and only on the success path.
                        FE.orderHistoryManager.orderCanceled();
                        return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            // An unsupported charset, malformed JSON or a missing Properties array all end as
            // ParseError, and orderCanceled is then not called.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
        // A reply without a Success status, even one with HTTP 200, ends here with its status code
        // in the message.
        return Response.error(new VolleyError("Error code[" + response.statusCode + "]"));
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
