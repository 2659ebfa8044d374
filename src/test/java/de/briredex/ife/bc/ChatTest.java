/*
 * Drives the chat screens end to end against the portal. The app's own passenger, Anna, is steered
 * through Robolectric activities. A second passenger, Bob, is a plain HTTP client: he gets a
 * token, opens a push socket, and sends JSON chat commands, so each side can check what the other
 * sees. The helpers walk from the main navigation through Details into ChatActivity, enter a room,
 * and read the visible rows of list views as text. The single test runs in order: join, exchange
 * messages both ways, Bob leaves, and then the crew switches chat off.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.ChatActivity;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.fragment.chat.ChatRoomFragment;
import de.briredex.ife.bc.fragment.chat.JoinChatRoomFragment;

/** Chat rooms and personal chat rooms, with a second passenger as a plain client of the portal's chat calls. */
public class ChatTest extends PortalTestCase {

	/**
	 * One shared Jackson mapper for building request bodies and parsing replies and pushed
	 * messages.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/** Another passenger's app: its own token, its push channel and the chat calls. */
	static final class Passenger implements Closeable {
		/**
		 * A random id per passenger; it is sent to the auth call and used as the Recipients field
		 * of every chat call.
		 */
		final String id = UUID.randomUUID().toString();
		/**
		 * Filled by the reader thread while tests poll it from their own thread, hence a
		 * copy-on-write list; it is never cleared, so got() also sees earlier messages.
		 */
		final List<String> pushed = new CopyOnWriteArrayList<>();
		final String token;
		final Socket push;

		/**
		 * The token must exist before the push request is written, because it travels as the _au
		 * query parameter; the reader thread starts only after the request is sent.
		 */
		Passenger() throws IOException {
			token = value(http("GET", "http://api.boardconnect.aero/auth?id=" + id, null), "SecureToken");
			push = new Socket("api.boardconnect.aero", 80);
			push.getOutputStream().write(("GET /ife-manager-frontend-settings-source?_au=" + token
					+ " HTTP/1.1\r\nHost: api.boardconnect.aero\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			Thread t = new Thread(this::read);
			// A daemon thread so a reader still blocked on the socket does not keep the test JVM
			// alive.
			t.setDaemon(true);
			t.start();
		}

		/** Chunks of 4 length bytes and a JSON message. */
		private void read() {
			// Any IO or parsing failure, including the EOF thrown by line() or the socket being
			// closed by close(), ends the reader silently.
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(push.getInputStream()));
				// Skips the HTTP status line and headers, which end at the first empty line.
				while (!line(in).isEmpty()) {
				}
				while (true) {
					// Chunked transfer encoding: a hex size line, then that many bytes, then a
					// CRLF line. For example, "1a" gives 26 bytes, of which the first 4 are
					// skipped and the other 22 are kept as JSON. A zero-size chunk makes the
					// String constructor throw, which ends the loop.
					int n = Integer.parseInt(line(in), 16);
					byte[] b = new byte[n];
					in.readFully(b);
					pushed.add(new String(b, 4, n - 4, StandardCharsets.UTF_8));
					line(in);
				}
			} catch (IOException | RuntimeException e) {
				// channel closed
			}
		}

		/**
		 * Reads one line byte by byte, dropping '\r' and stopping at '\n', which is not returned.
		 * Each byte becomes one char, so only single-byte text comes through intact. End of stream
		 * before a newline throws EOFException.
		 */
		private static String line(InputStream in) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (int c; (c = in.read()) != '\n'; ) {
				if (c < 0) {
					throw new EOFException();
				}
				if (c != '\r') {
					sb.append((char) c);
				}
			}
			return sb.toString();
		}

		/** Posts a chat message with Key, Value properties; returns the reply. */
		JsonNode call(String path, String... kv) throws IOException {
			// The body looks like
			// {"Recipients":id,"MessagePath":path,"Properties":[{"Key":..,"Value":..},...]}. kv is
			// read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
			ObjectNode m = JSON.createObjectNode().put("Recipients", id).put("MessagePath", path);
			for (int i = 0; i < kv.length; i += 2) {
				// withArray adds the Properties array on its first use, so a call with no pairs
				// sends no Properties field at all.
				m.withArray("Properties").addObject().put("Key", kv[i]).put("Value", kv[i + 1]);
			}
			return http("POST", "http://api.boardconnect.aero/chat?_au=" + token, m.toString());
		}

		/** The Chat/Notification events pushed to this passenger, as "Event Data". */
		boolean got(String event, String data) {
			// Messages that are not valid JSON are skipped. A null data matches any Data value, so
			// only the event is checked.
			for (String s : pushed) {
				try {
					JsonNode m = JSON.readTree(s);
					if ("Chat/Notification".equals(m.path("MessagePath").asText()) && event.equals(value(m, "Event"))
							&& (data == null || data.equals(value(m, "Data")))) {
						return true;
					}
				} catch (IOException ignored) {
				}
			}
			return false;
		}

