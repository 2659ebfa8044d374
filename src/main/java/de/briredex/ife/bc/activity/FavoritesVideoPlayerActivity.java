/*
 * Plays a list of movie ids one after another in full screen, wrapping each movie with preroll,
 * midroll and postroll advertisements drawn from that movie's ads. onCreate reads the id list and
 * start index. changeCurrentMovie and startCurrent then load the ads for the current id, and
 * adsRunnable waits for them before handing off to the advertisement or movie fragment. Three
 * fragment slots are used (movie, advertisement and forced video), and switching between them is
 * done by attaching, detaching or removing fragments. onVideoFinished moves the sequence forward,
 * while announcement, AVoD, shop, text message and volume events go to whichever player is
 * visible.
 */
package de.briredex.ife.bc.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumVideoFragmentType;
import de.briredex.ife.bc.fragment.SingleVideoFragment;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.fragment.dialog.ExitPlayerDialog;
import de.briredex.ife.bc.fragment.dialog.ShopDialog;
import de.briredex.ife.bc.fragment.dialog.TextMessageDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.AdvertisementsModel;
import de.briredex.ife.bc.network.AdsLinkedRequest;
import de.briredex.ife.bc.service.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the fragment callbacks so SingleVideoFragment can report finished videos and playback
 * time back to this activity.
 */
public class FavoritesVideoPlayerActivity extends AbstractBase implements SingleVideoFragment.OnVideoFragmentLifeCycle, SingleVideoFragment.VideoDurationListener{
	
	private static final String TAG = "FavoritesVideoPlayerActivity";
	
	/**
	 * Index into movieIds; -1 until the first changeCurrentMovie call, which lets that call pass
	 * its same-index check even for start index 0.
	 */
	private int currentMovie = -1;
	private String[] movieIds;
	/**
	 * Keys of the per-movie SparseArray: the preroll sits at -1 and the postroll at
	 * Integer.MAX_VALUE, and midrolls are keyed by their second in the movie, so the array's
	 * sorted key order is preroll, midrolls, postroll.
	 */
	private static final Integer PREROLL_ADVERTISEMENT_MAP_KEY = -1;
	private static final Integer POSTROLL_ADVERTISEMENT_MAP_KEY = Integer.MAX_VALUE;
	/**
	 * Set by generateAdStack for the movie being prepared; the next and previous runnables clear
	 * the three type flags before a movie switch, and hasRolls gates
	 * addOrAttachAdvertisementFragment.
	 */
	private boolean hasRolls, hasPreRolls, hasMidRolls, hasPostRolls;
	/**
	 * Set once the last movie in the list ends, so the next finished advertisement is treated as
	 * the postroll and leads to exit instead of back to the movie.
	 */
	private boolean videoFinished;
	
	
	/**
	 * Map of <movie id, SparseArray of advertisements>
	 */
	Map<String, SparseArray<AdvertisementsModel>> adsMap = new HashMap<String, SparseArray<AdvertisementsModel>>();

	/**
	 * True once a stack, possibly empty, has been stored for the id; adsRunnable polls this.
	 */
	public boolean adsDidLoad(String movieId)
	{
		return adsMap.containsKey(movieId);
	}
	
	/**
	 * Throws an index error while currentMovie is still -1, so it is only valid after
	 * changeCurrentMovie.
	 */
	public String current() {
		return movieIds[currentMovie];
	}
	
	/**
	 * Null when no stack has been stored for the current id yet.
	 */
	public SparseArray<AdvertisementsModel> currentAdsList()
	{
		return adsMap.get(current());
	}

	/**
	 * Keeps modelId in step with the index, since startCurrent, the ads request and adsRunnable
	 * all read modelId. Calling with the current index does nothing, not even the loader cleanup.
	 */
	public void changeCurrentMovie(int index) {
		if (currentMovie == index)
			return;

		currentMovie = index;
		// Drops any loader registered under ID 3445 so it does not stay bound to the previous
		// movie.
		if (getSupportLoaderManager().getLoader(3445) != null) {
			getSupportLoaderManager().destroyLoader(3445);
		}

		modelId = current();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, and here the content view is
		// also set before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_player);

		super.onCreate(savedInstanceState);

		try {
			if (getActionBar() != null)
				getActionBar().hide();
		} catch (Exception e) {
		}

		// stop any music if running
		Intent i = new Intent(this, MusicService.class);
		// Sends the stop action to MusicService so background music does not play over the video.
		i.setAction(MusicService.ACTION_STOP);
		startService(i);

		// The id list and start index come from the launching intent; the index defaults to 0.
		movieIds = getIntent().getExtras().getStringArray("de.briredex.ife.keys.extra.navigation.ids");
		int startIndex = getIntent().getExtras().getInt("de.briredex.ife.keys.extra.current.index", 0);
		if (movieIds != null) {
			for (String id : movieIds) {
				L.d(TAG, "current movies in favorites - id["+id+"] ");
			}
		}
		// An empty or missing list leaves nothing to play, so the activity closes before any index
		// is set.
		if (movieIds == null || movieIds.length <= 0) {
			L.w(TAG, "activity[" + getClass().getSimpleName() + "] started without movie list.");
			finish();
			return;
		}
		changeCurrentMovie(startIndex);
		startCurrent();
	}
	
