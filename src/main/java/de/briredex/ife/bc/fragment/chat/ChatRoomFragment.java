/*
 * Runs the screen for the active chat room: a message list, a user list that may sit in a sliding
 * side pane, a text input with a send button, and lock, exit and panel buttons. Each server action
 * goes through Volley requests added to FE.getApplicationQueue(), and the listeners write results
 * back into FE.chatManager before refreshing an adapter. Both adapters read FE.chatManager's
 * active room, so that room must be set before onCreateView runs. Setup follows the fragment
 * lifecycle: onCreateView finds the views and builds the user adapter, onActivityCreated builds
 * the message adapter and loads users, and onResume attaches the listeners that onPause removes.
 * The notification methods further down refresh the lists from the stored chat state, and
 * OnPAChanged moves the soft keyboard and input focus.
 */
package de.briredex.ife.bc.fragment.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.model.ChatMessageModel;
import de.briredex.ife.bc.network.chat.ChatLockRequest;
import de.briredex.ife.bc.network.chat.ChatSendMessageRequest;
import de.briredex.ife.bc.network.chat.ChatUnLockRequest;
import de.briredex.ife.bc.network.chat.GetChatClientsRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("InflateParams")
public class ChatRoomFragment extends BaseChatFragment implements OnScrollListener
{
	/**
	 * Takes the time, the user name and the message body in that order. The time is bold grey and
	 * the name bold black with a colon, and the body follows on a new line.
	 */
	private static final String	CHAT_MESSAGE		= "<b><font color='#838383'>%s</font><font color='#000000'> %s:</font></b><br><font COLOR='#000000'>%s</font>";
	/**
	 * Takes the time and the message text, both shown bold grey on one line.
	 */
	private static final String	CHAT_CLOSED			= "<b><font color='#838383'>%s %s</font></b>";
	/**
	 * Its second argument is the message text after getView has already formatted the user name
	 * into it.
	 */
	private static final String	CHAT_USER_LEFT		= "<b><font color='#838383'>%s %s</font></b>";

	/**
	 * Created in onCreateView, so it already exists when a getUserList response calls
	 * notifyDataSetChanged on it.
	 */
	private BaseAdapter userAdapter;
	/**
	 * Created in onActivityCreated, after onCreateView, so the methods that can run earlier check
	 * it for null.
	 */
	private MessageAdapter messageAdapter;

	private ListView userList;
	private ListView messageList;
	private EditText messageInput;
	private Button messageButton;
	/**
	 * Only looked up when the current user owns the active room and stays null otherwise, which is
	 * why every use checks for null.
	 */
	private ImageView lockButton;
	private ImageView panelButton;
	private ImageView exitButton;
	private TextView userListTitle;

	private ActionBarHelper actionBarHelper = new ActionBarHelper();

	/**
	 * Null when the inflated layout has no R.id.sliding_panel view, and each use outside
	 * chatClosed checks for that.
	 */
	private SlidingPaneLayout slidingLayout;

	/**
	 * Set by chatWasClosed and chatClosed. Once it is true, the exit button calls
	 * listener.OnChatClosed instead of showing the leave dialog.
	 */
	private boolean chatClosed = false;
	/**
	 * Assigned in onActivityCreated. The focus listener and OnPAChanged use it without a null
	 * check.
	 */
	private InputMethodManager imm;
	/**
	 * Each entry is a two-element array {chatID, FrontendID} for a join request whose dialog has
	 * already been shown, so requestedJoin shows each client's dialog only once.
	 */
	private List<String[]> requests = new ArrayList<String[]>();

	// Shows the keyboard when the input gains focus and hides it when the focus is lost
	private OnFocusChangeListener onFocusListener = new OnFocusChangeListener(){

		@Override
		public void onFocusChange(final View v, final boolean hasFocus)
		{
			// Posting defers the keyboard change to a later pass of the view's UI message queue
			// instead of running it inside the focus callback.
			v.post(new Runnable(){

				@Override
				public void run()
				{

					if (hasFocus) {
						imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
						L.d("OnFocusChanged", v.getId() + " obtainedFocus");
						// Keeps the newest message in view once the input has focus.
						scrollToLastMessage();
					} else {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						L.d("OnFocusChanged", v.getId() + " lostFocus");
					}
				}
			});
		}
	};

