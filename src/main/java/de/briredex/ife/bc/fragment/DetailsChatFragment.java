/*
 * Shows the detail screen for a chat room or a "my chat" room and starts the chat screens from its
 * buttons. onCreateView picks the button labels and extra views from the data model's atom type.
 * onActivityCreated fetches the room description once and caches it in descriptionText. onResume
 * asks the server for the participant count and, when it is not negative, the participant list,
 * marking the room as joined if this client is listed. The global FE.Chat_ON flag decides in
 * onResume whether the buttons are enabled through CHAT_ON or CHAT_OFF, and onClick ignores clicks
 * while it is false.
 */
package de.briredex.ife.bc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ChatActivity;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.fragment.dialog.ChatDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.model.content.ChatRoomContentModel;
import de.briredex.ife.bc.network.chat.GetChatClientsCountRequest;
import de.briredex.ife.bc.network.chat.GetChatClientsRequest;
import de.briredex.ife.bc.network.content.ChatContentRequest;

import java.util.List;

public class DetailsChatFragment extends BaseFragment implements View.OnClickListener {

	private NetworkImageView image_bg;
	private Button button;
	private Button createMyChat;
	private TextView title;
	private TextView subtitle;
	private TextView description;
	private TextView usersCount;
	public boolean chatType;

	/**
	 * Cached room description: null until the content request succeeds, after which
	 * onActivityCreated applies it directly instead of requesting again.
	 */
	private String descriptionText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.details_chat, container, false);

		// format detail ribbon
		ThemeManager.setBackground(getResources(), v.findViewById(R.id.detail_ribbon), "detail_ribbon", R.drawable.theme_detail_ribbon);

		image_bg = (NetworkImageView) v.findViewById(R.id.bg);

		// chat communication button
		button = (Button) v.findViewById(R.id.button);
		ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);
		button.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));
		button.setOnClickListener(this);

		int color = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);

		// Is my chat detail activity
		if (EnumAtomType.MYCHAT_ROOM.equalTo(getDataModel().getDataModelType().getType())) {
			// My-chat rooms get two buttons: the main one joins an existing room, and the second
			// one is made visible with its separator to create a new room. createMyChat stays null
			// for other types, which is why CHAT_ON and CHAT_OFF check it.
			button.setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.join_existing_my_chats, "join.existing.my.chats"));

			// second chat button - create my chat button
			createMyChat = (Button) v.findViewById(R.id.second_button);
			createMyChat.setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.create_new_room, "create.new.room"));
			ThemeManager.setBackground(getResources(), createMyChat, "button_trailer.9", R.drawable.theme_button_trailer);
			createMyChat.setTextColor(color);
			createMyChat.setOnClickListener(this);
			createMyChat.setVisibility(View.VISIBLE);
			
			//make visible line between buttons
			View separator = v.findViewById(R.id.view);
			separator.setVisibility(View.VISIBLE);
			
		} else if (EnumAtomType.CHAT_ROOM.equalTo(getDataModel().getDataModelType().getType())) {
			// usersCount is looked up only for chat rooms; onResume writes to it only for the same
			// type, so it stays null otherwise.
			button.setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.join_chat, "join.chat"));
			usersCount = (TextView) v.findViewById(R.id.user_count);
			usersCount.setTextColor(color);
		}

		// Title and subtitle are bound only when the model has them, so their fields stay null
		// when the value is missing.
		if (getDataModel().getTitle() != null) {
			title = (TextView) v.findViewById(R.id.title);
			title.setText(getDataModel().getTitle());
			title.setTextColor(color);
			ThemeManager.setThemeSizeToTextView(title, "detail.title.text.size");
		}

		if (getDataModel().getSubTitle() != null) {
			subtitle = (TextView) v.findViewById(R.id.subtitle);
			subtitle.setText(getDataModel().getSubTitle());
			subtitle.setTextColor(color);
			ThemeManager.setThemeSizeToTextView(subtitle, "detail.subtitle.text.size");
		}

		description = (TextView) v.findViewById(R.id.description);
		description.setTextColor(color);

		loadBackgroundImage(image_bg);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The description is requested only while nothing is cached. Errors are ignored, leaving
		// the text empty and descriptionText null, so the next onActivityCreated tries again.
		if (descriptionText == null) {

			FE.getApplicationQueue().add(new ChatContentRequest(dataModelId, new Response.Listener<ChatRoomContentModel>() {

				@Override
				public void onResponse(ChatRoomContentModel response) {
					applyContent(response.Description);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}));
		} else {
			applyContent(descriptionText);
		}
	}

	private void applyContent(String description) {

		this.descriptionText = description;
		// Needs the description TextView bound in onCreateView, so this must not run before the
		// view exists.
		this.description.setText(descriptionText);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//get chat participants
		if(EnumAtomType.CHAT_ROOM.equalTo(getDataModel().getDataModelType().getType()))
		{
			// A negative count skips both the count label and the follow-up client list request.
			// The label is set only while the fragment is attached to an activity, but the list is
			// requested either way. Count errors have no listener.
			FE.getApplicationQueue().add(new GetChatClientsCountRequest(getDataModel().getId(), new Response.Listener<Integer>() {

				@Override
				public void onResponse(Integer response) {
					
					if(response>-1) {
						if (getActivity() != null) {
							usersCount.setText(String.format(Helper.getLanguageResource(getActivity(), R.string.users_count_in_chat_room, "users.count.in.chat.room"), response));
							usersCount.setVisibility(View.VISIBLE);
						}
						
						FE.getApplicationQueue().add(new GetChatClientsRequest(getDataModel().getId(), new Response.Listener<List<ChatClientModel>>() {
			
					    	@Override
			    			public void onResponse(List<ChatClientModel> response) {
					    		
					    		L.d("GetChatClientsRequest", "clients count: " + (response!=null?response.size():0));

					    		for(int i = 0; i<response.size(); i++) 
					    		{
					    			L.i("GetChatClientsRequest", "response.get(i).FrontendID("+ response.get(i).FrontendID +") == FE.clientId()("+ FE.clientId() +")");
					    			
					    			// When any client's FrontendID equals this device's
					    			// FE.clientId(), the room id is recorded in the chat manager's
					    			// joined rooms; each matching entry calls addJoinedChatRooms
					    			// again.
					    			if (response.get(i).FrontendID.equals(FE.clientId())) {
				    					FE.chatManager.addJoinedChatRooms(getDataModel().getId());
					    				L.d("GetChatClientsRequest", "addJoinedChatRooms() called, joined chatrooms =  " + FE.chatManager.getJoinedChatRooms().toString());
					    			}
					    		}

			    			}
			    		}, new Response.ErrorListener() {
			
					    	@Override
			    			public void onErrorResponse(VolleyError error) {
			    				L.e("GetChatClientsRequest", "error: " + error.getMessage());					
			    			}
    					}));
					}
				}	
			}, null));	  		
		}

		// Button state follows FE.Chat_ON on every resume; when chat is off, the host is cast to
		// Details to show its message, so this fragment expects a Details host.
		if (FE.Chat_ON)
			CHAT_ON();
		else {		
			CHAT_OFF();
			((Details) getActivity()).showChatOffMessage();
		}
	}

	@Override
	public void onClick(View v) {
		// While chat is off every click is dropped, even one on a button that is still enabled.
		if (!FE.Chat_ON) {
		} else if (v.getId() == R.id.button) {

			// A chat room opens ChatActivity directly, passing the room id and title as extras.
			if (EnumAtomType.CHAT_ROOM.equalTo(getDataModel().getDataModelType().getType())) {
				Intent i = new Intent(getActivity(), ChatActivity.class);
				i.putExtra("de.briredex.ife.keys.extra.chat.id", getDataModel().getId());
				i.putExtra("de.briredex.ife.keys.extra.chat.title", getDataModel().getTitle());
				getActivity().startActivity(i);
			} else if (EnumAtomType.MYCHAT_ROOM.equalTo(getDataModel().getDataModelType().getType())) {

				// For my-chat rooms, once the disclaimer has been accepted the button opens
				// another Details screen for the available chat rooms model. Otherwise it clears
				// the active room and opens ChatActivity in Create mode.
				if(FE.chatManager.didMyChatDisclaimerAccepted(getActivity().getApplicationContext()))
				{
					Intent i = new Intent(getActivity(), Details.class);
	
					i.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.getAvailableChatRoomsModel(getActivity().getApplicationContext()).getId());
					if(FE.isTablet())
					{
						// A failed cover href lookup is only logged, and the screen opens without
						// a background extra.
						try{
							String imageUrl = getDataModel().getHrefByRelAndTitle("enclosure", "ApplicationCover1280x250");
							if(!TextUtils.isEmpty(imageUrl))
								i.putExtra("de.briredex.ife.keys.extra.bg", imageUrl);
						}
						catch (Exception e) {
							L.w("image for background "+ (FE.isTablet() ? "ApplicationCover1280x250" : "ApplicationCover720x1280") + " not found");
						}
					}
					startActivity(i);
					
				} else {
					FE.chatManager.setActiveChatRoomId(null);
					FE.chatManager.setActiveChatRoom(null);
					Intent i = new Intent(getActivity(), ChatActivity.class);
					i.putExtra("ChatType", "Create");
					getActivity().startActivity(i);
					// FE.joinMyChat is set after starting the activity: true for this Create path,
					// false for the Join path of the second button.
					FE.joinMyChat = true;
				}
			}
		} else if (v.getId() == R.id.second_button) {
			// The second button exists only for my-chat rooms; it clears the active room so
			// ChatActivity starts in Join mode without a preselected room.
			FE.chatManager.setActiveChatRoomId(null);
			FE.chatManager.setActiveChatRoom(null);
			Intent i = new Intent(getActivity(), ChatActivity.class);
			i.putExtra("ChatType", "Join");
			getActivity().startActivity(i);
			FE.joinMyChat = false;
		}
	}

	@Override
	public void CHAT_ON() {
		// Both buttons are null-checked because this can be called before onCreateView and
		// createMyChat is bound only for my-chat rooms.
		if (button != null) {
			button.setAlpha(1.0f);
			button.setEnabled(true);
		}

		if (createMyChat != null) {
			createMyChat.setAlpha(1.0f);
			createMyChat.setEnabled(true);
		}

	}

	@Override
	public void CHAT_OFF() {

		if (button != null) {
			// Half alpha together with disabling shows the buttons as unavailable while chat is
			// off.
			button.setAlpha(0.5f);
			button.setEnabled(false);
		}

		if (createMyChat != null) {
			createMyChat.setAlpha(0.5f);
			createMyChat.setEnabled(false);
		}

	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Only a ChatDialog confirmation dismisses the dialog and finishes the host activity;
		// other dialogs are ignored.
		if (dialog instanceof ChatDialog) {

			dialog.dismiss();
			getActivity().finish();
		}

	}
}
