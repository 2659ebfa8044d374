/*
 * Builds and parses the parental-restriction calls: checking whether a strong restriction exists,
 * adding one and removing one. The message type selects the query-string URL in generateUrl, and
 * each URL carries the auth token from FE. BaseJsonRequest maps the reply into a
 * ParentalResponseModel. handleResponseModel then copies the recognised key/value Properties onto
 * that model's typed fields.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.KeyValuePair;
import de.briredex.ife.bc.model.ParentalResponseModel;

public class ParentalControlRequest extends BaseJsonRequest<ParentalResponseModel> {

    private static final String TAG = "ParentalControlRequest";

    /**
     * These three paths are the only message types generateUrl accepts, so pass one of these
     * constants as messageType.
     */
    public static final String MESSAGE_PATH_STRONG_RESTRICTION_EXISTS = "ParentalRestriction/StrongRestrictionExists";
    public static final String MESSAGE_PATH_ADD = "ParentalRestriction/Add";
    public static final String MESSAGE_PATH_REMOVE = "ParentalRestriction/Remove";

    /**
     * For the exists query, which needs neither a pin nor a rate list.
     */
    public ParentalControlRequest(String messageType, Response.Listener<ParentalResponseModel> listener, Response.ErrorListener errorListener) {
        this(messageType, null, null, listener, errorListener);
    }

    /**
     * Adds a pin but no rate list. Removal uses this form, since generateUrl ignores the rate list
     * for it.
     */
    public ParentalControlRequest(String messageType, String pin, Response.Listener<ParentalResponseModel> listener, Response.ErrorListener errorListener) {
        this(messageType, pin, null, listener, errorListener);
    }

    public ParentalControlRequest(String messageType, String pin, String rateList, Response.Listener<ParentalResponseModel> listener, Response.ErrorListener errorListener) {
        // build url
        super(generateUrl(messageType, pin, rateList),
                ParentalResponseModel.class,
                listener,
                errorListener);
    }

    /**
     * Any messageType other than the three constants leaves url null, and that null is passed to
     * the base request. Add always appends rateList, while pin is appended only when non-null.
     * Example for remove with pin 1234: the parental URL, then
     * ?_mo=QueryString&_m=ParentalRestriction/Remove&_au= followed by the token, then &pin=1234.
     */
    private static String generateUrl(String messageType, String pin, String rateList) {
        String url = null;

        if(MESSAGE_PATH_STRONG_RESTRICTION_EXISTS.equals(messageType)) {
            url = UrlManager.I.getParentalUrl()
                    + "?_mo=" + "QueryString"
                    + "&_m=" + messageType
                    + "&_au=" + FE.Token();
        } else if(MESSAGE_PATH_ADD.equals(messageType)) {
            url = UrlManager.I.getParentalUrl()
                    + "?_mo=" + "QueryString"
                    + "&_m=" + messageType
                    + "&_au=" + FE.Token()
                    + ((pin != null) ? ("&pin=" + pin) : "")
                    + "&rateList=" + rateList;
        } else if(MESSAGE_PATH_REMOVE.equals(messageType)) {
            url = UrlManager.I.getParentalUrl()
                    + "?_mo=" + "QueryString"
                    + "&_m=" + messageType
                    + "&_au=" + FE.Token()
                    + ((pin != null) ? ("&pin=" + pin) : "");
        }

        // the url carries the auth token and the pin, so only the message type is logged
        L.d(TAG, "ParentalControlLoader.url : " + (url != null ? messageType : null));

        return url;
    }

    @Override
    protected ParentalResponseModel handleResponseModel(ParentalResponseModel model) {
        // A null model passes through unchanged and is returned as null.
        if (model != null) {

            // A model with null or empty Properties is turned into null.
            if (model.Properties != null && model.Properties.size() > 0) {

                for (KeyValuePair item : model.Properties) {

                    // Keys match case-sensitively, but the Exists and CommandStatus values match
                    // case-insensitively. A Value of TRUE sets exists to true, and anything else,
                    // including null, sets it to false. Unknown keys are ignored, and a repeated
                    // key overwrites the earlier one.
                    if ("Exists".equals(item.Key)) {
                        model.exists = "true".equalsIgnoreCase(item.Value);

                    } else if ("CommandStatus".equals(item.Key)) {
                        model.commandStatus = "Success".equalsIgnoreCase(item.Value);

                    } else if ("pin".equals(item.Key)) {
                        model.pin = item.Value;

                    } else if ("rateList".equals(item.Key)) {
                        model.rateList = item.Value;

                    } else if ("clientID".equals(item.Key)) {
                        model.clientID = item.Value;

                    } else if ("Message".equals(item.Key)) {
                        model.Message = item.Value;

                    }

                }

            } else {
                // stop processing
                return null;
            }

        }

        return model;
    }


}
