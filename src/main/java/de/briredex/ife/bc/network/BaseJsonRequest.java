/*
 * Volley base for JSON endpoints. The body is decoded with the charset from the response headers,
 * mapped by one shared Jackson ObjectMapper onto responseClass, and passed through
 * handleResponseModel on the network thread. The result is then handed to the listener on Volley's
 * delivery thread.
 */
package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.briredex.ife.bc.logger.L;

/**
 * GET request whose JSON reply is mapped with Jackson onto the given class, passed through
 * handleResponseModel and delivered.
 */
public abstract class BaseJsonRequest<T> extends Request<T> {

    protected static final String TAG = BaseJsonRequest.class.getSimpleName();
    private static ObjectMapper mapper;
    protected final Response.Listener<T> listener;
    private final Class<T> responseClass;

    public BaseJsonRequest(String url, Class<T> responseClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.responseClass = responseClass;
        this.listener = listener;
    }

    /**
     * Created lazily under the class lock, so parallel network threads build it once and every
     * subclass shares its configuration.
     */
    private static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            // Unknown JSON fields are ignored, and an empty string where an object is expected
            // becomes null, so extra or blank server fields do not fail the mapping.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        }
        return mapper;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // UTF-8 is used when the Content-Type header names no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T model = handleResponseModel(getMapper().readValue(json, responseClass));
            return Response.success(model, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            L.w(TAG, getClass().getSimpleName() + " parsing failed: " + e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Lets a subclass complete or replace the mapped model before it is delivered.
     */
    protected T handleResponseModel(T model) {
        return model;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
