/*
 * VolleyError with the id of the item the request was for. The three constructors mirror
 * VolleyError's message, cause and response forms.
 */
package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * A failed content item request; carries the id of the item so the caller can tell which child
 * failed.
 */
public class ContentItemError extends VolleyError {

    private final String id;

    public ContentItemError(String message, String id) {
        super(message);
        this.id = id;
    }

    /**
     * ContentItemRequest uses this form for parse failures and for errors without a server
     * response, so getCause returns the original exception.
     */
    public ContentItemError(Throwable cause, String id) {
        super(cause);
        this.id = id;
    }

    /**
     * Keeps the server response, so callers can still read its status code.
     */
    public ContentItemError(NetworkResponse response, String id) {
        super(response);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
