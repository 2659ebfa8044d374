/*
 * Holds the outcome of a client authentication, the token and message, and optional passenger data
 * in EPD. Each passenger accessor reads one EPD field and returns an empty string only when EPD
 * itself is null.
 */
package de.briredex.ife.bc.model;

import android.text.TextUtils;

import java.util.List;

public class AuthenticationModel {

    public static final String TAG = "AuthenticationModel";

    public String clientId = "";
    public String secureToken = "";
    public boolean isAuthenticated = false;
    public EPDModel EPD;                // passenger data
    public List<KeyValuePair> Properties;
    public String MessagePath;
    public String message = "";

    public String SeatNumber() {
        return EPD != null ? EPD.Seatnumber : "";
    }

    public String Name() {
        return EPD != null ? EPD.Name : "";
    }

    public String Surname() {
        return EPD != null ? EPD.Surname : "";
    }

    public String FQTV() {
        return EPD != null ? EPD.FQTV : "";
    }

    public String RecordLocator() {
        return EPD != null ? EPD.RecordLocator : "";
    }

    public String SSR() {
        return EPD != null ? EPD.SSR : "";
    }

    public boolean isPersonalized()
    {
        // Personalized only when EPD exists and seat number, name and surname are all non-empty;
        // FQTV, record locator and SSR are not checked.
        return EPD != null && !TextUtils.isEmpty(EPD.Seatnumber) && !TextUtils.isEmpty(EPD.Name) && !TextUtils.isEmpty(EPD.Surname);
    }

}
