package com.cytavex.hss.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Information about HSS modules error.
 */
public class HSSError implements Serializable {
    private static final long serialVersionUID = -5959471228358957512L;

    /**
     * Network error (HTTP client errors).
     */
    public static final int NETWORK_ERROR = 0;

    /**
     * A new update of HSS lib and/or companion is available.
     *
     * HSSAlert contains the URL for download.
     */
    public static final int UPDATE_NEEDED = 1;

    /**
     * Server answer that security engine require updated Companion (hspinfo and/or native lib).
     *
     * Try to reconnect and / or inform user.
     */
    public static final int SECURITY_ACTION_PENDING = 2;

    /**
     * Server answer that security engine require geolocation to be enabled (hspinfo with wifi only).
     *
     * User can be informed to enable Wifi
     */
    public static final int GEOLLOC_ERROR = 3;

    /**
     * Server needs user to replace a device.
     */
    public static final int ACTIVATION_REPLACE_NEEDED = 4;

    /**
     * Error code sent if user needs to confirm his device add for this account (because simultaneous licenses reached for example).
     * A template alert is sent with 2 buttons, one to cancel and one to unlock.
     */
    public static final int ACTIVATION_CONFIRM_ADD_NEEDED = 5;

    /**
     * All activation are used for this account.
     */
    public static final int ACTIVATION_IMPOSSIBLE = 6;

    /**
     *  may be ACCESS or PERMISSION problem
     */
    public static final int FILE_ERROR = 7;

    /**
     * Exception in the framework.
     */
    public static final int INTERNAL_ERROR = 8;

    /**
     * If an unknown server error occurs (UPNP error for example)
     */
    public static final int SERVER_ERROR = 9;

	/**
	 * One of the constants above; extra and details refine it and carry no fixed meaning here.
	 */
	public int what;

    public int extra;

    public String details;

    public HSSError(int what, int extra, String details) {
        this.what = what;
        this.extra = extra;
        this.details = details;
    }

    /**
     * Custom serialization writes only what and extra; details is never written, so it comes back
     * null after deserialization.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(what);
        out.writeInt(extra);
    }

    /**
     * Must read the fields in the same order writeObject wrote them.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        what = in.readInt();
        extra = in.readInt();
    }

    @Override
    public String toString() {
        return "HSSError{" +
                "what=" + what +
                ", extra=" + extra +
                ", details='" + details + '\'' +
                '}';
    }
}
