/*
 * Checks that a message sent to a room whose screen is not open surfaces as the notification bell
 * in another chat screen. It also checks that tapping the bell opens that room with the message
 * listed and the bell hidden. A second passenger joins and writes through the portal's chat calls
 * while the My Chats screen is open.
 */
package de.briredex.ife.bc;

import static de.briredex.ife.bc.ChatTest.*;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import de.briredex.ife.bc.activity.ChatActivity;

/** What a room gets while another one is open waits behind the bell, and shows when the room opens. (Own class: one start-up per JVM.) */
public class ChatNotificationsTest extends PortalTestCase {

	@Test
	public void unreadMessagesOpenFromTheBell() throws Exception {
		ChatActivity lounge = openChat("Chat Rooms", R.id.button);
		// Read after the lounge opens, so it is the lounge's room that the other passenger joins
		// below.
		String room = FE.chatManager.activeChatRoomId();
		enter(lounge, "Anna");
		// Backing out of the lounge means the later message arrives while a different chat screen
		// is in front.
		lounge.onBackPressed();
		ChatActivity mine = openChat("My Chats", R.id.second_button);
		try (Passenger bob = new Passenger()) {
			bob.call("Chat/Join", "ChatID", room, "Username", "Bob");
			bob.call("Chat/SendMessage", "ChatID", room, "MessageText", "Psst");
			waitFor("the bell", () -> optionsMenu(mine).findItem(R.id.ab_menu_notification).isVisible());
			mine.onOptionsItemSelected(optionsMenu(mine).findItem(R.id.ab_menu_notification));
			ChatActivity chat = next(mine, ChatActivity.class);
			// The message row's TextViews are joined with newlines by rows(), hence the name and
			// the text on two lines.
			waitFor("the unread message", () -> rows(chat, R.id.message_list).contains("Bob:\nPsst"));
			assertFalse(optionsMenu(chat).findItem(R.id.ab_menu_notification).isVisible());
		}
	}
}
