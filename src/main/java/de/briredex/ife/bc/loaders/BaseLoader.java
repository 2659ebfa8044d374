/*
 * Base for asynchronous loaders that keeps the last HTTP status and the last error text for
 * callers to read after a load. Both setters build a text, store it in exceptionMessage, then log
 * it and send it to the event manager's error log with the current code appended, so code should
 * be set before they are called.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;

/**
 * Abstract Class for a loader
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {
    protected static final String TAG = "BaseLoader";
    public String exceptionMessage;
    /**
     * Stays -1 until a subclass stores a status, so logs show -1 when no response arrived.
     */
    public int code = -1;

    public BaseLoader(Context context) {
        super(context);
    }

    protected void setExceptionMessage(Exception e) {
        setExceptionMessage(e, null);
    }

    protected void setExceptionMessage(Exception e, String itemID) {
        String message = "";
        if (itemID != null) {
            message += "ID: " + itemID;
        }
        // With itemID "7" and an IOException the text reads "ID: 7 | class java.io.IOException:
        // <message>"; without an ID it starts with " | ".
        message += " | " + e.getClass() + ": " + e.getMessage() + "";

        this.exceptionMessage = message;

        L.e(TAG, this.exceptionMessage + " |  and response code = " + this.code);
        EventManager.I
                .registerErrorLogWithMessage(this.exceptionMessage + " |  and response code = " + this.code);
    }

    protected void setErrorMessage(String message, String itemID) {
        String exMessage = "";
        if (itemID != null) {
            exMessage += "ID: " + itemID;
        }
        exMessage += " | " + message;

        this.exceptionMessage = exMessage;

        L.e(TAG, this.exceptionMessage + " |  and response code = " + this.code);
        EventManager.I
                .registerErrorLogWithMessage(this.exceptionMessage + " |  and response code = " + this.code);
    }

}
