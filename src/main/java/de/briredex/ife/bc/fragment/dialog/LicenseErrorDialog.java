/*
 * Reports a license error in a one-button alert, with the message and OK label read through
 * Helper.getLanguageResource. OK calls the host's onDialogPositiveClick via mPositive, and since
 * the base class makes the dialog non-cancelable, that button is how the host hears back.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class LicenseErrorDialog extends AbstractDialog {
    
    public static final String TAG = "LicenseErrorDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return AlertHelper.createAlert(getActivity(), null,
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.license_error_message, "license.error.message")),
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.ok, "ok")),
                mPositive);
    }
}
