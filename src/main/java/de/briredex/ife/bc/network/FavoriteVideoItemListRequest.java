/*
 * Posts the "Shop/Order/IsOrdered" shop message for one id and turns the JSON reply into a
 * Boolean. The result is true only when the reply's Properties array holds an entry with Key
 * "CommandStatus" and Value "Success". A reply with no such entry becomes a VolleyError carrying
 * the HTTP status code, and decoding or JSON failures become a ParseError. The request is queued
 * at HIGH priority.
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
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.shop.ShopIsOrderedRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteVideoItemListRequest extends JsonRequest<Boolean>
{
    private static final String TAG = ShopIsOrderedRequest.class.getSimpleName();
    private static final String MESSAGE_PATH = "Shop/Order/IsOrdered";

    public FavoriteVideoItemListRequest(String id, Response.Listener<Boolean> responseListener, Response.ErrorListener errorListener)
    {
        // The body is built once, here, from MESSAGE_PATH and the properties NetworkHelper derives
        // from the id, then sent as a string.
        super(Method.POST, UrlManager.I.getShopUrl(),
                NetworkHelper.getMessage(MESSAGE_PATH, NetworkHelper.getPropertiesForIsOrderedRequest(id)).toString(), responseListener, errorListener);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response)
    {
        String xml;
        try
        {
            // The charset comes from the Content-Type header, with UTF-8 used when the header
            // names none.
            xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(xml);
            L.i(TAG, jsonObject.toString(2));

            // A reply without a Properties array throws JSONException here, which ends in a
            // ParseError.
            for (int i = 0; i < jsonObject.getJSONArray("Properties").length(); i++ )
            {
                JSONObject actual = jsonObject.getJSONArray("Properties").optJSONObject(i);
                // optString gives "" for a missing Key, so such entries never match. getString
                // throws if a CommandStatus entry has no Value. The first matching entry returns
                // at once.
                if (actual.optString("Key").equals("CommandStatus") && actual.getString("Value").equals("Success"))
                    return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
            }

            // Reached when no entry matched, including an empty Properties array; a 200 reply with
            // CommandStatus "Failed" gives "Error code[200]".
            return Response.error(new VolleyError("Error code[" + response.statusCode + "]"));
        }
        catch (UnsupportedEncodingException e)
        {
            return Response.error(new ParseError(e));
        }
        catch (JSONException e)
        {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Priority getPriority()
    {
        return Priority.HIGH;
    }
}
