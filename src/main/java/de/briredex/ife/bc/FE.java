/*
 * Application class holding nearly all shared front-end state in static fields: the model, filter,
 * ad, media-state and bundle caches, flight and session values, feature flags, volume and language
 * settings, and three Volley queues. The constructor rebuilds the per-airline broadcast action
 * names, and onCreate then sets the context, DRM agent, device metrics, queues and content-type
 * registry. Screens read and write this state through static methods, so a value set in one place
 * is seen everywhere. The reset methods clear overlapping parts of it and differ in whether root
 * models, cart products, the client and the saved device locale survive.
 */
package de.briredex.ife.bc;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSParams;

import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.drm.SampleHSSSecurityHandler;
import de.briredex.ife.bc.enums.EnumParentControlModuleType;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.fragment.ChatNotificationsFragment;
import de.briredex.ife.bc.fragment.DetailsAudioCollectionFragment;
import de.briredex.ife.bc.fragment.DetailsAvailableMyChatRoomsFragment;
import de.briredex.ife.bc.fragment.DetailsBundleFragment;
import de.briredex.ife.bc.fragment.DetailsChatFragment;
import de.briredex.ife.bc.fragment.DetailsCouponFragment;
import de.briredex.ife.bc.fragment.DetailsDocumentReaderFragment;
import de.briredex.ife.bc.fragment.DetailsEBookFragment;
import de.briredex.ife.bc.fragment.DetailsHTMLAppFragment;
import de.briredex.ife.bc.fragment.DetailsInfoPageFragment;
import de.briredex.ife.bc.fragment.DetailsNewsFragment;
import de.briredex.ife.bc.fragment.DetailsOrderHistoryFragment;
import de.briredex.ife.bc.fragment.DetailsPostFlightProductFragment;
import de.briredex.ife.bc.fragment.DetailsProductFragment;
import de.briredex.ife.bc.fragment.DetailsSurveyFragment;
import de.briredex.ife.bc.fragment.DetailsUnknownFragment;
import de.briredex.ife.bc.fragment.DetailsVideoFragment;
import de.briredex.ife.bc.helper.Crypter;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ChatManager;
import de.briredex.ife.bc.manager.Favorites;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.MessageBuffer;
import de.briredex.ife.bc.manager.MyMedia;
import de.briredex.ife.bc.manager.OpenTabManager;
import de.briredex.ife.bc.manager.OrderHistoryManager;
import de.briredex.ife.bc.manager.ShopManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AdvertisementsModel;
import de.briredex.ife.bc.model.AudioCollectionStateModel;
import de.briredex.ife.bc.model.AuthenticationModel;
import de.briredex.ife.bc.model.BaseStateModel;
import de.briredex.ife.bc.model.BundleProductModel;
import de.briredex.ife.bc.model.CategoryModel;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;
import de.briredex.ife.bc.model.FilterModel;
import de.briredex.ife.bc.model.FilterValueObject;
import de.briredex.ife.bc.model.InstanceConfigurationModel;
import de.briredex.ife.bc.model.LanguageModel;
import de.briredex.ife.bc.model.MyMediaItem;
import de.briredex.ife.bc.model.NavigationModel;
import de.briredex.ife.bc.model.RestrictionModel;
import de.briredex.ife.bc.model.Scm;
import de.briredex.ife.bc.model.VideoStateModel;
import de.briredex.ife.bc.service.AppPlatform;
import de.briredex.ife.bc.service.HeadsetService;
import de.briredex.ife.bc.service.MusicService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * As an Application subclass, one instance exists per process. Its instance methods run once from
 * onCreate, and everything else is static and reachable without it.
 */
public class FE extends Application implements SampleHSSSecurityHandler.SecurityHandlerListener {

	/**
	 * False until initializeHSSAgent stores the result of HSSAgent.initialize during onCreate.
	 */
	public static boolean sdkInitialized;

    /**
     * These action names are final and the same for every airline, unlike the non-final ones
     * further down that the constructor rebuilds from the airline code.
     */
    public static final String ACTION_HTML_APP_EJOURNALS_STATE_CHANGED = "de.briredex.ifeaction.html.app.ejournals.state.changed";
    public static final String ACTION_HTML_APP_MAP_STATE_CHANGED = "de.briredex.ifeaction.html.app.map.state.changed";
    public static final String ACTION_HTML_APP_GAMES_STATE_CHANGED = "de.briredex.ifeaction.html.app.games.state.changed";
	public static final String ACTION_SHOP_STATE_CHANGED = "de.briredex.ife.action.shop.state.changed";
	public static final String ACTION_CHAT_STATE_CHANGED = "de.briredex.ife.action.chat.state.changed";
	public static final String ACTION_NEWS_STATE_CHANGED = "de.briredex.ife.action.news.state.changed";
    public static final String ACTION_PA_STATE_CHANGED = "de.briredex.ife.action.pa.state.changed";
	public static final String ACTION_LIVE_TICKER_RECIEVED = "de.briredex.ife.action.live.ticker.recieved";
	public static final String ACTION_AVOD_STATE_CHANGED = "de.briredex.ife.action.avod.state.changed";
	public static final String ACTION_TEXT_MESSAGE_RECIEVED = "de.briredex.ife.action.text.message.recieved";
	public static final String ACTION_PLAYER_VOLUME_CHANGED = "de.briredex.ife.action.player.volume.changed";
	public static final String ACTION_SERVER_THEME_LOADED = "de.briredex.ifeaction.server.theme.loaded";
	public static final String ACTION_SERVER_THEME_FAILED = "de.briredex.ifeaction.server.theme.failed";
	public static final String ACTION_LOCAL_THEME_FAILED = "de.briredex.ifeaction.local.theme.failed";
	public static final String ACTION_HEADSET_CONNECTION_STATE_CHANGED = "de.briredex.ifeaction.headset.connection.state.changed";
	public static final String ACTION_FORCED_VIDEO_PLAYBACK = "de.briredex.ifeaction.forced.video.playback";
	public static final String ACTION_DRM_CONTENT_LOADED = "de.briredex.ife.action.drm.content.loaded";
	public static final String ACTION_DRM_CONTENT_FAILED = "de.briredex.ife.action.drm.content.failed";
	public static final String ACTION_PLAYER_LOADED_FROM_DRMCONTENT = "de.briredex.ife.action.player.loaded.from.drmcontent";
	public static final String ACTION_SETTINGS_WITH_DOMAIN_SELECTION_ONLY = "de.briredex.ife.action.settings.with.domain.selection.only";

	public static final String EXTRA_HEADSET_CONNECTION_STATE_CHANGED = "de.briredex.ifeextra.headset.connection.state.changed";

	public static final String DEFAULT_DOMAIN = "inflight-portal.example";


	/******************** TAB Android Notification Extra Keys ********************/
	public static final String KEY_EXTRA_NAVIGATION_IDS = "de.briredex.ife.keys.extra.navigation.ids";
	public static final String KEY_EXTRA_BG = "de.briredex.ife.keys.extra.bg";
	public static final String KEY_EXTRA_CHAT_ITEMS = "de.briredex.ife.keys.extra.chat.items";
	public static final String KEY_EXTRA_CHAT_TITLE = "de.briredex.ife.keys.extra.chat.title";
	public static final String KEY_EXTRA_CHAT_USERNAME = "de.briredex.ife.keys.extra.chat.username";
	public static final String KEY_EXTRA_CHAT_ID = "de.briredex.ife.keys.extra.chat.id";
	public static final String KEY_EXTRA_CHAT_SHOW_CHAT_DISCLAIMER = "de.briredex.ife.keys.extra.chat.show.chat.disclaimer";
	public static final String KEY_EXTRA_CHAT_SHOW_MYCHAT_DISCLAIMER = "de.briredex.ife.keys.extra.chat.show.mychat.disclaimer";

	public static final String KEY_EXTRA_VIDEO_DRM_TOKEN = "de.briredex.ife.keys.extra.video.drm.token";
	public static final String KEY_EXTRA_VIDEO_DRM_DATA = "de.briredex.ife.keys.extra.video.drm.data";

	public static final String KEY_EXTRA_CURRENT_INDEX = "de.briredex.ife.keys.extra.current.index";
	public static final String KEY_EXTRA_CURRENT_CATALOG_NAME = "de.briredex.ife.keys.extra.current.catalog.name";
	public static final String KEY_EXTRA_VIDEO_FINISHED = "de.briredex.ife.keys.extra.video.finished";
	public static final String KEY_EXTRA_VIDEO_IS_PROTECTED = "de.briredex.ife.keys.extra.video.is.protected";
	public static final String KEY_EXTRA_VIDEO_IS_TRAILER = "de.briredex.ife.keys.extra.video.is.trailer";
	public static final String KEY_EXTRA_VIDEO_FROM_MYMEDIA = "de.briredex.ife.keys.extra.video.from.mymedia";
	public static final String KEY_EXTRA_VIDEO_URL = "de.briredex.ife.keys.extra.video.url";
	public static final String KEY_EXTRA_AUDIO_COLLECTION_FROM_MYMEDIA = "de.briredex.ife.keys.extra.audio.collection.from.mymedia";
	public static final String KEY_EXTRA_OPENED_FROM_PLAYBACK = "OpenedFromPlayback";
	public static final String KEY_EXTRA_LIVETICKER_INITIAL_POSITION = "de.briredex.ife.keys.extra.liveticker.initial.position";
	public static final String KEY_CHAT_NOTIFICATIONS = "ChatNotifications";
	public static final String KEY_EXTRA_NAVIGATION_ID = "de.briredex.ife.keys.extra.navigation.id";
	public static final String KEY_EXTRA_OMIT_PARENT_TITLE = "de.briredex.ife.keys.extra.omit.parent.title";
	public static final String KEY_EXTRA_RECEIVED_TITLE = "de.briredex.ife.keys.extra.received.title";
	public static final String KEY_EXTRA_SHOULD_SHOW_RECEIVED_TITLE = "de.briredex.ife.keys.extra.should.show.received.title";

	public static final String KEY_AUDIO_CURRENT_TRACK = "de.briredex.ife.keys.audio.current.track";
	public static final String KEY_AUDIO_SEEK_TO_POSITION = "de.briredex.ife.keys.audio.seek.to.position";

	public static final String TAG = "de.briredex.ife";
	public static final String KEY_PREFS_LANG = "de.briredex.ife.keys.pref.lang";
	public static final String KEY_PREFS_DOMAIN = "de.briredex.ife.keys.pref.domain";
	public static final String KEY_PREFS_EMAIL = "de.briredex.ife.keys.pref.email";
	/**
	 * Holds the string "true" or "false", written by setOnGroundTrailerPlayed and
	 * setOnGroundTrailerNotPlayed and compared as a string by onGroundTrailerPlayed.
	 */
	public static final String KEY_PREFS_ONGROUND_TRAILER_PLAYED = "de.briredex.ife.keys.pref.onground.trailer.played";

	/**
	 * Used as both the id and the type name of the single chat-rooms model kept in dataModelCache.
	 */
	public static final String KEY_AVAILABLE_MYCHAT_ROOMS = "AvailableMyChatRooms";

