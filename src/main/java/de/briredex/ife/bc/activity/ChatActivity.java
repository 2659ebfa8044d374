/*
 * Drives the chat screen through its steps and relays chat events to the open room. onCreate makes
 * the intent's room the chat manager's active room when none is active or another id is asked for,
 * then shows the fragment that room's state picks. The fragment listener callbacks move on to the
 * room fragment or finish. While resumed, a local broadcast receiver gets every
 * EnumChatMessageEvents key and routes each event either to a pending join (waitingForAcceptance)
 * or to the ChatRoomFragment in fragmentId. Dialog buttons send close, leave, kick and join-answer
 * requests on the application queue, all for the active room id.
 */
package de.briredex.ife.bc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumChatMessageEvents;
import de.briredex.ife.bc.enums.EnumChatStates;
import de.briredex.ife.bc.fragment.chat.ChatRoomFragment;
import de.briredex.ife.bc.fragment.dialog.ChatCloseDialog;
import de.briredex.ife.bc.fragment.dialog.ChatJoinDeniedDialog;
import de.briredex.ife.bc.fragment.dialog.ChatKickDialog;
import de.briredex.ife.bc.fragment.dialog.ChatKickedDialog;
import de.briredex.ife.bc.fragment.dialog.ChatLeaveDialog;
import de.briredex.ife.bc.fragment.dialog.MyChatJoinRequestDialog;
import de.briredex.ife.bc.fragment.dialog.MyChatRoomNoAvailableDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnChatFragmentsEventListener;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.model.MyChatRoomModel;
import de.briredex.ife.bc.network.chat.ChatCloseRequest;
import de.briredex.ife.bc.network.chat.ChatConfirmJoinRequest;
import de.briredex.ife.bc.network.chat.ChatKickRequest;
import de.briredex.ife.bc.network.chat.ChatLeaveRequest;

/**
 * Chat screen: the disclaimer until accepted, then joining (or creating) the room, then the room
 * itself, which gets the chat events of the push channel. The step follows the active room's state
 * (MyChatRoomModel.getState, EnumChatStates); the room's dialogs (close, leave, kick, join
 * requests) are answered here with the chat requests.
 */
public class ChatActivity extends AbstractBase implements OnChatFragmentsEventListener
{
	private static final String TAG = "ChatActivity";

	/** Set while a join request to a personal chat room waits for its owner. */
	public boolean waitingForAcceptance = false;
	/**
	 * acceptanceId is only logged while waiting; acceptanceName is formatted into the accepted or
	 * denied dialog.
	 */
	public String acceptanceId;
	public String acceptanceName;

