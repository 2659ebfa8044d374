/*
 * Plays one content video full screen and fits advertisements around it: a pre-roll before it,
 * mid-rolls at given seconds and a post-roll after it. For a trailer, onCreate adds the video
 * fragment at once. Otherwise it starts the ads loader and polls every 750 ms until the loader
 * reports completion, then generateAdStack fills adsMap, and either the pre-roll or the main video
 * starts. The main video and the ads each live in their own container and are swapped by attaching
 * and detaching fragments, driven by onDurationChanged and onVideoFinished. Forced videos, public
 * announcements, AVoD switches, messages and dialogs are passed to whichever player fragment is
 * visible.
 */
package de.briredex.ife.bc.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumVideoFragmentType;
import de.briredex.ife.bc.fragment.SingleVideoFragment;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.fragment.dialog.ExitPlayerDialog;
import de.briredex.ife.bc.fragment.dialog.ShopDialog;
import de.briredex.ife.bc.fragment.dialog.TextMessageDialog;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.loaders.AdsLoader;
import de.briredex.ife.bc.loaders.BaseLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.AdvertisementsModel;
import de.briredex.ife.bc.service.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoPlayerActivity extends AbstractBase implements SingleVideoFragment.OnVideoFragmentLifeCycle, SingleVideoFragment.VideoDurationListener {

	private static final String TAG = "VideoPlayerActivity";
	/**
	 * Mid-roll keys are a millisecond position divided by 1000, so for non-negative positions they
	 * never reach these negative keys, and all three kinds of roll can share adsMap.
	 */
	private static final Integer PREROLL_ADVERTISEMENT_MAP_KEY = -1;
	private static final Integer POSTROLL_ADVERTISEMENT_MAP_KEY = -2;
	
	/**
	 * Ads to play, keyed by PREROLL_ADVERTISEMENT_MAP_KEY, POSTROLL_ADVERTISEMENT_MAP_KEY or a
	 * mid-roll's insert second; generateAdStack fills it and the add methods and onDurationChanged
	 * read it.
	 */
	@SuppressLint("UseSparseArrays")
	Map<Integer, AdvertisementsModel> adsMap = new HashMap<Integer, AdvertisementsModel>();
	/**
	 * Set once the main video ends, so that a later ad ending (the post-roll) leaves the player
	 * instead of returning to the video.
	 */
	private boolean videoFinished;
	/**
	 * These flags are only set in generateAdStack; hasMidRolls also decides whether the video
	 * fragment gets a duration listener.
	 */
	private boolean hasRolls;
	private boolean hasPostRolls;
	private boolean hasPreRolls;
	private boolean hasMidRolls;
	/**
	 * Written by the loader callback on the main thread and polled by adsRunnable.
	 */
	private boolean adsLoaded = false;
	/**
	 * Records which container was visible when a forced video took over, so handleForcedVideo can
	 * bring back the ad or the main video.
	 */
	private boolean didAdvertisementPlayedBeforeVPA = false;
	/**
	 * Set when an AVoD change arrives during a forced video or an announcement;
	 * checkIfAvodDialogShouldBeShown replays it later.
	 */
	private boolean shouldShowAvodDialog = false;
	@Override
	@TargetApi(17)
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		L.i("OnConfigurationChange called from SingleVideoActivity");
		
		// The configuration is changed in place and written back at the end, so the GUI language
		// chosen in FE wins over the system locale after rotation and similar changes.
		Configuration conf = getResources().getConfiguration();

		//check if correct locale set
		
		if(FE.mSelectedLanguage != null
		&& !conf.locale.toString().equalsIgnoreCase(FE.mSelectedLanguage.guiLanguage.replace("-", "_"))){
			
			String[] localeParts = FE.mSelectedLanguage.guiLanguage.split("-");
			// A tag with no hyphen gives a locale with the language only, e.g. "de" gives new
			// Locale("de").
			Locale locale = localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale(localeParts[0]);
			Locale.setDefault(locale);
			conf.locale = locale;
			
		}

		// force direction for API 17+
		if (UIUtils.hasJellyBeanMR1()) {
			// The layout direction follows the forced locale, so a right-to-left language also
			// flips the layout; FE keeps the resulting direction for other code.
			conf.setLayoutDirection(conf.locale);
			FE.setDirection(conf.getLayoutDirection());
		}

		getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.video_player);

		super.onCreate(savedInstanceState);

		// Hide the actionbar for fullscreen mode:
		try {
		    // Any exception from hiding the action bar is swallowed so playback still starts.
		    if(getActionBar() != null) {
                getActionBar().hide();
            }

		} catch(Exception e) {}

		// Stop music playback.
		Intent serviceIntent = new Intent(this, MusicService.class);
		serviceIntent.setAction(MusicService.ACTION_STOP);
		startService(serviceIntent);

        // The model must already be in the data model cache, be a content item and be loaded; in
        // every other case the method falls through to the log and finishes the activity.
        if (FE.doesDataModelCacheHasModel(getIntent().getExtras().getString("de.briredex.ife.keys.extra.navigation.id"))) {
            modelId = getIntent().getExtras().getString("de.briredex.ife.keys.extra.navigation.id");
            if (getModel() != null && getModel().isContentItem() && getModel().isLoaded()) {
                // Trailers skip the whole ad pipeline and play at once.
                if (getIntent().getExtras().getBoolean("de.briredex.ife.keys.extra.video.is.trailer", false) == true) {
                    L.i("We will play a Trailer video now");
                    addOrAttachVideoFragment();
                } else {
                    L.i("Lets post a runnable for ads and restart loader");
                    // Polling starts before the load; restartLoader with id 3445 forces a fresh
                    // load rather than reusing a finished one.
                    handler.post(adsRunnable);
                    getSupportLoaderManager().restartLoader(3445, null, adsLoaderCallbaack);
                }
                // Returning here is what keeps the activity open; only the failing paths reach
                // finish.
                return;
            }
        }

        L.e(TAG, "no DataModel for id: " + getIntent().getExtras().getString("de.briredex.ife.keys.extra.navigation.id"));
        finish();
	}

    /**
     * Re-posts itself every 750 ms until adsLoaded is true, then builds the ad stack once and
     * starts the pre-roll if there is one, else the main video.
     */
    private Runnable adsRunnable = new Runnable() {
        @Override
        public void run() {
            if (adsLoaded) {
                L.i("Ads runnable knows that ads are loaded");
                generateAdStack();
                if (hasPreRolls == true) {
                    addOrAttachAdvertisementFragment(PREROLL_ADVERTISEMENT_MAP_KEY);
                } else {
                    addOrAttachVideoFragment();
                }
            } else {
                handler.postDelayed(this, 750);
            }
        }
    };

    private LoaderManager.LoaderCallbacks<String> adsLoaderCallbaack = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            L.i("Ads Loader created.");
            // The loader fetches ads for the same modelId that generateAdStack later reads through
            // FE.getAdsForId.
            return new AdsLoader(getApplicationContext(), modelId);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            L.i("Ads Loader finished loading.");
            L.e(((BaseLoader)loader).exceptionMessage);
            adsLoaded = true;
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    };

	/**
	 * Shows the main video: the first call creates the fragment, and later calls, after a pre-roll
	 * or mid-roll, hide the ad fragment and reattach the existing video fragment.
	 */
	private void addOrAttachVideoFragment() {
        Fragment existing = getSupportFragmentManager().findFragmentById(fragmentId);

		if (!(existing instanceof SingleVideoFragment)) {

			SingleVideoFragment frag = SingleVideoFragment.instance(modelId, EnumVideoFragmentType.VIDEO, getIntent().getExtras().getBoolean("de.briredex.ife.keys.extra.video.is.trailer", false));

			if (hasMidRolls) {
				// Only with mid-rolls does the activity listen to playback time, because
				// onDurationChanged is the only trigger for mid-roll ads.
				frag.setVideoDurationListener(this);
			}
			
			detachAdvertisementFragment();

			// commitAllowingStateLoss lets the add go through even when it runs from the posted
			// runnable after the activity state was saved.
			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).add(fragmentId, frag).commitAllowingStateLoss();
		}
        else {
			detachAdvertisementFragment();
			// On return from an ad, -2 * 1000 = -2000 is stored under the rewind key in the
			// fragment's arguments.
			attachVideoFragment();
			((SingleVideoFragment)existing).getArguments().putInt("VideoFragment.key.rewind.backward", -2 * 1000);
		}
	}
	
	/**
	 * Plays the ad stored under key, if there is one and it is not flagged as just played; calls
	 * without rolls or without an entry for key do nothing.
	 */
	private void addOrAttachAdvertisementFragment(int key){
		if (hasRolls == true) {
			Fragment existing = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
			
			AdvertisementsModel currAdvertisement = adsMap.get(key);
			if (currAdvertisement != null) {
				// The first call plays the ad and sets the flag; further calls for that key, such
				// as more duration ticks inside the same second, leave it set. onDurationChanged
				// clears it once playback reaches the following second, so a later pass through
				// that second can play it again.
				if (currAdvertisement.hasJustBeenPlaying == true) {
					L.i(TAG, "Advertisement has just been playing");
				} else {
					L.i(TAG, "Advertisement has not been played yet");
					currAdvertisement.hasJustBeenPlaying = true;
					// Raising the play count by URL is what findLeastPlayedAd later uses to rotate
					// ads.
					FE.adPlaybackCountIncreaseForId(currAdvertisement.videoItemUrl);
				
					if(key == POSTROLL_ADVERTISEMENT_MAP_KEY){
						// A post-roll comes only after the main video ended, so its fragment is
						// removed instead of detached.
						removeFragment(fragmentId);
					}
					
					L.i(TAG, "VideoAdvertisement. We have video to play. Lets play.");
					detachVideoFragment();
					
					// The first ad creates the fragment in the ad container, non-trailer and with
					// the ad's skippable flag; later ads reuse the detached fragment and only swap
					// its video.
					if (!(existing instanceof SingleVideoFragment)) {
						existing = SingleVideoFragment.instance(currAdvertisement.videoItemUrl, EnumVideoFragmentType.ADVERTISEMENT, Boolean.FALSE, Boolean.valueOf(currAdvertisement.skippable));
						getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).add(R.id.advertisement_video_fragment, existing).commitAllowingStateLoss();
					}else{
                        attachAdvertisementFragment();
                        ((SingleVideoFragment) existing).updateVideo(currAdvertisement.videoItemUrl, currAdvertisement.skippable);
                    }
										
					// A skippable post-roll is marked to exit, so a back press on it leaves the
					// player in onBackPressed.
					if(key == POSTROLL_ADVERTISEMENT_MAP_KEY && currAdvertisement.skippable == true){
						((SingleVideoFragment) existing).shouldExit = true;
					}
				}
			}
		}
	}

	private void detachAdvertisementFragment(){
		detachFragment(R.id.advertisement_video_fragment);
	}
	
	private void attachAdvertisementFragment(){
		attachFragment(R.id.advertisement_video_fragment);
	}
	
	private void attachVideoFragment(){
		attachFragment(fragmentId);
	}
	
	private void detachVideoFragment(){
		detachFragment(fragmentId);
	}
	
	/**
	 * Detaches only a visible SingleVideoFragment, so calling it for an empty or already hidden
	 * container does nothing.
	 */
	private void detachFragment(int fragmentId){
		Fragment existing = getSupportFragmentManager().findFragmentById(fragmentId);
		
		if ((existing instanceof SingleVideoFragment) && existing.isVisible()) {
			getSupportFragmentManager().beginTransaction().detach(existing).commit();
		}
	}
	
	private void attachFragment(int fragmentId){
		Fragment existing = getSupportFragmentManager().findFragmentById(fragmentId);
		
		// Attaches only when detached, so a repeated call does not commit another transaction.
		if ((existing instanceof SingleVideoFragment) && existing.isDetached()) {
			getSupportFragmentManager().beginTransaction().attach(existing).commit();
		}
	}
	
	private void removeFragment(int fragmentId) {
		Fragment existing = getSupportFragmentManager().findFragmentById(fragmentId);
		
		if (existing != null) {
			getSupportFragmentManager().beginTransaction().remove(existing).commit();
		}
	}
	
	/**
	 * Splits the model's ads by type and keeps one ad per pre-roll, per mid-roll position and per
	 * post-roll, each chosen by findLeastPlayedAd.
	 */
	private void generateAdStack() {
        L.i("generateAdStack called");
        List<AdvertisementsModel> modelsList = FE.getAdsForId(modelId);
		
		if (modelsList != null && modelsList.size() > 0) {
            L.i("Video has " + modelsList.size() + " ads");
			List<AdvertisementsModel> preRollsList = new ArrayList<AdvertisementsModel>();
			List<AdvertisementsModel> midRollsSubList = new ArrayList<AdvertisementsModel>();
			Map<Long, List<AdvertisementsModel>> midRollsMap = new HashMap<Long, List<AdvertisementsModel>>();
			List<AdvertisementsModel> postRollsList = new ArrayList<AdvertisementsModel>();
			
			Intent intent = getIntent();

			boolean isVideoPlayingFromMediaSection = intent.getBooleanExtra("de.briredex.ife.keys.extra.video.from.mymedia", false);
			boolean resumePlayback = false;
			// Only for videos started from the media section: a saved position above zero means
			// playback resumes, and pre-rolls are then skipped.
			if(isVideoPlayingFromMediaSection){
				//if currentPlaybackPosition more then zero,
				//then it means, that we playback resumed. so, in this case we should not play preroll at all.
				resumePlayback = FE.getVideoStateModelForId(modelId).videoPosition > 0;
			}
			
												
			for (int i = 0; i < modelsList.size(); i++) {
				AdvertisementsModel adModel = modelsList.get(i);
				
				// Clears the just-played flag on every ad so each can play once more in this
				// session.
				adModel.hasJustBeenPlaying = false;
				
				if (adModel.type == AdvertisementsModel.AdvertisementType.PREROLL && !resumePlayback) {
					preRollsList.add(adModel);
				} else if (adModel.type == AdvertisementsModel.AdvertisementType.MIDROLL) {
					// Mid-rolls are grouped by their exact insert position; one ad is later picked
					// from each group.
					if (midRollsMap.get(adModel.insertPosition) == null) {
						midRollsMap.put(adModel.insertPosition, new ArrayList<AdvertisementsModel>());
					}
					
					midRollsMap.get(adModel.insertPosition).add(adModel);
				} else if (adModel.type == AdvertisementsModel.AdvertisementType.POSTROLL) {
					postRollsList.add(adModel);
				}
		}

			if (postRollsList.size() > 0) {
				hasPostRolls = true;
				adsMap.put(POSTROLL_ADVERTISEMENT_MAP_KEY, findLeastPlayedAd(postRollsList));
				postRollsList.clear();
			}
			
			if (midRollsMap.size() > 0) {
				hasMidRolls = true;
				
				for (Long key : midRollsMap.keySet()) {
					// Each group is non-empty, since a list is only created when an ad is added to
					// it, so findLeastPlayedAd always has a candidate.
					midRollsSubList.add(findLeastPlayedAd(midRollsMap.get(key)));
				}
				
			// If two positions fall into the same second, for example 45200 and 45800 both giving
			// key 45, the ad put last wins; reversing the list changes which one that is.
			Collections.reverse(midRollsSubList);
			
			for (AdvertisementsModel ads : midRollsSubList) {
				// The division by 1000 truncates before Math.ceil sees it, so an insert position
				// of 45500 ms is stored under key 45.
				adsMap.put((int) Math.ceil(ads.insertPosition / 1000), ads);
			}
			
			midRollsMap.clear();
			midRollsSubList.clear();
		}
			
			if (preRollsList.size() > 0) {
				hasPreRolls = true;
				adsMap.put(PREROLL_ADVERTISEMENT_MAP_KEY, findLeastPlayedAd(preRollsList));
				preRollsList.clear();
			}
			
			// hasRolls lets addOrAttachAdvertisementFragment ignore all calls when no ad of any
			// kind exists.
			hasRolls = hasPostRolls || hasMidRolls || hasPreRolls;
			
			L.i("VideoAdvertisement. Video has advertisements. Total amount: " + adsMap.size() + " Has prerolls: " + hasPreRolls + "; midRolls: " + hasMidRolls + "; postRolls: " + hasPostRolls);
		}
	}
	
	/**
	 * Finds least played ad in the passed list
	 * 
	 * @param modelsList list to be scanned
	 * @return advertisement model contain name and link of the least played advertisement
	 */
	private AdvertisementsModel findLeastPlayedAd(List<AdvertisementsModel> modelsList) {
		L.i("findLeastPlayedAd. Source list size is: " + modelsList.size());

		AdvertisementsModel resultModel;
		// Shuffling the caller's list in place breaks ties at random: the strict less-than below
		// keeps the first minimum, e.g. counts [2, 0, 0] pick whichever 0 the shuffle put first.
		Collections.shuffle(modelsList);
		
		int minPlaybackCount = Integer.MAX_VALUE;
		int minIndex = -1;
		
		for (int i = 0; i < modelsList.size(); i++) {
			L.i("findLeastPlayedAd. Video title is: " + modelsList.get(i).title);
			L.i("findLeastPlayedAd. MinVideo play count is: " + minPlaybackCount);
			
			AdvertisementsModel adModel = modelsList.get(i);

			if (FE.getPlayedCountForId(adModel.videoItemUrl) < minPlaybackCount) {
				minPlaybackCount = FE.getPlayedCountForId(adModel.videoItemUrl);
				minIndex = i;
			}
		}
		
		// All callers pass non-empty lists; an empty list would leave minIndex at -1, and get(-1)
		// would throw.
		resultModel = modelsList.get(minIndex);
		
		return resultModel;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// On return to the activity, the main video fragment is told the current announcement
		// state, which may have changed while it was in the background.
		Fragment videoFragment = getSupportFragmentManager().findFragmentById(
				fragmentId);

		if(videoFragment instanceof SingleVideoFragment){

			if(FE.PublicAnnouncementInProgress){
				((SingleVideoFragment) videoFragment).PA_ON();
			}else{
				((SingleVideoFragment) videoFragment).PA_OFF();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored during an announcement, while a forced video plays, or when AVoD is off.
		if (!FE.PublicAnnouncementInProgress
				&& FE.AVoD_ON && !FE.ForcedVideoPlaybackInProgress) {
			Fragment videoFragment = getSupportFragmentManager().findFragmentById(fragmentId);
			
			if(videoFragment != null && videoFragment.isVisible()){
				// A visible main video whose fragment is marked to exit closes the player and
				// drops both fragments; otherwise the fragment handles back itself.
				if (((SingleVideoFragment) videoFragment).shouldExit) {
					removeFragment(fragmentId);
					removeFragment(R.id.advertisement_video_fragment);
					super.onBackPressed();
				}else{
					((SingleVideoFragment) videoFragment).onBackPressed();
				}
			}else{
				videoFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
				if(videoFragment != null && videoFragment.isVisible()){
					if (((SingleVideoFragment) videoFragment).shouldExit) {
						removeFragment(fragmentId);
						removeFragment(R.id.advertisement_video_fragment);
						super.onBackPressed();
					}else{
						// For an ad not marked to exit, back is only passed on when the ad's
						// arguments enable the skip button, so a non-skippable ad swallows it.
						if(((SingleVideoFragment) videoFragment).getArguments().getBoolean("VideoFragment.show.skip.button") == true){
							((SingleVideoFragment) videoFragment).onBackPressed();
						}
					}
				}else{
					// With neither player visible, the default back handling runs.
					super.onBackPressed();
				}
			}
		}
	}
	
	@Override
	protected void handleForcedVideo() {
		
		Fragment existing = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		
		Fragment advertisementFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		Fragment videoFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		
		if(FE.ForcedVideoPlaybackInProgress){
			
			if(advertisementFragment != null && advertisementFragment.isVisible()){
				didAdvertisementPlayedBeforeVPA = true;
				((SingleVideoFragment) advertisementFragment).ForcedVideo_ON();
				detachAdvertisementFragment();
			}else if(videoFragment != null && videoFragment.isVisible()){
				didAdvertisementPlayedBeforeVPA = false;
				((SingleVideoFragment) videoFragment).ForcedVideo_ON();
				detachVideoFragment();
			}
			
			if (existing != null) {
				((SingleVideoFragment) existing).updateVideo(FE.ForcedVideoItemId);
			} else {

				SingleVideoFragment forcedVideoFragment = SingleVideoFragment.instance(FE.ForcedVideoItemId, EnumVideoFragmentType.FORCED_VIDEO, false);

					getSupportFragmentManager().beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.add(R.id.forced_video_fragment, forcedVideoFragment).commit();
			}
		}else{
			if(existing != null){
				getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(existing).commit();
			}
			
			// The flag decides between the ad and the main video, since both fragments may exist
			// but only one was visible before the forced video.
			if(advertisementFragment != null && didAdvertisementPlayedBeforeVPA){
				didAdvertisementPlayedBeforeVPA = false;
				((SingleVideoFragment) advertisementFragment).ForcedVideo_OFF();
				attachAdvertisementFragment();
			}else if(videoFragment != null){
				((SingleVideoFragment) videoFragment).ForcedVideo_OFF();
				attachVideoFragment();
			}
		}
	}
	
	/**
	 * These hooks give the base class fixed answers for this activity.
	 */
	@Override
	protected boolean shouldHideActionBarOnPA() {
		return false;
	}
	
	@Override
	protected boolean shouldHaveOrientationLandscapeOnPhone() {
		return true;
	}

	@Override
	protected boolean shouldNotHideActionBar() {
		return false;
	}

	@Override
	protected boolean shouldOverrideVolumeKeyPressed() {
		return true;
	}

    /**
     * Replays a deferred AVoD change once, using the current FE.AVoD_ON value rather than the one
     * at the time it was deferred.
     */
    public void checkIfAvodDialogShouldBeShown(){
        if(shouldShowAvodDialog == true){
            L.i("Avod was changed. Lets make proper calls.");
            shouldShowAvodDialog = false;
            if (FE.AVoD_ON){
                AVOD_ON();
            } else {
                AVOD_OFF();
            }
        }
    }

	/**
	 * Routes the end of playback by container: an ad ending resumes the main video or, after a
	 * post-roll, leaves; the main video ending sets RESULT_OK and plays the post-roll if any; a
	 * forced video ending clears FE's forced state.
	 */
	@Override
	public void onVideoFinished(String key, int fragmentId) {
		if(fragmentId == R.id.advertisement_video_fragment){
			L.i("VideoAdvertisement. Advertisement finished");
			if(videoFinished){
				onBackPressed();
			}else{
				addOrAttachVideoFragment();
			}
		}else if(fragmentId == this.fragmentId){
			L.i("VideoAdvertisement. Video finished");
			setResult(RESULT_OK, new Intent("de.briredex.ife.keys.extra.video.finished"));
			videoFinished = true;
			
			if(hasPostRolls == true){
				addOrAttachAdvertisementFragment(POSTROLL_ADVERTISEMENT_MAP_KEY);
			}else{
				onBackPressed();
			}
		} else if(fragmentId == R.id.forced_video_fragment) {
			FE.ForcedVideoPlaybackInProgress = false;
			FE.ForcedVideoItemId = null;
			FE.ForcedVideoReceiveTimestamp = -1;
            // With ForcedVideoPlaybackInProgress now false, handleForcedVideo takes its stop
            // branch and restores the earlier player.
            handleForcedVideo();
		}
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		Fragment innerFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		
		if (dialog instanceof ExitPlayerDialog) {
			if(innerFragment != null && innerFragment.isVisible()){
				((SingleVideoFragment) innerFragment).onDialogPositiveClick(dialog);
			}else{
				if(fragment != null && fragment.isVisible()){
					((SingleVideoFragment) fragment).onDialogPositiveClick(dialog);
				}
			}
		} else if (dialog instanceof AvodDialog) {

			super.onDialogPositiveClick(dialog);

			if (((AvodDialog) dialog).isAvodOnAlert()) {
				// For the AVoD-on alert, the main video fragment gets the click as long as it
				// exists, even when hidden; when it is absent, only a visible ad fragment gets it.
				if(innerFragment != null){
					((SingleVideoFragment) innerFragment).onDialogPositiveClick(dialog);
				}else{
					if(fragment != null && fragment.isVisible()){
						((SingleVideoFragment) fragment).onDialogPositiveClick(dialog);
					}
				}
			} else {
				// Any other AVoD alert leaves the player for the main navigation.
				goToMainNavigation();
				finish();
			}
		} else if (dialog instanceof TextMessageDialog) {
			super.onDialogPositiveClick(dialog);

			// Text message and shop clicks are only passed to the player after the base class
			// handled them and no other dialog is still shown.
			if (presentedDialogsCount() == 0) {
				if(innerFragment != null && innerFragment.isVisible()){
					((SingleVideoFragment) innerFragment).onDialogPositiveClick(dialog);
				}else{
					if(fragment != null && fragment.isVisible()){
						((SingleVideoFragment) fragment).onDialogPositiveClick(dialog);
					}
				}
			}
		} else if (dialog instanceof ShopDialog) {
			super.onDialogPositiveClick(dialog);

			if (presentedDialogsCount() == 0) {
				if(innerFragment != null && innerFragment.isVisible()){
					((SingleVideoFragment) innerFragment).onDialogPositiveClick(dialog);
				}else{
					if(fragment != null && fragment.isVisible()){
						((SingleVideoFragment) fragment).onDialogPositiveClick(dialog);
					}
				}
			}
		}

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		Fragment innerFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		
		if (dialog instanceof ExitPlayerDialog) {
			if(innerFragment != null && innerFragment.isVisible()){
				((SingleVideoFragment) innerFragment).onDialogNegativeClick(dialog);
			}else{
				if(fragment != null && fragment.isVisible()){
					((SingleVideoFragment) fragment).onDialogNegativeClick(dialog);
				}
			}
		}
	}

	@Override
	protected void AVOD_ON() {
		Fragment existing = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);

		if((existing != null && existing.isVisible()) || FE.PublicAnnouncementInProgress){
			L.i("Forced video in progress. Lets make a not that avod changed");
			shouldShowAvodDialog = true;
		}else{
			showAvodOnDialog();
		}
	}
	
	@Override
	protected void AVOD_OFF() {
		Fragment advertisementFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		Fragment videoFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		Fragment existing = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		
		if(advertisementFragment != null && advertisementFragment.isVisible()){
			((SingleVideoFragment) advertisementFragment).AVOD_OFF();
		}else if(videoFragment != null && videoFragment.isVisible()){
			((SingleVideoFragment) videoFragment).AVOD_OFF();
		}
		
		if((existing != null && existing.isVisible()) || FE.PublicAnnouncementInProgress){
			L.i("Forced video or PA in progress. Lets make a note that avod changed");
			shouldShowAvodDialog = true;
		}else{
        	showAvodOffDialog();
        }
	}
	
	@Override
	protected void onTextMessageRecieved() {
		Fragment innerFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);

		if(innerFragment != null && innerFragment.isVisible()){
			((SingleVideoFragment) innerFragment).onTextMessageRecieved();
		}else{
			if(fragment != null && fragment.isVisible()){
				((SingleVideoFragment) fragment).onTextMessageRecieved();
			}
		}
		
		super.onTextMessageRecieved();
	}
	
	@Override
	protected void PA_ON() {
		L.i("VideoPlayerActivity. PA_ON");
		Fragment existing = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		Fragment advertisementFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		if(existing != null && existing.isVisible()){
			((SingleVideoFragment)existing).PA_ON();
		}else if(advertisementFragment != null && advertisementFragment.isVisible()){
			((SingleVideoFragment)advertisementFragment).PA_ON();
		}else if(currentFragment != null && currentFragment.isVisible()){
			((SingleVideoFragment)currentFragment).PA_ON();
		}
	}
	
	@Override
	protected void PA_OFF() {
		L.i("VideoPlayerActivity. PA_OFF");
		Fragment existing = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		Fragment advertisementFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		if(existing != null && existing.isVisible()){
			((SingleVideoFragment)existing).PA_OFF();
		}else if(advertisementFragment != null && advertisementFragment.isVisible()){
			((SingleVideoFragment)advertisementFragment).PA_OFF();
		}else if(currentFragment != null && currentFragment.isVisible()){
			((SingleVideoFragment)currentFragment).PA_OFF();
		}
	}
	
	@Override
	protected void onVolumeChanged() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		
		if(currentFragment != null){
			((SingleVideoFragment)currentFragment).onVolumeChanged();
		}
		
		Fragment advertisementFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		if(advertisementFragment != null){
			((SingleVideoFragment)advertisementFragment).onVolumeChanged();
		}
	}
	
	@Override
	public void onDurationChanged(int currentDuration) {
		if (hasMidRolls) {
			L.i("VideoAdvertisement. onDurationChanged. Current duration: " + currentDuration + ".");
			int second = (int) Math.ceil(currentDuration / 1000);
			AdvertisementsModel passedAd = second > 0 ? adsMap.get(second - 1) : null;
			if (passedAd != null) {
				passedAd.hasJustBeenPlaying = false;
			}
			addOrAttachAdvertisementFragment(second);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void SHOP_OFF() {
		L.i("VideoPlayerActivity. SHOP_OFF");
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		Fragment advertisementFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		if(advertisementFragment != null && advertisementFragment.isVisible()){
			((SingleVideoFragment)advertisementFragment).SHOP_OFF();
		}else if(currentFragment != null && currentFragment.isVisible()){
			((SingleVideoFragment)currentFragment).SHOP_OFF();
		}
	}

	@Override
	public void startPrevMovie() {
		}

	@Override
	public void startNextMovie() {
		}

}