	/**
	 * True while the user drags or flings the message list and false once it is idle.
	 * messageReceived reads it only for its log line.
	 */
	private boolean isScrolled = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The keyboard starts hidden. It is shown later through focus changes or OnPAChanged.
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The slide listener swaps the panel icon on open and close. The first-layout listener
		// sets the starting icon because isSlideable depends on the pane's measurement.
		if (slidingLayout != null) {
			slidingLayout.setPanelSlideListener(new SliderListener());
			slidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutListener());
		}
		// Built here because its constructor needs getActivity() for the inflater.
		messageAdapter = new MessageAdapter();
		messageList.setAdapter(messageAdapter);
		// getUserList reloads the messages as well, so no separate message load is needed.
		getUserList();
		// Brings the lock icon in line with the room's stored IsLocked flag.
		toogleChatLock();
	}

	private void getUserList()
	{

		// Fetches the active room's clients. A non-null result replaces the room's userList in
		// place, and then both lists are refreshed. Messages are reloaded because
		// MessageAdapter.getView fills in missing user names from this user list.
		FE.getApplicationQueue().add(new GetChatClientsRequest(FE.chatManager.activeChatRoomId(), new Listener<List<ChatClientModel>>() {

			@Override
			public void onResponse(final List<ChatClientModel> responseList)
			{
				if (responseList != null) {
					// If no room is active when the response arrives, the result is dropped.
					if (FE.chatManager.activeChatRoom() == null) {
						return;
					}
					FE.chatManager.activeChatRoom().userList.clear();
					FE.chatManager.activeChatRoom().userList.addAll(responseList);
					userAdapter.notifyDataSetChanged();
					messageAdapter.updateAdapter(FE.chatManager.messagesForChat(FE.chatManager.activeChatRoomId()));
					scrollToLastMessage();
				}
			}

		}, new ErrorListener() {

			// Any failure of the request shows the room-not-available dialog and logs the room id.
			@Override
			public void onErrorResponse(VolleyError error)
			{
				((AbstractBase) getActivity()).showMyChatRoomNoAvailableDialog();
				L.w(this.getClass().getSimpleName(), "Client list request for chat room [" + FE.chatManager.activeChatRoomId()
						+ "] failed.");
			}

		}));
	}

	/**
	 * The icon shows the action a tap performs: a locked room shows unlock, and an unlocked room
	 * or no room shows lock. Nothing happens for non-owners, because their lockButton is null.
	 */
	private void toogleChatLock()
	{
		if (lockButton != null) {
			if (FE.chatManager.activeChatRoom() != null && FE.chatManager.activeChatRoom().IsLocked) {
				ThemeManager.setImageViewDrawable(getResources(), lockButton, "chat_unlock", R.drawable.theme_chat_unlock);
			} else {
				ThemeManager.setImageViewDrawable(getResources(), lockButton, "chat_lock", R.drawable.theme_chat_lock);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Every view lookup below reads from the view that the base fragment's onCreateView
		// returns.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		slidingLayout = (SlidingPaneLayout) view.findViewById(R.id.sliding_panel);
		if (slidingLayout != null) {
			// A fade color of 0 is fully transparent, so opening the side pane does not tint the
			// content pane.
			slidingLayout.setSliderFadeColor(0);
		}
		panelButton = ((ImageView) view.findViewById(R.id.button_panel));
		exitButton = ((ImageView) view.findViewById(R.id.button_exit));
		userList = ((ListView) view.findViewById(R.id.user_list));
		userListTitle = (TextView) view.findViewById(R.id.user_list_title);
		messageList = ((ListView) view.findViewById(R.id.message_list));
		// Stacking from the bottom anchors a short message list to the bottom edge, next to the
		// input.
		messageList.setStackFromBottom(true);
		messageInput = (EditText) view.findViewById(R.id.message_input);
		messageInput.setTextColor(ThemeManager.getColor(getResources(),"color.chat.input.field", R.color.color_chat_input_field));
		ThemeManager.setBackground(getResources(), messageInput, "input_chat.9", R.drawable.theme_input_chat);
		messageInput.setHint(Helper.getLanguageResource(getActivity(), R.string.chat_input_hint, "chat.input.hint"));
		messageInput.setHintTextColor(ThemeManager.getColor(getResources(), "color.chat.input.field.hint", R.color.color_chat_input_field_hint));
		messageInput.setPadding(10, 0, 10, 10);

		// Input is capped at 400 characters, and longer pasted text is cut off.
		messageInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(400)});
		messageInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean result = false;
				// Only the IME send action is consumed. Any other action returns false, so the
				// editor's default handling applies.
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEND:
						sendSendMessageRequest();
						result = true;
						break;
				}
				return result;
			}
		});

		messageButton = ((Button) view.findViewById(R.id.message_send));
		ThemeManager.setBackground(getResources(), messageButton, "button.9", R.drawable.theme_button);
		messageButton.setTextColor(ThemeManager.getColor(getResources(), "color.base.light.text", R.color.color_base_light_text));
        messageButton.setText(Helper.getLanguageResource(getActivity(), R.string.chat_message_send, "chat.message.send"));
		if (userListTitle != null) {
			userListTitle.setTextColor(ThemeManager.getColor(getResources(), "color.chat.text", R.color.color_chat_text));
		}

		userAdapter = new UserAdapter();
		userList.setAdapter(userAdapter);
		// activeChatRoom() is dereferenced without a null check here, so a room must be active
		// before the view is created.
		if (FE.chatManager.activeChatRoom().isChatOwner()) {
			lockButton = ((ImageView) view.findViewById(R.id.button_lock));
			ThemeManager.setImageViewDrawable(getResources(), lockButton, "chat_lock", R.drawable.theme_chat_lock);
		}
		ThemeManager.setImageViewDrawable(getResources(), panelButton, "chat_pane", R.drawable.theme_chat_pane);
		ThemeManager.setImageViewDrawable(getResources(), exitButton, "chat_exit", R.drawable.theme_chat_exit);
		return view;
	}

	/**
	 * Called by the send button and the IME send action. Empty input returns without a request. A
	 * true response clears the input and reloads the messages. A false response, or an error,
	 * leaves the text in place, and an error also shows the unavailable dialog.
	 */
	public void sendSendMessageRequest()
	{
		String message = messageInput.getText().toString();
		if (TextUtils.isEmpty(message)) {
			return;
		}

		FE.getApplicationQueue().add(new ChatSendMessageRequest(FE.chatManager.activeChatRoomId(), message, new Listener<Boolean>() {

			@Override
			public void onResponse(final Boolean response)
			{
				if (response) {
					messageInput.setText(null);
					if (messageAdapter != null) {
						messageAdapter.updateAdapter(FE.chatManager.messagesForChat(FE.chatManager.activeChatRoomId()));
					}
				}
			}

		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error)
			{
				((AbstractBase) getActivity()).showMyChatRoomNoAvailableDialog();
				L.w(this.getClass().getSimpleName(), "Message send for chat room [" + FE.chatManager.activeChatRoomId()
						+ "] failed.");
			}

		}));
	}

	@Override
	public void onPause()
	{
		// Removes each listener that onResume attaches, so clicks, focus changes and scrolling are
		// not handled while the fragment is paused.
		super.onPause();
		messageInput.setOnFocusChangeListener(null);
		if(lockButton != null)
			lockButton.setOnClickListener(null);
		if(panelButton != null)
			panelButton.setOnClickListener(null);
		exitButton.setOnClickListener(null);
		messageButton.setOnClickListener(null);
		messageList.setOnScrollListener(null);
	}

	@Override
	public void onResume()
	{
		L.i("ChatRoom onResume() FE.chatManager.activeChatRoomId() = " + FE.chatManager.activeChatRoomId() + " is contained by FE.chatManager " + FE.chatManager.isJoined(FE.chatManager.activeChatRoomId()));
		// If FE.chatManager no longer counts this room as joined, the kicked dialog opens with the
		// room name put into the localized text. The rest of onResume still runs.
		if (!FE.chatManager.isJoined(FE.chatManager.activeChatRoomId())) {
			((AbstractBase) getActivity()).showChatKickedDialog(String.format(
					Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.chat_dialog_kicked_message, "chat.dialog.kicked.message"),
					FE.chatManager.activeChatRoom().Name));
		}

		// Reloads before the listeners go back on, so the list shows whatever the stored messages
		// hold now.
		messageAdapter.updateAdapter(FE.chatManager.messagesForChat(FE.chatManager.activeChatRoomId()));
		super.onResume();
		messageInput.setOnFocusChangeListener(onFocusListener);
		if(lockButton != null)
			lockButton.setOnClickListener(this);
		if(panelButton != null)
			panelButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		// The fragment itself receives clicks through onClick and scroll states through
		// onScrollStateChanged.
		messageList.setOnScrollListener(this);
		scrollToLastMessage();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Hides the keyboard for any focused view. The imm check covers the case where the
		// fragment stops before onActivityCreated.
		View v = this.getView().findFocus();
		if (v != null && imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroyView()
	{
		// Runs before super.onDestroyView while getView() still returns the view whose window
		// token is needed.
		if (imm != null) {
			imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		}
		super.onDestroyView();
	}

	/**
	 * Scrolls smoothly to the last index with no top offset and a 10 ms duration, and only when
	 * there are at least two messages. For example, 5 messages scroll to position 4.
	 */
	public void scrollToLastMessage()
	{
		if (messageList != null && messageAdapter != null && messageAdapter.getCount() > 1) {
			messageList.smoothScrollToPositionFromTop(messageAdapter.getCount() - 1, 0, 10);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on the clicked view's id. The listeners are only attached to the lock, panel,
		// exit and send buttons.
		if (v.getId() == R.id.button_lock) {
			// A locked room gets an unlock request and any other state a lock request. The
			// response listener sets IsLocked without looking at the Boolean it receives, then
			// refreshes the icon.
			if (FE.chatManager.activeChatRoom() != null && FE.chatManager.activeChatRoom().IsLocked) {
				FE.getApplicationQueue().add(new ChatUnLockRequest(FE.chatManager.activeChatRoomId(), new Listener<Boolean>() {

					@Override
					public void onResponse(final Boolean response)
					{
						FE.chatManager.activeChatRoom().IsLocked = false;
						toogleChatLock();
					}

				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error)
					{
						((AbstractBase) getActivity()).showMyChatRoomNoAvailableDialog();
						L.w(this.getClass().getSimpleName(), "Unlock chat room [" + FE.chatManager.activeChatRoomId()
								+ "] failed.");
					}

				}));
			} else {
				FE.getApplicationQueue().add(new ChatLockRequest(FE.chatManager.activeChatRoomId(), new Listener<Boolean>() {

					@Override
					public void onResponse(final Boolean response)
					{
						FE.chatManager.activeChatRoom().IsLocked = true;
						toogleChatLock();
					}

				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error)
					{
						((AbstractBase) getActivity()).showMyChatRoomNoAvailableDialog();
						L.w(this.getClass().getSimpleName(), "Lock chat room [" + FE.chatManager.activeChatRoomId() + "] failed.");
					}

				}));
			}
		} else if (v.getId() == R.id.button_exit) {
			// The owner is asked to close the room. Other users either leave at once through the
			// listener when the chat is already closed, or are asked to confirm leaving.
			if (FE.chatManager.activeChatRoom() != null && FE.chatManager.activeChatRoom().isChatOwner()) {
				((AbstractBase) getActivity()).showChatCloseDialog();
			} else {
				if (chatClosed) {
					if (listener != null) {
						listener.OnChatClosed();
					}
				} else {
					((AbstractBase) getActivity()).showChatLeaveDialog();
				}
			}
		} else if (v.getId() == R.id.button_panel) {
			tooglePanel();
		} else if (v.getId() == R.id.message_send) {
			sendSendMessageRequest();
		}
	}

	/**
	 * Does nothing when the layout has no sliding pane.
	 */
	private void tooglePanel()
	{
		if (slidingLayout != null) {
			if (!slidingLayout.isOpen()) {
				slidingLayout.openPane();
			} else {
				slidingLayout.closePane();
			}
		}
	}

	/**
	 * Reloads all stored messages for the room rather than appending the new one, then scrolls to
	 * the end.
	 */
	public void messageReceived()
	{
		if (messageAdapter != null) {
			messageAdapter.updateAdapter(FE.chatManager.messagesForChat(FE.chatManager.activeChatRoomId()));
			L.i("messageReceived()", "isScrolled = " + isScrolled);
			scrollToLastMessage();
		}
	}

	public void clientJoined()
	{
		// getUserList also reloads the messages once its response arrives.
		getUserList();
	}
	
	public void clientLeft()
	{
		getUserList();
		// Messages are refreshed now too, without waiting for the user list response.
		if (messageAdapter != null) {
			messageAdapter.updateAdapter(FE.chatManager.messagesForChat(FE.chatManager.activeChatRoomId()));
			scrollToLastMessage();
		}
	}
	
	public void clientKicked()
	{

	}
	
	/**
	 * For each client awaiting approval, looks for an entry in requests whose chatID and
	 * FrontendID match ignoring case. Unmatched clients are recorded and the join-request dialogs
	 * are shown. For example, awaiting clients A and B with A already recorded add only B and show
	 * the dialogs once.
	 */
	public void requestedJoin()
	{
		List<ChatClientModel> client_list = FE.chatManager.getAwaitingListForID(FE.chatManager.activeChatRoomId());
		for (ChatClientModel client : client_list) {
			boolean isAdded = false;
			for (int i = 0; i < requests.size(); i++) {
				L.i(requests.get(i)[0] + " == " + client.chatID);
				if (requests.get(i)[0].equalsIgnoreCase(client.chatID) && requests.get(i)[1].equalsIgnoreCase(client.FrontendID)) {
					isAdded = true;
				}
			}
			if (!isAdded) {
				String[] request = {client.chatID, client.FrontendID};
				requests.add(request);
				((AbstractBase) getActivity()).showMyChatJoinRequestDialogs();
			}
		}
	}

	public void joinConfirmed()
	{
	}

	/**
	 * For each client still in the awaiting list, removes every matching entry from requests, so a
	 * later requestedJoin can show that client again.
	 */
	public void joinDenied()
	{
		L.i("joinDenied()");
		List<ChatClientModel> client_list = FE.chatManager.getAwaitingListForID(FE.chatManager.activeChatRoomId());
		for (ChatClientModel client : client_list) {
			L.i("joinDenied() new client");
			L.i("joinDenied() request size " + requests.size());
			// Matches are collected first and removed after the scan, so the indices of requests
			// do not shift during the loop.
			List<String[]> removerList = new ArrayList<String[]>();
			for (int i = 0; i < requests.size(); i++) {
				if (requests.get(i)[0].equalsIgnoreCase(client.chatID) && requests.get(i)[1].equalsIgnoreCase(client.FrontendID)) {
					removerList.add(requests.get(i));
				}
			}
			requests.removeAll(removerList);
			L.i("request size is" + requests.size());
		}
	}
	
	// Refreshes the messages and disables input and lists
	public void chatWasClosed()
	{
		if (messageAdapter != null) {
			messageAdapter.updateAdapter(FE.chatManager.messagesForChat(FE.chatManager.activeChatRoomId()));
		}
		// The flag makes the exit button take the direct close path. Unlike chatClosed, this
		// method keeps the stored messages.
		chatClosed = true;
		messageButton.setEnabled(false);
		messageInput.setEnabled(false);
		messageList.setEnabled(false);
		userList.setEnabled(false);
	}
	
	// Drops the stored messages, disables input and lists and dims the controls
	public void chatClosed()
	{
		L.i("Chat closed called");
		// Messages are dropped before the reload. updateAdapter treats a null or empty result as
		// no messages, so the list ends up empty.
		FE.chatManager.removeMessagesForChat(FE.chatManager.activeChatRoomId());
		chatClosed = true;
		messageAdapter.updateAdapter(FE.chatManager.messagesForChat(FE.chatManager.activeChatRoomId()));

		messageButton.setEnabled(false);
		messageInput.setEnabled(false);
		messageList.setEnabled(false);
		userList.setEnabled(false);
		// Tablets only dim the send button and input. Otherwise the panel button is disabled and
		// the side pane is closed, disabled and dimmed, with slidingLayout used unchecked, so
		// those layouts must provide it.
		if (FE.isTablet()) {
			messageButton.setAlpha(0.5f);
			messageInput.setAlpha(0.5f);
		} else {
			panelButton.setEnabled(false);
			panelButton.setAlpha(0.5f);
			if (slidingLayout.isOpen()) {
				slidingLayout.closePane();
			}
			slidingLayout.setEnabled(false);
			slidingLayout.setAlpha(0.5f);
		}
	}

	/**
	 * Shows the chat messages; a missing user name is looked up in the user list of the active chat room.
	 */
	private class MessageAdapter extends BaseAdapter
	{

		/**
		 * Its own list. updateAdapter copies entries into it, so later changes to the caller's
		 * list show only after the next update.
		 */
		private final List<ChatMessageModel> messages;
		private final LayoutInflater li;

		public MessageAdapter()
		{
			messages = new ArrayList<ChatMessageModel>();
			li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Null or empty data leaves the list empty. The adapter is notified in every case.
		 */
		public void updateAdapter(List<ChatMessageModel> data)
		{
			if (messages.size() > 0) {
				messages.clear();
			}

			if (data != null && data.size() > 0) {
				messages.addAll(data);
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return messages.size();
		}

		@Override
		public ChatMessageModel getItem(int i)
		{
			return messages.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			// The position doubles as the id.
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup)
		{
			Holder holder;
			// Inflates a row only when none is recycled and caches its TextView in the view's tag.
			if (convertView == null) {
				convertView = li.inflate(R.layout.chat_message_item, null);
				holder = new Holder();
				holder.message = (TextView) convertView.findViewById(R.id.chat_message);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Even rows are transparent and odd rows light grey. The color is set on every bind
			// because recycled rows keep their old color.
			holder.message.setBackgroundColor(i % 2 == 0 ? Color.TRANSPARENT : Color.parseColor("#f9f9f9"));

			ChatMessageModel message = getItem(i);
			if (message != null) {
				// A missing name is looked up by matching each client's FrontendID to the
				// message's clientId. A found name is stored on the model, so later binds skip the
				// lookup. An empty string replaces a name still missing, so the format never
				// prints null.
				if(TextUtils.isEmpty(message.username)){
					L.i("Username is empty");
					if (FE.chatManager.activeChatRoom() != null && FE.chatManager.activeChatRoom().userList.size()>0) {
						L.i("Username counts is" + FE.chatManager.activeChatRoom().userList.size());
						for(ChatClientModel client:FE.chatManager.activeChatRoom().userList){
							L.i("Username id: "+client.FrontendID+" compared to: "+message.clientId);
							if(client.FrontendID.equals(message.clientId)){
								message.username = client.Username;
								L.i("Username gets value: " + client.Username);
								break;
							}
						}
					}
					if(TextUtils.isEmpty(message.username)){
						message.username = "";
					}
				}
				L.i("Username: " + message.username);
				// Closed notices are formatted without escaping.
				if (message.isChatClosed) {
					holder.message.setText(Html.fromHtml(String.format(CHAT_CLOSED, message.time, message.message)));
				} else {
					// Each '<' becomes &lt; in the model itself, so Html.fromHtml shows the text
					// literally instead of reading tags from it. Later binds find nothing left to
					// replace.
					if(message.message.contains("<")) {
						message.message = message.message.replaceAll("<", "&lt;");
					}
					String username = TextUtils.htmlEncode(message.username);
					if (!message.isChatLeft) {
						holder.message.setText(Html.fromHtml(String.format(CHAT_MESSAGE, message.time, username, message.message)));
					} else {
						// The message text is itself a format string that receives the encoded
						// name. For example, "%s left" becomes "user left", which is then wrapped
						// with the time.
						holder.message.setText(Html.fromHtml(String.format(CHAT_USER_LEFT, message.time, String.format(message.message, username))));
					}
				}
			}
			return convertView;
		}

		private class Holder
		{

			TextView message;
		}
	}

	/**
	 * Lists the users of the active chat room; the chat owner gets a remove button for each user.
	 */
	private class UserAdapter extends BaseAdapter
	{

		private final LayoutInflater li;

		public UserAdapter()
		{
			li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// With no active room the list is empty. getItem and getView dereference the room
			// without a check.
			if (FE.chatManager.activeChatRoom() != null) {
				return FE.chatManager.activeChatRoom().userCount();
			} else {
				return 0;
			}
		}

		@Override
		public ChatClientModel getItem(int i)
		{
			return FE.chatManager.activeChatRoom().getClientByIndex(i);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup)
		{
			Holder holder;
			if (convertView == null) {
				convertView = li.inflate(R.layout.chat_useritem, null);
				holder = new Holder();
				holder.username = (TextView) convertView.findViewById(R.id.chat_useritem_username);
				holder.username.setTextColor(ThemeManager.getColor(getResources(), "color.chat.text", R.color.color_chat_text));
				// The remove button is set up only for the owner, and only when a row is first
				// inflated. Its click reads the client from the tag set at bind time, so a
				// recycled row acts on the user it currently shows.
				if (FE.chatManager.activeChatRoom().isChatOwner()) {
					holder.removeButton = (ImageView) convertView.findViewById(R.id.chat_useritem_remove);
					holder.removeButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v)
						{
							if (v.getTag() != null && v.getTag() instanceof ChatClientModel) {
								ChatClientModel clientState = (ChatClientModel) v.getTag();
								if (clientState != null) {
									// Tapping the owner's own row offers to close the room instead
									// of kicking.
									if (FE.clientId().equals(clientState.FrontendID)) {
										((AbstractBase) getActivity()).showChatCloseDialog();
									} else {
										((AbstractBase) getActivity()).showChatKickDialog(clientState);
									}
								}
							}
						}
					});
					ThemeManager.setImageViewDrawable(getResources(), holder.removeButton, "chat_user_remove", R.drawable.theme_chat_user_remove);
					holder.removeButton.setVisibility(View.VISIBLE);
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			ChatClientModel client = getItem(i);
			if (client != null) {
				holder.username.setText(client.Username);
				if (FE.chatManager.activeChatRoom().isChatOwner()) {
					// The tag is reset on every bind to follow view recycling.
					holder.removeButton.setTag(client);
				}
			}

			return convertView;
		}

		private class Holder
		{

			TextView username;
			ImageView removeButton;
		}
	}

	/**
	 * Switches the panel button between its open and closed icons.
	 */
	private class ActionBarHelper
	{
		public void onPanelClosed()
		{
			ThemeManager.setImageViewDrawable(getResources(), panelButton, "chat_pane", R.drawable.theme_chat_pane);
		}

		public void onPanelOpened()
		{
			ThemeManager.setImageViewDrawable(getResources(), panelButton, "chat_pane_close", R.drawable.theme_chat_pane_close);
		}

		public void onFirstLayout()
		{
			if (slidingLayout != null) {

				// The closed icon is used only when the pane can slide and is shut. When both
				// panes fit side by side, isSlideable is false and the open icon is shown.
				if (slidingLayout.isSlideable() && !slidingLayout.isOpen()) {
					onPanelClosed();
				} else {
					onPanelOpened();
				}

			}
		}
	}

	/**
	 * Sets the starting icon once, then removes itself. API 16 and later use
	 * removeOnGlobalLayoutListener, and older versions the deprecated
	 * removeGlobalOnLayoutListener.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		@Override
		public void onGlobalLayout()
		{
			actionBarHelper.onFirstLayout();
			if (slidingLayout != null) {
				if (UIUtils.hasJellyBean()) {
					slidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					slidingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		}
	}

	/**
	 * Forwards the pane's open and close events to actionBarHelper so the panel icon follows the
	 * pane.
	 */
	private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener
	{

		@Override
		public void onPanelOpened(View panel)
		{
			actionBarHelper.onPanelOpened();
		}

		@Override
		public void onPanelClosed(View panel)
		{
			actionBarHelper.onPanelClosed();
		}

	}

	/**
	 * When isRunning is true, the focus listener is detached first so clearing focus does not post
	 * its keyboard handling, and then the keyboard is hidden and kept hidden. When it is false,
	 * the keyboard is forced up on the focused view, or on messageInput when nothing has focus,
	 * unless the side pane is open.
	 */
	@Override
	public void OnPAChanged(boolean isRunning)
	{
		if(isRunning){
			messageInput.setOnFocusChangeListener(null);
		}
		View v = this.getView().findFocus();
		if (v != null) {
			if(isRunning){
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.clearFocus();
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			} else {
				if(slidingLayout == null || !slidingLayout.isOpen()) {
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					v.requestFocus();
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		} else {
			if(slidingLayout == null || !slidingLayout.isOpen()) {
				imm.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED);
				messageInput.requestFocus();
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
		// Returns early when getPAView() visibility already matches: VISIBLE with isRunning true,
		// or GONE with isRunning false. For example, isRunning false with the view GONE returns
		// before the focus listener is attached again.
		if (((AbstractBase)getActivity()).getPAView().getVisibility() == View.VISIBLE && isRunning || ((AbstractBase)getActivity()).getPAView().getVisibility() == View.GONE && !isRunning) return;
		if(!isRunning){
			messageInput.setOnFocusChangeListener(onFocusListener);
			messageInput.setOnFocusChangeListener(onFocusListener);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Touch scrolling and flinging both count as scrolled, and only the idle state resets the
		// flag.
		switch (scrollState) {
			case SCROLL_STATE_IDLE:
				isScrolled = false;
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				isScrolled = true;
				break;
			case SCROLL_STATE_FLING:
				isScrolled = true;
				break;
		}
	}

	/**
	 * OnScrollListener requires this method, and scroll positions are not used.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{

	}
}
