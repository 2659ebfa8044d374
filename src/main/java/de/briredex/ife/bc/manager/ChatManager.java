/*
 * Keeps client-side chat state: joined room IDs, all messages per room, unread messages per room,
 * waiting clients per room, rooms with pending notifications and the active room, plus username
 * and disclaimer flags in shared preferences. addNewMessageForChat puts incoming messages into the
 * unread map and marks the room pending. checkNewMessagesForId later moves them into the main list
 * and unmarks the room once it has neither unread messages nor waiting clients. Notification
 * counts add unread messages and waiting clients. Most methods are synchronized on the instance,
 * and the per-room list getters create empty lists on first access.
 */
package de.briredex.ife.bc.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.model.ChatMessageModel;
import de.briredex.ife.bc.model.MyChatRoomModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatManager
{

   // -- Member variables ---------------------------------------------------------------------------------------------

   // contains all chat messages
   private final Map<String, List<ChatMessageModel>> messages = Collections.synchronizedMap(new HashMap<String, List<ChatMessageModel>>());

   // contains only new messages and gets emptied if they become visible
   private final Map<String, List<ChatMessageModel>> newMessages = Collections.synchronizedMap(new HashMap<String, List<ChatMessageModel>>());

   // contains joined chat rooms.
   private List<String> joinedChatRooms = new ArrayList<String>();

   // contains all rooms with unread messages and/or new clients waiting (awaitingClients)
   private List<String> inactiveChatRooms = new ArrayList<String>();

   // contains all clients who have left a room while it was active and are now waiting for it to become active again
   private final Map<String, List<ChatClientModel>> awaitingClients = Collections.synchronizedMap(new HashMap<String, List<ChatClientModel>>());

   /**
    * Set only through setActiveChatRoomId and kept apart from currentModel; reset clears both.
    */
   private String activeChatRoomId;

   private MyChatRoomModel currentModel;


   // -- Setter/Getter ------------------------------------------------------------------------------------------------

   /**
    * @return the joinedChatRooms
    */
   public List<String> getJoinedChatRooms()
   {
      // Returns the live list, not a copy; this getter, the setter and addJoinedChatRooms are not
      // synchronized, unlike joinChatRoom and isJoined.
      return joinedChatRooms;
   }

   /**
    * @param joinedChatRooms the joinedChatRooms to set
    */
   public void setJoinedChatRooms(List<String> joinedChatRooms)
   {
      // Replaces the list object itself, so later joins, leaves and reset modify the list passed
      // in.
      this.joinedChatRooms = joinedChatRooms;
   }

   /**
    * Adds a chat room to the joined chat rooms
    *
    * @param chatID the chat room ID
    */
   public void addJoinedChatRooms(String chatID)
   {
      // Unlike joinChatRoom, this adds without checking for empty IDs or duplicates, so an ID can
      // appear twice, and leaveChatRoom removes only its first occurrence.
      getJoinedChatRooms().add(chatID);

      L.i("isJoined joinedChatRooms size = " + joinedChatRooms.size() + " and array = " + joinedChatRooms.toString() + " added chat = " + chatID);
   }


   // -- Public/Protected Methods -------------------------------------------------------------------------------------

   public synchronized void joinChatRoom(String id)
   {
      // Ignores null or empty IDs and IDs already joined.
      if (!TextUtils.isEmpty(id) && !joinedChatRooms.contains(id))
      {
         joinedChatRooms.add(id);
      }
   }

   public synchronized void leaveChatRoom(String id)
   {
      // Leaving drops the room's unread messages, waiting clients and pending mark, but keeps its
      // history in messages.
      if (newMessages.containsKey(id))
      {
         newMessages.remove(id);
      }
      if (awaitingClients.containsKey(id))
      {
         awaitingClients.remove(id);
      }
      if (inactiveChatRooms.contains(id))
      {
         inactiveChatRooms.remove(id);
      }

      if (!TextUtils.isEmpty(id) && joinedChatRooms.indexOf(id) > -1)
      {
         joinedChatRooms.remove(joinedChatRooms.indexOf(id));
      }
   }

   public synchronized boolean isJoined(String id)
   {
      L.i("isJoined joinedChatRooms size = " + joinedChatRooms.size() + " and array = " + joinedChatRooms.toString() + " chatID = " + id);
      return joinedChatRooms.contains(id);
   }

   public synchronized void reset(Context ctx)
   {
      // Clears in-memory state, then removes both disclaimer flags; setUsername with null takes
      // its empty branch and removes the stored username too.
      reset();
      Helper.RemovePrefEntry(ctx, "de.briredex.ife.keys.extra.chat.show.chat.disclaimer");
      Helper.RemovePrefEntry(ctx, "de.briredex.ife.keys.extra.chat.show.mychat.disclaimer");
      setUsername(ctx, null);
   }

   public synchronized void reset()
   {
      L.i("Chat data is deleted");
      // joinedChatRooms is cleared in place, so a list given to setJoinedChatRooms is emptied as
      // well.
      joinedChatRooms.clear();
      inactiveChatRooms.clear();
      newMessages.clear();
      messages.clear();
      awaitingClients.clear();
      activeChatRoomId = null;
      currentModel = null;
   }

   // settings

   public String getUsername(Context ctx)
   {
      SharedPreferences pref = Helper.getPref(ctx);
      // Returns an empty string when no username is stored.
      String username = pref.getString("de.briredex.ife.keys.extra.chat.username", "");
      L.d(getClass().getSimpleName(), "getUsername(" + username + ") called");
      return username;
   }


   public void setUsername(Context ctx, String username)
   {
      L.d(getClass().getSimpleName(), "setUsername(" + username + ") called");
      // Null or empty values delete the entry instead of storing an empty string, so getUsername
      // then returns its default.
      if (TextUtils.isEmpty(username))
      {
         Helper.RemovePrefEntry(ctx, "de.briredex.ife.keys.extra.chat.username");
      }
      else
      {
         Helper.SetPrefValue(ctx, "de.briredex.ife.keys.extra.chat.username", username);
      }
   }


   public boolean didChatDisclaimerAccepted(Context ctx)
   {
      SharedPreferences pref = Helper.getPref(ctx);
      // Acceptance is the mere presence of the key; the stored value is never read, here or for
      // the second disclaimer.
      return pref.contains("de.briredex.ife.keys.extra.chat.show.chat.disclaimer");
   }


   public void setChatDisclaimerAccepted(Context ctx)
   {
      Helper.SetPrefValue(ctx, "de.briredex.ife.keys.extra.chat.show.chat.disclaimer", "YES");
   }


   public boolean didMyChatDisclaimerAccepted(Context ctx)
   {
      SharedPreferences pref = Helper.getPref(ctx);
      return pref.contains("de.briredex.ife.keys.extra.chat.show.mychat.disclaimer");
   }


   public void setMyChatDisclaimerAccepted(Context ctx)
   {
      Helper.SetPrefValue(ctx, "de.briredex.ife.keys.extra.chat.show.mychat.disclaimer", "YES");
   }

   public synchronized String activeChatRoomId()
   {
      return this.activeChatRoomId;
   }

   public synchronized void setActiveChatRoomId(String id)
   {
      activeChatRoomId = id;
   }


   public synchronized MyChatRoomModel activeChatRoom()
   {
      return currentModel;
   }

   public synchronized void setActiveChatRoom(MyChatRoomModel model)
   {
      currentModel = model;
   }

   public synchronized List<ChatMessageModel> messagesForChat(String id)
   {
      // Creates and stores an empty list on first access, so the result is not null and is the
      // live stored list, which callers may change.
      if (!messages.containsKey(id))
      {
         messages.put(id, new ArrayList<ChatMessageModel>());
      }

      return messages.get(id);
   }

   /**
    * Removes all messages for a given id
    *
    * @param id the id
    */
   public synchronized void removeMessagesForChat(String id)
   {
      // Drops the whole history for the room; its unread messages and waiting clients are kept.
      if (messages.containsKey(id))
      {
         messages.remove(id);
      }
   }

   /**
    * Counterpart of messagesForChat for unread messages; calling it with an unknown ID leaves an
    * empty entry in newMessages.
    */
   private synchronized List<ChatMessageModel> newMessagesForChat(String id)
   {
      if (!newMessages.containsKey(id))
      {
         newMessages.put(id, new ArrayList<ChatMessageModel>());
      }

      return newMessages.get(id);
   }

   public synchronized void addMessageForChat(ChatMessageModel message)
   {
      // indexOf relies on ChatMessageModel.equals; a matching message replaces the stored one in
      // place and keeps its position, otherwise the message is appended at the end.
      List<ChatMessageModel> messages = messagesForChat(message.chatId);

      // replace message if already exists
      if (messages.indexOf(message) > -1)
      {
         messages.set(messages.indexOf(message), message);
      }
      else
      {
         L.i("Adding message...");
         messages.add(message);
      }

   }

   public synchronized void addNewMessageForChat(ChatMessageModel message)
   {
      List<ChatMessageModel> messages = newMessagesForChat(message.chatId);
      // Any unread message marks its room pending, even when the same message is only being
      // replaced.
      if (!inactiveChatRooms.contains(message.chatId))
      {
         inactiveChatRooms.add(message.chatId);
      }

      if (messages.indexOf(message) > -1)
      {
         messages.set(messages.indexOf(message), message);
      }
      else
      {
         messages.add(message);
      }
   }

   /**
    * Checks to see if a CHAT ROOM has been marked as "new". If it has, the new messages are added to the standard chat messages list and the newMessages
    * list is cleared for that chat room.
    *
    * @param chatId the chat ID or chat room ID
    */
   public synchronized void checkNewMessagesForId(String chatId)
   {
      // Moving through addMessageForChat means unread copies replace equal stored messages; the
      // unread list is then emptied in place.
      List<ChatMessageModel> messages = newMessagesForChat(chatId);

      if (messages.size() > 0)
      {
         Iterator<ChatMessageModel> it = messages.iterator();

         while (it.hasNext())
         {
            addMessageForChat(it.next());
         }
         messages.clear();
      }

      // The pending mark goes only when both lists are empty; with one waiting client left, the
      // room stays in inactiveChatRooms.
      if (getAwaitingListForID(chatId).isEmpty() && newMessagesForChat(chatId).isEmpty())
      {
         if (inactiveChatRooms.contains(chatId))
         {
            inactiveChatRooms.remove(chatId);
         }
      }
   }

   public synchronized int notificationsCountForChat(String id)
   {
      // Example: two unread messages and one waiting client give 3; both lookups create empty
      // entries for unknown IDs.
      int count = 0;
      count += newMessagesForChat(id).size();

      count += getAwaitingListForID(id).size();

      L.d(getClass().getSimpleName(), "count[" + count + "] for id[" + id + "]");
      return count;
   }

   public synchronized int totalNotificationCount()
   {
      int count = 0;

      // Every key already exists, so the getters only read and insert nothing while the key sets
      // are iterated; all rooms count, joined or not.
      Iterator<String> it = newMessages.keySet().iterator();
      while (it.hasNext())
      {
         count += newMessagesForChat(it.next()).size();
      }
      it = awaitingClients.keySet().iterator();
      while (it.hasNext())
      {
         count += getAwaitingListForID(it.next()).size();
      }

      L.d(getClass().getSimpleName(), "total notification count[" + count + "]");
      return count;
   }

   /**
    * Returns the list of awaiting clients for a chat room, creating it if needed
    *
    * @param id the chat room ID
    * @return the awaiting clients
    */
   public synchronized List<ChatClientModel> getAwaitingListForID(String id)
   {
      // Created lazily like messagesForChat; the returned list is live.
      if (!awaitingClients.containsKey(id))
      {
         awaitingClients.put(id, new ArrayList<ChatClientModel>());
      }

      return awaitingClients.get(id);
   }

   public synchronized void addClientToAwaitingList(String id, ChatClientModel client)
   {
      // The room is marked pending even if the client is already waiting; duplicates are detected
      // with ChatClientModel.equals.
      if (!inactiveChatRooms.contains(id))
      {
         inactiveChatRooms.add(id);
      }
      if (getAwaitingListForID(id).indexOf(client) == -1)
      {
         getAwaitingListForID(id).add(client);
      }
   }


   public synchronized void removeClientFromAwaitingList(String id, ChatClientModel client)
   {
      // Clients match by FrontendID, not equals, so each waiting client and the argument need a
      // non-null FrontendID; matches are collected and removed afterwards because removing during
      // the for-each loop would throw ConcurrentModificationException.
      List<ChatClientModel> clients = new ArrayList<ChatClientModel>();
      for (ChatClientModel cl : getAwaitingListForID(id))
      {
         L.i("Removing - if equals: " + cl.FrontendID + " == " + client.FrontendID);
         if (cl.FrontendID.equals(client.FrontendID))
         {
            clients.add(cl);
            L.i("Removing client from awaitingclientlist ");
         }
      }
      // The loop above created the entry if it was missing, so get(id) is not null here.
      awaitingClients.get(id).removeAll(clients);

      if (getAwaitingListForID(id).isEmpty() && newMessagesForChat(id).isEmpty())
      {
         if (inactiveChatRooms.contains(id))
         {
            inactiveChatRooms.remove(id);
         }
      }
      L.i("After removing clients form waitinglist, size is " + awaitingClients.get(id).size());
   }

   public synchronized int inactiveCount()
   {
      return inactiveChatRooms.size();
   }

   public synchronized String getInactiveAtIndex(int index)
   {
      // Indexes at or past the end return null; a negative index makes ArrayList.get throw
      // IndexOutOfBoundsException.
      if (index < inactiveChatRooms.size())
      {
         return inactiveChatRooms.get(index);
      }

      return null;
   }

}
