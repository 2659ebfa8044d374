/*
 * Drives the start-up as a chain of step methods, each calling the next one. A step whose FE flag
 * shows it done passes straight on; otherwise it sets FE.applicationState, queues a request on
 * FE's start-up queue and continues from the response listener. A failure stores the step as a
 * Runnable in mRetryStep and shows the retry screen, whose callback runs it again. A static
 * receiver restarts App in a new task on process-wide broadcasts, and sCurrent marks the live
 * instance, so late answers reaching a replaced App stop at isReplaced. The chain ends in
 * goToMainNavigation.
 */
package de.briredex.ife.bc.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.Installation;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumParentControlModuleType;
import de.briredex.ife.bc.fragment.AppLanguageSelectionFragment;
import de.briredex.ife.bc.fragment.AppParentalStartingChoiceFragment;
import de.briredex.ife.bc.fragment.AppParentalStartingCodeFragment;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.fragment.BoardConnectOnOffFragment;
import de.briredex.ife.bc.fragment.ErrorFragment;
import de.briredex.ife.bc.fragment.LoadingFragment;
import de.briredex.ife.bc.fragment.LoginFragment;
import de.briredex.ife.bc.fragment.WelcomeScreenOnlyFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnEventsChangeListener;
import de.briredex.ife.bc.loaders.AuthenticationLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AuthenticationModel;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.LanguageModel;
import de.briredex.ife.bc.model.ParentalResponseModel;
import de.briredex.ife.bc.model.RestrictionModel;
import de.briredex.ife.bc.model.Scm;
import de.briredex.ife.bc.model.content.NavigationModel;
import de.briredex.ife.bc.network.GetThemeNameRequest;
import de.briredex.ife.bc.network.LanguageResourceRequest;
import de.briredex.ife.bc.network.LinkedRequest;
import de.briredex.ife.bc.network.ParentalControlRequest;
import de.briredex.ife.bc.network.RootRequest;
import de.briredex.ife.bc.network.ScmRequest;
import de.briredex.ife.bc.network.ThemeRequest;
import de.briredex.ife.bc.service.AppPlatform;

import java.util.List;

/**
 * Launcher. Runs the start-up sequence one step after the other: network, SCM, authentication,
 * push channel, theme, language, dictionary, root and instances, parental start, welcome screen,
 * on-ground trailer and finally the main navigation. A step that is already done (its FE state is
 * set) passes straight on, so every restart action begins again at its own step.
 */