	/**
	 * Maps a catalog id to its list of filters. Lookups through getFilterModelListFromCache insert
	 * empty lists, and clearFiltersMap empties the map. Each call on these synchronized wrappers
	 * locks on its own, so a containsKey followed by a put is two separate steps.
	 */
	private static final Map<String, List<FilterModel>> filtersCache = Collections.synchronizedMap(new HashMap<String, List<FilterModel>>());
	/**
	 * Maps a catalog id to one FilterValueObject. A second value for the same catalog replaces the
	 * first.
	 */
	private static final Map<String, FilterValueObject> filtersValueCache = Collections.synchronizedMap(new HashMap<String, FilterValueObject>());
	/**
	 * Maps a model id to its DataModel. This covers catalogs, items, the "root.xml" model whose
	 * children are instance ids, and the singleton chat models. clearModelsCache decides which of
	 * them survive a reset.
	 */
	private static final Map<String, DataModel> dataModelCache = Collections.synchronizedMap(new HashMap<String, DataModel>());
	/**
	 * Ads per id. adsPlaybackCount holds how often they were played, and clearAdsCache empties
	 * both maps together.
	 */
	private static final Map<String, List<AdvertisementsModel>> adsCache = Collections.synchronizedMap(new HashMap<String, List<AdvertisementsModel>>());
	private static final Map<String, Integer> adsPlaybackCount = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Playback state per media id, either an AudioCollectionStateModel or a VideoStateModel. Each
	 * typed getter returns null rather than replace a state of the other type.
	 */
	private static final Map<String, BaseStateModel> stateCache = Collections.synchronizedMap(new HashMap<String, BaseStateModel>());
	/**
	 * Maps a bundle id to its product list. addProductListForBundleId keeps empty ids and empty
	 * lists out.
	 */
	private static final Map<String, List<BundleProductModel>> bundleProductMap = Collections
			.synchronizedMap(new HashMap<String, List<BundleProductModel>>());

	/**
	 * Id of the collection being played. changeCurrentAudioCollectionId saves the outgoing state
	 * first, while resetToLangSelect sets this to null without saving.
	 */
	private static String currentAudioCollectionId;

	public static final String KEY_MYMEDIA = "MyMedia";
	/**
	 * Collection id whose state changeCurrentAudioCollectionId never writes to myMedia.
	 */
	public static final String KEY_FAVORITES = "Favorites";

	/**
	 * Replaced from resources in onCreate. isTablet compares it with "Android.Tab", so the tablet
	 * or phone choice follows this value.
	 */
	public static String FRONTEND_AGENT = "Android.Tab";
	/**
	 * Set once in onCreate to a density bucket name chosen from the device type and the exact
	 * density.
	 */
	public static String FRONTEND_DENSITY = "";
	/**
	 * Only "PED" and "AOD" are recognised. Any other value makes both isPED and isAOD return
	 * false.
	 */
	public static String FRONTEND_TYPE = "PED";
	public static String FRONTEND_VERSION = "3.4.21.5";
	/**
	 * Read once in the constructor to build the per-airline action names. Changing it afterwards
	 * renames nothing.
	 */
	public static String FRONTEND_SUPPORTED_AIRLINE_CODE = "SB";
	/**
	 * Set once in onCreate as width x height of the default display.
	 */
	public static String FRONTEND_DEVICE_DISPLAY_SIZE = "";

	public static String FRONTEND_THEME_PATH = "/data/data/de.briredex.ife.sb/files/theme/";
	public static String FRONTEND_DRM_PATH = "/data/data/de.briredex.ife.sb/files/.drm/";

	/**
	 * This and the non-final actions below start out airline-neutral. The constructor rebuilds
	 * twelve of them with the airline code. ACTION_IFE_ITEM_CHANGED,
	 * ACTION_CHAT_NOTIFICATION_CHANGED, ACTION_CREW_INITIAL_ORDER, ACTION_WIFI_NOT_AVAILABLE, the
	 * three received-name actions and ACTION_PARENTAL_CONTROL_SET keep the values written here.
	 */
	public static String ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID = "de.briredex.ife.action.required.authentication.request.with.new.guid";

	/******************** TAB Android Notification Actions ********************/
	// notification actions from frontend to frontend.
	public static String ACTION_REQUIRED_AUTHENTICATION_REQUEST = "de.briredex.ife.action.required.authentication.request";
	public static String ACTION_REQUIRED_SHOW_RETRY_SCREEN = "de.briredex.ife.action.required.show.retry.screen";
	public static String ACTION_REQUIRED_PERSONAL_IDENTIFICATION = "de.briredex.ife.action.required.personal.identification";
	public static String ACTION_KILL_ALL_ACTIVITIES = "de.briredex.ife.action.kill.all.activities";
	public static String ACTION_NEW_SESSION_START = "de.briredex.ife.action.new.session.start";
	public static String ACTION_BOARDCONNECT_ON_OFF_CHANGED = "de.briredex.ife.action.boardconnect.on.off.changed";
	public static String ACTION_BOARDCONNECT_AVOD_CHANGED = "de.briredex.ife.action.boardconnect.avod.changed";
	public static String ACTION_IFE_ITEM_CHANGED = "de.briredex.ife.action.ife.item.changed";
	public static String ACTION_CHAT_NOTIFICATION_CHANGED = "de.briredex.ife.action.chat.notification.changed";
	public static String ACTION_CREW_INITIAL_ORDER = "de.briredex.ife.action.crew.initial.order";
	public static String ACTION_BOARDCONNECT_NOT_AVAILABLE = "de.briredex.ife.action.boardconnect.not.available";
	public static String ACTION_WIFI_NOT_AVAILABLE = "de.briredex.ife.action.wifi.not.available";
	public static String ACTION_THEME_CHANGED = "de.briredex.ife.action.theme.changed";
	public static String ACTION_INSTANCE_NAME_RECIEVED = "de.briredex.ife.action.instance.name.recieved";
	public static String ACTION_HAS_EPD_RECIEVED = "de.briredex.ife.action.has.epd.recieved";
	public static String ACTION_THEME_NAME_RECIEVED = "de.briredex.ife.action.theme.name.recieved";
	public static String ACTION_LANGUAGE_CHANGED = "de.briredex.ife.action.language.changed";
	public static String ACTION_DOMAIN_CHANGED = "de.briredex.ife.action.domain.changed";
	public static String ACTION_PARENTAL_CONTROL_SET = "de.briredex.ife.action.parental.control.set";

	/**
	 * Created when FE is first loaded, one per process, and never replaced. The resets call their
	 * reset, close or remove methods instead.
	 */
	public static final Favorites favorites = new Favorites();
	public static final MyMedia myMedia = new MyMedia();
	public static final ShopManager shopManager = new ShopManager();
	public static final OpenTabManager openTabManager = new OpenTabManager();
	public static final OrderHistoryManager orderHistoryManager = new OrderHistoryManager();
	public static final ChatManager chatManager = new ChatManager();
	public static final MessageBuffer messageBuffer = new MessageBuffer();

	/**
	 * Null until onCreate runs. getAppContext and updateAndCheckIfVolumeBlocked read it.
	 */
	private static Context context;
	/**
	 * All three queues are null until onCreate creates them, so requests cannot be queued before
	 * the application is created.
	 */
	private static RequestQueue queue;
	private static RequestQueue startupQueue;
	private static RequestQueue imageQueue;

	private static String currentNavigation;
	private static String homeNavigation;

	/**
	 * Locale in force before the first setLang. resetAuth and resetApplication restore it, and
	 * only resetApplication sets it back to null.
	 */
	public static Locale defaultDeviceLocale;

	/**
	 * Id of the selected instance, with an empty string for none. instanceModel calls equals on
	 * it, so setInstance must be given a non-null id.
	 */
	private static String mCurrentInstance = "";
	/**
	 * Created by client() and dropped by resetAuth. The client id, the token and the authenticated
	 * flag all live on this object.
	 */
	private static AuthenticationModel mClient = null;
	/**
	 * Theme key-value pairs, created on first use by themeValues().
	 */
	private static HashMap<String, String> themeValues;
	private static String mReceivedInstanceName = "";
	private static String mThemeString = "";
	private static String mSessionId = "";
	private static String mFlightNumber = "";
	private static String mFlightDate = "";
	private static String mAcTypeId = "";
	private static String mAcTileNumber = "";
	private static String mPhaseOfFlight = "";
	private static String mOrigin = "";
	private static String mDestination = "";
	private static String mParentalNavigationCatalogName = "";
	/**
	 * Start-up stage. resetApplication sets it back to NETWORK_CHECKING.
	 */
	public static App.AppState applicationState = App.AppState.NETWORK_CHECKING;
	public static boolean isShowParentalControl = true;
	public static boolean hasEPD = false;
	public static boolean IsLanguageSelected = false;
	public static boolean IsLanguageDictionaryDownloaded = false;
	public static LanguageModel mSelectedLanguage = null;
	/**
	 * Texts for the current language. Every language change and most resets clear it, together
	 * with IsLanguageDictionaryDownloaded.
	 */
	public static HashMap<String, String> CurrentTexts = new HashMap<String, String>();
	public static boolean PublicAnnouncementInProgress = false;
	public static boolean IsCommunicationActivated = false;
	public static boolean IsInstanceNameRecieved = false;
	/**
	 * Each waitFor flag pairs with a received flag. resetAuth sets waitForInstanceName and
	 * waitForHasEPD back to true and all three received flags to false, but leaves
	 * waitForThemeName as it is.
	 */
	public static boolean waitForInstanceName = true;
	public static boolean IsHasEPDRecieved = false;
	public static boolean waitForHasEPD = true;
	public static boolean IsThemeNameRecieved = false;
	public static boolean waitForThemeName = true;
	/**
	 * Feature switches. All of them start on.
	 */
	public static boolean boardConnect_ON = true;
	public static boolean AVoD_ON = true;
	public static boolean Shop_ON = true;
	public static boolean Chat_ON = true;
	public static boolean News_ON = true;
	public static boolean Massage_ON = true;
	public static boolean IsStartingParentalModuleEnabled = false;
	public static boolean isDefaultThemeResourcesLoaded = false;
	public static boolean isServerThemeResourcesLoaded = false;
	public static boolean onGroundTrailerPlayed = false;
	public static boolean shouldSkipLiveCycleTillNavigation = false;
	public static boolean hasSeenNoisyMessage = false;
	public static boolean hasSeenOngroundTrailer = false;
	public static boolean joinMyChat = true;
	public static boolean applicationOnBackground = false;
	public static boolean volumeControl = true;
	public static boolean volumeLevelBlock = false;
	public static boolean criticalVolumePoint = false;
	/**
	 * Written through setDirection from the configuration and read by isRTL.
	 */
	private static int layoutDirection = View.LAYOUT_DIRECTION_LTR;
	public static boolean justOrientationChange = false;
	/**
	 * Track handed to the music service. trackChanged is true from setMusicServiceTrack until the
	 * next getMusicServiceTrack.
	 */
	private static DataModel musicServiceTrack = null;
	public static boolean trackChanged = false;
	public static boolean filterChanged = false;
	public static boolean headsetConnected = false;
	public static boolean bluetoothHeadsetConnected = false;

	public static boolean ForcedVideoPlaybackInProgress = false;
	public static String ForcedVideoItemId = null;
	public static long ForcedVideoReceiveTimestamp = -1;

