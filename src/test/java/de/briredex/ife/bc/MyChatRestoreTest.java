package de.briredex.ife.bc;

import static de.briredex.ife.bc.ChatTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.ChatActivity;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.fragment.chat.ChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.CreateMyChatRoomFragment;

/** A personal room's join request and kick question, shown again after the system rebuilt the chat screen from its saved state. (Own class: one start-up per JVM.) */
public class MyChatRestoreTest extends PortalTestCase {

	/** The process is gone while the screen shows: the system saves it, and later builds a new one from that state. */
	private static ActivityController<ChatActivity> restore(ActivityController<ChatActivity> chat) {
		Bundle state = new Bundle();
		chat.pause().saveInstanceState(state).stop().destroy();
		return Robolectric.buildActivity(ChatActivity.class, chat.get().getIntent()).setup(state);
	}

	@Test
	public void theJoinRequestAndKickQuestionsStillNameThePassengerAfterARestore() throws Exception {
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		Details details = openItem(openItem(main, "Chat", Navigation.class), "My Chats", Details.class);
		tap(details, R.id.second_button);
		waitFor("the chat screen", () -> shadowOf(details).peekNextStartedActivity() != null);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(details).getNextStartedActivity()).setup();
		tap(chat.get(), R.id.accept);
		waitFor("the new room's form", () -> screen(chat.get()) instanceof CreateMyChatRoomFragment && screen(chat.get()).isResumed());
		type(chat.get(), R.id.chatroom, "Night owls");
		type(chat.get(), R.id.username, "Anna");
		tap(chat.get(), R.id.accept);
		waitFor("the new room", () -> screen(chat.get()) instanceof ChatRoomFragment);
		String room = FE.chatManager.activeChatRoomId();
		try (Passenger bob = new Passenger()) {
			bob.call("Chat/Join", "ChatID", room, "Username", "Bob", "CommentForOwner", "May I?");
			waitFor("the join request", () -> chat.get().getSupportFragmentManager().findFragmentByTag(bob.id) != null);
			ActivityController<ChatActivity> restored = restore(chat);
			AlertDialog request = alert(restored.get(), bob.id);
			assertEquals("Bob wants to join Night owls: May I?", shadowOf(request).getMessage().toString());
			request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("Bob let in", () -> bob.got("ClientJoinConfirmed", null) && rows(restored.get(), R.id.user_list).contains("Bob"));

			// the owner's remove button on Bob's row asks first
			layout(restored.get());
			ListView users = restored.get().findViewById(R.id.user_list);
			for (int i = 0; i < users.getChildCount(); i++) {
				if ("Bob".equals(((TextView) users.getChildAt(i).findViewById(R.id.chat_useritem_username)).getText().toString())) {
					users.getChildAt(i).findViewById(R.id.chat_useritem_remove).performClick();
				}
			}
			waitFor("the kick question", () -> restored.get().getSupportFragmentManager().findFragmentByTag("ChatKickDialog") != null);
			ActivityController<ChatActivity> again = restore(restored);
			AlertDialog kick = alert(again.get(), "ChatKickDialog");
			assertEquals("Do you want to remove Bob from this chat room?", shadowOf(kick).getMessage().toString());
			kick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("Bob removed", () -> !portal.chat().members(room).contains(bob.id));
		}
	}
}
