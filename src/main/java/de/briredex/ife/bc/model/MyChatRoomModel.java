/*
 * Models one chat room and works out which screen state it is in. initWithID is the factory: an
 * empty id marks a personal chat still to be created, and an id containing "/ChatRoom/" marks a
 * public chat whose name comes from the cached data model. getState goes from the disclaimer to a
 * join or create state once the matching disclaimer is accepted. Joining the chat manager forces
 * CHAT. The user list gives lookups from client id to name.
 */
package de.briredex.ife.bc.model;

import android.content.Context;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumChatStates;
import de.briredex.ife.bc.logger.L;

import java.util.ArrayList;
import java.util.List;

public class MyChatRoomModel 
{	
	public String Description;
	public String OwnerID;
	public String ChatRoomID;
	public String Name;
	public boolean IsChat;
	
	public boolean IsLocked=false;
	
	//extra help variable to decide to create a new my chat room
	public boolean shouldCreateMyChat = false;
	/**
	 * Every room starts here, and getState moves it on only after the disclaimer was accepted.
	 */
	private EnumChatStates state = EnumChatStates.DISCLAIMER;
	
	public final List<ChatClientModel> userList = new ArrayList<ChatClientModel>();
	
	public static MyChatRoomModel initWithID(String ID)
	{
		MyChatRoomModel room = new MyChatRoomModel();
		room.ChatRoomID = ID;
		// Both null and "" count as empty, so such a room has shouldCreateMyChat set to true and
		// IsChat set to false.
		room.shouldCreateMyChat = TextUtils.isEmpty(ID);
		room.IsChat = room.ChatRoomID != null ? room.ChatRoomID.contains("/ChatRoom/") : false;
		if(room.IsChat)
		{
			// The name stays null when the id is not cached.
			DataModel chatContentRoomModel = FE.getDataModelFromCache(ID);
			if(chatContentRoomModel != null)
			{
				room.Name = chatContentRoomModel.getTitle();
			}
		}
		
		return room;
	}
	
	public boolean isChatOwner()
	{
		return FE.clientId().equals(OwnerID);
	}
	
	public boolean isJoined()
	{
		return FE.chatManager.isJoined(ChatRoomID);
	}
	
	public EnumChatStates getState(Context context)
	{
		// The disclaimer check runs only while still in DISCLAIMER, so a later state is never
		// rechecked here. For example, id "" with the personal-chat disclaimer accepted gives
		// CREATE_MYCHAT.
		if(state == EnumChatStates.DISCLAIMER)
		{
			if(IsChat && FE.chatManager.didChatDisclaimerAccepted(context))
			{
				state = EnumChatStates.JOIN_CHAT;
			}
			else if(!IsChat && FE.chatManager.didMyChatDisclaimerAccepted(context))
			{
				state = (shouldCreateMyChat ? EnumChatStates.CREATE_MYCHAT : EnumChatStates.JOIN_MYCHAT);
			}
		}
		
		// Being joined overrides any other state. Because CHAT is stored, it stays CHAT even if
		// the room is no longer joined later.
		if(isJoined())
			state = EnumChatStates.CHAT;
		
		return state;
	}
	
	public int userCount()
	{
		int userCount = 0;
		if(userList != null)
			userCount = userList.size();
		return userCount;
	}
	
	public ChatClientModel getClientByIndex(int index)
	{
		ChatClientModel model = null;
		if(userList != null && userList.size() > 0 )
		{
			// An index below zero or past the end gives null instead of throwing.
			if(index >= 0 && index < userList.size())
				model = userList.get(index);
		}
		return model;
	}
	
	public String getUsernameByClientID(String clientId)
	{
		String name = "";
		if(userCount() > 0 && !TextUtils.isEmpty(clientId))
		{
			for(ChatClientModel client :userList)
			{
				// The first user whose FrontendID matches gives the name. The result is "" when
				// nothing matches or the id is empty.
				if(clientId.equals(client.FrontendID))
				{
					name = client.Username;
					break;
				}
			}
		}
		return name;
	}
	
	public String getOwnerName()
	{
		String name = "";
		if(userCount() > 0 && !TextUtils.isEmpty(OwnerID))
		{
			for(ChatClientModel client :userList)
			{
				if(OwnerID.equals(client.FrontendID))
				{
					name = client.Username;
					break;
				}
			}
		}
		return name;
	}
	
	@Override
	public String toString()
	{
		L.i(this.getClass().getSimpleName(), "myChat room: "+
						"\nChatRoomID["+this.ChatRoomID+"] "+
						"\nName["+this.Name+"] "+
						"\nDescription["+this.Description+"] "+
						"\nOwnerID["+this.OwnerID+"] "+
						"\nIsLocked["+this.IsLocked+"] "+
						"\nuserList["+userCount()+"]"
						);
		return super.toString();
	}
}