	/**
	 * resetAuth clears the live ticker's three fields together.
	 */
	public static boolean LiveTickerInProgress = false;
	public static String LiveTickerMessage = null;
	public static String LiveTickerLink = null;

	/**
	 * These receive timestamps, like ForcedVideoReceiveTimestamp and IfeItemReceiveTimestamp,
	 * start at -1 before anything is stored.
	 */
	public static long ChatChangeReceiveTimestamp = -1;
	public static long ShopChangeReceiveTimestamp = -1;
	public static long AvodChangeReceiveTimestamp = -1;
	public static boolean showAVODmessageonDetail = false;

	public static long IfeItemReceiveTimestamp = -1;
	public static String IfeItemLink = null;

	public static int selectedParentModelIndex = -1;
	public static boolean isRestrictionRemovedWithPin = false;
	public static String userPin = null;
	public static RestrictionModel selectedRestrisction = null;

	/**
	 * Changed through setAudioPlayerState and read through audioPlayerState().
	 */
	private static MusicService.State audioPlayerState = MusicService.State.Stopped;
	public static boolean audioPlayerShouldStartPlaybackAfterTrackChange = false;
	public static int playerVolumeLevel = 6;
	public static boolean audioPlayerShouldContinuePlayback = false;
	/**
	 * Only resetApplication turns shuffle back off. The authentication resets keep it.
	 */
	private static boolean shuffleEnabled = false;

	public static String DRMToken = "";

	public static String searchQuery = "";
	/**
	 * Index into searchCategories, with -1 for none. createEmptyList converts it to a TYPES
	 * position before it rebuilds the list.
	 */
	public static int searchFilterIndex = -1;
	/**
	 * A plain list, unlike searchResult, which is a synchronized wrapper. Both are cleared or
	 * rebuilt in place and never replaced.
	 */
	public static List<CategoryModel> searchCategories = new ArrayList<CategoryModel>();
	public static List<String> searchResult = Collections.synchronizedList(new ArrayList<String>());
	public static String dynamicPrefix = "";
	public static boolean noWifi = false;

	public static boolean map_ON = true;
	public static boolean eJournals_ON = true;
	public static boolean games_ON = true;
	public static int actionBarHeight = 0;

	/**
	 * Number of threads per Volley queue. onCreate uses it for all three queues.
	 */
	public static final int DEFAULT_VOLLEY_POOL_SIZE = 4;

	/**
	 * Plain holders for the current and home navigation. Nothing here checks them, and none of the
	 * reset methods clears them.
	 */
	public static void setCurrentNavigation(String currentNavigation) {
		FE.currentNavigation = currentNavigation;
	}

	public static String getCurrentNavigation() {
		return currentNavigation;
	}

	public static void setHomeNavigation(String homeNavigation) {
		FE.homeNavigation = homeNavigation;
	}

	public static String getHomeNavigation() {
		return homeNavigation;
	}

	/**
	 * Tags the request with the caller's string and adds it without cancelling anything. A later
	 * clearRequestByTag with the same string cancels it.
	 */
	public static void addRequestToQueueWithTag(RequestQueue queue, Request<?> request, String tag) {
		request.setTag(tag);
		queue.add(request);
	}

	public static void addRequestToQueueWithTag(RequestQueue queue, Request<?> request, boolean clearPrevRequests) {

		// The tag is the request's class name, so clearing previous requests cancels every queued
		// request of the same class. Requests of other classes are not affected.
		final String tag = request.getClass().getSimpleName();
		if (clearPrevRequests) {
			queue.cancelAll(new RequestQueue.RequestFilter() {

				@Override
				public boolean apply(Request<?> request) {
					return tag.equals(request.getTag());
				}
			});
		}
		// The request is tagged after the cancel, so it is not cancelled by its own filter.
		request.setTag(tag);
		queue.add(request);
	}

