/*
 * Stand-in for the portal's chat service (replaces the aircraft's chat back end). Keeps the rooms, their members and
 * the join requests; answers the Chat/... messages posted to the chat URL and sends the events (Chat/Notification)
 * to the members over the push channel. The catalogue's chat rooms (ids with "/ChatRoom/") are open to everyone and
 * made on first use; a personal room (Chat/Create) takes new members only when its owner confirms them, and none
 * while it is locked.
 */
package de.briredex.ife.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.*;

public class Chat {

	static final class Room {
		final String id;
		String name, description, owner;
		boolean locked, closed;
		/** clientId -> username, in joining order */
		final Map<String, String> members = new LinkedHashMap<>();
		/** clientId -> {username, comment} of join requests waiting for the owner */
		final Map<String, String[]> waiting = new LinkedHashMap<>();

		Room(String id) {
			this.id = id;
		}
	}

	private final Portal mPortal;
	private final Map<String, Room> mRooms = new LinkedHashMap<>();

	Chat(Portal portal) {
		mPortal = portal;
	}

	/** Ids of the rooms that are open. */
	public synchronized List<String> openRooms() {
		List<String> l = new ArrayList<>();
		for (Room r : mRooms.values()) {
			if (!r.closed) {
				l.add(r.id);
			}
		}
		return l;
	}

	/** Client ids of the members of a room, or an empty set. */
	public synchronized Set<String> members(String chatId) {
		Room r = mRooms.get(chatId);
		return r == null ? Collections.emptySet() : new LinkedHashSet<>(r.members.keySet());
	}

	synchronized ObjectNode handle(String client, JsonNode message) {
		String path = message.path("MessagePath").asText();
		Map<String, String> p = Portal.props(message);
		if (path.equals("Chat/List")) {
			ArrayNode a = Portal.JSON.createArrayNode();
			for (Room r : mRooms.values()) {
				if (!r.closed && r.owner != null) {
					a.add(json(r));
				}
			}
			return ok(path, "MyChatRooms", a.toString());
		}
		if (path.equals("Chat/Create")) {
			Room r = new Room(UUID.randomUUID().toString());
			r.name = p.get("Name");
			r.description = p.get("Description");
			r.owner = client;
			r.members.put(client, String.valueOf(p.get("Username")));
			mRooms.put(r.id, r);
			return ok(path, "ChatRoom", json(r).toString());
		}
		String chatId = String.valueOf(p.get("ChatID"));
		if (chatId.contains("/ChatRoom/") && !mRooms.containsKey(chatId) && mPortal.mCatalog.item(chatId) != null) {
			mRooms.put(chatId, new Room(chatId));
		}
		Room r = mRooms.get(chatId);
		if (r == null || r.closed) {
			return fail(path, "Unknown or closed chat room");
		}
		boolean owner = client.equals(r.owner);
		boolean member = r.members.containsKey(client);
		String other = p.get("ClientID");
		switch (path) {
			case "Chat/Join":
				if (member) {
					return ok(path, "ChatID", r.id);
				}
				if (p.get("Username") == null || p.get("Username").trim().isEmpty()) {
					return fail(path, "No user name");
				}
				if (r.locked) {
					return fail(path, "The chat room is locked");
				}
				if (r.owner != null) {
					r.waiting.put(client, new String[]{p.get("Username"), p.get("CommentForOwner")});
					event(Collections.singleton(r.owner), "ClientRequestedJoin", r, client, p.get("CommentForOwner"), p.get("Username"));
				} else {
					r.members.put(client, String.valueOf(p.get("Username")));
					event(r.members.keySet(), "ClientJoined", r, client, null, p.get("Username"));
				}
				return ok(path, "ChatID", r.id);
			case "Chat/ConfirmJoin":
			case "Chat/DenyJoin": {
				String[] req = owner ? r.waiting.remove(other) : null;
				if (req == null) {
					return fail(path, "No such join request");
				}
				if (path.equals("Chat/DenyJoin")) {
					event(Collections.singleton(other), "ClientJoinDenied", r, other, null, req[0]);
				} else {
					r.members.put(other, String.valueOf(req[0]));
					event(Collections.singleton(other), "ClientJoinConfirmed", r, other, null, req[0]);
					event(r.members.keySet(), "ClientJoined", r, other, null, req[0]);
				}
				return ok(path);
			}
			case "Chat/Kick":
				if (!owner || other == null || other.equals(client) || !r.members.containsKey(other)) {
					return fail(path, "Not allowed");
				}
				event(r.members.keySet(), "ClientKicked", r, other, null, r.members.get(other));
				event(r.members.keySet(), "ClientLeft", r, other, null, r.members.remove(other));
				return ok(path);
			case "Chat/Leave":
				if (!member) {
					return fail(path, "Not a member");
				}
				if (owner) {
					close(r);
				} else {
					String name = r.members.remove(client);
					event(r.members.keySet(), "ClientLeft", r, client, null, name);
				}
				return ok(path, "ChatID", r.id);
			case "Chat/Lock":
			case "Chat/Unlock":
				if (!owner) {
					return fail(path, "Not the owner");
				}
				r.locked = path.equals("Chat/Lock");
				return ok(path);
			case "Chat/Close":
				if (!owner) {
					return fail(path, "Not the owner");
				}
				close(r);
				return ok(path);
			case "Chat/SendMessage": {
				if (!member) {
					return fail(path, "Not a member");
				}
				// the sender gets its own message back too: the app shows only what comes on the push channel
				event(r.members.keySet(), "MessageReceived", r, client, p.get("MessageText"), r.members.get(client));
				return ok(path);
			}
			case "Chat/GetMyChatRoom":
				return ok(path, "MyChatRoom", json(r).toString());
			case "Chat/GetChatClients":
				return ok(path, "ChatClients", clients(r).toString());
			case "Chat/GetChatClientsCount":
				return Portal.reply(path, "Count", r.members.size(), "CommandStatus", "Success");
			case "Chat/GetChatClient":
				if (!r.members.containsKey(other)) {
					return fail(path, "Not a member");
				}
				return ok(path, "ChatRoom", client(other, r.members.get(other)).toString());
			default:
				return fail(path, "Unknown message path");
		}
	}

