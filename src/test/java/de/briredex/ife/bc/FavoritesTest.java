/*
 * Covers favourites and My Media across an app restart. The app's screens, the MusicService and
 * the main looper are all driven by hand. Tracks and a film are marked as favourites, reordered by
 * a simulated drag, played from the favourites list, and removed. After resetApplication, the
 * lists must come back from the app's files. A played track's index and position are kept as a My
 * Media entry and resumed. The music and startId fields carry the one MusicService instance
 * between runStartedService and mediaPlayer within a test, and leaveApp destroys it and resets the
 * app after each test.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.FavoritesActivity;
import de.briredex.ife.bc.activity.FavoritesVideoPlayerActivity;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.fragment.SingleVideoFragment;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FavoriteItem;
import de.briredex.ife.bc.model.MyMediaItem;
import de.briredex.ife.bc.service.MusicService;
import de.briredex.ife.bc.service.MusicService.State;
import de.briredex.ife.stub.Portal;

/** Favourites and My Media, kept in the app's files across a restart. */
public class FavoritesTest extends PortalTestCase {

	@Test
	public void favouritesAreAddedReorderedRemovedAndReadBackAfterRestart() {
		Navigation entertainment = openItem(Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get(), "Entertainment", Navigation.class);
		// the heart on two tracks of the album
		Details album = openAlbum(entertainment);
		// The album's track rows are the Details fragment's list children, which exist only after
		// layout().
		AbsListView tracks = screen(album).getView().findViewById(R.id.audio_collection_list);
		DataModel albumModel = FE.getDataModelFromCache(album.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID));
		layout(album);
		tracks.getChildAt(0).findViewById(R.id.audio_item_favorite).performClick();
		tracks.getChildAt(1).findViewById(R.id.audio_item_favorite).performClick();
		// The first two child ids of the album model are the tracks whose hearts were tapped, in
		// tap order.
		List<String> added = albumModel.getChildrenList().subList(0, 2);
		assertEquals(added, ids(FE.favorites.audioFavorites()));
		waitFor("the favourites icon", () -> optionsMenu(album).findItem(R.id.ab_menu_favorites).isVisible());
		// the heart on a film's Details
		Details film = openItem(openItem(entertainment, "Movies", Navigation.class), "The Long Flight", Details.class);
		View heart = film.findViewById(R.id.video_favorites_add_remove);
		// The heart toggles a favourite only once the film's model is loaded.
		waitFor("the film", () -> FE.getDataModelFromCache(film.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID)).isLoaded());
		heart.performClick();
		assertEquals(1, FE.favorites.videoFavorites().size());

		// the favourites icon opens the list of both kinds; the audio page shows the two tracks
		FavoritesActivity favorites = openFavorites(film, 0);
		ListView list = favorites.getSupportFragmentManager().findFragmentById(R.id.details).getView().findViewById(R.id.collection);
		// Page 0 of the categories is audio; the list becomes visible with the two favourite
		// tracks.
		waitFor("the audio favourites", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);

		// drag the first track below the second
		layout(favorites);
		drag(list, 0, 1);
		// After dragging row 0 below row 1 the stored order is swapped, and the first visible row
		// shows the new first title.
		assertEquals(List.of(added.get(1), added.get(0)), ids(FE.favorites.audioFavorites()));
		assertEquals(FE.favorites.audioFavorites().get(0).title, ((TextView) list.getChildAt(0).findViewById(R.id.audio_song_title)).getText().toString());

		// a tap plays the list as the collection "Favorites"
		list.performItemClick(list.getChildAt(0), 0, 0);
		// A tap starts MusicService rather than an activity. The last queued service intent names
		// the collection "Favorites" and track index 0.
		Intent play = lastStartedService();
		assertEquals(MusicService.ACTION_CHANGE_COLLECTION, play.getAction());
		assertEquals("Favorites", play.getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID));
		assertEquals(0, play.getIntExtra("de.briredex.ife.keys.audio.current.track", -1));

		// remove the track now first
		list.getChildAt(0).findViewById(R.id.audio_item_favorite).performClick();
		// The heart on the row now first removes that favourite, leaving only the other track.
		assertEquals(List.of(added.get(0)), ids(FE.favorites.audioFavorites()));

		// restart: a fresh process has nothing in memory and reads the app's files on the way to the main navigation
		FE.resetApplication(RuntimeEnvironment.getApplication());
		// After the reset the in-memory lists are emptied, so whatever the startup brings back can
		// only have come from the app's files.
		FE.favorites.audioFavorites().clear();
		FE.favorites.videoFavorites().clear();
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		assertEquals(List.of(added.get(0)), ids(FE.favorites.audioFavorites()));
		assertEquals(List.of(film.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID)), ids(FE.favorites.videoFavorites()));
		// The favourites icon is shown only once at least one favourite is known again.
		waitFor("the favourites icon", () -> optionsMenu(main).findItem(R.id.ab_menu_favorites).isVisible());

		// the video page lists the film; a tap plays the video favourites as a playlist
		FavoritesActivity again = openFavorites(main, 1);
		ListView videos = again.getSupportFragmentManager().findFragmentById(R.id.details).getView().findViewById(R.id.collection);
		waitFor("the video favourites", () -> videos.getVisibility() == View.VISIBLE && videos.getAdapter().getCount() == 1);
		layout(again);
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		// A tap on a video favourite starts the playlist player with every video favourite's id
		// and index 0.
		Intent playlist = shadowOf(again).getNextStartedActivity();
		assertEquals(FavoritesVideoPlayerActivity.class.getName(), playlist.getComponent().getClassName());
		assertArrayEquals(new String[] {film.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID)},
				playlist.getStringArrayExtra("de.briredex.ife.keys.extra.navigation.ids"));
		assertEquals(0, playlist.getIntExtra("de.briredex.ife.keys.extra.current.index", -1));
	}

	@Test
	public void myMediaResumesAPlayedTrackAfterRestart() {
		// play the album's second track a while, then the headset's stop key
		Details album = openAlbum(openItem(Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get(), "Entertainment", Navigation.class));
		String albumId = album.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID);
		// 60000 is passed along for the album's tracks; the playing track must then reach at least
		// 1000 ms before the stop key.
		makeTracksPlayable(album, 60000);
		tapTrack(album, 1);
		// Starting a track queues a service intent that Robolectric does not deliver on its own,
		// so it is handed to the service here and again after the media key.
		runStartedService();
		waitFor("the track to play a while", () -> FE.audioPlayerState() == State.Playing && FE.getCurrentAudioCollectionState().currentTrackPosition >= 1000);
		sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
		runStartedService();
		// Destroying the service and nulling the field makes the later run build a new
		// MusicService, as a fresh process would.
		music.destroy();
		music = null;
		MyMediaItem kept = FE.myMedia.getById(albumId);
		// The My Media entry keeps the index of the second track and a position of at least the
		// 1000 ms reached.
		assertEquals(1, kept.index);
		long position = kept.position;
		assertTrue("position " + position, position >= 1000);

		// after a restart the My Media icon lists the album, checked as still there
		FE.resetApplication(RuntimeEnvironment.getApplication());
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.ab_menu_mymedia));
		Details myMedia = Robolectric.buildActivity(Details.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView items = screen(myMedia).getView().findViewById(R.id.mymedia_items_list);
		// The single entry must also be checked as still present in the catalogue before its title
		// is read.
		waitFor("the album to be checked", () -> items.getAdapter().getCount() == 1 && FE.myMedia.getAtIndex(0).present);
		layout(myMedia);
		assertTrue(((TextView) items.getChildAt(0).findViewById(R.id.mymedia_item_title)).getText().toString().startsWith(kept.title));

		// a tap opens the album, which resumes at the saved track and position
		items.performItemClick(items.getChildAt(0), 0, 0);
		Intent intent = shadowOf(myMedia).getNextStartedActivity();
		assertEquals(albumId, intent.getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID));
		Robolectric.buildActivity(Details.class, intent).setup().get();
		// Polls until a MusicService intent has been delivered, because the album queues its start
		// asynchronously.
		waitFor("the album's start", this::runStartedService);
		waitFor("the track to play", () -> FE.audioPlayerState() == State.Playing);
		assertEquals(albumId, FE.currentAudioCollectionId());
		assertEquals(1, FE.getCurrentAudioCollectionState().currentTrackIndex);
		// The restored player starts at or after the saved position.
		assertTrue(shadowOf(mediaPlayer()).getCurrentPositionRaw() >= position);
	}

	/**
	 * The one MusicService built by runStartedService; null until its first intent and after
	 * destruction.
	 */
	private ServiceController<MusicService> music;
	/**
	 * Increases with every delivered start command so each gets a distinct start id.
	 */
	private int startId;

	@Test
	public void aFavouriteFilmStartsWhenItsAdsCannotBeLoaded() throws Exception {
		Navigation entertainment = openItem(Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get(), "Entertainment", Navigation.class);
		Details film = openItem(openItem(entertainment, "Movies", Navigation.class), "The Long Flight", Details.class);
		String id = film.getIntent().getStringExtra(FE.KEY_EXTRA_NAVIGATION_ID);
		waitFor("the film", () -> FE.getDataModelFromCache(id).isLoaded());
		// the portal is gone when the favourites player asks for the film's ads
		Portal.stop();
		try {
			FavoritesVideoPlayerActivity player = Robolectric.buildActivity(FavoritesVideoPlayerActivity.class,
					new Intent(film, FavoritesVideoPlayerActivity.class).putExtra("de.briredex.ife.keys.extra.navigation.ids", new String[] {id})).setup().get();
			waitFor("the film's player", () -> player.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof SingleVideoFragment);
		} finally {
			portal = Portal.start();
		}
	}

	@After
	public void leaveApp() {
		// Only set when a test delivered a MusicService intent.
		if (music != null) {
			music.destroy();
		}
		// Clears the app's statics so each test starts from a fresh process state.
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	/** The host runs the service the app started, with each intent it sent. */
	private boolean runStartedService() {
		boolean ran = false;
		Intent intent;
		// Drains every queued service intent and ignores those not aimed at MusicService. Returns
		// true if at least one was delivered, which lets it serve as a waitFor condition.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
				if (music == null) {
					// The intent of the first delivery is also the creation intent; later intents
					// reuse the same service.
					music = Robolectric.buildService(MusicService.class, intent).create();
				}
				music.withIntent(intent).startCommand(0, ++startId);
				ran = true;
			}
		}
		return ran;
	}

	private MediaPlayer mediaPlayer() {
		try {
			// The player is read from MusicService's private field by reflection; music must
			// already be set. A missing field becomes an AssertionError that fails the test.
			Field field = MusicService.class.getDeclaredField("mPlayer");
			field.setAccessible(true);
			return (MediaPlayer) field.get(music.get());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static List<String> ids(List<FavoriteItem> items) {
		List<String> ids = new ArrayList<>();
		for (FavoriteItem item : items) {
			ids.add(item.getCurrentId());
		}
		return ids;
	}

	/** The favourites icon, then the audio (0) or video (1) page of the category list. */
	private static FavoritesActivity openFavorites(FragmentActivity from, int page) {
		// Selecting the menu item starts the favourites screen, which is then built from the
		// captured intent.
		from.onOptionsItemSelected(optionsMenu(from).findItem(R.id.ab_menu_favorites));
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(FavoritesActivity.class.getName(), intent.getComponent().getClassName());
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
		// Idling the main looper lets the fragment transactions and adapter posts run before the
		// category list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView categories = favorites.getSupportFragmentManager().findFragmentById(R.id.details).getView().findViewById(android.R.id.list);
		layout(favorites);
		// The page index is also the row position and id: 0 is audio, 1 is video.
		categories.performItemClick(categories.getChildAt(page), page, page);
		shadowOf(Looper.getMainLooper()).idle();
		return favorites;
	}

	/** A long press on a row lifts it; the finger moves it down over the next row and lets go. */
	private static void drag(ListView list, int from, int to) {
		View row = list.getChildAt(from);
		// x is a quarter into the row and y its vertical centre. For a row with top 0 and height
		// 100 dragged from 0 to 1, y is 50 and the target is 152.
		float x = row.getWidth() / 4f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idles past the tap timeout plus the long-press timeout, with 50 ms spare, so the long
		// press lifts the row before any movement.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50));
		// The extra 2 pixels carry the finger just past the next row's centre.
		float target = y + (to - from) * row.getHeight() + 2;
		for (int i = 1; i <= 4; i++) {
			// Four evenly spaced moves reach the target; in the example above they land at 75.5,
			// 101, 126.5 and 152.
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (target - y) * i / 4, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, target, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The list is laid out again so its children reflect the new order before they are read.
		layout((FragmentActivity) list.getContext());
	}

	private static Intent lastStartedService() {
		Intent intent, last = null;
		// Drains every queued service intent and returns the last one, failing if none was
		// started.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			last = intent;
		}
		assertNotNull(last);
		return last;
	}
}
