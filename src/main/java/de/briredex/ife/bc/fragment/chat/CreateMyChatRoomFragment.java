/*
 * Form for creating a user's own chat room, built on the join form of JoinMyChatRoomFragment. It
 * relabels that form, limits the description to 140 characters and adds a room-name field limited
 * to 20 characters. The room name is saved into the arguments on pause and restored on resume.
 * Accept sends a ChatCreateRequest through FE's request queue; on success the user name and the
 * new room are stored in FE.chatManager and the listener is told. Cancel reports OnJoinCanceled.
 */
package de.briredex.ife.bc.fragment.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.MyChatRoomModel;
import de.briredex.ife.bc.network.chat.ChatCreateRequest;

public class CreateMyChatRoomFragment extends JoinMyChatRoomFragment {

    private TextView chatRoomTitle;
    private EditText chatRoom;

    /**
     * Argument key under which the room-name text survives across pause and resume.
     */
    private static final String KEY_CHATROOM = "key.chatroom";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent inflates the layout and sets up descriptionTitle, description, username,
        // title and accept, which are then adjusted below.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        descriptionTitle.setText(Helper.getLanguageResource(getActivity(),
                R.string.create_mychatroom_description_title,
                "create.mychatroom.description.title"));

        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        accept.setText(Helper.getLanguageResource(getActivity(), R.string.mychat_create_button,
                "mychat.create.button"));

        chatRoomTitle = (TextView) v.findViewById(R.id.chatroom_title);
        chatRoomTitle.setText(Helper.getLanguageResource(getActivity(),
                R.string.create_mychatroom_chatroom_title,
                "create.mychatroom.chatroom.title"));
        // The room-name title and field both exist in the layout, and this form makes them
        // visible.
        chatRoomTitle.setVisibility(View.VISIBLE);
        chatRoomTitle.setTextColor(ThemeManager.getColor(getResources(),
                "color.base.dark.text", R.color.color_base_dark_text));
        chatRoom = (EditText) v.findViewById(R.id.chatroom);
        if (chatRoom != null) {
            ThemeManager.setBackground(getResources(), chatRoom,
                    "input.9", R.drawable.theme_input);

            chatRoom.setHint(Helper.getLanguageResource(getActivity(), R.string.chat_input_hint,
                    "chat.input.hint"));

            chatRoom.setPadding(10, 0, 10, 0);
            chatRoom.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            chatRoom.setVisibility(View.VISIBLE);
        }
        title.setText(Helper.getLanguageResource(getActivity(),
                R.string.chat_create_mychatroom_title, "chat.create.mychatroom.title"));

        // Focus moves down from the title to the room name and then to the description.
        title.setNextFocusDownId(R.id.chatroom);
        chatRoom.setNextFocusDownId(R.id.description);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.chatRoom != null) {
        	chatRoom.setOnFocusChangeListener(null);
            // The watchers are detached before the text is read into the arguments, so saving
            // doesn't trigger them.
            chatRoom.removeTextChangedListener(this);
            getArguments().putString(KEY_CHATROOM, chatRoom.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatRoom != null) {
        	chatRoom.setOnFocusChangeListener(this);
            // The watcher is attached before setText, so restored text reaches it. On the first
            // resume getString returns null, and setText(null) leaves the field empty. The cursor
            // is then placed at the end.
            chatRoom.addTextChangedListener(this);
            chatRoom.setText(getArguments().getString(KEY_CHATROOM));
            chatRoom.setSelection(chatRoom.getText().length());
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.accept) {
            final Context appContext = getActivity().getApplicationContext();
        	// The values are read at click time and captured by the callbacks. The application
        	// context stays usable even if the fragment has been detached when the response
        	// arrives.
        	final String usr = CreateMyChatRoomFragment.this.username.getText().toString();
        	final String chatName = chatRoom.getText().toString();
            String desc = CreateMyChatRoomFragment.this.description.getText().toString();

            FE.getApplicationQueue().add(new ChatCreateRequest(chatName, desc,
            		usr, new Response.Listener<MyChatRoomModel>() {
                        @Override
                        public void onResponse(MyChatRoomModel chatRoomModel) {
                            FE.chatManager.setUsername(appContext, usr);
                            // The id and the model are both stored from the same response before
                            // the listener moves on.
                            FE.chatManager.setActiveChatRoomId(chatRoomModel.ChatRoomID);
                            FE.chatManager.setActiveChatRoom(chatRoomModel);
                            if (listener != null) {
                                listener.OnCreateMyChatCompleted();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            // A failure is only logged. The listener is not called, so the form
                            // stays on screen.
                            L.w(getClass().getSimpleName(),
                                    "create my chat room request failed");
                        }
                    }));

        } else if (v.getId() == R.id.cancel) {
            if (listener != null) {
                listener.OnJoinCanceled();
            }
        }
    }

    @Override
    protected boolean canUserMoveForward() {
        // Both the room name and the user name must contain non-whitespace. For example, "  "
        // fails after trim.
        if ((chatRoom.getText() == null || CreateMyChatRoomFragment.this.username.getText() == null)) {
            return false;
        } else {
            return !TextUtils.isEmpty(chatRoom.getText().toString().trim())
                    && !TextUtils.isEmpty(username.getText().toString().trim());
        }
    }
}