		@Override
		public void close() throws IOException {
			// Closing the socket makes the reader's blocking read fail, which ends that thread.
			push.close();
		}
	}

	/**
	 * Sends body as UTF-8 only when it is non-null, so a null body leaves a GET without output.
	 * The reply body is parsed as JSON. With HttpURLConnection an error status makes
	 * getInputStream throw an IOException instead of returning a body.
	 */
	static JsonNode http(String method, String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return JSON.readTree(in);
		}
	}

	/**
	 * Returns the Value of the first property whose Key matches. A message without Properties
	 * yields a missing node that iterates as empty, so the result is null.
	 */
	static String value(JsonNode message, String key) {
		for (JsonNode p : message.path("Properties")) {
			if (key.equals(p.path("Key").asText())) {
				return p.path("Value").asText();
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ the app's screens

	/** The activity the given one started, built as the device would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Delegates to nextController and drops the controller.
		return nextController(from, cls).get();
	}

	/** As above, with the controller that goes on to drive the activity's life. */
	static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
		// Waits with peek so the intent stays queued, then takes it with getNextStartedActivity.
		// The assertion fails fast if the app started a different activity than expected.
		waitFor("the " + cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup() runs the activity through create, start, resume and visible, as the system
		// would.
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** From the main navigation, Chat, then the given entry's Details, then its button into ChatActivity. */
	static ChatActivity openChat(String entry, int button) {
		return chatScreen(entry, button).get();
	}

	/** As above, with the chat screen's controller. */
	static ActivityController<ChatActivity> chatScreen(String entry, int button) {
		// Each call builds a fresh Navigation from the start intent, so every chat screen is
		// reached by the full path from the main menu.
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		Details details = openItem(openItem(main, "Chat", Navigation.class), entry, Details.class);
		// The button may appear or become enabled only after the item's data loads, so the click
		// waits for both.
		waitFor("the chat details", () -> details.findViewById(button) != null && details.findViewById(button).isEnabled());
		details.findViewById(button).performClick();
		return nextController(details, ChatActivity.class);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		// The resource entry name only labels a timeout message. The wait is needed because
		// buttons can be disabled until the screen is ready.
		waitFor("button " + a.getResources().getResourceEntryName(id), () -> a.findViewById(id) != null && a.findViewById(id).isEnabled());
		a.findViewById(id).performClick();
	}

	/** The texts of a list's rows. */
	static String rows(Activity a, int list) {
		// Each row is built anew through the adapter's getView with no recycled view, so the text
		// reflects the adapter's current data, not what is on screen. A missing list gives an
		// empty string.
		ListView l = a.findViewById(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) {
			texts(l.getAdapter().getView(i, null, l), sb);
		}
		return sb.toString();
	}

	/**
	 * Depth-first walk that appends the text of every TextView, EditText included, each followed
	 * by '\n'. A row with a name view and a message view therefore reads "Bob:\nHello Anna\n".
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * Only works on a ChatActivity because of the casts. button is one of the
	 * DialogInterface.BUTTON_* constants of the AlertDialog inside the tagged DialogFragment.
	 */
	static void answer(Activity a, String tag, int button) {
		waitFor("the dialog " + tag, () -> ((ChatActivity) a).getSupportFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment d = (DialogFragment) ((ChatActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) d.getDialog()).getButton(button).performClick();
	}

	/** Disclaimer, then the user name, into the room. */
	static void enter(ChatActivity chat, String name) {
		// The first accept is the disclaimer's. The second, after the name is typed, belongs to
		// the join screen; waiting until that fragment is resumed makes the second tap hit its
		// button rather than the disclaimer's.
		tap(chat, R.id.accept);
		waitFor("the user name", () -> screen(chat) instanceof JoinChatRoomFragment && screen(chat).isResumed());
		type(chat, R.id.username, name);
		tap(chat, R.id.accept);
		waitFor("the chat room", () -> screen(chat) instanceof ChatRoomFragment);
	}

	// ------------------------------------------------------------------ tests

	@Test
	public void joinsAChatRoomAndExchangesMessages() throws Exception {
		// R.id.button is the Details screen's button that leads into a chat room; the room id
		// travels as an intent extra.
		ChatActivity chat = openChat("Chat Rooms", R.id.button);
		String room = chat.getIntent().getStringExtra(FE.KEY_EXTRA_CHAT_ID);
		enter(chat, "Anna");
		// The portal's own view of the room must list this app's client id once Anna has entered.
		assertTrue(portal.chat().members(room).contains(FE.clientId()));
		try (Passenger bob = new Passenger()) {
			// Bob's join reply carries a CommandStatus property, checked before waiting for Anna's
			// screen to show him.
			assertEquals("Success", value(bob.call("Chat/Join", "ChatID", room, "Username", "Bob"), "CommandStatus"));
			waitFor("Bob's joining", () -> rows(chat, R.id.message_list).contains("Bob joined the chat")
					&& rows(chat, R.id.user_list).contains("Bob"));
			bob.call("Chat/SendMessage", "ChatID", room, "MessageText", "Hello Anna");
			// Matches the name and message as two consecutive TextViews of one row, as collected
			// by rows().
			waitFor("Bob's message", () -> rows(chat, R.id.message_list).contains("Bob:\nHello Anna"));
			type(chat, R.id.message_input, "Hi Bob");
			tap(chat, R.id.message_send);
			// Anna's message is confirmed at Bob's push channel before it is checked in her own
			// list.
			waitFor("Anna's message at Bob", () -> bob.got("MessageReceived", "Hi Bob"));
			waitFor("Anna's own message", () -> rows(chat, R.id.message_list).contains("Anna:\nHi Bob"));
			bob.call("Chat/Leave", "ChatID", room);
			waitFor("Bob's leaving", () -> rows(chat, R.id.message_list).contains("Bob left the chat")
					&& !rows(chat, R.id.user_list).contains("Bob"));
		}
		// the crew switches chat off: the dialog, and out of the room
		portal.push("Chat", "Off");
		// The push opens a confirm dialog tagged ChatDialog; accepting it must leave the room and
		// start Navigation from the application context, which is why the application's shadow is
		// queried rather than the activity's.
		answer(chat, "ChatDialog", DialogInterface.BUTTON_POSITIVE);
		assertFalse(FE.chatManager.isJoined(room));
		waitFor("the main navigation", () -> shadowOf(chat.getApplication()).peekNextStartedActivity() != null);
		assertEquals(Navigation.class.getName(), shadowOf(chat.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

}
