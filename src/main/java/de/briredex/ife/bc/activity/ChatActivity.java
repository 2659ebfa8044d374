package de.briredex.ife.bc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumChatMessageEvents;
import de.briredex.ife.bc.fragment.chat.ChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.CreateMyChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.DisclaimerChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.JoinChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.JoinMyChatRoomFragment;
import de.briredex.ife.bc.interfaces.OnChatFragmentsEventListener;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.MyChatRoomModel;

/**
 * Chat screen: the disclaimer until accepted, then joining (or creating) the room, then the room
 * itself, which gets the chat events of the push channel.
 */
public class ChatActivity extends AbstractBase implements OnChatFragmentsEventListener
{
	private static final String TAG = "ChatActivity";

	/** Set while a join request to a personal chat room waits for its owner. */
	public boolean waitingForAcceptance = false;
	public String acceptanceId;
	public String acceptanceName;

	private String mChatType;

	private final BroadcastReceiver mChatEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (waitingForAcceptance && EnumChatMessageEvents.CLIENT_JOIN_CONFIRMED.key().equals(action))
			{
				waitingForAcceptance = false;
				showChatRequestAcceptedDialog(acceptanceName);
				showNext(chatRoom());
				return;
			}
			if (waitingForAcceptance && EnumChatMessageEvents.CLIENT_JOIN_DENIED.key().equals(action))
			{
				waitingForAcceptance = false;
				showChatJoinDeniedDialog(acceptanceName);
				return;
			}
			Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
			if (!(fragment instanceof ChatRoomFragment) || fragment.getView() == null)
			{
				return;
			}
			ChatRoomFragment room = (ChatRoomFragment) fragment;
			if (EnumChatMessageEvents.MESSAGE_RECEIVED.key().equals(action))
			{
				FE.chatManager.checkNewMessagesForId(FE.chatManager.activeChatRoomId());
				room.messageReceived();
			}
			else if (EnumChatMessageEvents.CLIENT_JOINED.key().equals(action))
			{
				room.clientJoined();
			}
			else if (EnumChatMessageEvents.CLIENT_LEFT.key().equals(action))
			{
				room.clientLeft();
			}
			else if (EnumChatMessageEvents.CLIENT_KICKED.key().equals(action))
			{
				room.clientKicked();
			}
			else if (EnumChatMessageEvents.CLIENT_REQUESTED_JOIN.key().equals(action))
			{
				room.requestedJoin();
			}
			else if (EnumChatMessageEvents.CLIENT_JOIN_CONFIRMED.key().equals(action))
			{
				room.joinConfirmed();
			}
			else if (EnumChatMessageEvents.CLIENT_JOIN_DENIED.key().equals(action))
			{
				room.joinDenied();
			}
			else if (EnumChatMessageEvents.CHAT_CLOSED.key().equals(action))
			{
				room.chatWasClosed();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.details_activity);
		super.onCreate(savedInstanceState);

		mChatType = getIntent().getStringExtra("ChatType");
		String chatId = getIntent().getStringExtra(FE.KEY_EXTRA_CHAT_ID);
		// the disclaimer and the join screens read the active room
		if (FE.chatManager.activeChatRoom() == null || chatId != null && !chatId.equals(FE.chatManager.activeChatRoomId()))
		{
			MyChatRoomModel room = MyChatRoomModel.initWithID(chatId);
			if (room.Name == null)
			{
				room.Name = getIntent().getStringExtra(FE.KEY_EXTRA_CHAT_TITLE);
			}
			FE.chatManager.setActiveChatRoomId(chatId);
			FE.chatManager.setActiveChatRoom(room);
		}
		if (savedInstanceState == null)
		{
			showNext(chatId != null && FE.chatManager.isJoined(chatId) ? chatRoom() : disclaimerOrJoin());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		for (EnumChatMessageEvents event : EnumChatMessageEvents.values())
		{
			filter.addAction(event.key());
		}
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mChatEventReceiver, filter);
	}

	@Override
	protected void onPause()
	{
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mChatEventReceiver);
		super.onPause();
	}

	private static Fragment withArguments(Fragment fragment, int layout, String title)
	{
		Bundle args = new Bundle();
		args.putInt("layout", layout);
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}

	private String title()
	{
		MyChatRoomModel room = FE.chatManager.activeChatRoom();
		return room != null && room.Name != null ? room.Name : getIntent().getStringExtra(FE.KEY_EXTRA_CHAT_TITLE);
	}

	private Fragment chatRoom()
	{
		return withArguments(new ChatRoomFragment(), R.layout.chatroom, title());
	}

	/**
	 * The disclaimer of the room's kind until accepted; then creating a personal room, joining
	 * one, or joining the chat room.
	 */
	private Fragment disclaimerOrJoin()
	{
		boolean isChat = FE.chatManager.activeChatRoom().IsChat;
		if (isChat ? !FE.chatManager.didChatDisclaimerAccepted(this) : !FE.chatManager.didMyChatDisclaimerAccepted(this))
		{
			return withArguments(new DisclaimerChatRoomFragment(), R.layout.disclaimer_chatroom, title());
		}
		if ("Create".equals(mChatType))
		{
			return withArguments(new CreateMyChatRoomFragment(), R.layout.join_chatroom, title());
		}
		if ("Join".equals(mChatType))
		{
			return withArguments(new JoinMyChatRoomFragment(), R.layout.join_chatroom, title());
		}
		return withArguments(new JoinChatRoomFragment(), R.layout.join_chatroom, title());
	}

	private void showNext(Fragment fragment)
	{
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
				.replace(fragmentId, fragment).commitAllowingStateLoss();
	}

	@Override
	public void OnDisclaimerAccepted()
	{
		if (FE.chatManager.activeChatRoom().IsChat)
		{
			FE.chatManager.setChatDisclaimerAccepted(getApplicationContext());
		}
		else
		{
			FE.chatManager.setMyChatDisclaimerAccepted(getApplicationContext());
		}
		showNext(disclaimerOrJoin());
	}

	@Override
	public void OnDisclaimerCanceled()
	{
		finish();
	}

	@Override
	public void OnCreateMyChatCompleted()
	{
		showNext(chatRoom());
	}

	@Override
	public void OnJoinToMyChatRoomCompleted()
	{
		// the room opens once its owner confirms the request
		L.i(TAG, "waiting for acceptance of [" + acceptanceId + "]");
	}

	@Override
	public void OnJoinToChatRoomCompleted()
	{
		showNext(chatRoom());
	}

	@Override
	public void OnChatClosed()
	{
		finish();
	}

	@Override
	public void OnJoinCanceled()
	{
		finish();
	}
}