	private void close(Room r) {
		r.closed = true;
		event(r.members.keySet(), "ChatClosed", r, r.owner, null, null);
		r.members.clear();
		r.waiting.clear();
	}

	/** One Chat/Notification message to each of the given clients. */
	private void event(Collection<String> to, String event, Room r, String clientId, String data, String clientData) {
		for (String c : new ArrayList<>(to)) {
			mPortal.pushMessage(c, "Chat/Notification", "Event", event, "ChatID", r.id, "ClientID", clientId,
					"Data", data == null ? "" : data, "ClientData", clientData == null ? "" : clientData);
		}
	}

	private static ObjectNode json(Room r) {
		ObjectNode o = Portal.JSON.createObjectNode();
		o.put("ChatRoomID", r.id);
		o.put("Name", r.name);
		o.put("Description", r.description);
		o.put("OwnerID", r.owner);
		o.put("IsLocked", r.locked);
		o.set("ChatClients", clients(r));
		return o;
	}

	private static ArrayNode clients(Room r) {
		ArrayNode a = Portal.JSON.createArrayNode();
		for (Map.Entry<String, String> m : r.members.entrySet()) {
			a.add(client(m.getKey(), m.getValue()));
		}
		return a;
	}

	private static ObjectNode client(String id, String name) {
		ObjectNode o = Portal.JSON.createObjectNode();
		o.put("Username", name);
		o.put("FrontendID", id);
		o.put("AdditionalData", "");
		return o;
	}

	private static ObjectNode ok(String path, Object... keyValues) {
		Object[] kv = Arrays.copyOf(keyValues, keyValues.length + 2);
		kv[keyValues.length] = "CommandStatus";
		kv[keyValues.length + 1] = "Success";
		return Portal.reply(path, kv);
	}

	private static ObjectNode fail(String path, String message) {
		return Portal.reply(path, "CommandStatus", "Failure", "Message", message);
	}
}
