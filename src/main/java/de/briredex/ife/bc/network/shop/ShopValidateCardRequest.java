/*
 * Sends a POST to the shop URL asking the backend to validate card details, and turns the JSON
 * reply into a Boolean. The body is the string form of what NetworkHelper.getMessage returns for
 * the command "Shop/CC/Validate" and the given JSONArray. Volley passes the raw response to
 * parseNetworkResponse, which either reaches the success listener with true or the error listener.
 */
package de.briredex.ife.bc.network.shop;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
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

public class ShopValidateCardRequest extends JsonRequest<Boolean> {
    private static final String TAG = "ShopValidateCardRequest";

    public ShopValidateCardRequest(JSONArray cardDetails, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.POST, UrlManager.I.getShopUrl(), NetworkHelper.getMessage("Shop/CC/Validate", cardDetails).toString(), listener, errorListener);
        // Replaces Volley's default retry policy, so any retry behaviour for this request comes
        // from NoRetryPolicy.
        setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset from the Content-Type header, falling back to
            // UTF-8 when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

            JSONObject json = new JSONObject(jsonString);
            L.i(TAG, json.toString(2));

            // The result is success only if some entry in Properties has Key CommandStatus and
            // Value Success. A missing Properties array, or a matching entry without Value, throws
            // JSONException and becomes a ParseError.
            for (int counter = 0; counter < json.getJSONArray("Properties").length(); counter++) {
                JSONObject property = json.getJSONArray("Properties").optJSONObject(counter);

                if (property.optString("Key").equals("CommandStatus")) {
                    if (property.getString("Value").equals("Success")) {
                        return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }

        // Reached when no entry reports Success; for example, CommandStatus Failed with HTTP 200
        // gives the message Error code[200].
        return Response.error(new VolleyError("Error code[" + response.statusCode + "]"));
    }

    @Override
    public Priority getPriority() { return Priority.HIGH; }
}
