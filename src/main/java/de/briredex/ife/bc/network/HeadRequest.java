/*
 * Sends an uncached HTTP HEAD to a URL and reports true when the server answers 200 or 304; any
 * other status goes to the error listener.
 */
package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.net.HttpURLConnection;

public class HeadRequest extends Request<Boolean>
{
    private Response.Listener<Boolean> success;

    public HeadRequest(String url, Response.Listener<Boolean> success, Response.ErrorListener errorListener)
    {
        super(Request.Method.HEAD, url, errorListener);
        this.setShouldCache(false);
        this.success = success;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // 304 Not Modified counts as success just like 200.
        if(response != null && (response.statusCode == HttpURLConnection.HTTP_OK || response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {
            return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
        }
        // For example, a 404 reply lands here.
        return Response.error(new VolleyError("Head request returns non 200 status"));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        // With a null success listener, a successful result is silently dropped.
        if (success != null) {
            success.onResponse(response);
        }
    }

}
