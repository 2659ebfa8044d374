/*
 * Lets the user choose a chat username before entering the active chat room. The accept button
 * stays disabled until the trimmed username is non-empty, and it is rechecked after every edit
 * through the TextWatcher callbacks. The typed text is stashed in the fragment's arguments in
 * onPause and restored in onResume, where a stored chat username or the personalized client name
 * can replace it. On accept, it first asks the server whether this client already belongs to the
 * room, and only if that lookup fails does it send a join request. Either success path stores the
 * username and notifies the listener.
 */
package de.briredex.ife.bc.fragment.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.network.chat.ChatJoinRequest;
import de.briredex.ife.bc.network.chat.GetChatClientRequest;

public class JoinChatRoomFragment extends BaseChatFragment implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Arguments key under which the typed username survives pause and resume, so the fragment
     * needs a non-null arguments Bundle.
     */
    private static final String KEY_USERNAME = "key.username";

    protected TextView usernameTitle;
    protected EditText username;
    /**
     * Obtained in onActivityCreated and used by onFocusChange and onDestroyView to show or hide
     * the keyboard.
     */
    protected InputMethodManager imm;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the window opens; onFocusChange shows it only once a
        // field gains focus.
        getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Starts disabled and half transparent; checkInput enables it once a username is present.
        accept.setEnabled(false);
        accept.setAlpha(0.5f);
        accept.setText(Helper.getLanguageResource(getActivity(), R.string.chat_enter_button, "chat.enter.button"));
        usernameTitle = (TextView) v.findViewById(R.id.username_title);
        username = (EditText) v.findViewById(R.id.username);
        usernameTitle.setText(Helper.getLanguageResource(getActivity(), R.string.join_chatroom_username_title, "join.chatroom.username.title"));
        usernameTitle.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));

        if (username != null) {
            ThemeManager.setBackground(getResources(), username, "input.9", R.drawable.theme_input);
            username.setHint(Helper.getLanguageResource(getActivity(), R.string.chat_input_hint, "chat.input.hint"));
            username.setPadding(10, 0, 10, 0);
            // rejects the whole input if any character is not a letter or digit
            InputFilter filter = new InputFilter() {
                // Returning an empty string drops the whole inserted range, and returning null
                // accepts it unchanged. For example, pasting "ab-c" inserts nothing because of the
                // hyphen.
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!(Character.isLetterOrDigit(source.charAt(i))) || (source.charAt(i)==(char)960) || source.charAt(i)==(char)928) { // 960=π, 928=Π
                            return "";
                        }
                    }
                    return null;
                }
            };
            // The character filter runs first, and LengthFilter then cuts anything beyond 20
            // characters.
            username.setFilters(new InputFilter[]{filter,new InputFilter.LengthFilter(20)}); // max length 20
        }
        title.setText(Helper.getLanguageResource(getActivity(), R.string.chat_join_chatroom_title, "chat.join.chatroom.title"));
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        L.i("Setting username onpause - JoinChatRoomFragment: " + username.getText());
        if (username != null) {
            username.setOnFocusChangeListener(null);
            username.removeTextChangedListener(this);
            // Writes the current text into the arguments so onResume can put it back.
            getArguments().putString(KEY_USERNAME, username.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i("Setting username onresume - JoinChatRoomFragment: " + getArguments().getString(KEY_USERNAME));
        if (username != null) {
            username.setOnFocusChangeListener(this);
            username.addTextChangedListener(this);
            // A saved chat username wins. If none is saved and the client is personalized with a
            // non-empty name, that name is used and the paused text is skipped. Otherwise the text
            // saved in onPause is restored first, and a non-empty stored name then overwrites it.
            String name = FE.chatManager.getUsername(getActivity());
            if(TextUtils.isEmpty(name) && FE.client().isPersonalized() && !TextUtils.isEmpty(FE.client().Name())){
                name = FE.client().Name();
            }else{
                username.setText(getArguments().getString(KEY_USERNAME));
                username.setSelection(username.getText().length());
            }
            if(name.length() > 0){
                // Cuts names to the 20-character limit of the input field; a 25-character name
                // keeps characters 0 to 19.
                if(name.length() >= 20){
                    name = name.substring(0,20);
                }
                username.setText(name);
                username.setSelection(username.getText().length());
            }
        }
        // Runs after the text is restored so the button state matches it.
        checkInput();
    }

    protected boolean canUserMoveForward() {
        // Whitespace-only input such as "   " counts as empty after trim, so the button stays
        // disabled.
        return (username.getText() != null) && (!TextUtils.isEmpty(username.getText().toString().trim()));
    }

    protected void checkInput() {
        if (canUserMoveForward()) {
            accept.setEnabled(true);
            accept.setAlpha(1f);
        } else {
            accept.setEnabled(false);
            accept.setAlpha(0.5f);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.accept) {
            // The application context is taken up front and used in the callbacks to persist the
            // username.
            final Context appContext = getActivity().getApplicationContext();
            // Looks up this client's record in the active room. A record that carries this
            // client's FrontendID means the user has already joined, and no join request is sent.
            FE.getApplicationQueue().add(new GetChatClientRequest(FE.chatManager.activeChatRoomId(), FE.clientId(), new Response.Listener<ChatClientModel>() {
                @Override
                public void onResponse(ChatClientModel response) {
                    // A null response or a record for another frontend does nothing: the listener
                    // is not called and no join request follows.
                    if(response != null && FE.clientId().equals(response.FrontendID)) {
                        FE.chatManager.setUsername(appContext, username.getText().toString());
                        if (listener != null) {
                            listener.OnJoinToChatRoomCompleted();
                        }
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any lookup error, not only a missing record, leads to a join request with
                    // the current username.
                    FE.getApplicationQueue().add(new ChatJoinRequest(FE.chatManager.activeChatRoomId(), username.getText().toString(), new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean response) {
                            // The Boolean result is not inspected; any successful response stores
                            // the username and completes the join.
                            FE.chatManager.setUsername(appContext, username.getText().toString());
                            if (listener != null) {
                                listener.OnJoinToChatRoomCompleted();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed join is only logged, and the screen stays as it is with the
                            // button enabled.
                            L.w(getClass().getSimpleName(), "join for client[" + username.getText().toString() + "] chat room request failed");
                        }
                    }));
                }
            }));
        } else if (view.getId() == R.id.cancel) {
            if (listener != null) {
                listener.OnJoinCanceled();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Re-evaluates the accept button after every edit; the other two TextWatcher callbacks are
        // left empty.
        checkInput();
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    @Override
    public void onDestroyView() {
        if(imm != null){
            // Hides the keyboard before the parent tears the view down, while getView still
            // returns it.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        super.onDestroyView();
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // The keyboard call is posted to the view's message queue, so it runs after this callback
        // returns. The window token comes from whichever view changed focus, so subclasses can
        // register this listener on other fields and reuse it.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(hasFocus)
                {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }
}
