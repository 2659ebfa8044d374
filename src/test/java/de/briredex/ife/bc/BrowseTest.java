/*
 * Browses, filters and searches by building each Robolectric activity by hand from the intent the
 * previous screen started, so a test walks from Navigation to Details one screen at a time. Items
 * load asynchronously, so taps first wait until the item's title is shown and its model is loaded.
 * The filter test also hands the FilterFragments result back to its caller itself. The search
 * tests count the queries the portal received to tell which terms were sent. leaveTheApp resets
 * the application after every test.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.FilterFragments;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.activity.SearchFragments;
import de.briredex.ife.bc.fragment.DetailsEBookFragment;
import de.briredex.ife.bc.fragment.DetailsVideoFragment;
import de.briredex.ife.bc.fragment.SearchListFragment;
import de.briredex.ife.bc.library.wheelview.WheelView;

/** Browse, filter and search from the main navigation. */
public class BrowseTest extends PortalTestCase {

	@After
	public void leaveTheApp() {
		// so that the next test starts the app afresh
		FE.resetApplication(RuntimeEnvironment.getApplication());
	}

	/** The grid's item showing the title, once its model is loaded; -1 while there is none. */
	private static int item(GridView grid, String title) {
		// Each row is inflated fresh with a null convertView, so the text read is what the adapter
		// would show now.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView text = grid.getAdapter().getView(i, null, grid).findViewById(R.id.categoryText);
			// The adapter item is the model's id; a title match counts only once that model is
			// loaded.
			if (title.equals(text.getText().toString()) && FE.isModelLoaded((String) grid.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the grid item showing the title and returns the activity that opens. */
	private static <T extends FragmentActivity> T tap(FragmentActivity screen, String title, Class<T> next) {
		// Waiting first avoids tapping an item that is not yet in the grid or whose model has not
		// loaded.
		waitFor(title, () -> item(screen.findViewById(R.id.itemsController), title) >= 0);
		return openItem(screen, title, next);
	}

	@Test
	public void drillsDownFromTheMainNavigationToDetails() {
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		Navigation entertainment = tap(main, "Entertainment", Navigation.class);
		Details details = tap(entertainment, "Travel Guide", Details.class);
		assertTrue(screen(details) instanceof DetailsEBookFragment);
	}

	@Test
	public void filterNarrowsTheGridToTheChosenGenre() {
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		ActivityController<Navigation> highlights = Robolectric.buildActivity(Navigation.class,
				tapItem(tap(main, "Entertainment", Navigation.class), "Highlights", Navigation.class)).setup();
		GridView grid = highlights.get().findViewById(R.id.itemsController);
		waitFor("both items", () -> item(grid, "Pilot Watch") >= 0 && item(grid, "The Long Flight") >= 0);
		waitFor("the filter button", () -> optionsMenu(highlights.get()).findItem(R.id.ab_menu_filter).isVisible());
		MenuItem filter = optionsMenu(highlights.get()).findItem(R.id.ab_menu_filter);
		highlights.get().onOptionsItemSelected(filter);
		// The filter opens for a result; this intent is kept so the result can be delivered
		// against it later.
		Intent intent = shadowOf(highlights.get()).getNextStartedActivityForResult().intent;
		// Highlights is paused and stopped while the filter screen is in front, then restarted
		// after the result arrives.
		highlights.pause().stop();
		FilterFragments filters = Robolectric.buildActivity(FilterFragments.class, intent).setup().get();
		ListView list = filters.findViewById(android.R.id.list);
		// The first filter row opens the wheel; idling the main looper runs the posted work.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		WheelView wheel = filters.findViewById(R.id.wheel);
		// Stays -1 if no GIFTS value is shown; with duplicates the last match wins.
		int gifts = -1;
		for (int i = 0; i < wheel.getViewAdapter().getItemsCount(); i++) {
			TextView value = wheel.getViewAdapter().getItem(i, null, null).findViewById(R.id.lang_item_text);
			if ("GIFTS".equals(value.getText().toString())) {
				gifts = i;
			}
		}
		wheel.setCurrentItem(gifts);
		filters.findViewById(R.id.button).performClick();
		assertTrue(filters.isFinishing());
		// The result is passed from the filter activity to highlights by hand, then start and
		// resume let the grid refresh.
		shadowOf(highlights.get()).receiveResult(intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
		highlights.start().resume();
		// Only Pilot Watch survives the GIFTS filter; The Long Flight is gone.
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(item(grid, "Pilot Watch") >= 0);
	}

	/** Opens the search from the main navigation's action bar. */
	private static ActivityController<SearchFragments> openSearch() {
		Navigation main = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.ab_menu_search));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SearchFragments.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SearchFragments.class, intent).setup();
	}

	/**
	 * Finds the SearchListFragment among the attached fragments; fails the test if none is shown.
	 */
	private static ListView categories(SearchFragments search) {
		for (Fragment f : search.getSupportFragmentManager().getFragments()) {
			if (f instanceof SearchListFragment) {
				return ((SearchListFragment) f).getListView();
			}
		}
		throw new AssertionError("no search categories shown");
	}

	/** The text of the search category row, e.g. "Videos (2)". */
	private static String category(SearchFragments search, int row) {
		ListView list = categories(search);
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.search_item_text)).getText().toString();
	}

	@Test
	public void searchGroupsTheResultsByTypeAndOpensOne() {
		ActivityController<SearchFragments> controller = openSearch();
		SearchFragments search = controller.get();
		EditText query = search.findViewById(R.id.search_term);
		// Baseline count, so later assertions look only at the searches this test causes.
		int sent = portal.searches().size();
		query.setText("fl");
		// Waits 2.5 s of wall time, long enough that a search for "fl" would have been sent if it
		// were allowed.
		long end = System.currentTimeMillis() + 2500;
		waitFor("the typing pause", () -> System.currentTimeMillis() > end);
		assertEquals(sent, portal.searches().size()); // under three characters nothing is sent
		query.setText("long flight");
		waitFor("the results", () -> category(search, 0).endsWith("(2)"));
		// Exactly one new search: only the final text reaches the portal.
		assertEquals(Arrays.asList("long flight"), portal.searches().subList(sent, portal.searches().size()));
		assertTrue(category(search, 5).endsWith("(2)")); // videos: the film and its trailer
		assertTrue(category(search, 4).endsWith("(0)")); // surveys
		// Tapping the videos row opens its result grid; idling runs the fragment change.
		categories(search).performItemClick(null, 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		Details details = tap(search, "The Long Flight", Details.class);
		assertTrue(screen(details) instanceof DetailsVideoFragment);
		// back from the details, the next query is sent too
		controller.pause().resume();
		query.setText("trailer");
		waitFor("the next search", () -> portal.searches().contains("trailer"));
	}

	@Test
	public void searchWithoutMatchesShowsNoResults() {
		SearchFragments search = openSearch().get();
		EditText query = search.findViewById(R.id.search_term);
		query.setText("long flight");
		waitFor("the results", () -> category(search, 0).endsWith("(2)"));
		query.setText("zeppelin");
		// Both conditions are needed so that a stale (0) count is not mistaken for the zeppelin
		// result.
		waitFor("no results", () -> category(search, 0).endsWith("(0)") && portal.searches().contains("zeppelin"));
		categories(search).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the empty category shows a grid with no items.
		assertEquals(0, ((GridView) search.findViewById(R.id.itemsController)).getAdapter().getCount());
	}
}
