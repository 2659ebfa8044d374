/*
 * Asks the settings service for the theme name with the "Init/GetTheme" message, which has no
 * properties, and delivers it as a String. The reply's Properties array is scanned for the entry
 * keyed "Theme", and its Value is the result. Decoding and JSON failures are logged and turned
 * into ParseError. The request runs at HIGH priority with NoRetryPolicy in place of Volley's
 * default retry policy.
 */
package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetThemeNameRequest extends JsonRequest<String>
{
    private static final String TAG = GetThemeNameRequest.class.getSimpleName();
    private static final String MESSAGE_PATH = "Init/GetTheme";

    public GetThemeNameRequest(Response.Listener<String> responseListener, Response.ErrorListener errorListener)
    {
        super(Method.POST, UrlManager.I.getSettingsUrl(),
                NetworkHelper.getMessage(MESSAGE_PATH, null).toString(), responseListener, errorListener);
        this.setRetryPolicy(new NoRetryPolicy());
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        String json;
        try
        {
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(json);
            L.i(TAG, jsonObject.toString(2));
            // Starting from "" means a reply without a Theme entry still succeeds, with an empty
            // name rather than an error.
            String theme = "";
            for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++ )
            {
                JSONObject actual = jsonObject.getJSONArray("Properties").optJSONObject(i);
                // The loop does not break, so if several Theme entries appear, the last one wins;
                // an entry with no Key reads as "" and is skipped.
                if("Theme".equals(actual.optString("Key"))) {
                    // optString yields "" when the Theme entry has no Value.
                    theme = actual.optString("Value");
                    L.i("Theme name Responce: " + actual.optString("Value"));
                }
            }

            return Response.success(theme, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e)
        {
            // The cause is logged before the error is handed to the error listener.
            L.e(TAG, "UnsupportedEncodingException: " + e.getMessage());
            return Response.error(new ParseError(e));
        }
        catch (JSONException e)
        {
            L.e(TAG, "JSONException: " + e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Priority getPriority()
    {
        return Priority.HIGH;
    }
}
