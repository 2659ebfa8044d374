/*
 * Rewrites the incoming link extra into a feed path of the form instance/language/segments.xml and
 * hands it to a loader chosen by substrings of that path. When loading finishes, the loader's
 * status code and the cached DataModel decide which screen opens, and the activity finishes on
 * every outcome. If parsing the link throws, it opens the home navigation instead. A binding to
 * AppPlatform is held from onResume to onPause.
 */
package de.briredex.ife.bc.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.loaders.AbstractLoader;
import de.briredex.ife.bc.loaders.AudioCollectionItemLoader;
import de.briredex.ife.bc.loaders.ContentItemLoader;
import de.briredex.ife.bc.loaders.NavigationItemLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.service.AppPlatform;

/**
 * Loads the item referenced by the incoming URL, opens the matching screen
 * and closes itself after loading finishes.
 */
public class ChangeIfeItemLoadingActivity extends FragmentActivity {

	private static final String TAG = "ChangeIfeItemLoadingActivity";

	/**
	 * Fixed id, so a recreated activity calling initLoader reconnects to the loader already
	 * running under this id instead of starting another.
	 */
	private static final int ChangeIfeItemLoadingActivity_LOADER_ID = 345354;
	
	/**
	 * Service connection to the app platform service
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			L.i(TAG, "unbinded to appPlatform service");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppPlatform.AppPlatformBinder binder = (AppPlatform.AppPlatformBinder) service;
			binder.getService();
			L.i(TAG, "binded to appPlatform service");
		}
	};
	
	private final LoaderManager.LoaderCallbacks<String> changeIfeItemLoadingActivityLoaderCallbackImplementer = new LoaderManager.LoaderCallbacks<String>() {
		@Override
		public Loader<String> onCreateLoader(int id, Bundle args) {

			String url = args.getString("de.briredex.ife.keys.extra.navigation.id");

			// Order matters: a path containing both "Navigation" and "AudioCollection" gets a
			// NavigationItemLoader, and any other path falls through to ContentItemLoader.
			if (url.indexOf("Navigation") > -1) {
				return new NavigationItemLoader(getApplicationContext(), url);
			}

			if (url.indexOf("AudioCollection") > -1) {
				return new AudioCollectionItemLoader(getApplicationContext(), url);
			}

			return new ContentItemLoader(getApplicationContext(), url);
		}

		@Override
		public void onLoadFinished(Loader<String> loader, String itemId) {
			AbstractLoader baseLoader = (AbstractLoader) loader;

			// Any status other than 200 is only logged; no screen opens, but finish still runs
			// below.
			if ((baseLoader).code != 200) {
				L.e(
						TAG,
						"Failed to load item with ID: " + itemId
								+ " response code: " + (baseLoader).code
								+ " and message: "
								+ (baseLoader).exceptionMessage);
			} else {
				DataModel dataModel = FE.getDataModelFromCache(itemId);

				// A missing or not-yet-loaded model opens nothing and logs nothing; the activity
				// still closes.
				if (dataModel != null && dataModel.isLoaded()) {
					if (dataModel.isContentItem()) {
						Intent intent = new Intent();
						// The model type's string form is compared case-insensitively, so
						// "htmlapp" also routes to HTMLAppActivity; every other content item opens
						// Details.
						if (dataModel.getModelType().toString()
								.equalsIgnoreCase("HTMLApp")) {
							intent.setClass(getApplicationContext(),
									HTMLAppActivity.class);
						} else {
							intent.setClass(getApplicationContext(),
									Details.class);
						}
						intent.putExtra("de.briredex.ife.keys.extra.navigation.id",
								dataModel.getId());
						intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
						startActivity(intent);
					} else if (dataModel.isNavigation()) {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								Navigation.class);
						intent.putExtra("de.briredex.ife.keys.extra.navigation.id",
								dataModel.getId());
						intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
						startActivity(intent);
					} else {
						L.e(TAG, "Item with ID: " + itemId
								+ " has errors. "
								+ (baseLoader).exceptionMessage);
					}
				}

			}
			// Runs on success and failure alike, so this activity never stays on screen after a
			// result.
			finish();
		}

		@Override
		public void onLoaderReset(Loader<String> loader) {

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_ife_item_loading_activity);
		
		try {
		String urlCame = getIntent().getExtras().getString("de.briredex.ife.keys.extra.navigation.id");
		
			L.i(TAG, "Url came: " + urlCame);
		
			// Example: "x@Music=Album1?lang=en" gives "Music=Album1?lang=en", then "Music=Album1"
			// after dropping the query, then instance/feedLanguage/Music/Album1.xml below. Text
			// after a second '@' is dropped; a link without '@' throws and reaches the catch.
			String urlNeeded = urlCame.split("@")[1];
		
			if (urlNeeded.indexOf("?") > -1) {
				// split takes a regular expression, so the '?' must be escaped.
				urlNeeded = urlNeeded.split("\\?")[0];
			}
		
			L.i(TAG, "ChangeIfeItemLoadingActivity. Url after parsing: " + urlNeeded);
		
			// Every '=' becomes a path separator, turning key=value pairs into nested path
			// segments.
			urlNeeded = FE.receivedInstanceName() + "/" + 
					FE.mSelectedLanguage.feedLanguage + "/" + 
							urlNeeded.replace('=', '/') + ".xml";
				
			L.i(TAG, "ChangeIfeItemLoadingActivity. Url after generating: " + urlNeeded);			
				
			Bundle args = new Bundle();
			args.putString("de.briredex.ife.keys.extra.navigation.id", urlNeeded);			
			
			getSupportLoaderManager().initLoader(ChangeIfeItemLoadingActivity_LOADER_ID, args, changeIfeItemLoadingActivityLoaderCallbackImplementer);
		}
		catch (Exception e) {
			// Catches any failure above, including missing extras, and falls back to the home
			// navigation screen.
			L.e(TAG, "Error in ChangeIfeItemLoadingActivity: " + e.getMessage());
			
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), Navigation.class);
			intent.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.getHomeNavigation());
			startActivity(intent);
			finish();
		}	
	}
	
	@Override
	protected void onPause() {
		if(mServiceConnection != null){
			// Pairs with the bind in onResume, so each resume/pause cycle binds and unbinds
			// exactly once.
			unbindService(mServiceConnection);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent bindIntent = new Intent(this, AppPlatform.class);
		// BIND_AUTO_CREATE creates the AppPlatform service if it is not already running.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

}
