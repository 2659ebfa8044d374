/*
 * Asks whether to leave the chat room, with a localized message and yes/no labels. Yes calls the
 * host's onDialogPositiveClick through mPositive. No cancels the dialog, which also triggers
 * onCancel, and the shared negativeListenerNotified flag lets only one of those two paths call
 * onDialogNegativeClick.
 */
package de.briredex.ife.bc.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.AlertHelper;
import de.briredex.ife.bc.helper.Helper;

public class ChatLeaveDialog extends AbstractDialog {
    
    public static final String TAG = "ChatLeaveDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Would you like to leave chat room dialog
        return AlertHelper.createAlertWithTwoButtons(getActivity(), null,
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.chat_dialog_leave_message, "chat.dialog.leave.message")),
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.yes, "yes")),
                (Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.no, "no")),
                mPositive, mNegative);
    }
}
