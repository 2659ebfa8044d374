/*
 * Starts the app as the launcher would and checks that the main navigation lists exactly
 * Entertainment, Shop, Chat and Info, in that order. With -Dapp.print set, lifecycle callbacks are
 * registered before the start. Each resumed fragment of each activity is then printed with its
 * visible texts. The texts are collected by walking the view tree and rendering adapter items.
 * Output goes only through print, which is silent without the property.
 */
package de.briredex.ife.bc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import de.briredex.ife.bc.activity.Navigation;

/**
 * Starts the app as the host does (README "Start the app"): with -Dapp.print=1 it prints what each screen shows,
 * up to the main navigation's items, each line beginning with "screen: ".
 */
public class RunApp extends PortalTestCase {

	@Test
	public void mainNavigationListsTheRootsNavigationItems() {
		// Registered before the start so that App's first screens are printed too.
		if (System.getProperty("app.print") != null) {
			printScreens();
		}
		Navigation navigation = Robolectric.buildActivity(Navigation.class, startToNavigation()).setup().get();
		// Waits until exactly four texts are visible; an item whose row shows more than one text
		// view would change the count and the order checked below.
		waitFor("the main navigation's items", () -> texts(items(navigation)).size() == 4);
		print("Navigation: main navigation items " + texts(items(navigation)));
		assertEquals(Arrays.asList("Entertainment", "Shop", "Chat", "Info"), texts(items(navigation)));
	}

	/** The launcher's intent for the app, as the host starts it. */
	static Intent launchIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static View items(Navigation navigation) {
		// The grid inside the navigation's current screen fragment.
		return screen(navigation).getView().findViewById(R.id.itemsController);
	}

	/** The texts a view shows, with the items of a list as its adapter makes them. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A null, invisible or gone view gives an empty list, so hidden parts of a screen add no
		// texts.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// A TextView with empty text matches none of the later branches, since it is not a
		// ViewGroup, so it adds nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			// Each item is rendered fresh with a null convertView, so all items count, not just
			// the rows laid out on screen; a grid with 4 items yields the texts of all 4 even
			// before layout.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				texts.addAll(texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static void print(String line) {
		// Tests always call print; the property decides whether anything is written.
		if (System.getProperty("app.print") != null) {
			System.out.println("screen: " + line);
		}
	}

	/** Prints each activity's screen once it shows. */
	private static void printScreens() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
				((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
						new FragmentManager.FragmentLifecycleCallbacks() {
							// Prints the activity and fragment class names. The texts come from
							// the dialog window's decor view when the fragment is a DialogFragment
							// with a dialog, and otherwise from the fragment's own view.
							@Override
							public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
								// texts are set as the screen resumes, so the print waits for the next turn
								activity.getWindow().getDecorView().post(() -> print(activity.getClass().getSimpleName() + ": "
										+ fragment.getClass().getSimpleName() + " " + texts(fragment instanceof DialogFragment
										&& ((DialogFragment) fragment).getDialog() != null
										? ((DialogFragment) fragment).getDialog().getWindow().getDecorView() : fragment.getView())));
							}
						}, true);
			}

			// The remaining callbacks are required by the interface and do nothing.
			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
