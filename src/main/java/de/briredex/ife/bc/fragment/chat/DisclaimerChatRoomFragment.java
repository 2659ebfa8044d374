/*
 * Disclaimer step of the chat flow. The text depends on FE.chatManager.activeChatRoom().IsChat, so
 * an active chat room must be set before the view is created. Accept and cancel are forwarded to
 * the hosting activity as OnDisclaimerAccepted and OnDisclaimerCanceled.
 */
package de.briredex.ife.bc.fragment.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnChatFragmentsEventListener;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

public class DisclaimerChatRoomFragment extends BaseChatFragment {

    private TextView content;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Same cast as in the base class. If it fails, listener keeps its value and onClick
            // checks it for null.
            listener = (OnChatFragmentsEventListener) getActivity();

        } catch (ClassCastException e) {
            L.w(getClass().getSimpleName(), "activity["
                    + getActivity().getClass().getSimpleName()
                    + "] doesn't implement OnDisclaimerButtonClickListener interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        title = (TextView) view.findViewById(R.id.title);
        // The same views the base class already found. This assigns the shared static accept field
        // again.
        accept = (Button) view.findViewById(R.id.accept);
        cancel = (Button) view.findViewById(R.id.cancel);

        title.setText(Helper.getLanguageResource(getActivity(), R.string.disclaimer_title,
                "disclaimer.title"));

        content = (TextView) view.findViewById(R.id.disclaimer_content);
        // IsChat selects the text for a public chat room, and otherwise the text for a user's own
        // room.
        if (FE.chatManager.activeChatRoom().IsChat) {
            content.setText(Helper.getLanguageResource(getActivity(),
                    R.string.disclaimer_content_chatroom, "disclaimer.content.chatroom"));
        } else {
            content.setText(Helper.getLanguageResource(getActivity(),
                    R.string.disclaimer_content_mychatroom, "disclaimer.content.mychatroom"));
        }
        content.setTextColor(ThemeManager.getColor(getResources(),
                "color.base.dark.text", R.color.color_base_dark_text));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the base class, this does not check for null, so the layout must contain both
        // accept and cancel.
        accept.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        accept.setOnClickListener(null);
        cancel.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.accept) {
            if (listener != null) {
                listener.OnDisclaimerAccepted();
            }
        } else if (v.getId() == R.id.cancel) {
            if (listener != null) {
                listener.OnDisclaimerCanceled();
            }
        }
    }
}
