/*
 * Checks that a blank user name keeps the join button disabled and keeps the app's client out of
 * the room's members. It does this by accepting the disclaimer and typing only spaces on the name
 * screen.
 */
package de.briredex.ife.bc;

import static de.briredex.ife.bc.ChatTest.*;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import de.briredex.ife.bc.activity.ChatActivity;
import de.briredex.ife.bc.fragment.chat.JoinChatRoomFragment;

/** No chat room without a user name. (Own class: one start-up per JVM.) */
public class ChatJoinRefusedTest extends PortalTestCase {

	@Test
	public void refusesAJoinWithoutAUserName() {
		ChatActivity chat = openChat("Chat Rooms", R.id.button);
		String room = chat.getIntent().getStringExtra(FE.KEY_EXTRA_CHAT_ID);
		tap(chat, R.id.accept);
		waitFor("the user name", () -> screen(chat) instanceof JoinChatRoomFragment && screen(chat).isResumed());
		// Two spaces rather than an empty string, so whitespace alone must count as no name.
		type(chat, R.id.username, "  ");
		assertFalse(chat.findViewById(R.id.accept).isEnabled());
		assertFalse(portal.chat().members(room).contains(FE.clientId()));
	}
}
