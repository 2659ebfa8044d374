/*
 * Join screen for a room that sends a join request rather than joining directly: besides the
 * username, it collects a description of up to 400 characters and sends both in one join request.
 * It reuses the parent's username field, filters, button gating and keyboard handling. It adds its
 * own pause and resume persistence for the description in the arguments Bundle, and it skips the
 * parent's client lookup on accept. A successful request marks the hosting ChatActivity as waiting
 * for acceptance of the active room, stores the username and shows the request-sent dialog.
 */
package de.briredex.ife.bc.fragment.chat;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ChatActivity;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.network.chat.ChatJoinRequest;

public class JoinMyChatRoomFragment extends JoinChatRoomFragment {
    private static final String KEY_DESCRIPTION = "key.join.chat.description";

    protected TextView descriptionTitle;
    protected EditText description;
    /**
     * Static, so one value is shared by every instance; onClick sets it to false and this class
     * never resets it.
     */
    public static boolean singleRequest = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        Activity activity = getActivity();
        Resources resources = getResources();

        // Overrides the button text and title set in the parent's onCreateView, which must
        // therefore run first.
        accept.setText(Helper.getLanguageResource(activity, R.string.mychat_send_request_button, "mychat.send.request.button"));
        title.setText(Helper.getLanguageResource(activity, R.string.chat_join_mychatroom_title,
                                                 "chat.join.mychatroom.title"));

        descriptionTitle = (TextView) v.findViewById(R.id.description_title);
        description = (EditText) v.findViewById(R.id.description);

        descriptionTitle.setText(Helper.getLanguageResource(activity, R.string.join_mychatroom_description_title,
                                                            "join.mychatroom.description.title"));
        descriptionTitle.setVisibility(View.VISIBLE);
        descriptionTitle.setTextColor(ThemeManager.getColor(resources, "color.base.dark.text", R.color.color_base_dark_text));

        if(description != null) {
            ThemeManager.setBackground(resources, description, "input.9", R.drawable.theme_input);
            description.setHint(Helper.getLanguageResource(activity, R.string.chat_input_hint, "chat.input.hint"));
            description.setPadding(10, 0, 10, 3);
            // Only the 400-character length limit applies; unlike the username, any character is
            // allowed.
            description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
            description.setVisibility(View.VISIBLE);
        }

        // Moves downward focus from the title to the description field.
        title.setNextFocusDownId(R.id.description);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also written to the saved-instance Bundle under the same key used in the arguments.
        outState.putString(KEY_DESCRIPTION, description.getText().toString());

    }

    @Override
    public void onPause() {
        super.onPause();
        if (description != null) {
            description.setOnFocusChangeListener(null);
            // Detaches the listeners registered in onResume, then keeps the description text in
            // the arguments.
            description.removeTextChangedListener(this);
            getArguments().putString(KEY_DESCRIPTION, description.getText().toString());
            L.i("Setting description onpause: "+description.getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (description != null) {
            description.setOnFocusChangeListener(this);
            // Registering this fragment as watcher makes description edits re-run checkInput too,
            // although the button depends only on the username.
            description.addTextChangedListener(this);
            if(getArguments() != null) {
                // The value is null when nothing was saved yet, and setText(null) leaves the field
                // empty.
                description.setText(getArguments().getString(KEY_DESCRIPTION));
                L.i("Setting description onresume: "+getArguments().getString(KEY_DESCRIPTION));
                description.setSelection(description.getText().length());
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.accept) {
            // Set as soon as the request is queued, whatever its result.
            singleRequest = false;
            // Unlike the parent, this makes no client lookup; the join request carries both the
            // username and the description.
            FE.getApplicationQueue().add(new ChatJoinRequest(FE.chatManager.activeChatRoomId(), username.getText().toString(), description.getText().toString(), new Response.Listener<Boolean>(){
                @Override
                public void onResponse(Boolean response) {
                    // If the fragment is no longer attached when the response arrives, nothing is
                    // recorded and no dialog is shown.
                    if (getActivity() == null) {
                        return;
                    }
                    ((ChatActivity) getActivity()).waitingForAcceptance =  true;
                    ((ChatActivity) getActivity()).acceptanceId = FE.chatManager.activeChatRoomId();
                    // If the active room or its name cannot be read, the exception is swallowed
                    // and acceptanceName keeps its previous value.
                    try {
                        ((ChatActivity) getActivity()).acceptanceName = FE.chatManager.activeChatRoom().Name;
                    }catch (Exception e){
                    }
                    // Stores the username after the waiting state is set, then notifies the
                    // listener, and finally shows the dialog on the activity.
                    FE.chatManager.setUsername(getActivity().getApplicationContext(), username.getText().toString());
                    if (listener != null) {
                        listener.OnJoinToMyChatRoomCompleted();
                    }
                    ((ChatActivity) getActivity()).showChatRequestSentDialog();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), "Unable send my chat join request", Toast.LENGTH_SHORT).show();
                    // Turns the accept button back on after the failure toast.
                    accept.setEnabled(true);
                }
            }));
        }else if (view.getId() == R.id.cancel) {
            if (listener != null) {
                listener.OnJoinCanceled();
            }
        }
    }

}