public class App extends AbstractBase implements
		AppLanguageSelectionFragment.OnLanguageSelectListener,
		AppParentalStartingChoiceFragment.OnParentalSelectionListener,
		AppParentalStartingCodeFragment.OnParentalSelectionListener,
		BoardConnectOnOffFragment.OnBoardConnectListener,
		ErrorFragment.OnRetryListener,
		LoginFragment.OnLoginListener
{
	/**
	 * Written into FE.applicationState by each step that has work to do; onCreate reads it after a
	 * recreation, and StepErrorListener logs it.
	 */
	public enum AppState
	{
		NETWORK_CHECKING,
		SCM_DOWNLOAD,
		AUTHENTICATION,
		THEME_DOWNLOAD,
		LANGUAGE_SELECTION,
		LANGUAGE_FILE_DOWNLOAD,
		ROOT_DOWNLOAD,
		PARENTAL_SELECTION,
		WELCOME_SCREEN,
		ONGROUND_TRAILER,
		NAVIGATION_SHOW
	}

	private static final String TAG = "App";
	/**
	 * Shared by authenticate and OnLogin. Each restartLoader call brings its own callbacks, and
	 * both destroy the loader when done, so the next call builds a fresh AuthenticationLoader.
	 */
	private static final int ID_AUTHENTICATION_LOADER = 1;
	/**
	 * Matched in onActivityResult to continue after the trailer activity returns.
	 */
	private static final int ONGROUND_TRAILER_REQUEST_CODE = 4242;

	/**
	 * Receives the process-wide broadcasts that restart the start-up (a 401 anywhere, the service
	 * switch). Registered once on the application context, so it also hears them while other
	 * screens are shown.
	 */
	private static BroadcastReceiver sRestartReceiver;

	/** The App on screen, or null. */
	private static App sCurrent;

	private OnEventsChangeListener mEventsListener;
	/**
	 * Set by showError and run once by OnRetryCallback; when it is null, a retry starts again from
	 * checkNetwork.
	 */
	private Runnable mRetryStep;
	/** The passenger asked to log in (from the settings); the login page comes before the root. */
	private boolean mLoginAsked = false;
	/**
	 * True only when binding AppPlatform returned true; onDestroy unbinds only in that case.
	 */
	private boolean mPlatformBound = false;
	/**
	 * The connection whose AppPlatform bind was held back before authentication, so unbindService
	 * can absorb it.
	 */
	private ServiceConnection mDroppedPlatformConnection;
	/** Waits for the passenger-data flag before the login page; released when App goes. */
	private BroadcastReceiver mEpdReceiver;

	private final ServiceConnection mPlatformConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			((AppPlatform.AppPlatformBinder) binder).getService();
			L.i(TAG, "binded to appPlatform service");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			L.i(TAG, "unbinded to appPlatform service");
		}
	};

	/**
	 * Registered only between onResume and onPause; it passes the live ticker state to the
	 * fragment that is the current events listener.
	 */
	private final BroadcastReceiver mTickerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mEventsListener != null)
			{
				mEventsListener.onLiveTickerReceived(FE.LiveTickerInProgress);
			}
		}
	};

	public void setOnEventsChangeListener(OnEventsChangeListener listener)
	{
		mEventsListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.navigation_activity);
		super.onCreate(savedInstanceState);
		// Set before any step starts, so callbacks that an older App left on the queue now find
		// isReplaced true and do nothing.
		sCurrent = this;
		// Registers only on the first App of the process; later calls return at once.
		registerRestartReceiver(getApplicationContext());

		// A recreated App keeps its retained fragment; a step left loading runs the sequence again.
		if (savedInstanceState == null)
		{
			// A fresh start: the intent's action decides what is reset before the sequence runs.
			handleAction(getIntent().getAction());
		}
		else if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoadingFragment
				&& (FE.applicationState != AppState.ONGROUND_TRAILER || FE.onGroundTrailerPlayed))
		{
			// Not while the trailer activity is still playing: onActivityResult continues the
			// sequence then, and running it here as well would start it twice.
			checkNetwork();
		}
	}

	@Override
	protected void onDestroy()
	{
		// A newer App may already have made itself current; it must stay so.
		if (sCurrent == this)
		{
			sCurrent = null;
		}
		if (mPlatformBound)
		{
			unbindService(mPlatformConnection);
			mPlatformBound = false;
		}
		if (mEpdReceiver != null)
		{
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mEpdReceiver);
			mEpdReceiver = null;
		}
		super.onDestroy();
	}

	/** Whether a newer App has taken over or this one is gone; its late answers then do nothing. */
	private boolean isReplaced()
	{
		return sCurrent != this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mTickerReceiver,
				new IntentFilter(FE.ACTION_LIVE_TICKER_RECIEVED));
	}

	@Override
	protected void onPause()
	{
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mTickerReceiver);
		super.onPause();
	}

	private static void registerRestartReceiver(Context appContext)
	{
		// The receiver lives as long as the process and looks up sCurrent at each broadcast, so it
		// always acts on whichever App is current.
		if (sRestartReceiver != null)
		{
			return;
		}
		sRestartReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				L.i(TAG, "received " + action);
				// an App that has finished (gone on to Navigation) no longer shows the start-up
				if (FE.ACTION_BOARDCONNECT_ON_OFF_CHANGED.equals(action) && sCurrent != null && !sCurrent.isFinishing())
				{
					sCurrent.onBoardConnectChanged();
				}
				else if (!FE.ACTION_BOARDCONNECT_ON_OFF_CHANGED.equals(action) || !FE.boardConnect_ON)
				{
					// Reached always for the authentication and theme actions, and for the
					// board-connect switch only when no App is showing the start-up and board
					// connect is now off.
					Intent restart = new Intent(context, App.class);
					restart.setAction(action);
					// NEW_TASK is needed to start an activity from a non-activity context;
					// CLEAR_TASK removes the screens already shown, so App runs alone.
					restart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(restart);
				}
			}
		};
		IntentFilter filter = new IntentFilter(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID);
		filter.addAction(FE.ACTION_BOARDCONNECT_ON_OFF_CHANGED);
		filter.addAction(FE.ACTION_THEME_CHANGED);
		// Registered on the context rather than LocalBroadcastManager, so it hears global
		// broadcasts such as the one StepErrorListener sends with sendBroadcast.
		appContext.registerReceiver(sRestartReceiver, filter);
	}

	/**
	 * Each action resets what it invalidates and then runs the sequence, which passes over the
	 * steps still valid.
	 */
	private void handleAction(String action)
	{
		L.i(TAG, "started with action " + action);
		// Shows the retry screen without resetting anything; trying again starts at checkNetwork.
		if (FE.ACTION_REQUIRED_SHOW_RETRY_SCREEN.equals(action))
		{
			showError(new Runnable()
			{
				@Override
				public void run()
				{
					checkNetwork();
				}
			});
			return;
		}
		if (FE.ACTION_DOMAIN_CHANGED.equals(action))
		{
			// a new portal: everything, the SCM first, is loaded again from the new domain
			FE.resetApplication(getApplicationContext());
		}
		else if (FE.ACTION_LANGUAGE_CHANGED.equals(action))
		{
			// the dictionary and the catalogue of the old language go
			FE.resetToLangSelect();
			FE.resetToParentalControl();
		}
		else if (FE.ACTION_THEME_CHANGED.equals(action))
		{
			// the pushed theme is loaded; the steps after it stay as they are
			FE.isServerThemeResourcesLoaded = false;
			FE.isDefaultThemeResourcesLoaded = false;
		}
		else if (FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST.equals(action))
		{
			FE.resetApplicationForNewAuthenticationRequest(getApplicationContext());
			// Makes loadRoot go through login before the root is downloaded.
			mLoginAsked = true;
		}
		else if (FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID.equals(action))
		{
			FE.resetApplicationForNewAuthenticationRequestWithNewGUID(getApplicationContext());
		}
		// Every action except the retry-screen one ends here; a null or unknown action resets
		// nothing, so the sequence passes over every step that is still done.
		checkNetwork();
	}

	/*
	 * ************************************************************************
	 * Start-up sequence
	 * ************************************************************************
	 */

	private void checkNetwork()
	{
		// showLoading keeps a LoadingFragment that is already shown instead of replacing it.
		FE.applicationState = AppState.NETWORK_CHECKING;
		showLoading();
		if (!Helper.IsNetworkAvailable(this))
		{
			L.w(TAG, "no network");
			showError(new Runnable()
			{
				@Override
				public void run()
				{
					checkNetwork();
				}
			});
			return;
		}
		loadScm();
	}

	private void loadScm()
	{
		// Once the SCM is loaded it is not fetched again; the retry in selectLanguage clears this
		// flag to force a reload.
		if (UrlManager.didUrlsLoaded)
		{
			checkBoardConnect();
			return;
		}
		FE.applicationState = AppState.SCM_DOWNLOAD;
		FE.getStartupQueue().add(new ScmRequest(new Response.Listener<Scm>()
		{
			@Override
			public void onResponse(Scm scm)
			{
				if (isReplaced())
				{
					return;
				}
				L.i(TAG, "scm loaded for domain " + scm.domain);
				UrlManager.I.setScm(scm);
				UrlManager.didUrlsLoaded = true;
				checkBoardConnect();
			}
		}, new StepErrorListener(new Runnable()
		{
			@Override
			public void run()
			{
				loadScm();
			}
		})));
	}

	private void checkBoardConnect()
	{
		// With board connect off the sequence stops at the switch screen; OnBoardConnectCallback
		// starts it again from checkNetwork.
		if (!FE.boardConnect_ON)
		{
			showBoardConnect();
			return;
		}
		authenticate();
	}

	private void authenticate()
	{
		if (FE.IsAuthenticated())
		{
			connectPushChannel();
			return;
		}
		FE.applicationState = AppState.AUTHENTICATION;
		// The client id comes from Installation only when FE holds none; Installation.id gives the
		// same value across starts until generateNewId replaces it.
		if (TextUtils.isEmpty(FE.clientId()))
		{
			FE.setClientId(Installation.id(getApplicationContext()));
		}
		getSupportLoaderManager().restartLoader(ID_AUTHENTICATION_LOADER, null,
				new LoaderManager.LoaderCallbacks<AuthenticationModel>()
				{
					@Override
					public Loader<AuthenticationModel> onCreateLoader(int id, Bundle args)
					{
						return new AuthenticationLoader(App.this);
					}

					@Override
					public void onLoadFinished(Loader<AuthenticationModel> loader, AuthenticationModel model)
					{
						if (isReplaced())
						{
							return;
						}
						// Destroyed before moving on, so the LoaderManager does not deliver this
						// result again, for example after a recreation.
						getSupportLoaderManager().destroyLoader(ID_AUTHENTICATION_LOADER);
						if (model != null && FE.IsAuthenticated())
						{
							connectPushChannel();
						}
						else if (((AuthenticationLoader) loader).code == 401)
						{
							// the loader has asked for a new client id; the restart receiver
							// authenticates again with it
							L.w(TAG, "authentication refused, waiting for the new client id");
						}
						else
						{
							L.w(TAG, "authentication failed: " + ((AuthenticationLoader) loader).exceptionMessage);
							showError(new Runnable()
							{
								@Override
								public void run()
								{
									authenticate();
								}
							});
						}
					}

					@Override
					public void onLoaderReset(Loader<AuthenticationModel> loader)
					{
					}
				});
	}

	/**
	 * The push channel only connects once authenticated, so it is bound here, as AbstractBase
	 * binds it on every screen.
	 */
	private void connectPushChannel()
	{
		if (!mPlatformBound)
		{
			// Goes through the bindService override below; FE.IsAuthenticated is true by now, so
			// the bind is not held back.
			mPlatformBound = bindService(new Intent(this, AppPlatform.class), mPlatformConnection,
					Context.BIND_AUTO_CREATE);
		}
		loadThemeName();
	}

	private void loadThemeName()
	{
		// Either flag counts as the theme step being done; ACTION_THEME_CHANGED clears both to
		// load the pushed theme.
		if (FE.isServerThemeResourcesLoaded || FE.isDefaultThemeResourcesLoaded)
		{
			selectLanguage();
			return;
		}
		FE.applicationState = AppState.THEME_DOWNLOAD;
		// the push channel may have sent the theme name already
		if (FE.IsThemeNameRecieved)
		{
			loadTheme();
			return;
		}
		FE.getStartupQueue().add(new GetThemeNameRequest(new Response.Listener<String>()
		{
			@Override
			public void onResponse(String theme)
			{
				if (isReplaced())
				{
					return;
				}
				// An empty name keeps the theme name FE already has.
				if (!TextUtils.isEmpty(theme))
				{
					FE.setThemeName(theme);
				}
				// Set even for an empty name, so a later run goes straight to loadTheme without
				// asking again.
				FE.IsThemeNameRecieved = true;
				FE.waitForThemeName = false;
				loadTheme();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (isReplaced())
				{
					return;
				}
				// without a theme name the built-in theme is used
				L.w(TAG, "theme name not loaded: " + error);
				// Marking the built-in theme as loaded completes this step, so a restart does not
				// try the theme again.
				FE.isDefaultThemeResourcesLoaded = true;
				selectLanguage();
			}
		}));
	}

	private void loadTheme()
	{
		// Empty when the SCM has no theme file for this theme name.
		String path = UrlManager.I.Scm().getPathForThemeId(FE.themeName());
		if (TextUtils.isEmpty(path))
		{
			L.w(TAG, "no theme file for theme[" + FE.themeName() + "], the built-in theme is used");
			FE.isDefaultThemeResourcesLoaded = true;
			selectLanguage();
			return;
		}
		FE.getStartupQueue().add(new ThemeRequest(path, new Response.Listener<Boolean>()
		{
			@Override
			public void onResponse(Boolean loaded)
			{
				if (isReplaced())
				{
					return;
				}
				FE.isServerThemeResourcesLoaded = true;
				selectLanguage();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (isReplaced())
				{
					return;
				}
				L.w(TAG, "theme not loaded: " + error);
				// what a failed theme left (or an older theme) gives way to the built-in look
				ThemeManager.cleanServerTheme();
				FE.isDefaultThemeResourcesLoaded = true;
				selectLanguage();
			}
		}));
	}

	private void selectLanguage()
	{
		// Both are needed: the flag alone, without a chosen language model, shows the selection
		// again.
		if (FE.IsLanguageSelected && FE.mSelectedLanguage != null)
		{
			loadDictionary();
			return;
		}
		FE.applicationState = AppState.LANGUAGE_SELECTION;
		List<LanguageModel> languages = UrlManager.I.Scm().uiLanguages;
		// With no language the retry clears didUrlsLoaded, so the SCM is downloaded again rather
		// than reused.
		if (languages.isEmpty())
		{
			L.w(TAG, "the SCM offers no language");
			showError(new Runnable()
			{
				@Override
				public void run()
				{
					UrlManager.didUrlsLoaded = false;
					loadScm();
				}
			});
			return;
		}
		// Exactly two languages give TWO_LANG; one, three or more give MANY_LANG.
		showFragment(AppLanguageSelectionFragment.getInstance(languages.size() == 2
				? AppLanguageSelectionFragment.FragmentType.TWO_LANG
				: AppLanguageSelectionFragment.FragmentType.MANY_LANG));
	}

	@Override
	public void OnLanguageSelected()
	{
		showLoading();
		loadDictionary();
	}

	@Override
	public void OnLanguageSelectionCanceled()
	{
		// Cancelling the language choice ends App and with it the start-up.
		finish();
	}

	private void loadDictionary()
	{
		if (FE.IsLanguageDictionaryDownloaded)
		{
			loadRoot();
			return;
		}
		FE.applicationState = AppState.LANGUAGE_FILE_DOWNLOAD;
		FE.getStartupQueue().add(new LanguageResourceRequest(new Response.Listener<Boolean>()
		{
			@Override
			public void onResponse(Boolean loaded)
			{
				if (isReplaced())
				{
					return;
				}
				FE.IsLanguageDictionaryDownloaded = true;
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
				// Only updated when the loading screen is shown and its view exists.
				if (fragment instanceof LoadingFragment && fragment.getView() != null)
				{
					((LoadingFragment) fragment).updateLoadingText();
				}
				loadRoot();
			}
		}, new StepErrorListener(new Runnable()
		{
			@Override
			public void run()
			{
				loadDictionary();
			}
		})));
	}

	private void loadRoot()
	{
		// login clears mLoginAsked before it calls loadRoot again, so the second pass downloads
		// the root.
		if (mLoginAsked)
		{
			login();
			return;
		}
		FE.applicationState = AppState.ROOT_DOWNLOAD;
		// A root already in FE with at least one instance skips the download; a loaded root with
		// zero instances is fetched again.
		if (FE.isModelLoaded(RootRequest.ROOT_ID) && FE.instancesCount() > 0)
		{
			onRootLoaded();
			return;
		}
		FE.getStartupQueue().add(new RootRequest(new Response.Listener<String>()
		{
			@Override
			public void onResponse(String rootId)
			{
				if (isReplaced())
				{
					return;
				}
				onRootLoaded();
			}
		}, new StepErrorListener(new Runnable()
		{
			@Override
			public void run()
			{
				loadRoot();
			}
		})));
	}

	/**
	 * Picks the instance the portal named and the content language of the chosen UI language.
	 */
	private void onRootLoaded()
	{
		// The instance is matched by the name the portal sent and the chosen UI language.
		FE.matchCurrentInstance(FE.receivedInstanceName(), FE.mSelectedLanguage.guiLanguage);
		if (FE.instanceModel() == null)
		{
			L.w(TAG, "no instance named [" + FE.receivedInstanceName() + "] in the root");
			showError(new Runnable()
			{
				@Override
				public void run()
				{
					loadRoot();
				}
			});
			return;
		}
		// The feed language is stored on the chosen language model, so later content requests can
		// use it.
		FE.mSelectedLanguage.feedLanguage = getFeedLanguage(FE.mSelectedLanguage.guiLanguage,
				FE.getCurrentInstanceLanguagesArray());
		L.i(TAG, "instance[" + FE.instance() + "] feed language[" + FE.mSelectedLanguage.feedLanguage + "]");
		selectParental();
	}

	/**
	 * The instance's content language that matches the UI language: the same code ("en_GB" for
	 * "en-GB"), else the same language ("en_GB" for "en"); with none, the UI language itself.
	 */
	private static String getFeedLanguage(String guiLanguage, String[] instanceLanguages)
	{
		// Example: "de-AT" with {"de_DE", "en_GB"} gives gui "de_AT" and language "de"; there is
		// no exact match, the first "de" entry is "de_DE", so "de_DE" is returned.
		String gui = guiLanguage.replace("-", "_");
		String language = gui.split("_")[0];
		String sameLanguage = null;
		if (instanceLanguages != null)
		{
			for (String feed : instanceLanguages)
			{
				String code = feed.trim().replace("-", "_");
				if (code.equalsIgnoreCase(gui))
				{
					return feed.trim();
				}
				// Only the first same-language entry is kept, but the loop goes on, so a later
				// exact match still wins.
				if (sameLanguage == null && code.split("_")[0].equalsIgnoreCase(language))
				{
					sameLanguage = feed.trim();
				}
			}
		}
		// With a null array or no match the UI language is returned unchanged, hyphen included.
		return sameLanguage != null ? sameLanguage : guiLanguage;
	}

	private void selectParental()
	{
		EnumParentControlModuleType type = FE.getParentalType();
		// OnParentalSelected clears isShowParentalControl, so after a choice a rerun of the
		// sequence goes past this screen.
		if (FE.isShowParentalControl && EnumParentControlModuleType.STARTING_CHOICE.equals(type))
		{
			FE.applicationState = AppState.PARENTAL_SELECTION;
			FE.IsStartingParentalModuleEnabled = true;
			showFragment(new AppParentalStartingChoiceFragment());
		}
		else if (FE.isShowParentalControl && EnumParentControlModuleType.STARTING_CODE.equals(type))
		{
			FE.applicationState = AppState.PARENTAL_SELECTION;
			FE.IsStartingParentalModuleEnabled = true;
			showFragment(new AppParentalStartingCodeFragment());
		}
		else
		{
			showWelcomeScreen();
		}
	}

	/**
	 * The login page when the flight has passenger data (HasEPD, from the push channel once the
	 * language is chosen); without it the session stays anonymous.
	 */
	private void login()
	{
		if (!FE.IsHasEPDRecieved)
		{
			// The receiver is registered only once, however often login runs before the flag
			// arrives.
			if (mEpdReceiver == null)
			{
				mEpdReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						// It removes itself first, so it answers only one broadcast, then runs
						// login again with the flag now received.
						LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
						mEpdReceiver = null;
						login();
					}
				};
				LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mEpdReceiver,
						new IntentFilter(FE.ACTION_HAS_EPD_RECIEVED));
			}
			return;
		}
		mLoginAsked = false;
		if (FE.hasEPD)
		{
			showFragment(new LoginFragment());
			return;
		}
		// Without passenger data mLoginAsked is already false, so loadRoot downloads the root for
		// the anonymous session.
		loadRoot();
	}

	/**
	 * Authenticates the client id again with the booking and seat; a refused login shows the login
	 * page again.
	 */
	@Override
	public void OnLogin(final String itinerary, final String seat)
	{
		showLoading();
		getSupportLoaderManager().restartLoader(ID_AUTHENTICATION_LOADER, null,
				new LoaderManager.LoaderCallbacks<AuthenticationModel>()
				{
					@Override
					public Loader<AuthenticationModel> onCreateLoader(int id, Bundle args)
					{
						return new AuthenticationLoader(App.this, itinerary, seat);
					}

					@Override
					public void onLoadFinished(Loader<AuthenticationModel> loader, AuthenticationModel model)
					{
						if (isReplaced())
						{
							return;
						}
						getSupportLoaderManager().destroyLoader(ID_AUTHENTICATION_LOADER);
						// On success mLoginAsked is already false, so loadRoot downloads the root;
						// a refusal shows the login page again, with no limit on attempts.
						if (model != null && model.isPersonalized())
						{
							L.i(TAG, "personal login for seat " + model.SeatNumber());
							loadRoot();
						}
						else
						{
							L.w(TAG, "personal login refused");
							showFragment(new LoginFragment());
						}
					}

					@Override
					public void onLoaderReset(Loader<AuthenticationModel> loader)
					{
					}
				});
	}

	@Override
	public void OnParentalSelected(final String rateList)
	{
		showLoading();
		FE.getStartupQueue().add(new ParentalControlRequest(ParentalControlRequest.MESSAGE_PATH_ADD, null, rateList,
				new Response.Listener<ParentalResponseModel>()
				{
					@Override
					public void onResponse(ParentalResponseModel response)
					{
						if (isReplaced())
						{
							return;
						}
						L.i(TAG, "parental restriction [" + rateList + "] set");
						// Cleared so that selectParental passes on when the sequence runs again.
						FE.isShowParentalControl = false;
						// items loaded so far were filtered without the restriction
						FE.resetToParentalControl();
						showWelcomeScreen();
					}
				}, new StepErrorListener(new Runnable()
				{
					@Override
					public void run()
					{
						// The retry sends the same rate list again.
						OnParentalSelected(rateList);
					}
				})));
	}

	@Override
	public void OnParentalSelectedWithCode(String code)
	{
		// Codes are compared ignoring case and the first match wins; an unknown code shows a toast
		// and a fresh code page.
		for (RestrictionModel restriction : UrlManager.I.Scm().parentControlModule.restrictions)
		{
			if (code.equalsIgnoreCase(restriction.code))
			{
				OnParentalSelected(restriction.rateList);
				return;
			}
		}
		Toast.makeText(this, Helper.getLanguageResource(getApplicationContext(), R.string.parental_error_invalid_code,
				"parental.error.invalid.code"), Toast.LENGTH_SHORT).show();
		showFragment(new AppParentalStartingCodeFragment());
	}

	/**
	 * With WelcomeScreenOnly the app shows its welcome screen and nothing further.
	 */
	private void showWelcomeScreen()
	{
		// The state is set to WELCOME_SCREEN and the sequence stops here.
		if (Scm.welcomeScreenOnly)
		{
			FE.applicationState = AppState.WELCOME_SCREEN;
			showFragment(new WelcomeScreenOnlyFragment());
			return;
		}
		playOnGroundTrailer();
	}

	private void playOnGroundTrailer()
	{
		// Plays only if the stored flag says it has not played and the instance has children.
		if (!FE.onGroundTrailerPlayed(getApplicationContext()) && !FE.instanceModel().getChildrenList().isEmpty())
		{
			FE.applicationState = AppState.ONGROUND_TRAILER;
			startActivityForResult(new Intent(this, OnGroundTrailerActivity.class), ONGROUND_TRAILER_REQUEST_CODE);
			return;
		}
		loadMainNavigation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ONGROUND_TRAILER_REQUEST_CODE)
		{
			// played once per session, whether it played to the end or not
			FE.onGroundTrailerPlayed = true;
			// Also stored, so later starts find it played.
			FE.setOnGroundTrailerPlayed(getApplicationContext());
			loadMainNavigation();
		}
	}

	/**
	 * The main navigation is the list the current instance links as its children; it is loaded
	 * into a navigation model of its own before Navigation shows it.
	 */
	private void loadMainNavigation()
	{
		// Without a children link there is nothing to show, and the retry runs this step again.
		final String listUrl = FE.instanceModel().getHrefByRel("children");
		if (TextUtils.isEmpty(listUrl))
		{
			L.w(TAG, "instance[" + FE.instance() + "] has no main navigation");
			showError(new Runnable()
			{
				@Override
				public void run()
				{
					loadMainNavigation();
				}
			});
			return;
		}
		// An existing model for the list URL is reused; its id names the target of the
		// LinkedRequest below.
		DataModel home = FE.getModelInstanceByIdOrCreateNew(listUrl);
		NavigationModel navigation = new NavigationModel();
		navigation.NavigationListUrl = listUrl;
		home.setContentObject(navigation);
		home.setTitle(FE.instanceModel().getTitle());
		home.setDataModelType(BaseFragment.getDataModelTypeByTypeName(EnumAtomType.NAVIGATION.getType()));
		home.setParentId(FE.instance());
		home.setIsNavigation(true);
		home.setIsCatalog(true);
		home.setIsMainNavigation(true);

		FE.getStartupQueue().add(new LinkedRequest(listUrl, home.getId(), new Response.Listener<String>()
		{
			@Override
			public void onResponse(String homeId)
			{
				if (isReplaced())
				{
					return;
				}
				// The id the request returns becomes the home navigation.
				showNavigation(homeId);
			}
		}, new StepErrorListener(new Runnable()
		{
			@Override
			public void run()
			{
				loadMainNavigation();
			}
		})));
	}

	private void showNavigation(String homeId)
	{
		// Favourites and my-media are set up before the home navigation is set and Navigation
		// starts.
		FE.favorites.init(getApplicationContext());
		FE.myMedia.init(getApplicationContext());
		FE.setHomeNavigation(homeId);
		FE.applicationState = AppState.NAVIGATION_SHOW;
		goToMainNavigation();
	}

	/*
	 * ************************************************************************
	 * Screens and recovery
	 * ************************************************************************
	 */

	private void showFragment(Fragment fragment)
	{
		// the events listener is the fragment on screen; the next one sets itself when attached
		mEventsListener = null;
		// Step callbacks can arrive after onSaveInstanceState, when a plain commit would throw
		// IllegalStateException.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
	}

	private void showLoading()
	{
		// A second call while loading leaves the screen as it is instead of replacing it.
		if (!(getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoadingFragment))
		{
			showFragment(new LoadingFragment());
		}
	}

	/**
	 * Shows the retry screen; "try again" runs the step that failed.
	 */
	private void showError(Runnable retryStep)
	{
		mRetryStep = retryStep;
		showFragment(new ErrorFragment());
	}

	private void showBoardConnect()
	{
		showFragment(new BoardConnectOnOffFragment());
	}

	private void onBoardConnectChanged()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		// The switch screen updates itself; on any other screen only turning board connect off
		// interrupts the start-up, and turning it on does nothing.
		if (fragment instanceof BoardConnectOnOffFragment)
		{
			((BoardConnectOnOffFragment) fragment).switchBoardConnect();
		}
		else if (!FE.boardConnect_ON)
		{
			showBoardConnect();
		}
	}

	@Override
	public void OnBoardConnectCallback()
	{
		checkNetwork();
	}

	@Override
	public void OnRetryCallback()
	{
		// Cleared before it runs, so a step that fails again can store itself through showError.
		Runnable step = mRetryStep;
		mRetryStep = null;
		showLoading();
		if (step != null)
		{
			step.run();
		}
		else
		{
			checkNetwork();
		}
	}

	@Override
	public void OnCloseCallback()
	{
		finish();
	}

	/**
	 * AbstractBase restarts App when the network is lost; App itself shows its retry screen
	 * instead of starting itself again.
	 */
	/**
	 * The push channel gives up when it is started without a session, so AbstractBase's bind of
	 * AppPlatform on App's resume is dropped until the authentication; connectPushChannel binds it.
	 */
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags)
	{
		// Returns false as though the bind failed, and remembers the connection so its later
		// unbind can be absorbed.
		if (!FE.IsAuthenticated() && service.getComponent() != null
				&& AppPlatform.class.getName().equals(service.getComponent().getClassName()))
		{
			mDroppedPlatformConnection = conn;
			return false;
		}
		return super.bindService(service, conn, flags);
	}

	@Override
	public void unbindService(ServiceConnection conn)
	{
		// Unbinding a connection that was never bound makes the framework throw
		// IllegalArgumentException, so the held-back one stops here.
		if (conn == mDroppedPlatformConnection)
		{
			mDroppedPlatformConnection = null;
			return;
		}
		super.unbindService(conn);
	}

	@Override
	public void startActivity(Intent intent)
	{
		// Starting App itself with the no-Wi-Fi action becomes this App's retry screen; a retry
		// screen already shown keeps its own retry step.
		if (intent.getComponent() != null && App.class.getName().equals(intent.getComponent().getClassName())
				&& FE.ACTION_WIFI_NOT_AVAILABLE.equals(intent.getAction()))
		{
			if (!(getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof ErrorFragment))
			{
				showError(new Runnable()
				{
					@Override
					public void run()
					{
						checkNetwork();
					}
				});
			}
			return;
		}
		super.startActivity(intent);
	}

	@Override
	public void handleForcedVideo()
	{
		super.handleForcedVideo();
	}

	@Override
	protected void PA_ON()
	{
		super.PA_ON();
		// Null between showFragment and the next fragment setting itself, so a PA change in that
		// gap reaches no fragment.
		if (mEventsListener != null)
		{
			mEventsListener.onPAChanged(true);
		}
	}

	@Override
	protected void PA_OFF()
	{
		super.PA_OFF();
		if (mEventsListener != null)
		{
			mEventsListener.onPAChanged(false);
		}
	}

	/**
	 * A failed step shows the retry screen, which runs the step again.
	 */
	private class StepErrorListener implements Response.ErrorListener
	{
		private final Runnable mStep;

		StepErrorListener(Runnable step)
		{
			mStep = step;
		}

		@Override
		public void onErrorResponse(VolleyError error)
		{
			if (isReplaced())
			{
				return;
			}
			L.w(TAG, "start-up step failed in state " + FE.applicationState + ": " + error);
			// No retry screen then: the broadcast reaches sRestartReceiver, which restarts App
			// with a new client id and authenticates again.
			if (error.networkResponse != null && error.networkResponse.statusCode == 401)
			{
				// refused client: authenticate again with a new client id
				sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
				return;
			}
			// The retry screen runs the Runnable this listener was built with.
			showError(mStep);
		}
	}
}