	/**
	 * Prepares the ads for the current id. If its data model is cached, loaded and a content item,
	 * the ads link is requested; the resulting stack is stored in adsMap and adsRunnable is
	 * posted. If the id has no cached model, the next index is tried, so uncached ids are skipped.
	 * Any other case, including a cached model that is not a loaded content item, logs and
	 * finishes the activity.
	 */
	private void startCurrent() {
		if (FE.doesDataModelCacheHasModel(current())) {
			if (getModel() != null && getModel().isContentItem() && getModel().isLoaded()) {
				L.i("Lets post a runnable for ads and restart loader");
				String adsUrl = getModel().getHrefByRelAndTitle("ads", "Advertisements");
				L.i("Advertisement url = "+adsUrl);
				
				if(!TextUtils.isEmpty(adsUrl)){
					// The response string is treated as the id of the movie the request was made
					// for.
					AdsLinkedRequest adsLinkRequest = new AdsLinkedRequest(adsUrl,  modelId,
						new Response.Listener<String>() {
	
							@Override
							public void onResponse(String movieId) {
								L.i("Ads request finished loading.");
								
								// A response for a movie the user has already moved away from is
								// only logged; nothing is stored or posted for it.
								if(movieId.equalsIgnoreCase(current()))
								{
									adsMap.put(movieId, generateAdStack(movieId));
									handler.post(adsRunnable);
								}
								else
								{
									L.e(TAG, "current movie id["+current()+"] not equals to result id["+movieId+"]");
								}
							}
						},
						new Response.ErrorListener() {
	
							@Override
							public void onErrorResponse(VolleyError fault) {
								L.e("error while loading ads for id[" + modelId + "]: "
										+ fault.getMessage());
								// without its ads the movie plays as one with no ads link
								adsMap.put(modelId, generateAdStack(modelId));
								handler.post(adsRunnable);
							}
						});
					FE.addRequestToQueueWithTag(FE.getApplicationQueue(), adsLinkRequest, true);
					
				}
				else
				{
					// No ads link: the stack is built from whatever FE.getAdsForId already holds,
					// which may be empty, and playback starts.
					adsMap.put(modelId, generateAdStack(modelId));
					handler.post(adsRunnable);
				}
				return;
			}
		} else if (currentMovie + 1 < movieIds.length) {
			L.d(TAG, "current movie index[" +currentMovie +"] and id["+current()+"]");
			// changeCurrentMovie moves the index itself, so modelId follows the new id.
			changeCurrentMovie(currentMovie + 1);
			L.d(TAG, "next movie index[" +currentMovie +"] and id["+current()+"]");
			startCurrent();
			return;
		}
		// Reached when no later id has a cached model, or the cached model is not a loaded content
		// item.
		L.e(TAG, "no DataModel for id: " + getIntent().getExtras().getString("de.briredex.ife.keys.extra.navigation.id"));
		finish();
	}


	/**
	 * Remembers whether the advertisement, rather than the movie, was detached for a forced video,
	 * so handleForcedVideo reattaches the right one.
	 */
	private boolean didAdvertisementPlayedBeforeVPA = false;
	/**
	 * Set when an AVoD change arrives during a forced video or public announcement;
	 * checkIfAvodDialogShouldBeShown replays it later.
	 */
	private boolean shouldShowAvodDialog = false;
	/**
	 * Key of the last ad started; keys above it count as unplayed on early exit. Integer.MIN_VALUE
	 * means none started, so every ad in the stack qualifies.
	 */
	private int lastPlayedAd = Integer.MIN_VALUE;

	// Waits until the ads of the current movie are loaded, then starts the preroll or the movie itself
	private Runnable adsRunnable = new Runnable() {

		@Override
		public void run() {
			// Polls every 750 ms until the ads response for modelId has been stored; a failed
			// load stores an empty stack.
			if (adsDidLoad(modelId)) {
				L.i("Ads runnable knows that ads are loaded");
				// Resets the stored playback position of the current movie to 0 before either the
				// preroll or the movie is shown.
				FE.getVideoStateModelForId(current()).videoPosition = 0L;
				// hasPreRolls was set by generateAdStack for this movie; without a preroll the
				// movie fragment is shown directly.
				if (hasPreRolls) {
					addOrAttachAdvertisementFragment(PREROLL_ADVERTISEMENT_MAP_KEY);
				} else {
					L.i("Ads runnable and video has no prerolls");
					addOrAttachVideoFragment();
				}
			} else {
				handler.postDelayed(adsRunnable, 750);
			}
		}
	};
	
