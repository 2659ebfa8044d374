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
		ActivityController<ChatActivity> chat = chatScreen("My Chats", R.id.second_button);
		String room = MyChatTest.createRoom(chat.get());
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