	/**
	 * Hears events only between onResume and onPause, where it is registered and unregistered.
	 */
	private final BroadcastReceiver mChatEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A pending join's outcome is handled first and returns, so while waiting a confirm or
			// deny never reaches the room branches below.
			if (waitingForAcceptance && EnumChatMessageEvents.CLIENT_JOIN_CONFIRMED.key().equals(action))
			{
				waitingForAcceptance = false;
				showChatRequestAcceptedDialog(acceptanceName);
				// On confirmation the waiting screen is replaced by the room fragment.
				showNext(chatRoom());
				return;
			}
			if (waitingForAcceptance && EnumChatMessageEvents.CLIENT_JOIN_DENIED.key().equals(action))
			{
				waitingForAcceptance = false;
				showChatJoinDeniedDialog(acceptanceName);
				return;
			}
			// Other events reach the room only when the container holds the room fragment and its
			// view exists; while the disclaimer or join step is shown, they are dropped.
			Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
			if (!(fragment instanceof ChatRoomFragment) || fragment.getView() == null)
			{
				return;
			}
			ChatRoomFragment room = (ChatRoomFragment) fragment;
			if (EnumChatMessageEvents.MESSAGE_RECEIVED.key().equals(action))
			{
				// The active room's new messages are checked before the fragment is told to show
				// them.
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
				// The kicked message is the language resource with the room title from title()
				// formatted into it.
				showChatKickedDialog(String.format(Helper.getLanguageResource(getApplicationContext(), R.string.chat_dialog_kicked_message,
						"chat.dialog.kicked.message"), title()));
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
		// The layout comes before super.onCreate so the base class finds the fragmentId container.
		setContentView(R.layout.details_activity);
		super.onCreate(savedInstanceState);

		String chatId = getIntent().getStringExtra(FE.KEY_EXTRA_CHAT_ID);
		// the disclaimer and the join screens read the active room
		if (FE.chatManager.activeChatRoom() == null || chatId != null && !chatId.equals(FE.chatManager.activeChatRoomId()))
		{
			// A new active room is built when none is active or the extra names another one. With
			// active room A and extra B, a model for B replaces A; with a null extra, A stays.
			MyChatRoomModel room = MyChatRoomModel.initWithID(chatId);
			// The title extra fills in a name the model lacks.
			if (room.Name == null)
			{
				room.Name = getIntent().getStringExtra(FE.KEY_EXTRA_CHAT_TITLE);
			}
			FE.chatManager.setActiveChatRoomId(chatId);
			FE.chatManager.setActiveChatRoom(room);
		}
		// After a recreation the fragment manager restores the shown step, so only a fresh start
		// picks one.
		if (savedInstanceState == null)
		{
			showNext(disclaimerOrJoin());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		// Every chat event key is registered; the receiver tells them apart by action.
		for (EnumChatMessageEvents event : EnumChatMessageEvents.values())
		{
			filter.addAction(event.key());
		}
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mChatEventReceiver, filter);
		// what came while the room was in the background (the bell's notifications): its unread
		// messages join the room's messages before the room's screen reads them, and the join
		// requests are asked
		String chatId = FE.chatManager.activeChatRoomId();
		// Only a joined room checks messages and shows waiting join requests.
		if (FE.chatManager.isJoined(chatId))
		{
			FE.chatManager.checkNewMessagesForId(chatId);
			showMyChatJoinRequestDialogs();
		}
	}

	@Override
	protected void onPause()
	{
		// Unregistered before super.onPause, mirroring onResume, so no event arrives while paused.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mChatEventReceiver);
		super.onPause();
	}