	/**
	 * Shows the movie for the current id in the movie slot. There are three cases: with no player
	 * there a new one is added; a player for another id is replaced; the player for this id, left
	 * detached while an ad played, is reattached. The advertisement slot is detached in each case.
	 */
	private void addOrAttachVideoFragment() {
		L.i(TAG, "addOrAttachVideoFragment with id[" + current() + "] called");
		Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
		if (!(fragment instanceof SingleVideoFragment)) {
			SingleVideoFragment playerFragment;
			// A single-movie list uses the plain instance; otherwise the two booleans tell the
			// fragment whether this is the first and the last movie, e.g. index 0 of 3 gives true,
			// false.
			if (movieIds.length == 1)
				playerFragment = SingleVideoFragment.instance(modelId);
			else
				playerFragment = SingleVideoFragment.instance(modelId, currentMovie == 0 ? true : false, currentMovie == movieIds.length - 1 ? true : false);
			
			L.i(TAG, "addOrAttachVideoFragment with id[" + current() + "] and no fragment found so far");

			// Playback time is only reported back when the movie has midrolls, since
			// onDurationChanged only acts on them.
			if(hasMidRolls)
			{
				playerFragment.setVideoDurationListener(this);
			}
			
			detachAdvertisementFragment();
			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).add(fragmentId, playerFragment).commitAllowingStateLoss();
		} else if (!((SingleVideoFragment) fragment).getDataModelId().equalsIgnoreCase(current())) {
			L.i(TAG, "addOrAttachVideoFragment with id[" + current() + "] replace");

			SingleVideoFragment playerFragment = SingleVideoFragment.instance(modelId, currentMovie == 0 ? true : false, currentMovie == movieIds.length - 1 ? true : false);

			if(hasMidRolls)
			{
				playerFragment.setVideoDurationListener(this);
			}
			
			detachAdvertisementFragment();
			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).replace(fragmentId, playerFragment).commitAllowingStateLoss();
		} else {
			// Returning to a movie after a midroll: the existing player is reattached and -2000 is
			// stored under its rewind argument.
			L.i(TAG, "addOrAttachVideoFragment with id[" + current() + "] and fragment already present");

			detachAdvertisementFragment();
			attachVideoFragment();
			
			((SingleVideoFragment) fragment).getArguments().putInt("VideoFragment.key.rewind.backward", - 2000);
		}
	}
	
	
	
	/**
	 * Plays the ad stored under adPoint for the current movie: -1 for the preroll, a second for a
	 * midroll, Integer.MAX_VALUE for the postroll. A missing key does nothing, which is the usual
	 * case for onDurationChanged calls between midroll seconds. Before playback the movie slot is
	 * detached, or removed for the postroll since the movie has ended.
	 */
	private void addOrAttachAdvertisementFragment(int adPoint) {
		if(hasRolls)
		{
			Fragment advertisementFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
			AdvertisementsModel ads = currentAdsList().get(adPoint);
			if (ads != null) {
				// hasJustBeenPlaying stops the same ad starting twice, for example when
				// onDurationChanged reports the same second several times; generateAdStack clears
				// it when a stack is built.
				if(ads.hasJustBeenPlaying)
				{
					L.i(TAG, "Advertisement has just been playing");
					// Preroll and midrolls stay marked as played; only the postroll is cleared for a later call.
					if(adPoint == POSTROLL_ADVERTISEMENT_MAP_KEY)
					{
						ads.hasJustBeenPlaying = false;
					}
					return;
				}
				else
				{
					L.i(TAG, "Advertisement has not been played yet");
					ads.hasJustBeenPlaying = true;
				}

				if(adPoint == POSTROLL_ADVERTISEMENT_MAP_KEY)
				{
					removeFragment(fragmentId);
				}
				
				// Recorded before playback so onBackPressed can uncount every ad with a higher
				// key.
				lastPlayedAd = adPoint;
								
				L.i(TAG, "VideoAdvertisement. We have video to play. Lets play.");
				detachVideoFragment();
				
				
				SingleVideoFragment advertisementPlayerFragment;
				// The advertisement slot keeps one player: it is created the first time and
				// afterwards reattached and pointed at the new ad URL.
				if (!(advertisementFragment instanceof SingleVideoFragment)) {
					advertisementPlayerFragment = SingleVideoFragment.instance(ads.videoItemUrl, EnumVideoFragmentType.ADVERTISEMENT, false, ads.skippable);
					getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).add(R.id.advertisement_video_fragment, advertisementPlayerFragment).commitAllowingStateLoss();
				} else {
					attachAdvertisementFragment();
					advertisementPlayerFragment  = (SingleVideoFragment) advertisementFragment;
					advertisementPlayerFragment.updateVideo(ads.videoItemUrl, ads.skippable);
				}
				
				// A skippable postroll marks its player with shouldExit, so onBackPressed closes
				// the activity from it instead of returning to the ended movie.
				if(adPoint == POSTROLL_ADVERTISEMENT_MAP_KEY)
				{
					if(ads.skippable)
					{
						advertisementPlayerFragment.shouldExit = true;
					}
				}
			}
		}
	}

	@Override
	@TargetApi(17)
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		L.i("OnConfigurationChange called from favor");
		Configuration config = getResources().getConfiguration();
		if (FE.mSelectedLanguage != null
				&& !config.locale.toString().equalsIgnoreCase(FE.mSelectedLanguage.guiLanguage.replace("-", "_"))) {
			String[] languageParts = FE.mSelectedLanguage.guiLanguage.split("-");
			Locale locale = languageParts.length > 1 ? new Locale(languageParts[0], languageParts[1]) : new Locale(languageParts[0]);
			Locale.setDefault(locale);
			config.locale = locale;
		}
		// Layout direction follows the locale only from API 17, where
		// Configuration.setLayoutDirection exists; FE keeps the result.
		if (UIUtils.hasJellyBeanMR1()) {
			config.setLayoutDirection(config.locale);
			FE.setDirection(config.getLayoutDirection());
		}
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/**
	 * Detach Advertisement Fragment.
	 */
	private void detachAdvertisementFragment() {
		detachFragment(R.id.advertisement_video_fragment);
	}

	/**
	 * Attach Advertisement Fragment.
	 */
	private void attachAdvertisementFragment() {
		attachFragment(R.id.advertisement_video_fragment);
	}

	/**
	 * Attach Video Fragment.
	 */
	private void attachVideoFragment() {
		attachFragment(fragmentId);
	}

	/**
	 * Detach Video Fragment.
	 */
	private void detachVideoFragment() {
		detachFragment(fragmentId);
	}

	/**
	 * Only a visible SingleVideoFragment is detached, so an empty slot or an already detached
	 * player is left as is.
	 */
	private void detachFragment(int resourceid) {
		Fragment fragmentToProcess = getSupportFragmentManager().findFragmentById(resourceid);

		if ((fragmentToProcess instanceof SingleVideoFragment) && fragmentToProcess.isVisible()) {
			getSupportFragmentManager().beginTransaction().detach(fragmentToProcess).commit();
		}
	}

	/**
	 * Mirror of detachFragment: only a detached SingleVideoFragment is reattached.
	 */
	private void attachFragment(int resourceid) {
		Fragment fragmentToProcess = getSupportFragmentManager().findFragmentById(resourceid);

		if ((fragmentToProcess instanceof SingleVideoFragment) && fragmentToProcess.isDetached()) {
			getSupportFragmentManager().beginTransaction().attach(fragmentToProcess).commit();
		}
	}

	/**
	 * Remove fragment from activity.
	 */
	private void removeFragment(int resourceid) {
		Fragment fragmentToProcess = getSupportFragmentManager().findFragmentById(resourceid);

		// Unlike detach and attach, this removes any fragment found in the slot, whatever its
		// type.
		if (fragmentToProcess != null) {
			getSupportFragmentManager().beginTransaction().remove(fragmentToProcess).commit();
		}
	}

	/**
	 * Generates stack of "wannabe" advertisement models. Each advertisement is identified by model's title and id.
	 * 
	 * @return SparseArray, containing advertisements model objects, mapped to positions in time, per video.
	 */
	private SparseArray<AdvertisementsModel> generateAdStack(String movieId) {
		// Ads from FE.getAdsForId are split by type, one ad per type (one per insert point for
		// midrolls) is chosen by findLeastPlayedAd, and each is stored under its key. With no ads
		// the array stays empty and the flags are left untouched.
		L.i("generateAdStack("+movieId+") called");

		SparseArray<AdvertisementsModel> videoAds = new SparseArray<AdvertisementsModel>();
		List<AdvertisementsModel> allVideoAds = FE.getAdsForId(movieId);
		if (allVideoAds != null && allVideoAds.size() > 0) {
			L.i("Video has " + allVideoAds.size() + " ads");
			List<AdvertisementsModel> preRolls = new ArrayList<AdvertisementsModel>();
			List<AdvertisementsModel> postRolls = new ArrayList<AdvertisementsModel>();
			Map<Long, List<AdvertisementsModel>> midRolls = new HashMap<Long, List<AdvertisementsModel>>();
			List<AdvertisementsModel> selectedRolls = new ArrayList<AdvertisementsModel>();

			// separate ads into several lists per advertisement type
			for (int i = 0; i < allVideoAds.size(); i++) {
				AdvertisementsModel ad = allVideoAds.get(i);
				// Cleared so every ad in a new stack can be played again.
				ad.hasJustBeenPlaying = false;
				if (ad.type == AdvertisementsModel.AdvertisementType.PREROLL) {
					preRolls.add(ad);
				} else if (ad.type == AdvertisementsModel.AdvertisementType.MIDROLL) {
					// Midrolls are grouped by insertPosition, so several candidates for the same
					// point compete for one slot.
					if (midRolls.get(ad.insertPosition) == null) {
						midRolls.put(ad.insertPosition, new ArrayList<AdvertisementsModel>());
					}
					midRolls.get(ad.insertPosition).add(ad);
				} else if (ad.type == AdvertisementsModel.AdvertisementType.POSTROLL) {
					postRolls.add(ad);
				}
			}

			// Lets handle post rolls

			if (postRolls.size() > 0) {
				hasPostRolls = true;
				// Choosing an ad also counts it as played in FE, before it has actually run.
				videoAds.put(POSTROLL_ADVERTISEMENT_MAP_KEY, findLeastPlayedAd(postRolls));
				postRolls.clear();
			}

			// Lets handle Mid rolls
			if (midRolls.size() > 0) {
				hasMidRolls = true;
				for (long point : midRolls.keySet()) {
					selectedRolls.add(findLeastPlayedAd(midRolls.get(point)));
				}
				// The order matters only when two insert points fall in the same second, where the
				// later put into the SparseArray wins.
				Collections.reverse(selectedRolls);
				for (AdvertisementsModel ad : selectedRolls) {
					// insertPosition / 1000 is integer division before Math.ceil, so an insert at
					// 90500 ms lands on key 90, the same value onDurationChanged computes for
					// 90500 ms.
					videoAds.put((int) Math.ceil(ad.insertPosition / 1000), ad);
				}
				midRolls.clear();
				selectedRolls.clear();
			}

			// lets handle pre rolls
			if (preRolls.size() > 0) {
				hasPreRolls = true;
				videoAds.put(PREROLL_ADVERTISEMENT_MAP_KEY, findLeastPlayedAd(preRolls));
				preRolls.clear();
			}

			for (int i = 0; i < videoAds.size(); i++) {
				AdvertisementsModel ad = videoAds.valueAt(i);
				L.d(TAG, "ads collection key["+i+"] / value[{title:" + ad.title +"},{id:"+ad.videoItemUrl+"},{point:"+ad.insertPosition+"}]");
			}
			// True if any of the three type flags is set.
			hasRolls = hasPostRolls || hasMidRolls || hasPreRolls? true : false;

			L.i("VideoAdvertisement. Video has advertisements. Total amount: " + videoAds.size() + " Has prerolls: " + hasPreRolls + "; midRolls: "
					+ hasMidRolls + "; postRolls: " + hasPostRolls);
		}
		return videoAds;
	}

	/**
	 * Picks the ad with the lowest play count in FE and increments that count. Only a strictly
	 * lower count replaces the pick, so after the shuffle ties go to a random candidate. The scan
	 * stops once a count of 0 is found, since none can be lower. Callers only pass non-empty
	 * lists. Example: counts [2, 0, 1] give minIndex 1, returned at the start of the next pass.
	 */
	private AdvertisementsModel findLeastPlayedAd(List<AdvertisementsModel> sourceAdsList) {
		L.i("findLeastPlayedAd. Source list size is: " + sourceAdsList.size());
		// Shuffles the caller's list in place.
		Collections.shuffle(sourceAdsList);
		int minValue = Integer.MAX_VALUE;
		int minIndex = -1;
		for (int i = 0; i < sourceAdsList.size(); i++) {
			if (minValue == 0) {
				FE.adPlaybackCountIncreaseForId(sourceAdsList.get(minIndex).videoItemUrl);
				return sourceAdsList.get(minIndex);
			}
			AdvertisementsModel ad = sourceAdsList.get(i);
			L.i("findLeastPlayedAd. Video title is: " + ad.title);
			L.i("findLeastPlayedAd. minValue[" + minValue + "] vs MinVideo play count[" + FE.getPlayedCountForId(ad.videoItemUrl) + "]");
			if (FE.getPlayedCountForId(ad.videoItemUrl) < minValue) {
				minValue = FE.getPlayedCountForId(ad.videoItemUrl);
				minIndex = i;
			}
		}
		FE.adPlaybackCountIncreaseForId(sourceAdsList.get(minIndex).videoItemUrl);
		return sourceAdsList.get(minIndex);
	}


	

	@Override
	protected void onResume() {
		super.onResume();

		// The headset message is shown once per activity instance; onDestroy clears the flag.
		if (FE.noisy()) {
			if (!FE.hasSeenNoisyMessage) {
				showNoisyMessageDialog(Helper.getLanguageResource(FavoritesVideoPlayerActivity.this, R.string.headset_unplugged, "headset.unplugged"));
				FE.hasSeenNoisyMessage = true;
			}
		}
		
		// Brings the movie player in line with the public announcement state, which may have
		// changed while the activity was paused.
		Fragment videoFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		if (videoFragment instanceof SingleVideoFragment) {
			if (FE.PublicAnnouncementInProgress )
				((SingleVideoFragment) videoFragment).PA_ON();
			else
				((SingleVideoFragment) videoFragment).PA_OFF();		
		}	
	}

	@Override
	protected void onDestroy() {
		FE.hasSeenNoisyMessage = false;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored during a public announcement, while AVoD is off, or during a forced
		// video.
		if (FE.PublicAnnouncementInProgress) {}
		else if (!FE.AVoD_ON) {}
		else if (FE.ForcedVideoPlaybackInProgress) {}
		else {
			SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
			if (videoFragment != null && videoFragment.isVisible()) {
				// shouldExit on the player means back leaves the activity: both slots are removed,
				// unplayed ads uncounted and the activity closed. Otherwise the player handles
				// back itself.
				if (videoFragment.shouldExit) {
					removeFragment(fragmentId);
					removeFragment(R.id.advertisement_video_fragment);
					L.d(TAG, "lastPlayedAd["+lastPlayedAd+"]");
					if(hasRolls)
					{
						AdvertisementsModel notPlayedAd;
						for(int i=0; currentAdsList() != null && i < currentAdsList().size(); i++)
						{
							// Only ads with a key above the last one started are uncounted. Their
							// play counts were already incremented when the stack was built in
							// findLeastPlayedAd, and undoing that keeps the least-played rotation
							// accurate when the user exits early.
							if(!(currentAdsList().keyAt(i) > lastPlayedAd))
							{
								continue;
							}
							else
							{
								notPlayedAd = currentAdsList().valueAt(i);
								if(notPlayedAd == null)
								{
									continue;
								}
								else
								{
									L.d(TAG, "decrease count for ads that is not played. id["+notPlayedAd.videoItemUrl+"]");
									FE.adPlaybackCountDecreaseForId(notPlayedAd.videoItemUrl);
								}
							}
						}
					}
					
					super.onBackPressed();
				} else {
					videoFragment.onBackPressed();
				}
			} else {
				// With no visible movie, a visible advertisement player gets the same exit
				// handling; an ad that does not exit only forwards back when its skip button
				// argument is set.
				SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
				if (advertisementFragment != null && advertisementFragment.isVisible()) {
					if (advertisementFragment.shouldExit) {
						removeFragment(fragmentId);
						removeFragment(R.id.advertisement_video_fragment);
						L.d(TAG, "lastPlayedAd["+lastPlayedAd+"]");
						if(hasRolls)
						{
							AdvertisementsModel notPlayedAd;
							for(int i=0; currentAdsList() != null && i < currentAdsList().size(); i++)
							{
								// Same uncounting as above; e.g. keys -1, 300 and MAX with
								// lastPlayedAd 300 decrement only the postroll.
								if(!(currentAdsList().keyAt(i) > lastPlayedAd))
								{
									continue;
								}
								else
								{
									notPlayedAd = currentAdsList().valueAt(i);
									if(notPlayedAd == null)
									{
										continue;
									}
									else
									{
										L.d(TAG, "decrease count for ads that is not played. id["+notPlayedAd.videoItemUrl+"]");
										FE.adPlaybackCountDecreaseForId(notPlayedAd.videoItemUrl);
									}
								}
							}
						}
						super.onBackPressed();
					} else {
						if (advertisementFragment.getArguments().getBoolean("VideoFragment.show.skip.button")) {
							advertisementFragment.onBackPressed();
						}
					}
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	@Override
	protected void handleForcedVideo() {
		// Swaps a forced video in or out according to FE.ForcedVideoPlaybackInProgress. On start
		// the visible advertisement or movie is told and detached, and the forced slot gets a new
		// or updated player. On end the forced player is removed, and the player detached earlier
		// is told and reattached.
		Fragment forcedFragment = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);

		if (FE.ForcedVideoPlaybackInProgress) {
			if (advertisementFragment != null && advertisementFragment.isVisible()) {
				// The ad is checked first, so an ad on screen is the one interrupted.
				didAdvertisementPlayedBeforeVPA = true;
				advertisementFragment.ForcedVideo_ON();
				detachAdvertisementFragment();
			} else if (videoFragment != null && videoFragment.isVisible()) {
				didAdvertisementPlayedBeforeVPA = false;
				videoFragment.ForcedVideo_ON();
				detachVideoFragment();
			}

			if (forcedFragment != null) {
				((SingleVideoFragment) forcedFragment).updateVideo(FE.ForcedVideoItemId);
			} else {
				SingleVideoFragment forcedVideoFragment = SingleVideoFragment.instance(FE.ForcedVideoItemId, EnumVideoFragmentType.FORCED_VIDEO, false);
				getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.forced_video_fragment, forcedVideoFragment)
						.commit();
			}
		} else {
			if (forcedFragment != null) {
				getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(forcedFragment).commit();
			}

			// If the advertisement was not the one interrupted, the movie player is restored.
			if (advertisementFragment != null && didAdvertisementPlayedBeforeVPA) {
				didAdvertisementPlayedBeforeVPA = false;
				advertisementFragment.ForcedVideo_OFF();
				attachAdvertisementFragment();
			} else if (videoFragment != null) {
				videoFragment.ForcedVideo_OFF();
				attachVideoFragment();
			}
		}
	}

	/**
	 * Replays an AVoD change deferred by AVOD_ON or AVOD_OFF; the flag is cleared first so it runs
	 * once.
	 */
	public void checkIfAvodDialogShouldBeShown() {
		if (shouldShowAvodDialog) {
			L.i("Avod was changed. Lets make proper calls.");
			shouldShowAvodDialog = false;
			if (FE.AVoD_ON)
				AVOD_ON();
			else
				AVOD_OFF();
		}
	}
	
	@Override
	public void onVideoFinished(String modelId, int fragmentId) {
		// Advertisement finished: after the final movie it was the postroll, so the player is
		// marked to exit and back closes the activity; otherwise the movie is shown or resumed.
		if (fragmentId == R.id.advertisement_video_fragment) {
			L.i("VideoAdvertisement. Advertisement finished");

			if (videoFinished) {
				SingleVideoFragment finishedAdFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
				if (finishedAdFragment != null) {
					finishedAdFragment.shouldExit = true;
				}
				onBackPressed();
			} else {
				addOrAttachVideoFragment();
			}
		} else if (fragmentId == this.fragmentId) {
			// Last movie: the result is set and the postroll plays if there is one. An earlier
			// movie is removed and, after 500 ms, the next index is prepared with cleared ad
			// flags.
			if (currentMovie == movieIds.length - 1) {
				L.i("VideoAdvertisement. Video finished");
				setResult(RESULT_OK, new Intent("de.briredex.ife.keys.extra.video.finished"));
				videoFinished = true;
				if (hasPostRolls)
					addOrAttachAdvertisementFragment(POSTROLL_ADVERTISEMENT_MAP_KEY);
				else
					onBackPressed();
			} else {
				removeFragment(this.fragmentId);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						hasMidRolls = hasPreRolls = hasPostRolls = false;
						changeCurrentMovie(currentMovie + 1);
						startCurrent();
						
					}
				}, 500);
			}
		} else if (fragmentId == R.id.forced_video_fragment) {
			// The shared forced state is cleared first so handleForcedVideo takes its restore
			// branch.
			FE.ForcedVideoPlaybackInProgress = false;
			FE.ForcedVideoItemId = null;
			FE.ForcedVideoReceiveTimestamp=-1;
			handleForcedVideo();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Routes a positive answer to the visible player, movie first. For an AVoD-on dialog the
		// movie player receives it even when not visible; an AVoD-off answer goes to the main
		// navigation and closes the activity.
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		if (dialog instanceof ExitPlayerDialog) {
			if (videoFragment != null && videoFragment.isVisible()) {
				videoFragment.onDialogPositiveClick(dialog);
			} else if (advertisementFragment != null && advertisementFragment.isVisible()) {
				advertisementFragment.onDialogPositiveClick(dialog);
			}
		} else if (dialog instanceof AvodDialog) {
			super.onDialogPositiveClick(dialog);
			FE.AvodChangeReceiveTimestamp = -1;

			if (((AvodDialog) dialog).isAvodOnAlert()) {
				if (videoFragment != null) {
					videoFragment.onDialogPositiveClick(dialog);
				} else if (advertisementFragment != null && advertisementFragment.isVisible()) {
					advertisementFragment.onDialogPositiveClick(dialog);
				}
			} else {
				goToMainNavigation();
				finish();
			}
		} else if (dialog instanceof TextMessageDialog) {
			super.onDialogPositiveClick(dialog);
			// Text and shop answers reach the player only once no other dialog is still presented.
			if (presentedDialogsCount() == 0) {
				if (videoFragment != null && videoFragment.isVisible()) {
					videoFragment.onDialogPositiveClick(dialog);
				} else if (advertisementFragment != null && advertisementFragment.isVisible()) {
					advertisementFragment.onDialogPositiveClick(dialog);
				}
			}
		} else if (dialog instanceof ShopDialog) {
			super.onDialogPositiveClick(dialog);
			if (presentedDialogsCount() == 0) {
				if (videoFragment != null && videoFragment.isVisible()) {
					videoFragment.onDialogPositiveClick(dialog);
				} else if (advertisementFragment != null && advertisementFragment.isVisible()) {
					advertisementFragment.onDialogPositiveClick(dialog);
				}
			}
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Only exit dialogs are forwarded on a negative answer.
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);

		if (dialog instanceof ExitPlayerDialog) {
			if (videoFragment != null && videoFragment.isVisible()) {
				videoFragment.onDialogNegativeClick(dialog);
			} else if (advertisementFragment != null && advertisementFragment.isVisible()) {
				advertisementFragment.onDialogNegativeClick(dialog);
			}
		}
	}

	@Override
	protected void AVOD_ON() {
		SingleVideoFragment fragmentToProcess = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		// While a forced video is visible or a public announcement runs, the dialog is deferred
		// via shouldShowAvodDialog.
		if ((fragmentToProcess != null && fragmentToProcess.isVisible()) || FE.PublicAnnouncementInProgress) {
			L.i("Forced video in progress. Lets make a not that avod changed");
			shouldShowAvodDialog = true;
		} else {
			showAvodOnDialog();
		}
	}

	@Override
	protected void AVOD_OFF() {
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		SingleVideoFragment forcedFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		// Playback is told about AVoD off at once, advertisement first; only the dialog is
		// deferred during a forced video or announcement.
		if (advertisementFragment != null && advertisementFragment.isVisible()) {
			advertisementFragment.AVOD_OFF();
		} else if (videoFragment != null && videoFragment.isVisible()) {
			videoFragment.AVOD_OFF();
		}
		if ((forcedFragment != null && forcedFragment.isVisible()) || FE.PublicAnnouncementInProgress) {
			L.i("Forced video or PA in progress. Lets make a note that avod changed");
			shouldShowAvodDialog = true;
		} else {
			showAvodOffDialog();
		}
	}

	@Override
	protected void onTextMessageRecieved() {
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		// The visible player is told first, then the base class.
		if (videoFragment != null && videoFragment.isVisible()) {
			videoFragment.onTextMessageRecieved();
		} else if (advertisementFragment != null && advertisementFragment.isVisible()) {
			advertisementFragment.onTextMessageRecieved();
		}
		super.onTextMessageRecieved();
	}

	/**
	 * Settings read by the base class: landscape on phones, volume keys handled here, and the
	 * action bar not hidden during announcements.
	 */
	@Override
	protected boolean shouldHaveOrientationLandscapeOnPhone() {
		return true;
	}

	@Override
	protected boolean shouldOverrideVolumeKeyPressed() {
		return true;
	}

	@Override
	protected boolean shouldHideActionBarOnPA() {
		return false;
	}

	@Override
	protected boolean shouldNotHideActionBar() {
		return false;
	}

	@Override
	protected void PA_ON() {
		L.i("SingleVideoPlayerActivity. PA_ON");
		SingleVideoFragment forcedFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		// Only one player is told, checked in the order forced, advertisement, movie.
		if (forcedFragment != null && forcedFragment.isVisible()) {
			forcedFragment.PA_ON();
		} else if (advertisementFragment != null && advertisementFragment.isVisible()) {
			advertisementFragment.PA_ON();
		} else if (videoFragment != null && videoFragment.isVisible()) {
			videoFragment.PA_ON();
		}
	}

	@Override
	protected void PA_OFF() {
		L.i("SingleVideoPlayerActivity. PA_OFF");
		SingleVideoFragment forcedFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		if (forcedFragment != null && forcedFragment.isVisible()) {
			forcedFragment.PA_OFF();
		} else if (advertisementFragment != null && advertisementFragment.isVisible()) {
			advertisementFragment.PA_OFF();
		} else if (videoFragment != null && videoFragment.isVisible()) {
			videoFragment.PA_OFF();
		}
	}

	@Override
	protected void onVolumeChanged() {
		// Both players are told about volume changes, whether visible or not.
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		if (videoFragment != null)
			videoFragment.onVolumeChanged();
		videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		if (videoFragment != null)
			videoFragment.onVolumeChanged();
	}
	
	@Override
	public void onDurationChanged(int millis) {
		// millis / 1000 is integer division, so 90999 ms gives second 90; for most seconds no ad
		// is stored and addOrAttachAdvertisementFragment returns.
		if(hasMidRolls)
		{
			L.i("VideoAdvertisement. onDurationChanged. Current duration: " + millis + ".");
			addOrAttachAdvertisementFragment((int) Math.ceil(millis / 1000));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void SHOP_OFF() {
		L.i("SingleVideoPlayerActivity. SHOP_OFF");
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		if (advertisementFragment != null && advertisementFragment.isVisible()) {
			advertisementFragment.SHOP_OFF();
		} else if (videoFragment != null && videoFragment.isVisible()) {
			videoFragment.SHOP_OFF();
		}

	}

	@Override
	public void startNextMovie() {
		// Removes the current player; past the last index the activity closes. Otherwise the next
		// index is prepared after 500 ms with the ad type flags cleared, as in onVideoFinished.
		removeFragment(fragmentId);
		if (currentMovie + 1 >= movieIds.length) {
			finish();
			L.i(TAG, "startNextMovie called with no next movie");
			return;
		}
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hasMidRolls = hasPreRolls = hasPostRolls = false;
				changeCurrentMovie(currentMovie + 1);
				startCurrent();
				
			}
		}, 500);
	}

	@Override
	public void startPrevMovie() {
		removeFragment(fragmentId);
		// At index 0 there is no previous movie and nothing is scheduled.
		if (currentMovie < 1) {
			L.i(TAG, "startPrevMovie called with no previous movie");
			return;
		}
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				hasMidRolls = hasPreRolls = hasPostRolls = false;
				changeCurrentMovie(currentMovie - 1);
				startCurrent();
				
			}
		}, 500);
	}

	@Override
	protected void onVolumeEnabled() {
	
		// Pauses background music and enables the volume buttons of the visible player,
		// advertisement first.
		L.i("Headset - enableVolumeButtons is called from favoritesvideoactivity");
 		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
 		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
 		
 		// pause any music if running
 		Intent i = new Intent(this, MusicService.class);
 		i.setAction(MusicService.ACTION_PAUSE);
 		startService(i);
 		
 		
 		if (advertisementFragment != null && advertisementFragment.isVisible()) {
 			advertisementFragment.enableVolumeButtons();
 		} else if (videoFragment != null && videoFragment.isVisible()) {
 			videoFragment.enableVolumeButtons();
 		}
	}

	@Override
	protected void onVolumeDisabled() {
		
		// Disables the volume buttons of the visible player, advertisement first.
		L.i("Headset - disableVolumeButtons is called from favoritesvideoactivity");
		
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
 		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
 		
 		if (advertisementFragment != null && advertisementFragment.isVisible()) {
 			advertisementFragment.disableVolumeButtons();
 		} else if (videoFragment != null && videoFragment.isVisible()) {
 			videoFragment.disableVolumeButtons();
 		}
		
	}
}