	/**
	 * Cancels every request in this queue whose tag equals the given one. The tag must be
	 * non-null, because equals is called on it.
	 */
	public static void clearRequestByTag(RequestQueue queue, final String tag) {
		queue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return tag.equals(request.getTag());
			}
		});
	}

	public static RequestQueue getApplicationQueue() {
		return queue;
	}

	public static RequestQueue getStartupQueue() {
		return startupQueue;
	}

	public static RequestQueue getImageQueue() {
		return imageQueue;
	}

	public static Context getAppContext() {
		return FE.context;
	}

	/**
	 * The map is created on first access without synchronisation.
	 */
	public static HashMap<String, String> themeValues() {
		if (themeValues == null) {
			themeValues = new HashMap<String, String>();
		}
		return themeValues;
	}

	/**
	 * Application construction comes before onCreate, so the rebuilt broadcast names are in place
	 * before anything started from onCreate uses them.
	 */
	public FE() {
		super();

		// Every action string below is built from the airline code at construction time, before
		// onCreate runs. Changing FRONTEND_SUPPORTED_AIRLINE_CODE later does not rename them, and
		// installed apps for different airlines get distinct broadcast names.
		String airline = FRONTEND_SUPPORTED_AIRLINE_CODE.toLowerCase();

		// MusicPlayer Actions
		MusicService.ACTION_TOGGLE_PLAYBACK = "de.briredex.ife." + airline + ".MusicPlayer.action.TOGGLE_PLAYBACK";
		MusicService.ACTION_PLAY = "de.briredex.ife." + airline + ".MusicPlayer.action.PLAY";
		MusicService.ACTION_PAUSE = "de.briredex.ife." + airline + ".MusicPlayer.action.PAUSE";
		MusicService.ACTION_STOP = "de.briredex.ife." + airline + ".MusicPlayer.action.STOP";
		MusicService.ACTION_SKIP = "de.briredex.ife." + airline + ".MusicPlayer.action.SKIP";
		MusicService.ACTION_REWIND = "de.briredex.ife." + airline + ".MusicPlayer.action.REWIND";
		MusicService.ACTION_SEEK_TO = "de.briredex.ife." + airline + ".MusicPlayer.action.SEEK_TO";
		MusicService.ACTION_CHANGE_VOLUME_LEVEL = "de.briredex.ife." + airline + ".MusicPlayer.action.CHANGE_VOLUME_LEVEL";
		MusicService.ACTION_URL = "de.briredex.ife." + airline + ".MusicPlayer.action.URL";
		MusicService.ACTION_CHANGE_COLLECTION = "de.briredex.ife." + airline + ".MusicPlayer.action.CHANGE_COLLECTION";
		MusicService.ACTION_TRACK_REMOVED_FROM_COLLECTION = "de.briredex.ife." + airline + ".MusicPlayer.action.ACTION_TRACK_REMOVED_FROM_COLLECTION";

		// MusicPlayer info actions
		MusicService.INFO_PLAYBACK_STARTED = "de.briredex.ife." + airline + ".MusicPlayer.info.PLAYBACK_STARTED";
		MusicService.INFO_PLAYBACK_STOPPED_WITH_ERROR = "de.briredex.ife." + airline + ".MusicPlayer.info.PLAYBACK_STOPPED_WITH_ERROR";
		MusicService.INFO_PLAYER_PAUSED = "de.briredex.ife." + airline + ".MusicPlayer.info.PLAYER_PAUSED";
		MusicService.INFO_PLAYER_TRACK_CHANGED = "de.briredex.ife." + airline + ".MusicPlayer.info.PLAYER_TRACK_CHANGED";
		MusicService.INFO_PLAYER_STATE_CHANGED = "de.briredex.ife." + airline + ".MusicPlayer.info.PLAYER_STATE_CHANGED";
		MusicService.INFO_POST_PROGRESS = "de.briredex.ife." + airline + ".MusicPlayer.info.POST_PROGRESS";
		MusicService.INFO_POST_TOTAL_DURATION = "de.briredex.ife." + airline + ".MusicPlayer.info.POST_TOTAL_DURATION";
		MusicService.INFO_POST_VOLUME_LEVEL = "de.briredex.ife." + airline + ".MusicPlayer.info.POST_VOLUME_LEVEL";

		// Frontends Actions
		FE.ACTION_REQUIRED_SHOW_RETRY_SCREEN = "de.briredex.ife." + airline + ".action.required.show.retry.screen";
		FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID = "de.briredex.ife." + airline + ".action.required.authentication.request.with.new.guid";
		FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST = "de.briredex.ife." + airline + ".action.required.authentication.request";
		FE.ACTION_REQUIRED_PERSONAL_IDENTIFICATION = "de.briredex.ife." + airline + ".action.required.personal.identification";
		FE.ACTION_KILL_ALL_ACTIVITIES = "de.briredex.ife." + airline + ".action.kill.all.activities";
		// This action string is named after the flight number change, not after the session start.
		FE.ACTION_NEW_SESSION_START = "de.briredex.ife." + airline + ".action.flight.number.changed";
		FE.ACTION_BOARDCONNECT_NOT_AVAILABLE = "de.briredex.ife." + airline + ".action.boardconnect.not.available";
		FE.ACTION_BOARDCONNECT_ON_OFF_CHANGED = "de.briredex.ife." + airline + ".action.boardconnect.on.off.changed";
		FE.ACTION_BOARDCONNECT_AVOD_CHANGED = "de.briredex.ife." + airline + ".action.boardconnect.avod.changed";
		FE.ACTION_LANGUAGE_CHANGED = "de.briredex.ife." + airline + ".action.language.changed";
		FE.ACTION_THEME_CHANGED = "de.briredex.ife." + airline + ".action.theme.changed";
		FE.ACTION_DOMAIN_CHANGED = "de.briredex.ife." + airline + ".action.domain.changed";
	}

	/**
	 * The steps run in this order: static context, theme path, DRM agent, menu flag, headset
	 * sample, agent string and density, display size, chat-rooms model, queues, images, content
	 * types, and finally super.onCreate.
	 */
	@Override
	public void onCreate() {
		L.d("IFE.onCreate called");

		// The static context must be set first, because the helpers below and getAppContext() read
		// it.
		FE.context = getApplicationContext();
		// the theme is unpacked into this package's own files (the fixed path names another package)
		FRONTEND_THEME_PATH = getFilesDir().getPath() + "/theme/";

		// The DRM agent is initialised before anything else can request protected content.
		initializeHSSAgent();
		getOverflowMenu();
		// Headset state is sampled once at start-up. Bluetooth A2DP wins over wired, and only one
		// of the two flags is set here.
		AudioManager am = getAM(getApplicationContext());

		if (am.isBluetoothA2dpOn()) {
			bluetoothHeadsetConnected = true;
			L.i("Headset bluetooth connected: " + bluetoothHeadsetConnected);
		} else if (am.isWiredHeadsetOn()) {
			headsetConnected = true;
			L.i("Headset wired connected: " + headsetConnected);
		}

		// FRONTEND_AGENT is replaced from resources before isTablet() reads it below, so the
		// resource value decides the device type.
		FE.FRONTEND_AGENT = getResources().getString(R.string.frontend_type);
		String density_name = "";
		// Screen scale factor, for example 1.5 on an hdpi screen.
		float density = this.getResources().getDisplayMetrics().density;

		// The density name comes from the device type, not from the screen. Tablets default to
		// "mdpi" and phones to "xhdpi", and only 2.0 and 3.0 densities override it. For example, a
		// tablet at density 3.0 reports "xxhdpi", and a phone at 1.5 keeps "xhdpi".
		boolean isTab = isTablet();
		// Densities that match none of the exact float comparisons below keep this default. For
		// example, a phone at 2.625 reports "xhdpi", a tablet at 2.625 reports "mdpi", and a
		// tablet at 4.0 also stays "mdpi".
		if (isTab) {
			density_name = "mdpi";
		} else {
			density_name = "xhdpi";
		}

		L.i("FE", "############################");
		if (density == 0.75f) {
			L.i("FE", "DEVICE DENSITY: ldpi[" + density + "]");
		} else if (density == 1.0f) {
			L.i("FE", "DEVICE DENSITY: mdpi[" + density + "]");
		} else if (density == 1.5f) {
			L.i("FE", "DEVICE DENSITY: hdpi[" + density + "]");
		} else if (density == 2.0f) {
			L.i("FE", "DEVICE DENSITY: xhdpi[" + density + "]");
			density_name = "xhdpi";
		} else if (density == 3.0f) {
			L.i("FE", "DEVICE DENSITY: xxhdpi[" + density + "]");
			density_name = "xxhdpi";
		} else if (density == 4.0f) {
			L.i("FE", "DEVICE DENSITY: xxxhdpi[" + density + "]");
		}
		L.i("FE", "############################");

		FE.FRONTEND_DENSITY = density_name;

		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Stored as width x height in pixels at start-up, for example "1280x800". It is not
		// refreshed on rotation.
		FE.FRONTEND_DEVICE_DISPLAY_SIZE = size.x + "x" + size.y;

		// create the AvailableMyChatRooms model in the cache
		getAvailableChatRoomsModel(getApplicationContext());

		// separate queues for application, startup and image requests
		queue = Volley.newRequestQueue(getApplicationContext(), DEFAULT_VOLLEY_POOL_SIZE);
		// Three pools are created so that start-up calls and image downloads do not wait behind
		// ordinary application requests. Each pool uses 4 threads.
		startupQueue = Volley.newRequestQueue(getApplicationContext(), DEFAULT_VOLLEY_POOL_SIZE);
		imageQueue = Volley.newRequestQueue(getApplicationContext(), DEFAULT_VOLLEY_POOL_SIZE);
		ImageManager.getInstance().init();
		registerContentTypes();

		// The superclass call comes last, after all static state is ready.
		super.onCreate();
	}

	/** Fills the registry read by BaseFragment.getDataModelTypeByTypeName: each content type with its details fragment. */
	private static void registerContentTypes() {
		// Content types that have a dedicated details screen. CHAT_ROOM and MYCHAT_ROOM share
		// DetailsChatFragment.
		Map<EnumAtomType, Class<?>> details = new HashMap<EnumAtomType, Class<?>>();
		details.put(EnumAtomType.VIDEO, DetailsVideoFragment.class);
		details.put(EnumAtomType.AUDIO_COLLECTION, DetailsAudioCollectionFragment.class);
		details.put(EnumAtomType.INFOPAGE, DetailsInfoPageFragment.class);
		details.put(EnumAtomType.SURVEY, DetailsSurveyFragment.class);
		details.put(EnumAtomType.DOCUMENT_READER, DetailsDocumentReaderFragment.class);
		details.put(EnumAtomType.EBOOK, DetailsEBookFragment.class);
		details.put(EnumAtomType.HTMLAPP, DetailsHTMLAppFragment.class);
		details.put(EnumAtomType.PRODUCT, DetailsProductFragment.class);
		details.put(EnumAtomType.BUNDLE, DetailsBundleFragment.class);
		details.put(EnumAtomType.COUPON, DetailsCouponFragment.class);
		details.put(EnumAtomType.ORDER_HISTORY, DetailsOrderHistoryFragment.class);
		details.put(EnumAtomType.NEWS_FEED, DetailsNewsFragment.class);
		details.put(EnumAtomType.POSTFLIGHTPRODUCT, DetailsPostFlightProductFragment.class);
		details.put(EnumAtomType.CHAT_ROOM, DetailsChatFragment.class);
		details.put(EnumAtomType.MYCHAT_ROOM, DetailsChatFragment.class);
		// Every enum value is registered. A type that is missing from the details map, including a
		// new EnumAtomType value, opens DetailsUnknownFragment.
		for (EnumAtomType type : EnumAtomType.values()) {
			BaseFragment.addContentType(type.getType(), new DataModelType(type.getType(),
					details.containsKey(type) ? details.get(type) : DetailsUnknownFragment.class));
		}
	}

	private void initializeHSSAgent() {
		/*
		 * Reads the license from the assets and initializes the HSSAgent with it.
		 * If the license cannot be read, the agent is initialized with a null license.
		 */

		ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
		// This is only a read buffer of 128 bytes. The asset is read in chunks and collected in
		// output_stream, so longer licenses are supported.
		byte[] lic = new byte[128];
		InputStream stream = null;
		try {
			stream = this.getAssets().open("application.key");
			int len = 0;

			while ((len = stream.read(lic)) > 0)
				output_stream.write(lic, 0, len);
			// An empty asset gives a zero-length array here, not null. Only a failure to open or
			// read the asset passes null to the agent.
			lic = output_stream.toByteArray();
		} catch (Exception e) {
			Log.e(FE.class.getSimpleName(), "Error in getting license [open assets]!");
			// On any read failure the agent still gets initialised, with a null license, and
			// sdkInitialized holds its result.
			lic = null;
		} finally {
			// Both streams are closed in finally whatever the outcome. A failure to close is only
			// printed and does not change lic.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e1) {
					Log.e(FE.class.getSimpleName(), "Error in getting license [close stream]!");
					e1.printStackTrace();
				}
			}
			try {
				output_stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Whether the agent initialised is published in the static flag for the rest of the app.
		sdkInitialized = HSSAgent.initialize(this, getHSSParams(), getHSSSecurityHandler(), lic);
	}

	/**
	 * Returns an HSSParams object containing the various parameters required to initialize the agent.
	 * 
	 * @return An HSSParam object
	 */
	public HSSParams getHSSParams() {
		// A new object is built on every call, so changes to a returned params object do not carry
		// over to the next call.
		HSSParams params = new HSSParams();
		params.autoDeleteExpired = true;
		params.pauseDownloadsWhenPlaying = true;
		params.autoSelectSaveLocation = true;
		// Protected downloads run one at a time and pause while playback runs.
		params.maxSimultaneousDownloads = 1;

		return params;
	}

	/**
	 * Returns an instance of SampleHSSSecurityHandler which handles user and download key requests
	 * 
	 * @return A SampleHSSSecurityHandler instance
	 */
	public SampleHSSSecurityHandler getHSSSecurityHandler() {
		// The security handler singleton is initialised on every call before it is returned.
		SampleHSSSecurityHandler.initialize();
		return SampleHSSSecurityHandler.getInstance();
	}

	@Override
	public void onDisplayAlert(String message) {
		// Alerts given to this listener only reach Log.e. Nothing is shown on screen.
		Log.e("FE", "onDisplayAlert: " + message);
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated processes, so this line does not mark a real
		// shutdown.
		L.d("IFE.onTerminate called");
		super.onTerminate();
	}

	/********************************************* AVAILABLE CHAT ROOMS *********************************************/

	/**
	 * Only one instance of AvailableMyChatRooms is needed so it can be requested only by key.
	 * 
	 * @param context
	 * @return DataModel for AvailableMyChatRooms.
	 */
	public static DataModel getAvailableChatRoomsModel(Context context) {
		// The title is resolved once, when the model is created. A later language change keeps the
		// old title until a reset drops the cache entry and the next call rebuilds it.
		if (!doesDataModelCacheHasModel(KEY_AVAILABLE_MYCHAT_ROOMS)) {
			DataModel availableMyChats = new DataModel(KEY_AVAILABLE_MYCHAT_ROOMS, new DataModelType(KEY_AVAILABLE_MYCHAT_ROOMS,
					DetailsAvailableMyChatRoomsFragment.class));

			availableMyChats.setTitle(Helper.getLanguageResource(context, R.string.available_mychat_rooms, "available.mychat.rooms"));

			putDataModelInCache(availableMyChats);
		}
		return getDataModelFromCache(KEY_AVAILABLE_MYCHAT_ROOMS);
	}

	/********************************************* CHAT NOTIFICATIONS *********************************************/

	/**
	 * Only one instance of ChatNotifications is needed so it can be requested only by key.
	 * 
	 * @param context
	 * @return DataModel for ChatNotifications.
	 */
	public static DataModel getChatNotificationsModel(Context context) {
		// Works like getAvailableChatRoomsModel: the title follows the language that was active
		// when the model was created.
		if (!doesDataModelCacheHasModel(KEY_CHAT_NOTIFICATIONS)) {
			DataModel chatNotifications = new DataModel(KEY_CHAT_NOTIFICATIONS, new DataModelType(KEY_CHAT_NOTIFICATIONS, ChatNotificationsFragment.class));

			chatNotifications.setTitle(Helper.getLanguageResource(context, R.string.chat_room_notifications_title, "chat.room.notifications.title"));

			putDataModelInCache(chatNotifications);
		}
		return getDataModelFromCache(KEY_CHAT_NOTIFICATIONS);
	}

	/********************************************* FILTERS *********************************************/

	/**
	 * This adds a filterModel instance to the filtersCache. The cache is keyed by the DataModel id and the value is a list of available filters for the
	 * catalog.
	 * 
	 * @param dataModel The current catalog for which filters are present.
	 * @param filterModel A Filter for the datamodel catalog.
	 */
	public static void addFilterModelToCache(DataModel dataModel, FilterModel filterModel) {
		// A list is created when the key is missing or maps to null, so the add below always has a
		// list to append to.
		if (!filtersCache.containsKey(dataModel.getId()) || filtersCache.get(dataModel.getId()) == null) {
			filtersCache.put(dataModel.getId(), new ArrayList<FilterModel>());
		}
		// The filter is appended without a duplicate check, so adding the same filter twice lists
		// it twice.
		filtersCache.get(dataModel.getId()).add(filterModel);
	}

	/** Reset all FilterModel for a DataModel. */
	public static void resetFilterModelListForCatalog(DataModel dataModel) {
		// Only the list's contents are emptied and the key stays, so doesCatalogHasFilters still
		// returns true for this catalog.
		if (filtersCache.containsKey(dataModel.getId())) {
			filtersCache.get(dataModel.getId()).clear();
		}
	}

	/**
	 * Adds a FilterValueObject to a DataModel which makes this FilterValueObject specific for the Catalog.
	 * 
	 * @param catalog
	 * @param filterValueObject
	 */
	public static void addFilterValueObjectToCache(DataModel catalog, FilterValueObject filterValueObject) {
		// One value object per catalog. A second call for the same catalog id replaces the first.
		filtersValueCache.put(catalog.getId(), filterValueObject);
	}

	/**
	 * Returns the filterValueObject stored for a catalog.
	 * 
	 * @param catalogId
	 * @return filterValueObject for a catalog
	 */
	public static FilterValueObject getFilterValueObjectForDataModel(String catalogId) {
		// Null when no value object was stored for that id.
		return filtersValueCache.get(catalogId);
	}

	public static void clearAudioPlayerState() {
		// Both clear methods only put the volume back to the default level of 6.
		playerVolumeLevel = 6;
	}

	/**
	 * Clears the filter values and the filter lists of all catalogs.
	 */
	public static void clearFiltersMap() {
		// Both caches are emptied together. Afterwards doesCatalogHasFilters is false for every
		// catalog until a lookup or an add creates an entry again.
		filtersValueCache.clear();
		filtersCache.clear();
	}

	/**
	 * Only the query and results are always cleared. The filter index is reset only when
	 * selectedFilter is true, and the other arguments are not used.
	 */
	public static void clearSearchState(int selectedfilterIndex, boolean selectedFilter, final Context context) {
		if (selectedFilter) {
			FE.searchFilterIndex = -1;
		}
		FE.searchQuery = "";
		FE.searchResult.clear();
	}

	public static void clearVideoPlayerState() {
		playerVolumeLevel = 6;
	}

	/**
	 * The client is created lazily and replaced only by resetAuth.
	 */
	public static AuthenticationModel client() {
		if (mClient == null) {
			mClient = new AuthenticationModel();
		}
		return mClient;
	}

	public static String clientId() {
		// Returns whatever setClientId put on the current client. resetAuth swaps the client for a
		// new one, which is why the resets set the id again afterwards.
		return client().clientId;
	}

	/**
	 * The order here fixes the category positions used by the search filter index.
	 */
	private static final String[] TYPES = { "All", "AudioCollection", "DocumentReader", "InfoPage", "Survey", "Video", "eBook", "HTMLApp", "Product",
			"PostFlightProduct", "Coupon", "Bundle", "NewsFeed", "OrderHistory", "Chat" };

	public static void addExtraEmptyItems(int amount) {

		List<CategoryModel> tmp_list = new ArrayList<CategoryModel>();
		// Anything beyond the 15 typed categories is dropped before padding, so repeated calls do
		// not keep growing the list.
		if (searchCategories.size() > TYPES.length) {
			tmp_list.addAll(searchCategories.subList(0, TYPES.length));
		} else {
			tmp_list.addAll(searchCategories);
		}

		// The copy is needed because subList is a view of searchCategories. Clearing the list
		// first would empty that view too.
		searchCategories.clear();
		searchCategories.addAll(tmp_list);

		// The list is padded with blank entries up to the given amount. For example, an amount of
		// 20 adds 5 blanks after the 15 types, and an amount of 10 adds none.
		int fill_amount = amount - searchCategories.size();
		for (int i = 0; i < fill_amount; i++) {
			searchCategories.add(new CategoryModel("", 0, 0)); // dummy, always add to the end to keep the alignment with the index
		}
	}

	/**
	 * Rebuilds searchCategories with a translated title for every TYPES entry and then pads it.
	 * searchFilterIndex is converted first, because the rebuild throws away the old entries.
	 */
	public static void createEmptyList(int amount, Context context) {

		// Before rebuilding, the selected index is turned into the stored position of the selected
		// category. It only happens when the index points inside the current list.
		if (FE.searchCategories.size() > FE.searchFilterIndex && FE.searchFilterIndex >= 0) {
			// For example, index 4 points at the Surveys entry, whose position is 4, so the index
			// stays 4. Index 17 points at a blank padding entry whose position is 0, so it becomes
			// 0, the "All" category.
			FE.searchFilterIndex = FE.searchCategories.get(FE.searchFilterIndex).position;
		}

		searchCategories.clear();
		for (int i = 0; i < TYPES.length; i++) {
			String title = TYPES[i];
			L.i("ORIGINAL TITLE: " + title);
			// The cases follow the order of TYPES, so an entry added to TYPES needs a case at the
			// same index, or it keeps its untranslated name.
			switch (i) {
			case 0:
				title = Helper.getLanguageResource(context, R.string.search_items_allitems, "search.items.allitems");
				break;
			case 1:
				title = Helper.getLanguageResource(context, R.string.search_items_audiocollections, "search.items.audiocollections");
				break;
			case 2:
				title = Helper.getLanguageResource(context, R.string.search_items_documents, "search.items.documents");
				break;
			case 3:
				title = Helper.getLanguageResource(context, R.string.search_items_infopages, "search.items.infopages");
				break;
			case 4:
				title = Helper.getLanguageResource(context, R.string.search_items_surveys, "search.items.surveys");
				break;
			case 5:
				title = Helper.getLanguageResource(context, R.string.search_items_videos, "search.items.videos");
				break;
			case 6:
				title = Helper.getLanguageResource(context, R.string.search_items_ebook, "search.items.ebook");
				break;
			case 7:
				title = Helper.getLanguageResource(context, R.string.search_items_htmlapp, "search.items.htmlapp");
				break;
			case 8:
				title = Helper.getLanguageResource(context, R.string.search_items_product, "search.items.product");
				break;
			case 9:
				title = Helper.getLanguageResource(context, R.string.search_items_post_flight_product, "search.items.post.flight.product");
				break;
			case 10:
				title = Helper.getLanguageResource(context, R.string.search_items_coupon, "search.items.coupon");
				break;
			case 11:
				title = Helper.getLanguageResource(context, R.string.search_items_bundles, "search.items.bundles");
				break;
			case 12:
				title = Helper.getLanguageResource(context, R.string.search_items_newsfeed, "search.items.newsfeed");
				break;
			case 13:
				title = Helper.getLanguageResource(context, R.string.search_items_orderhistory, "search.items.orderhistory");
				break;
			case 14:
				title = Helper.getLanguageResource(context, R.string.search_items_chatrooms, "search.items.chatrooms");
				break;

			default:
				break;
			}
			L.i("Translated TITLE: " + title);

			// The position stored is the TYPES index, which createEmptyList later reads back as
			// searchFilterIndex.
			searchCategories.add(new CategoryModel(title, 0, i));
		}

		addExtraEmptyItems(amount);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean didModelLoaded(NavigationModel model) {
		// A model without children counts as loaded. The raw cast assumes every child is a
		// NavigationModel.
		for (NavigationModel node : (List<NavigationModel>) (List) model.childs()) {
			if (!node.isLoaded) {
				return false;
			}
		}

		return true;
	}

	public static boolean doesCatalogHasFilters(DataModel node) {
		// This checks only that the key exists. An empty list created by a lookup also counts as
		// having filters.
		if (node != null && filtersCache.containsKey(node.getId())) {
			return true;
		}
		return false;
	}

	public static boolean doesCatalogHasSelectedFilters(DataModel node) {

		// A catalog that was never looked up has no key, so this returns false without creating an
		// entry. Once the key exists, the list is scanned until the first selected filter is
		// found.
		if (FE.doesCatalogHasFilters(node)) {
			for (FilterModel filterModel : FE.getFilterModelListFromCache(node)) {
				if (filterModel.isSelected()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Resets the selection of all selected filters of a catalog.
	 * 
	 * @param node
	 */
	public static void clearCatalogFilterSelection(DataModel node) {
		// For a null, non-catalog or childless node, the L.i calls are the only work done.
		L.i("clearCatalogFilterState");
		// Only catalogs with at least one child are processed. For those, the lookup may create an
		// empty filter list.
		if (node != null && node.isCatalog() && node.getChildrenList() != null && node.getChildrenList().size() > 0) {
			L.i("clearCatalogFilterState.inside");
			List<FilterModel> nodeFilterList = FE.getFilterModelListFromCache(node);
			for (FilterModel filterModel : nodeFilterList) {
				if (filterModel.isSelected()) {
					filterModel.resetSelection();
				}
			}
		}
	}

	public static void clearCatalogFilterSelection(String catalogId) {
		// An unknown id gives a null model, which the null check in the other overload turns into
		// a no-op.
		FE.clearCatalogFilterSelection(FE.getDataModelFromCache(catalogId));
	}

	public static String flightDate() {
		return mFlightDate;
	}

	public static String flightNumber() {
		return mFlightNumber;
	}

	public static String flightSessionId() {
		return mSessionId;
	}

	private static AudioManager mAudioManager = null;

	/**
	 * The first context passed in provides the cached service for the whole process.
	 */
	public static synchronized AudioManager getAM(Context context) {
		// Static synchronized methods all lock on FE.class, so this method, muteVolume and
		// unmuteVolume exclude one another.
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	/**
	 * Records whether muteVolume last muted the stream, so that unmuteVolume unmutes only after a
	 * matching mute.
	 */
	public static boolean wasMuted = false;

	public static synchronized void muteVolume(Context context) {
		L.i("Volume is muted");
		// The wasMuted guard keeps mute and unmute calls paired, so repeated calls do not stack.
		if (!wasMuted) {
			getAM(context).setStreamMute(AudioManager.STREAM_MUSIC, true);
			wasMuted = true;
		}
	}

	public static synchronized void unmuteVolume(Context context) {
		L.i("Volume is unmuted");
		if (wasMuted) {
			getAM(context).setStreamMute(AudioManager.STREAM_MUSIC, false);
			wasMuted = false;
		}
	}

	/**
	 * Looking up a list inserts an empty one for an unknown id. After this, doesCatalogHasFilters
	 * reports true even though no filter was ever added.
	 */
	public static List<FilterModel> getFilterModelListFromCache(DataModel model) {
		if (model == null) {
			return null;
		}
		if (!filtersCache.containsKey(model.getId())) {
			filtersCache.put(model.getId(), new ArrayList<FilterModel>());
		}
		return filtersCache.get(model.getId());
	}

	public static List<FilterModel> getFilterModelListFromCache(String modelId) {
		// This overload works the same way and also accepts a null id. The HashMap stores null as
		// an ordinary key.
		if (!filtersCache.containsKey(modelId)) {
			filtersCache.put(modelId, new ArrayList<FilterModel>());
		}
		return filtersCache.get(modelId);
	}

	public static boolean doesDataModelHasFilters(DataModel dataModel) {
		// Throws on a null model, because getId is called before any check.
		return doesDataModelHasFilters(dataModel.getId());
	}

	public static boolean doesDataModelHasFilters(String modelId) {
		// Unlike doesCatalogHasFilters, this needs at least one filter. Calling it also creates an
		// empty entry for the id.
		return getFilterModelListFromCache(modelId) != null && getFilterModelListFromCache(modelId).size() > 0;
	}

	public static EnumParentControlModuleType getParentalType() {
		// Scm() is called up to three times. UNKNOWN is returned when it or its
		// parentControlModule is null.
		if (UrlManager.I.Scm() != null) {
			if (UrlManager.I.Scm().parentControlModule != null) {
				return UrlManager.I.Scm().parentControlModule.type;
			}
		}

		return EnumParentControlModuleType.UNKNOWN;
	}

	// MARK: Instances

	public static String getInstancePattern() {
		// Unlike the name and language getters, this returns Pattern as stored, so it can be null
		// or empty even when an instance is selected.
		if (instanceModel() != null) {
			if (instanceModel().contentObject() instanceof InstanceConfigurationModel) {
				InstanceConfigurationModel model = (InstanceConfigurationModel) instanceModel().contentObject();
				return model.Pattern;
			}
		}
		return "";
	}

	/**
	 * Returns a string containing the languages separated by ';'<br>
	 * e.g. en_GB;es_ES;pt_BR<br>
	 * It never returns null.Check if the string is empty.
	 */
	private static String getCurrentInstanceLanguages() {
		if (instanceModel() != null) {
			if (instanceModel().contentObject() instanceof InstanceConfigurationModel) {
				InstanceConfigurationModel model = (InstanceConfigurationModel) instanceModel().contentObject();
				if (!TextUtils.isEmpty(model.Languages)) {
					return model.Languages;
				}

			}
		}
		return "";
	}

	/**
	 * same as {@link #getCurrentInstanceLanguages()} but splits the languages into a String[]
	 */
	public static String[] getCurrentInstanceLanguagesArray() {
		String languages = getCurrentInstanceLanguages();
		return StringHelper.splitBySemicolon(languages);
	}

	public static String instance() {
		return mCurrentInstance;
	}

	/**
	 * return the instance model.<br>
	 * it could return null
	 */
	public static DataModel instanceModel() {

		// Returns null when no instance is selected or when its model is no longer cached, for
		// example after the cache was cleared.
		if (!mCurrentInstance.equals("")) {
			if (dataModelCache.containsKey(mCurrentInstance)) {
				return dataModelCache.get(mCurrentInstance);
			}
		}

		return null;
	}

	/**
	 * Get the user readable name of the current intance (or empty string);
	 */
	public static String getCurrentInstanceName() {
		if (instanceModel() != null) {
			if (instanceModel().contentObject() instanceof InstanceConfigurationModel) {

				InstanceConfigurationModel model = (InstanceConfigurationModel) instanceModel().contentObject();
				if (!TextUtils.isEmpty(model.Name)) {
					return model.Name;
				}

			}
		}
		return "";

	}

	/**
	 * False when no instance is selected or its content is not an InstanceConfigurationModel.
	 */
	public static boolean isPersonalisationEnabledForCurrentInstance() {
		if (instanceModel() != null) {
			if (instanceModel().contentObject() instanceof InstanceConfigurationModel) {

				InstanceConfigurationModel model = (InstanceConfigurationModel) instanceModel().contentObject();
				return model.LoginAvailable;

			}
		}

		return false;
	}

	public static int instancesCount() {

		// Counts the child ids of "root.xml", whether or not their models are cached.
		DataModel root = dataModelCache.get("root.xml");

		if (root != null) {
			if (root.getChildrenList() != null) {
				int size = root.getChildrenList().size();
				// An empty or missing root list gives 0.
				if (size >= 1) {
					return size;
				}
			}
		}
		return 0;
	}

	// MARK: Authentication

	public static boolean IsAuthenticated() {
		// Authentication needs the flag and also a non-empty client id and token. A null id or
		// token passes these checks.
		return (client().isAuthenticated && !"".equals(clientId()) && !"".equals(Token()));
	}

	public static boolean isTablet() {
		// Before onCreate replaces FRONTEND_AGENT, this compares against the default "Android.Tab"
		// and returns true.
		return FE.FRONTEND_AGENT.equals("Android.Tab");
	}

	public static LanguageModel Lang() {
		// Null until setLang runs, and null again after resetAuth or resetApplication.
		return mSelectedLanguage;
	}

	public static void matchCurrentInstance(String regionName, String languageCode) {

		// regionName must be non-null, because equals is called on it. Instance ids whose models
		// are missing, or whose content is of another type, are skipped.
		DataModel root = dataModelCache.get("root.xml");

		if (root != null) {
			if (root.getChildrenList() != null) {
				L.d(TAG, "root model: " + (root == null) + " root.getChildrenList(): " + root.getChildrenList());
				List<String> instances = root.getChildrenList();

				for (String instanceId : instances) {
					DataModel instanceModel = dataModelCache.get(instanceId);
					L.d(TAG, "instance model not null : " + (instanceModel != null));
					if (instanceModel != null && instanceModel.contentObject() instanceof InstanceConfigurationModel) {
						InstanceConfigurationModel instanceConfig = (InstanceConfigurationModel) instanceModel.contentObject();
						L.d(TAG, "instance model name: " + instanceConfig.Name);

						// The first instance whose Name equals regionName becomes the current one.
						// If nothing matches, the current instance stays unchanged, and
						// languageCode is not used.
						if (regionName.equals(instanceConfig.Name)) {
							FE.setInstance(instanceModel.getId());
							break;
						}
					}
				}
			}
		}

	}

	public static String PhaseOfFlight() {
		return mPhaseOfFlight;
	}

	public static String receivedInstanceName() {
		return mReceivedInstanceName;
	}

	public static String origin() {
		return mOrigin;
	}

	public static void setOrigin(String origin) {
		mOrigin = origin;
	}

	public static String destination() {
		return mDestination;
	}

	public static void setDestination(String destination) {
		mDestination = destination;
	}

	/**
	 * The widest reset. Besides everything resetAuth clears, it drops the selected instance, the
	 * URL state and the server theme, forgets the saved device locale, and stops the music
	 * service.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void resetApplication(Context context) {
		L.i("Fields resetted: resetApplication()");

		// The Scm is regenerated before anything reads it, so getParentalType falls back to
		// defaults until the urls are loaded again.
		UrlManager.I.generateDefaultScm(context); // now clear all data from url.xml class.
		UrlManager.didUrlsLoaded = false;
		ThemeManager.cleanServerTheme();
		FE.isServerThemeResourcesLoaded = false;
		FE.isDefaultThemeResourcesLoaded = false;
		FE.onGroundTrailerPlayed = false;
		setInstance("");
		// The cart products are kept but the root models are dropped. setInstance("") above
		// already makes instanceModel() return null.
		clearModelsCache(false, true);

		applicationState = App.AppState.NETWORK_CHECKING;

		// Besides replacing the client, resetAuth clears the language, the theme and instance
		// names, ads, media states, messages and the live ticker, and deinitialises ImageManager.
		resetAuth(context);
		// The client object was recreated by resetAuth, so the installation id has to be set again
		// after it.
		setClientId(Installation.id(context));
		mSelectedLanguage = null;

		// The device locale captured by setLang is restored before the configuration is rebuilt.
		// It is then cleared, so the next setLang captures it again.
		if (defaultDeviceLocale != null) {
			Locale.setDefault(defaultDeviceLocale);
		}
		Configuration config = context.getResources().getConfiguration();
		config.locale = Locale.getDefault();
		if (UIUtils.hasJellyBeanMR1()) {
			config.setLayoutDirection(config.locale);
			setDirection(config.getLayoutDirection());
		}
		// Unlike resetAuth, this reset forgets the saved device locale.
		defaultDeviceLocale = null;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

		// The music service is stopped here, in addition to the two services that resetAuth stops.
		context.stopService(new Intent(context, MusicService.class));

		shuffleEnabled = false;

		// reset shopManager
		shopManager.reset();

		shopManager.setEmail(context, null);
		chatManager.reset();
		Crypter.RSA.reset();

		// Written to preferences, so onGroundTrailerPlayed(context) returns false from now on,
		// also after a restart.
		FE.setOnGroundTrailerNotPlayed(context);
	}

	/**
	 * Resets the application for a new authentication request, keeping the installation id as client id.
	 * 
	 * @param context
	 */
	public static void resetApplicationForNewAuthenticationRequest(Context context) {
		L.i("Fields resetted: resetApplicationForNewAuthenticationRequest()");

		// The root models are kept but cart products are dropped.
		clearModelsCache(true, false);

		resetAuth(context);
		setClientId(Installation.id(context));
	}

	/**
	 * Resets the application for a new authentication request with a new GUID.
	 * 
	 * @param context
	 */
	public static void resetApplicationForNewAuthenticationRequestWithNewGUID(Context context) {
		L.i("Fields resetted: resetApplicationForNewAuthenticationRequestWithNewGUID()");

		clearModelsCache(true, false);

		resetAuth(context);
		shopManager.setEmail(context, null);
		openTabManager.closeTab();

		// A new installation id is generated instead of reusing the stored one, and the email is
		// cleared and the open tab closed first.
		setClientId(Installation.generateNewId(context));
	}

	public static void resetToLangSelect() {
		L.i("Fields resetted: resetToLangSelect()");
		L.i("Reset to language selection");
		IsLanguageDictionaryDownloaded = false;
		CurrentTexts.clear();
		// Set directly rather than through changeCurrentAudioCollectionId, so the outgoing
		// collection's state is not written to myMedia.
		currentAudioCollectionId = null;
	}

	/**
	 * Called by resetApplication and by both authentication resets. It clears everything tied to
	 * the signed-in client and the chosen language.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static void resetAuth(Context context) {

		FE.shopManager.reset();

		FE.isServerThemeResourcesLoaded = false;
		FE.isDefaultThemeResourcesLoaded = false;
		FE.onGroundTrailerPlayed = false;

		// Dropping the client and calling client() again leaves a fresh, unauthenticated
		// AuthenticationModel in place, so nothing keeps the old token or id.
		mClient = null;
		FE.client();
		// Stops AppPlatform and HeadsetService. MusicService is stopped only by resetApplication.
		context.stopService(new Intent(context, AppPlatform.class));
		context.stopService(new Intent(context, HeadsetService.class));
		FE.clearAdsCache();

		// Drops every audio and video state, including any position that was not written to
		// myMedia.
		stateCache.clear();

		messageBuffer.removeAllMessages();

		PublicAnnouncementInProgress = false;
		IsLanguageSelected = false;
		mSelectedLanguage = null;
		// The saved locale is restored but kept. That way a later setLang does not capture the
		// app's own language as the device's.
		if (defaultDeviceLocale != null) {
			Locale.setDefault(defaultDeviceLocale);
		}
		Configuration config = context.getResources().getConfiguration();
		config.locale = Locale.getDefault();
		if (UIUtils.hasJellyBeanMR1()) {
			config.setLayoutDirection(config.locale);
			setDirection(config.getLayoutDirection());
		}
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

		IsLanguageDictionaryDownloaded = false;
		CurrentTexts.clear();
		IsThemeNameRecieved = false;
		setThemeName("");
		setReceivedInstanceName("");
		hasEPD = false;
		waitForHasEPD = true;
		IsHasEPDRecieved = false;
		IsStartingParentalModuleEnabled = false;
		IsCommunicationActivated = false;
		IsInstanceNameRecieved = false;
		waitForInstanceName = true;
		isShowParentalControl = true;

		LiveTickerInProgress = false;
		LiveTickerLink = null;
		LiveTickerMessage = null;

		// The image manager is deinitialised here, while onCreate initialises it once. Anything
		// that loads images after this depends on it being initialised again elsewhere.
		ImageManager.getInstance().deinit();
	}

	public static void resetForPersonalLogin() {
		// Lighter than resetAuth: the client, the language, the locale and the media states
		// survive, while models, filters, ads, messages and the theme and instance names are
		// cleared.
		L.i("Fields resetted: resetForPersonalLogin()");
		// The root models are kept, so instance lookups still work after the personal login reset.
		clearModelsCache(true, false); // removes everything and restores the root models
		clearAdsCache();
		messageBuffer.removeAllMessages();
		PublicAnnouncementInProgress = false;
		isServerThemeResourcesLoaded = false;
		IsThemeNameRecieved = false;
		setThemeName("");
		IsCommunicationActivated = false;
		IsInstanceNameRecieved = false;
		waitForInstanceName = true;
		setReceivedInstanceName("");
	}

	public static void resetToParentalControl() {
		L.i("Fields resetted: resetToParentalControl()");
		// Both roots and cart products survive, so the cart stays usable after parental control is
		// changed.
		clearModelsCache(true, true);
		// Ads and media states are dropped here, but the client and the language stay.
		clearAdsCache();
		stateCache.clear();
	}

	/**
	 * Empties the whole data model cache and the filter caches. When keepRootModels is set, it
	 * keeps "root.xml" and its direct children. When keepCartModels is set, it keeps every product
	 * in the cart together with its children.
	 */
	private static void clearModelsCache(boolean keepRootModels, boolean keepCartModels) {
		List<DataModel> rootModels = null;
		List<DataModel> cartModels = null;
		if (keepRootModels) {
			rootModels = new ArrayList<DataModel>();
			DataModel root = dataModelCache.get("root.xml");
			if (root != null) {
				rootModels.add(root);
				// The root's children are read without a null check on the list. So this path
				// expects a cached root to always have a children list.
				for (String id : root.getChildrenList()) {
					DataModel child = dataModelCache.get(id);
					if (child != null) {
						rootModels.add(child);
					}
				}
			}
		}
		if (keepCartModels) {
			cartModels = new ArrayList<DataModel>();
			// A cart id without a cached model is skipped, so nothing is recreated for it.
			String[] cartIds = FE.shopManager.getAllProductIdsInCart();
			for (String id : cartIds) {
				DataModel m = dataModelCache.get(id);
				if (m != null) {
					if (m.getChildrenList() != null) {
						for (String s : m.getChildrenList()) {
							// Children of a cart product are taken from the cache as they are,
							// before the cache is cleared. A child id with no cached model is
							// skipped.
							DataModel cartChild = FE.getDataModelFromCache(s);
							if (cartChild != null) {
								cartModels.add(cartChild);
							}
						}
					}
					// The product is collected after its children. All of them go back into the
					// map in that order, and each id ends up with one entry.
					cartModels.add(m);
				}
			}
		}
		// The root and cart models have to be collected before this clear, because afterwards they
		// can only be read back from the local lists.
		dataModelCache.clear();
		// Filters are cleared on every call, even when models are kept, so kept catalogs lose
		// their filter lists.
		FE.clearFiltersMap();
		if (keepCartModels && cartModels != null) {
			for (DataModel model : cartModels) {
				dataModelCache.put(model.getId(), model);
			}
		}
		// Root models are put back after the cart models, so a root entry wins if both share an
		// id.
		if (keepRootModels) {
			for (DataModel model : rootModels) {
				dataModelCache.put(model.getId(), model);
			}
		}
	}

	/**
	 * Plain setters and getters for aircraft and flight values. Nothing here validates or parses
	 * them.
	 */
	public static void setAcTileNumber(String tileNumber) {
		mAcTileNumber = tileNumber;
	}

	public static void setAcTypeId(String acTypeId) {
		mAcTypeId = acTypeId;
	}

	public static String AcTileNumber() {
		return mAcTileNumber;
	}

	public static String AcTypeId() {
		return mAcTypeId;
	}

	public static void setAuthenticated(boolean auth) {
		// These setters write to the current client, which resetAuth replaces. Values set before a
		// reset are lost with the old client.
		client().isAuthenticated = auth;
	}

	public static void setClientId(String id) {
		client().clientId = id;
	}

	public static void setFlightDate(String flightDateString) {
		mFlightDate = flightDateString;
	}

	public static void setFlightNumber(String flight) {
		mFlightNumber = flight;
	}

	public static void setFlightSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public static void setInstance(String instanceId) {
		if (instanceId != null) {
			L.i("currentInstance selected: " + instanceId);
		}
		mCurrentInstance = instanceId;
	}

	public static void setLang(Context context, LanguageModel lang, boolean affectDeviceLang) {
		mSelectedLanguage = lang;
		// The language must be non-null, because its fields are logged here.
		L.d("Selected language: " + mSelectedLanguage.guiLanguage + " feed lang: " + mSelectedLanguage.feedLanguage);
		// The device locale is captured only on the first selection. Later language changes keep
		// the original, so the reset methods can restore it.
		if (defaultDeviceLocale == null) {
			defaultDeviceLocale = Locale.getDefault();
			L.i("Default device locale is set to: " + defaultDeviceLocale);
		}
		updateConfigurations(context, affectDeviceLang);
		IsLanguageDictionaryDownloaded = false;
		CurrentTexts.clear();
	}

	/**
	 * Applies mSelectedLanguage to the app's resources. With affectDeviceLang false, the unchanged
	 * configuration is pushed back, so neither the locale nor the direction changes.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void updateConfigurations(Context context, boolean affectDeviceLang) {
		// nothing to do while no language is selected
		if (mSelectedLanguage == null) {
			return;
		}

		Configuration configuration = context.getResources().getConfiguration();

		L.i(TAG, configuration.locale.toString() + "; " + mSelectedLanguage.guiLanguage.replace("-", "_") + "; " + affectDeviceLang);

		// The stored GUI language uses '-' while Locale.toString uses '_'. Both are normalised
		// before comparing, so "en-GB" matches "en_GB".
		if (!configuration.locale.toString().equalsIgnoreCase(mSelectedLanguage.guiLanguage.replace("-", "_"))) {
			if (affectDeviceLang) {
				// "he_IL" is mapped to "iw", the legacy code Java's Locale uses for Hebrew. The
				// normalised string is split into its language and country parts.
				String guiLanguage = mSelectedLanguage.guiLanguage.replace("-", "_").replace("he_IL", "iw");
				String[] guiParts = guiLanguage.split("_");
				// For example, "pt-BR" becomes "pt_BR" and then Locale("pt", "BR"). "he-IL"
				// becomes "iw" and then Locale("iw"), with no country.
				Locale locale = guiParts.length > 1 ? new Locale(guiParts[0], guiParts[1]) : new Locale(guiParts[0]);
				Locale.setDefault(locale);
				configuration.locale = locale;
			}
		}

		// The layout direction follows the configuration's locale, which stays unchanged when
		// affectDeviceLang is false. It is only updated on API 17 and later.
		if (UIUtils.hasJellyBeanMR1() && affectDeviceLang) {
			configuration.setLayoutDirection(configuration.locale);
			setDirection(configuration.getLayoutDirection());
		}

		L.i("Layout direction is: " + layoutDirection + " locale equals = " + configuration.locale.toString() + " something else "
				+ configuration.locale.getDisplayName(configuration.locale));

		// The configuration is pushed back even when nothing above changed it.
		context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
	}

	public static String parentalNavigationCatalogName() {
		return mParentalNavigationCatalogName;
	}

	public static void setParentalNavigationCatalogName(String navigationName) {
		mParentalNavigationCatalogName = navigationName;
	}

	public static void setPhaseOfFlight(String parsedFlightPhase) {
		mPhaseOfFlight = parsedFlightPhase;
	}

	public static void setReceivedInstanceName(String mReceivedInstanceName) {
		FE.mReceivedInstanceName = mReceivedInstanceName;
	}

	public static void setThemeName(String themeString) {
		mThemeString = themeString;
	}

	public static void setToken(String token) {
		client().secureToken = token;
	}

	/**
	 * This blocks the calling thread for the given number of milliseconds. An interrupt cuts the
	 * sleep short.
	 */
	public static void sleepUI(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			// The interrupt is caught and only printed. The interrupted status that sleep cleared
			// is not set again, so the caller cannot see it.
			e.printStackTrace();
		}
	}

	public static String themeName() {
		return mThemeString;
	}

	public static String Token() {
		return client().secureToken;
	}

	/************* COUNTRIES START ***************/

	protected String[] getCountriesForCurrentInstanceLanguages() {
		String[] info = getCurrentInstanceLanguagesArray();
		// Any language with no matching locale leaves a null entry at its index, so the result has
		// the same length and order as the language list.
		if (info == null) {
			return new String[0];
		}
		if (info.length > 0) {
			String[] countries = new String[info.length];
			// Every available locale is compared with every language, and each match fills its
			// index. For example, with "en-GB;de-DE", index 0 gets the en_GB name written in
			// English and index 1 gets the de_DE name written in German.
			for (Locale local : Locale.getAvailableLocales()) {
				for (int i = 0; i < info.length; i++) {
					String temp = info[i].replace("-", "_");
					if (local.toString().equalsIgnoreCase(temp)) {
						countries[i] = local.getDisplayName(local);
						L.d(info[i] + " | " + local.toString() + " | " + local.getDisplayName(local));
					}
				}
			}

			L.d("info.Countries.length " + countries.length);

			return countries;
		}
		return new String[0];
	}

	/************ COUNTRIES END ******************/

	public static int getCriticalVolumeLevel() {
		// The critical level is 6 on tablets and 7 otherwise.
		if (isTablet())
			return 6;
		else
			return 7;
	}

	public static void updateAndCheckIfVolumeBlocked(int newVolume, boolean checkIfUserAlreadySelectedOneStage) {

		// The stream level before the change. The block test below compares it with the level read
		// back after the set.
		int savedVolume = FE.getAM(getAppContext()).getStreamVolume(AudioManager.STREAM_MUSIC);
		L.i("Volume level: updateVolumeLevel: stream volume changed from" + savedVolume + " to " + newVolume);
		// When the requested level already equals the stream level, nothing is written and both
		// volume flags keep their previous values.
		if (savedVolume != newVolume) {
			// The flag asks the platform not to play a sound or vibrate for this change.
			FE.getAM(getAppContext()).setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			L.i("Volume level: updateVolumeLevel: stream volume changed to  "
					+ FE.getAM(getAppContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
			// The volume counts as blocked only when the stream refused the change, the caller
			// asked for this check, and the old level was neither 0 nor 15. Otherwise the critical
			// point is cleared, but volumeLevelBlock is left as it was.
			if (savedVolume == FE.getAM(getAppContext()).getStreamVolume(AudioManager.STREAM_MUSIC) && checkIfUserAlreadySelectedOneStage
					&& 0 != savedVolume && (15 != savedVolume) ) {

				// For example, the stream is at 8, 10 is requested and the check is on. If the
				// stream still reads 8 afterwards, both flags become true. If it reads 10, only
				// criticalVolumePoint is cleared.
				FE.volumeLevelBlock = true;
				FE.criticalVolumePoint = true;
			} else {
				FE.criticalVolumePoint = false;
			}
		}
	}

	/**
	 * Takes a View layout direction value. Any value other than LAYOUT_DIRECTION_RTL makes isRTL
	 * return false.
	 */
	public static void setDirection(int layoutDirction) {
		layoutDirection = layoutDirction;
	}

	public static boolean isRTL() {
		return layoutDirection == View.LAYOUT_DIRECTION_RTL;
	}

	public static void setMusicServiceTrack(DataModel track) {
		// The track must be non-null because its title is logged. Setting it marks trackChanged
		// until the next read.
		L.i("Setting track to play: " + track.getTitle());
		musicServiceTrack = track;
		trackChanged = true;
	}

	/**
	 * Reading the track also clears trackChanged, so only the first reader after
	 * setMusicServiceTrack sees the change. The log line requires a track to have been set.
	 */
	public static DataModel getMusicServiceTrack() {
		L.i("Getting track to play: " + musicServiceTrack.getTitle());
		trackChanged = false;
		return musicServiceTrack;
	}

	/**
	 * The device counts as noisy only when volume control is enabled and no wired or Bluetooth
	 * headset is connected.
	 */
	public static boolean noisy() {
		return Scm.volumeControlEnabled && !headsetConnected && !bluetoothHeadsetConnected;
	}

	public static MusicService.State audioPlayerState() {
		return audioPlayerState;
	}

	public static void setAudioPlayerState(MusicService.State audioPlayerState) {
		// Only the previous state goes into the L.i message, and it is overwritten right after.
		L.i("MusicService", "audio player state changed from " + FE.audioPlayerState);
		FE.audioPlayerState = audioPlayerState;
	}

	public static boolean isShuffleEnabled() {
		return shuffleEnabled;
	}

	public static void setShuffleEnabled(boolean enabled) {
		shuffleEnabled = enabled;
	}

	/******************************** Cache ***********************************/

	public static boolean isModelLoaded(String id) {
		// Both load checks return false for an unknown id. Otherwise they return the cached
		// model's isLoaded().
		if (doesDataModelCacheHasModel(id)) {
			return getDataModelFromCache(id).isLoaded();
		}
		return false;
	}

	public static boolean isDataModelAlreadyLoaded(String id) {
		return FE.doesDataModelCacheHasModel(id) && (FE.getDataModelFromCache(id).isLoaded());
	}

	public static boolean doesDataModelCacheHasModel(String id) {
		return dataModelCache.containsKey(id);
	}

	public static DataModel getDataModelFromCache(String id) {
		return dataModelCache.get(id);
	}

	public static void putDataModelInCache(DataModel dataModel) {
		L.i("Datamodel" + dataModel.toString() + "is added to the cache");
		// A model with the same id replaces the cached one, so references held elsewhere still
		// point at the old object.
		dataModelCache.put(dataModel.getId(), dataModel);
	}

	public static void removeItemFromCache(DataModel dataModel) {
		if (FE.doesDataModelCacheHasModel(dataModel.getId())) {
			FE.removeItemFromCache(dataModel.getId());
		}
	}

	public static void removeItemFromCache(String id) {
		if (FE.doesDataModelCacheHasModel(id)) {
			dataModelCache.remove(id);
		}
	}

	public static DataModel getModelInstanceByIdOrCreateNew(String id) {
		if (!FE.doesDataModelCacheHasModel(id)) {
			// The placeholder is a bare DataModel(id). A later putDataModelInCache for the same id
			// replaces it.
			FE.putDataModelInCache(new DataModel(id));
		}
		return FE.getDataModelFromCache(id);
	}

	public static void clearDataModelCache() {
		// Unlike clearModelsCache, this keeps the filter caches and drops every root and cart
		// model too.
		dataModelCache.clear();
	}

	public static void clearAdsCache() {
		// Counts are cleared together with the ads, so the next getPlayedCountForId returns 0.
		adsPlaybackCount.clear();
		adsCache.clear();
	}

	public static void putAdsForId(String id, List<AdvertisementsModel> ads) {
		// The ads for an id are replaced as a whole. The played count for that id is kept.
		adsCache.put(id, ads);
	}

	public static List<AdvertisementsModel> getAdsForId(String id) {
		return adsCache.get(id);
	}

	public static boolean hasAdsForId(String id) {
		// True even when the stored list is null or empty, since only the key is checked.
		return adsCache.containsKey(id);
	}

	public static int getPlayedCountForId(String id) {
		// An id that was never counted reports 0, the same as one whose count was decremented
		// away.
		if (adsPlaybackCount.containsKey(id)) {
			return adsPlaybackCount.get(id);
		}
		return 0;
	}

	public static void adPlaybackCountIncreaseForId(String id) {
		// A missing id starts at 1. For example, three increases give 3 and one decrease then
		// gives 2.
		int value = 1;
		if (adsPlaybackCount.containsKey(id)) {
			value += adsPlaybackCount.get(id);
		}
		adsPlaybackCount.put(id, value);
	}

	public static void adPlaybackCountDecreaseForId(String id) {
		// The count is removed once it reaches 1 instead of being stored as 0. getPlayedCountForId
		// still reports 0 for it, and a missing id is left untouched.
		if (adsPlaybackCount.containsKey(id) && adsPlaybackCount.get(id) == 1) {
			adsPlaybackCount.remove(id);
		} else if (adsPlaybackCount.containsKey(id) && adsPlaybackCount.get(id) > 1) {
			adsPlaybackCount.put(id, adsPlaybackCount.get(id) - 1);
		}
	}

	/**
	 * Returns whether a state model is cached for the given id.
	 * 
	 * @param id
	 */
	public static boolean isMediaStateInStateCache(String id) {
		return stateCache.containsKey(id);
	}

	public static void putStateModelIntoStateCache(String id, BaseStateModel model) {
		// An empty or null key is rejected so that every cached state has a lookup id.
		if (TextUtils.isEmpty(id)) {
			throw new IllegalArgumentException("id must be not null and not zero length!");
		}
		stateCache.put(id, model);
	}

	public static String currentAudioCollectionId() {
		return currentAudioCollectionId;
	}

	public static void changeCurrentAudioCollectionId(String newCollectionId) {

		// Selecting the collection that is already current is a no-op. This keeps its state from
		// being saved and reset again.
		if (currentAudioCollectionId != null && currentAudioCollectionId.equals(newCollectionId)) {
			return;
		}

		// The outgoing collection's state is written to myMedia and then reset before the id
		// changes. The Favorites collection and an empty id are skipped, so their state is never
		// written back.
		if (!TextUtils.isEmpty(currentAudioCollectionId) && !FE.KEY_FAVORITES.equals(currentAudioCollectionId)) {
			myMedia.updateAudioCollectionState(currentAudioCollectionId, getCurrentAudioCollectionState());
			// The reset runs on the cached state object, which is the one just handed to myMedia.
			// After this, that cache entry starts from scratch if the collection is opened again.
			getCurrentAudioCollectionState().resetState();
		}

		currentAudioCollectionId = newCollectionId;

	}

	public static AudioCollectionStateModel getCurrentAudioCollectionState() {
		// Null while no collection is current, because getAudioCollectionStateModelForId rejects
		// null and blank ids.
		return getAudioCollectionStateModelForId(currentAudioCollectionId());
	}

	public static AudioCollectionStateModel getAudioCollectionStateModelForId(String id) {
		// A null, empty or blank id yields null and never creates a cache entry. That matters
		// because putStateModelIntoStateCache throws on an empty id.
		if (id == null || id.trim().length() == 0) {
			return null;
		}
		if (!isMediaStateInStateCache(id)) {
			putStateModelIntoStateCache(id, new AudioCollectionStateModel(id));
		}
		// A different state type may already be cached under the same id, for example a video
		// state. In that case this returns null instead of replacing it.
		if (stateCache.get(id) instanceof AudioCollectionStateModel) {
			return (AudioCollectionStateModel) stateCache.get(id);
		}
		return null;
	}

	public static VideoStateModel getVideoStateModelForId(String id) {
		if (id == null || id.trim().length() == 0) {
			return null;
		}
		// A video seen for the first time gets a new state. If myMedia holds the id, the state
		// takes its position from there, so playback resumes where the saved item stopped. The
		// position is cast from a wider type to int.
		if (!isMediaStateInStateCache(id)) {
			putStateModelIntoStateCache(id, new VideoStateModel(id));
			if (FE.myMedia.indexOf(id) > -1) {
				MyMediaItem videoState = FE.myMedia.getItemAtIndex(FE.myMedia.indexOf(id));
				if (videoState != null) {
					// This recursive call cannot loop, because the id was put into the state cache
					// two lines above.
					FE.getVideoStateModelForId(id).videoPosition = (int) videoState.position;
				}
			}
		}
		if (stateCache.get(id) instanceof VideoStateModel) {
			return (VideoStateModel) stateCache.get(id);
		}
		return null;
	}

	public static Boolean isBackButtonShouldBeShownInActionBar() {
		// Starts as false and is only ever set from a primitive, so the Boolean result is never
		// null.
		Boolean showBackButtonForAOD = false;
		// This applies only to AOD frontends with the theme key present. Anything parseBoolean
		// does not read as "true" gives false.
		if (isAOD() && themeValues().containsKey("show.back.button.for.aod.devices")) {
			try {
				showBackButtonForAOD = Boolean.parseBoolean(themeValues().get("show.back.button.for.aod.devices"));
			} catch (Exception e) {
				showBackButtonForAOD = false;
			}
		}
		return showBackButtonForAOD;
	}
	
	public static Boolean isPED() {
		return  FE.FRONTEND_TYPE.equals("PED");
	}
	
	public static Boolean isAOD() {
		return  FE.FRONTEND_TYPE.equals("AOD");
	}

	public static boolean onGroundTrailerPlayed(Context context) {
		// The trailer flag is stored as the string "true", and a missing key counts as not played.
		return Helper.getPref(context).contains(FE.KEY_PREFS_ONGROUND_TRAILER_PLAYED)
				&& Helper.getPref(context).getString(FE.KEY_PREFS_ONGROUND_TRAILER_PLAYED, "false").equals("true");
	}

	public static void setOnGroundTrailerPlayed(Context context) {
		// Stored as a string to match the string comparison in onGroundTrailerPlayed.
		Helper.SetPrefValue(context, FE.KEY_PREFS_ONGROUND_TRAILER_PLAYED, "true");
	}

	public static void setOnGroundTrailerNotPlayed(Context context) {
		Helper.SetPrefValue(context, FE.KEY_PREFS_ONGROUND_TRAILER_PLAYED, "false");
	}

	public static void addProductListForBundleId(String bundleId, List<BundleProductModel> productList) {
		// Empty ids and empty lists are ignored, so no bundle is ever stored with an empty product
		// list.
		if (bundleId == null || bundleId.length() <= 0) {
			return;
		}
		if (productList == null || productList.size() <= 0) {
			return;
		}
		// The caller's list is stored as given. It is not copied.
		bundleProductMap.put(bundleId, productList);
	}

	/**
	 * Never returns null for an unknown or empty id. Instead it returns a new, separate list.
	 */
	public static List<BundleProductModel> getProductListByBundleId(String bundleId) {
		if (bundleId == null || bundleId.length() <= 0) {
			return new ArrayList<BundleProductModel>();
		}

		if (bundleProductMap.containsKey(bundleId) == false) {
			return new ArrayList<BundleProductModel>();
		}
		// The stored list itself is returned, so a caller that changes it changes the cached
		// entry. Only the fallbacks above are fresh lists.
		return bundleProductMap.get(bundleId);
	}

	private void getOverflowMenu() {

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// This sets the platform's hidden menu key flag to false by reflection, so the
			// overflow menu shows in the action bar. If the field is missing, the device default
			// is kept.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			// Any failure, such as the field missing on this platform, keeps the default and is
			// passed to L.i with a fixed message.
			L.i(TAG, "Device have no hardware keyboard.");
		}
	}
}