	/**
	 * Each step's fragment reads its layout and title from the "layout" and "title" arguments.
	 */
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
		// The active room's name wins; otherwise the title extra, which may be null.
		return room != null && room.Name != null ? room.Name : getIntent().getStringExtra(FE.KEY_EXTRA_CHAT_TITLE);
	}

	private Fragment chatRoom()
	{
		return withArguments(new ChatRoomFragment(), R.layout.chatroom, title());
	}

	/**
	 * The disclaimer of the room's kind until accepted; then creating a personal room (no id yet),
	 * joining one, or joining the chat room; a joined room opens at once.
	 */
	private Fragment disclaimerOrJoin()
	{
		// The state names the step's fragment class, which newInstance builds reflectively; any
		// failure becomes an IllegalStateException naming the state.
		EnumChatStates state = FE.chatManager.activeChatRoom().getState(this);
		try
		{
			return withArguments((Fragment) state.getClassName().newInstance(), state.getLayout(), title());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("chat state " + state, e);
		}
	}

	private void showNext(Fragment fragment)
	{
		// No back stack entry is added, so each step replaces the last. commitAllowingStateLoss
		// lets this run from broadcast and network callbacks after the state is saved.
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
				.replace(fragmentId, fragment).commitAllowingStateLoss();
	}

	@Override
	public void OnDisclaimerAccepted()
	{
		// IsChat picks which disclaimer is stored as accepted: the chat room's or the personal
		// room's.
		if (FE.chatManager.activeChatRoom().IsChat)
		{
			FE.chatManager.setChatDisclaimerAccepted(getApplicationContext());
		}
		else
		{
			FE.chatManager.setMyChatDisclaimerAccepted(getApplicationContext());
			// "join existing" (FE.joinMyChat) goes on to the available rooms, as Details' button does
			// once the disclaimer is accepted; "create" goes on to the new room's form
			if (FE.chatManager.activeChatRoom().shouldCreateMyChat && FE.joinMyChat)
			{
				// Details opens on the available-rooms model and this activity finishes, so this
				// path shows no join step here.
				Intent rooms = new Intent(getApplicationContext(), Details.class);
				rooms.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.getAvailableChatRoomsModel(getApplicationContext()).getId());
				startActivity(rooms);
				finish();
				return;
			}
		}
		// With the disclaimer now stored, the room's state yields the following step.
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
		// The room is left locally before finishing; this also runs after a successful close
		// request.
		FE.chatManager.leaveChatRoom(FE.chatManager.activeChatRoomId());
		finish();
	}

	private ChatRoomFragment room()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
		// Returns null unless the container holds the room fragment with a view, so callers check
		// first.
		return fragment instanceof ChatRoomFragment && fragment.getView() != null ? (ChatRoomFragment) fragment : null;
	}

	/**
	 * Shared error listener: logs what failed for the active room and shows the not-available
	 * dialog, whose positive button finishes the activity.
	 */
	private Response.ErrorListener notAvailable(final String what)
	{
		return new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				L.w(TAG, what + " for chat room [" + FE.chatManager.activeChatRoomId() + "] failed");
				showMyChatRoomNoAvailableDialog();
			}
		};
	}

	/** Lets in or turns away the client of a join request and shows the next request. */
	private void answerJoinRequest(final ChatClientModel client, boolean confirm)
	{
		final String chatId = FE.chatManager.activeChatRoomId();
		// Only a denial tells the shown room at once.
		if (!confirm && room() != null)
		{
			room().joinDenied();
		}
		// The client leaves the awaiting list before the request is sent, so
		// showMyChatJoinRequestDialogs, called on success, moves on to the next waiting client.
		FE.chatManager.removeClientFromAwaitingList(chatId, client);
		FE.getApplicationQueue().add(new ChatConfirmJoinRequest(chatId, client.FrontendID, confirm, new Response.Listener<Boolean>()
		{
			@Override
			public void onResponse(Boolean response)
			{
				showMyChatJoinRequestDialogs();
			}
		}, notAvailable("answer to join request of [" + client.FrontendID + "]")));
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		// The base class sees every click first; the branches below act by dialog type.
		super.onDialogPositiveClick(dialog);
		final String chatId = FE.chatManager.activeChatRoomId();
		if (dialog instanceof ChatCloseDialog)
		{
			// On success OnChatClosed leaves the room and finishes; on failure the not-available
			// dialog appears.
			FE.getApplicationQueue().add(new ChatCloseRequest(chatId, new Response.Listener<Boolean>()
			{
				@Override
				public void onResponse(Boolean response)
				{
					OnChatClosed();
				}
			}, notAvailable("close")));
		}
		else if (dialog instanceof ChatLeaveDialog)
		{
			// the request itself takes the room off the joined ones
			FE.getApplicationQueue().add(new ChatLeaveRequest(chatId, new Response.Listener<Boolean>()
			{
				@Override
				public void onResponse(Boolean response)
				{
					finish();
				}
			}, notAvailable("leave")));
		}
		else if (dialog instanceof ChatKickDialog)
		{
			ChatClientModel client = ((ChatKickDialog) dialog).getClient();
			// Success is only logged; the room's list is not changed here.
			FE.getApplicationQueue().add(new ChatKickRequest(chatId, client.FrontendID, new Response.Listener<Boolean>()
			{
				@Override
				public void onResponse(Boolean response)
				{
					L.i(TAG, "client kicked from [" + chatId + "]");
				}
			}, notAvailable("kick")));
		}
		else if (dialog instanceof MyChatJoinRequestDialog)
		{
			answerJoinRequest(((MyChatJoinRequestDialog) dialog).getClient(), true);
		}
		else if (dialog instanceof ChatKickedDialog || dialog instanceof ChatJoinDeniedDialog || dialog instanceof MyChatRoomNoAvailableDialog)
		{
			// These dialogs only report an end, so confirming them closes the chat screen.
			finish();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog)
	{
		super.onDialogNegativeClick(dialog);
		// Declining a join request answers it with false; other dialogs' negative buttons get only
		// the base handling.
		if (dialog instanceof MyChatJoinRequestDialog)
		{
			answerJoinRequest(((MyChatJoinRequestDialog) dialog).getClient(), false);
		}
	}

	@Override
	public void OnJoinCanceled()
	{
		finish();
	}
}
