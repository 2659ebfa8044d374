package de.briredex.ife.bc;

import static de.briredex.ife.bc.ChatTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import android.content.DialogInterface;
import de.briredex.ife.bc.activity.ChatActivity;
import de.briredex.ife.bc.fragment.chat.ChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.CreateMyChatRoomFragment;

/** A personal chat room: created here, another passenger asks to join, the owner lets him in. (Own class: one start-up per JVM.) */
public class MyChatTest extends PortalTestCase {

	/** The disclaimer, then the form: Anna's room "Night owls"; returns its id once it shows. */
	static String createRoom(ChatActivity chat) {
		tap(chat, R.id.accept);
		waitFor("the new room's form", () -> screen(chat) instanceof CreateMyChatRoomFragment && screen(chat).isResumed());
		type(chat, R.id.chatroom, "Night owls");
		type(chat, R.id.username, "Anna");
		tap(chat, R.id.accept);
		waitFor("the new room", () -> screen(chat) instanceof ChatRoomFragment);
		return FE.chatManager.activeChatRoomId();
	}

	@Test
	public void createsAPrivateRoomAndConfirmsAJoinRequest() throws Exception {
		ChatActivity chat = openChat("My Chats", R.id.second_button);
		String room = createRoom(chat);
		try (Passenger bob = new Passenger()) {
			JsonNode rooms = new com.fasterxml.jackson.databind.ObjectMapper().readTree(value(bob.call("Chat/List"), "MyChatRooms"));
			assertEquals("Night owls", rooms.get(0).path("Name").asText());
			bob.call("Chat/Join", "ChatID", room, "Username", "Bob", "CommentForOwner", "May I?");
			answer(chat, bob.id, DialogInterface.BUTTON_POSITIVE);
			waitFor("Bob let in", () -> bob.got("ClientJoinConfirmed", null) && rows(chat, R.id.user_list).contains("Bob"));
			assertTrue(portal.chat().members(room).contains(bob.id));
		}
	}

}
