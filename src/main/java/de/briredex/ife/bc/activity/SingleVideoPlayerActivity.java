/*
 * Plays one content item full screen and places preroll, midroll and postroll advertisements
 * around it, using three fragment containers: the main video, the advertisement video, and a
 * forced video that can interrupt both. onCreate checks the cached model, then either starts a
 * trailer at once or requests ads and polls until the request has finished. generateAdStack then
 * picks one ad per slot into adsMap, keyed in seconds, and playback starts with the preroll or the
 * main video. The main video's duration callbacks trigger midrolls, and onVideoFinished chains ad,
 * main video, postroll and exit. Ad play counts are raised when an ad is picked and lowered on
 * exit for ads never reached, while announcements, AVoD changes, volume and dialog events go to
 * whichever fragment is visible.
 */
package de.briredex.ife.bc.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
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
import de.briredex.ife.bc.fragment.dialog.LicenseErrorDialog;
import de.briredex.ife.bc.fragment.dialog.NoisyMessageDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.AdvertisementsModel;
import de.briredex.ife.bc.network.AdsLinkedRequest;
import de.briredex.ife.bc.service.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Duration callbacks reach this activity only from the main video fragment, and only when midrolls
 * exist, because addOrAttachVideoFragment is the only place that registers the listener.
 */
public class SingleVideoPlayerActivity extends AbstractBase implements
		SingleVideoFragment.OnVideoFragmentLifeCycle,
		SingleVideoFragment.VideoDurationListener {

	private static final String TAG = SingleVideoPlayerActivity.class.getSimpleName();

	/**
	 * Key of the preroll in adsMap. At -1 it sorts before every midroll key of zero or more, so
	 * the key-ordered SparseArray keeps the slots in playback order.
	 */
	private final static Integer PREROLL_ADVERTISEMENT_MAP_KEY = -1;
	/**
	 * Key of the postroll. It is the largest int, so it sorts after every midroll and counts as
	 * "not reached" in the exit loops unless the postroll itself was started.
	 */
	private final static Integer POSTROLL_ADVERTISEMENT_MAP_KEY = Integer.MAX_VALUE;

	/**
	 * These flags start false and are set only in generateAdStack. With no ads, or for a trailer,
	 * they stay false and every ad path is skipped.
	 */
	private boolean hasMidRolls;
	private boolean hasPreRolls;
	private boolean hasPostRolls;
	private boolean hasRolls;
	/**
	 * Set when the main video ends. onVideoFinished reads it to decide whether a finished ad leads
	 * back into the video or out of the player.
	 */
	private boolean videoFinished;

	/**
	 * One chosen ad per slot. The key is the preroll key, the postroll key, or a midroll's insert
	 * position in whole seconds.
	 */
	SparseArray<AdvertisementsModel> adsMap = new SparseArray<AdvertisementsModel>();
	
	/**
	 * Polled by adsRunnable. It is set on success, on error, and when there is no ads link, so
	 * playback always gets past the wait once the request ends.
	 */
	private boolean adsLoaded = false;
	/**
	 * Remembers which fragment a forced video interrupted, so handleForcedVideo can restore the
	 * advertisement rather than the main video.
	 */
	private boolean didAdvertisementPlayedBeforeVPA = false;
	/**
	 * Set when an AVoD change arrives during a forced video or public announcement.
	 * checkIfAvodDialogShouldBeShown then acts on the change later.
	 */
	private boolean shouldShowAvodDialog = false;

	/**
	 * Key of the last ad started. It starts at the smallest int, so if no ad ever started, every
	 * adsMap key is greater and every picked ad has its count lowered on exit.
	 */
	private int lastPlayedAd = Integer.MIN_VALUE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, so these calls come
		// before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.video_player);
		super.onCreate(savedInstanceState);
		
		// make sure to hide the ActionBar if possible
		try{
			if(getActionBar() !=null) {
				getActionBar().hide();
			}
		}catch (Exception e){}
		
		//stop playing music
		if ( MusicService.isRunning()) {
			Log.w("PlayerTEST", "onCreate Stop music service");
			Intent intent = new Intent(this, MusicService.class);
			intent.setAction(MusicService.ACTION_STOP);
			startService(intent);
		}
		// Cleared on each new player, so onResume can show the unplugged-headset message once for
		// this playback.
		FE.hasSeenNoisyMessage = false;

		modelId = getIntent().getExtras().getString(
				"de.briredex.ife.keys.extra.navigation.id");

		// Playback needs a loaded content item in the data model cache. Any other case logs the id
		// and closes the activity before any fragment or ad work starts.
		if (!FE.doesDataModelCacheHasModel(modelId)
				|| getModel()==null 
				|| !getModel().isContentItem()
				|| !getModel().isLoaded()) {
			// something went wrong. Either no DM is stored or,
			// This ID was referring to something else or the DataModel is not
			// a ContentItemModel
			L.e(TAG,
					"no DataModel for id: "
							+ getIntent().getExtras().getString(
									"de.briredex.ife.keys.extra.navigation.id"));
			finish();
			return;
		}
		
		// Trailers skip the whole ad path. The video fragment is added directly, and since
		// hasMidRolls is still false, no duration listener is registered.
		if(getIntent().getExtras().getBoolean("de.briredex.ife.keys.extra.video.is.trailer", false) == Boolean.TRUE) {
			L.i("We will play a Trailer video now");
			addOrAttachVideoFragment();
		} else {
			L.i("Lets post a runnable for ads and restart loader");
				// The runnable is posted before the request is even queued. It checks adsLoaded
				// when it runs and re-posts itself every 750 ms until the flag is true.
				handler.post(adsRunnable);
				String url = getModel().getHrefByRelAndTitle("ads",
						"Advertisements");
				if (!TextUtils.isEmpty(url)) {
					// The response body is not used here. Both callbacks only flip adsLoaded, and
					// generateAdStack later reads the ads through FE.getAdsForId.
					AdsLinkedRequest adsRequest = new AdsLinkedRequest(
							url, modelId, new Response.Listener<String>() {

								@Override
								public void onResponse(String response) {
									SingleVideoPlayerActivity.this.adsLoaded = true;
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									L.e("error while loading ads for id["+ modelId + "]: " + error.getMessage());
									SingleVideoPlayerActivity.this.adsLoaded = true;
								}
							});
					FE.addRequestToQueueWithTag(FE.getApplicationQueue(), adsRequest, true);
				} else {
					L.i("No Ads for id["+ modelId + "]");
					adsLoaded = true;
				}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("SingleVideoFragment",
				"FE.noisy() = " + FE.noisy()
						+ "  FE.hasSeenNoisyMessage = "
						+ FE.hasSeenNoisyMessage
						+ " FE.ForcedVideoPlaybackInProgress = "
						+ FE.ForcedVideoPlaybackInProgress);

		// The message is shown at most once per player, and never while a forced video is playing.
		// The flag is also set when the dialog's positive button is pressed.
		if (FE.noisy() && !FE.hasSeenNoisyMessage
				&& !FE.ForcedVideoPlaybackInProgress) {
			showNoisyMessageDialog(Helper.getLanguageResource(this,
					R.string.headset_unplugged, "headset.unplugged"));
			FE.hasSeenNoisyMessage = true;
		}
		// Called on every resume, and from onConfigurationChanged as well.
		FE.updateConfigurations(getApplicationContext(), true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	//duplicated code. Interface to be implemented?
	private void addOrAttachVideoFragment() {
		L.i("addOrAttachVideoFragment is called");
		// The main container holds either nothing yet, on first start or after a preroll, or the
		// video fragment that was detached for a midroll.
		Fragment receivedFragment = getSupportFragmentManager().findFragmentById(fragmentId);
		
		if (!(receivedFragment instanceof SingleVideoFragment)) {
			SingleVideoFragment newVideo = SingleVideoFragment.instance(modelId, EnumVideoFragmentType.VIDEO, getIntent().getExtras().getBoolean("de.briredex.ife.keys.extra.video.is.trailer", false));
			if (hasMidRolls) {
				// Only with midrolls does the activity need the playback time, so only then is it
				// wired up to receive onDurationChanged.
				newVideo.setVideoDurationListener(SingleVideoPlayerActivity.this);
			}
	
			// The ad fragment is detached before the video is added, so the two never play visibly
			// at the same time. commitAllowingStateLoss lets this run even after the activity
			// state has been saved.
			detachAdvertisementFragment();
			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).add(fragmentId, newVideo).commitAllowingStateLoss();
		} else {
			detachAdvertisementFragment();
			attachVideoFragment();
			// When returning from a midroll, a value of -2000 is stored under the rewind key in
			// the existing fragment's arguments.
			receivedFragment.getArguments().putInt("VideoFragment.key.rewind.backward", -2000);
		}
	}

	/**
	 * lastPlayedAd here is a slot key (-1, a second, or the largest int), not the field of the
	 * same name. A key with no entry in adsMap does nothing, and so do calls when the video has no
	 * ads.
	 */
	private void addOrAttachAdvertisementFragment(int lastPlayedAd) {
		if (hasRolls) {
			// The advertisement container keeps one fragment that is reused for every ad, either
			// attached again and given a new URL, or created on the first ad.
			Fragment receivedFragment = getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);

			AdvertisementsModel advertisement = adsMap.get(lastPlayedAd);
			
			if (advertisement != null) {
			// Duration callbacks can arrive several times within the same second. The flag stops
			// the ad for that second from starting again. Preroll (-1) and midrolls keep the flag
			// set. The postroll has it cleared here, so a later call for its key can play that ad
			// again.
			if (advertisement.hasJustBeenPlaying) {
				L.i(TAG, "Advertisement has just been playing");
				if (lastPlayedAd != POSTROLL_ADVERTISEMENT_MAP_KEY) {
					advertisement.hasJustBeenPlaying = true;
				} else {
					advertisement.hasJustBeenPlaying = false;
				}

			} else {
				L.i(TAG, "Advertisement has not been played yet");
				advertisement.hasJustBeenPlaying = true;
				if (lastPlayedAd == POSTROLL_ADVERTISEMENT_MAP_KEY) {
					// For the postroll, the main video fragment is removed rather than detached,
					// because it has already finished.
					removeFragment(fragmentId);
				}

				// Recorded before playback, so an exit during this ad keeps this ad's count raised
				// and lowers only the ads with larger keys.
				this.lastPlayedAd = lastPlayedAd;
				L.i(TAG, "VideoAdvertisement. We have video to play. Lets play.");
				detachVideoFragment();

				if (!(receivedFragment instanceof SingleVideoFragment)) {
					receivedFragment = SingleVideoFragment.instance(advertisement.videoItemUrl, EnumVideoFragmentType.ADVERTISEMENT, false, advertisement.skippable);
					getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).add(R.id.advertisement_video_fragment, receivedFragment).commitAllowingStateLoss();
				} else {
					attachAdvertisementFragment();
					((SingleVideoFragment) receivedFragment).updateVideo(advertisement.videoItemUrl, advertisement.skippable);
				}
				
				// A skippable postroll is marked as exitable, so pressing back while it is visible
				// closes the player instead of being handled by the fragment.
				if (lastPlayedAd == POSTROLL_ADVERTISEMENT_MAP_KEY && advertisement.skippable) {
					((SingleVideoFragment) receivedFragment).shouldExit = true;
					}
				}
			}
		}
	}
	
	private void detachAdvertisementFragment() {
		detachFragment(R.id.advertisement_video_fragment);
	}
	
	private void attachAdvertisementFragment() {
		attachFragment(R.id.advertisement_video_fragment);
	}

	private void attachVideoFragment() {
		L.i("attachVideoFragment() is called");
		attachFragment(fragmentId);
	}

	private void detachVideoFragment() {
		detachFragment(fragmentId);
	}
	
	/**
	 * Only a visible SingleVideoFragment is detached. Others and empty containers are left alone,
	 * which makes repeated calls harmless.
	 */
	private void detachFragment(int id) {
		L.i("detachFragment() called");
		Fragment f = getSupportFragmentManager().findFragmentById(id);

		if (f instanceof SingleVideoFragment && f.isVisible()) {
			L.i("f instanceof SingleVideoFragment && f.isVisible() = true");
			getSupportFragmentManager().beginTransaction().detach(f).commit();
		}
	}
	
	/**
	 * Only a detached SingleVideoFragment is attached again. A fragment that is already attached
	 * is left as it is.
	 */
	private void attachFragment(int id) {
		Fragment f = getSupportFragmentManager().findFragmentById(id);

		if (f instanceof SingleVideoFragment && f.isDetached()) {
			getSupportFragmentManager().beginTransaction().attach(f).commit();
		}
	}
	
	/**
	 * Unlike detach and attach, this removes any fragment type found in the container.
	 */
	private void removeFragment(int id) {
		
		Fragment f = getSupportFragmentManager().findFragmentById(id);
		
		if (f != null) {
			getSupportFragmentManager().beginTransaction().remove(f).commit();
		}
	}

	/*
	 * Make sublists with different advertisements depending on when they should
	 * be played. In case when we have more than one advertisement with same
	 * position we have to choose which one should be shown.
	 */

	@SuppressLint("UseSparseArrays")
	private void generateAdStack() {
		L.i("generateAdStack called");
		
		// With no ads, or an empty list, the has* flags stay false and adsRunnable goes straight
		// to the main video.
		List<AdvertisementsModel> adsList = FE.getAdsForId(modelId);
		
		if (adsList != null && adsList.size() > 0) {
			L.i("Video has " + adsList.size() + " ads");

			List<AdvertisementsModel> prerollAds = new ArrayList<AdvertisementsModel>();
			 List<AdvertisementsModel> midrollAds = new
			 ArrayList<AdvertisementsModel>();
			 Map<Long, List<AdvertisementsModel>> midRollAdMap = new HashMap<Long, List<AdvertisementsModel>>();
			List<AdvertisementsModel> postrollAds = new ArrayList<AdvertisementsModel>();

			boolean didThisVideoPlayedInMyMedia = getIntent().getBooleanExtra("de.briredex.ife.keys.extra.video.from.mymedia", false);
			// A video resumed from my media with a saved position above zero gets no preroll. Such
			// prerolls match none of the branches below and are dropped.
			boolean shouldSkipPrerolls = didThisVideoPlayedInMyMedia && FE.getVideoStateModelForId(modelId).videoPosition > 0;

			for (int i = 0; i < adsList.size(); i++) {
				AdvertisementsModel adModel = adsList.get(i);
				// Reset on every ad so that the guard in addOrAttachAdvertisementFragment treats
				// all slots as unplayed for this playback.
				adModel.hasJustBeenPlaying = false;
				if (adModel.type == AdvertisementsModel.AdvertisementType.PREROLL && !shouldSkipPrerolls) {
					prerollAds.add(adModel);
				} else if (adModel.type == AdvertisementsModel.AdvertisementType.MIDROLL) {
					// Midrolls are grouped by their exact insert position in milliseconds, so each
					// position gets one ad chosen from its own candidates.
					if (midRollAdMap.get(adModel.insertPosition) == null) {
						midRollAdMap.put(adModel.insertPosition, new ArrayList<AdvertisementsModel>());
					}
					midRollAdMap.get(adModel.insertPosition).add(adModel);

				} else if (adModel.type == AdvertisementsModel.AdvertisementType.POSTROLL) {
					postrollAds.add(adModel);
				}
			}

			if (postrollAds.size() > 0) {
				hasPostRolls = true;
				adsMap.put(POSTROLL_ADVERTISEMENT_MAP_KEY, findLeastPlayedAd(postrollAds));
				postrollAds.clear();
			}

			if (midRollAdMap.size() > 0) {
				hasMidRolls = true;
				Set<Long> timestamps = midRollAdMap.keySet();
				for (Long timestamp : timestamps) {
					midrollAds.add(findLeastPlayedAd(midRollAdMap.get(timestamp)));
				}

				// check the order here
				Collections.reverse(midrollAds);
				for (AdvertisementsModel model : midrollAds) {
					// The division is integer, so the key is the whole-second part. For example,
					// an insertPosition of 30500 gives 30500 / 1000 = 30, and Math.ceil(30.0)
					// keeps 30. This matches onDurationChanged, where a time of 30999 ms also
					// gives key 30.
					adsMap.put((int) Math.ceil(model.insertPosition / 1000L), model);
				}

				midRollAdMap.clear();
				midrollAds.clear();
			}

			if (prerollAds.size() > 0) {
				hasPreRolls = true;
				adsMap.put(PREROLL_ADVERTISEMENT_MAP_KEY, findLeastPlayedAd(prerollAds));
				prerollAds.clear();
			}

			// SparseArray keeps keys sorted, so this log lists the slots in order: -1, then the
			// midroll seconds, then the postroll key. The i shown is the index, not the key.
			for (int i = 0; i < adsMap.size(); i++) {
				AdvertisementsModel advertisement = adsMap.valueAt(i);
				L.d(TAG, "ads collection key[" + i
						+ "] / value[{title:" + advertisement.title
						+ "},{id:" + advertisement.videoItemUrl
						+ "},{point:" + advertisement.insertPosition + "}]");
			}

			hasRolls = hasPostRolls || hasMidRolls || hasPreRolls ? true : false;
			L.i("VideoAdvertisement. Video has advertisements. Total amount: " + adsMap.size() +
					" Has prerolls: " + hasPreRolls + "; midRolls: " + hasMidRolls + "; postRolls: " + hasPostRolls);
		}
	}

	//method shuffles advertisement list and chooses the one that has been played less than other ads.
	private AdvertisementsModel findLeastPlayedAd(List<AdvertisementsModel> sourceList) {

		L.i("findLeastPlayedAd. Source list size is: " + sourceList.size());
		Collections.shuffle(sourceList);

		int minPlaybackCount = Integer.MAX_VALUE;
		int minIndex = -1;

		AdvertisementsModel model = null;
		
		// Keeps the first strictly lower count. For example, counts [2, 0, 1] after shuffling give
		// min 2 at index 0, then 0 at index 1, and at index 2 the zero check returns index 1.
		for(int i = 0 ; i < sourceList.size(); i++) {
			
			// minIndex is already valid here, because minPlaybackCount only drops below
			// Integer.MAX_VALUE after an index has been stored.
			if(minPlaybackCount == 0) {
				// A count of 0 cannot be beaten, so the scan stops early. The chosen ad's count is
				// raised when it is picked, not when it plays, which the exit paths undo for ads
				// never reached.
				FE.adPlaybackCountIncreaseForId(sourceList.get(minIndex).videoItemUrl);
				return sourceList.get(minIndex);
			}
			
			model = sourceList.get(i);
			L.i("findLeastPlayedAd. Video title is: " + model.title);
			L.i("findLeastPlayedAd. minValue[" + minPlaybackCount
					+ "] vs MinVideo play count["
					+ FE.getPlayedCountForId(model.videoItemUrl) + "]");
			
			if (FE.getPlayedCountForId(model.videoItemUrl) < minPlaybackCount) {
				minPlaybackCount = FE.getPlayedCountForId(model.videoItemUrl);
				minIndex = i;
			}
		}

		// Reached when no zero count was found before the last index. This includes a zero found
		// at the last index, which gives the same pick.
		FE.adPlaybackCountIncreaseForId(sourceList.get(minIndex).videoItemUrl);

		return sourceList.get(minIndex);

	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		L.i("OnConfigurationChange called from SingleVideoActivity");
		FE.updateConfigurations(getApplicationContext(), true);
	}

	@Override
	public void onBackPressed() {
		L.i(TAG, "onBackPressed 123");
		// Back is ignored while a public announcement or forced video is running, so those cannot
		// be left.
		if (FE.PublicAnnouncementInProgress || FE.ForcedVideoPlaybackInProgress) {
			return;
		}

		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);

		if (videoFragment != null && videoFragment.isVisible()) {

			// If the fragment does not allow exit, back goes to the fragment itself, for example
			// to close its own controls.
			if (videoFragment.shouldExit) {
				removeFragment(fragmentId);
				removeFragment(R.id.advertisement_video_fragment);
				L.d(TAG, "lastPlayedAd[" + lastPlayedAd + "]");
				if (hasRolls) {
					// Lowers the count of every picked ad whose slot lies after the last ad
					// started. This gives back the increase made in findLeastPlayedAd for ads the
					// user never saw. For example, with lastPlayedAd -1, all midrolls and the
					// postroll are lowered.
					for (int i = 0; i < adsMap.size(); i++) {
						if (adsMap.keyAt(i) > lastPlayedAd) {
							if (adsMap.valueAt(i) != null) {
								L.d(TAG, "decrease count for ads that is not played. id[" + adsMap.valueAt(i).videoItemUrl + "]");
								FE.adPlaybackCountDecreaseForId(adsMap.valueAt(i).videoItemUrl);
							}
						}
					}
				}
				super.onBackPressed();
				// The exit-player dialog is shown only when leaving from the main video and only
				// while AVoD is off. The advertisement branch below never shows it.
				if(FE.AVoD_ON == false){
					showExitPlayerDialog();
				}
			} else {
				videoFragment.onBackPressed();
			}
		} else {
			SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
			
			if (advertisementFragment != null && advertisementFragment.isVisible()) {
				if (advertisementFragment.shouldExit) {
					removeFragment(fragmentId);
					removeFragment(R.id.advertisement_video_fragment);

					if (hasRolls) {
						for (int i = 0; i < adsMap.size(); i++) {
							if (adsMap.keyAt(i) > lastPlayedAd) {
								if (adsMap.valueAt(i) != null) {
									L.d(TAG, "decrease count for ads that is not played. id[" + adsMap.valueAt(i).videoItemUrl + "]");
									FE.adPlaybackCountDecreaseForId(adsMap.valueAt(i).videoItemUrl);
								}
							}
						}
					}

					super.onBackPressed();
				} else {
					advertisementFragment.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Follows the same steps as onBackPressed, but it does not check for a public announcement or
	 * forced video, and it never shows the exit-player dialog.
	 */
	public void exitVideo() {
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);

		if (videoFragment != null && videoFragment.isVisible()) {

			if (videoFragment.shouldExit) {
				removeFragment(fragmentId);
				removeFragment(R.id.advertisement_video_fragment);
				L.d(TAG, "lastPlayedAd[" + lastPlayedAd + "]");
				if (hasRolls) {
					for (int i = 0; i < adsMap.size(); i++) {
						if (adsMap.keyAt(i) > lastPlayedAd) {
							if (adsMap.valueAt(i) != null) {
								L.d(TAG, "decrease count for ads that is not played. id[" + adsMap.valueAt(i).videoItemUrl + "]");
								FE.adPlaybackCountDecreaseForId(adsMap.valueAt(i).videoItemUrl);
							}
						}
					}
				}
				super.onBackPressed();
			} else {
				videoFragment.onBackPressed();
			}
		} else {
			SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
			
			if (advertisementFragment != null && advertisementFragment.isVisible()) {
				if (advertisementFragment.shouldExit) {
					removeFragment(fragmentId);
					removeFragment(R.id.advertisement_video_fragment);

					if (hasRolls) {
						for (int i = 0; i < adsMap.size(); i++) {
							if (adsMap.keyAt(i) > lastPlayedAd) {
								if (adsMap.valueAt(i) != null) {
									L.d(TAG, "decrease count for ads that is not played. id[" + adsMap.valueAt(i).videoItemUrl + "]");
									FE.adPlaybackCountDecreaseForId(adsMap.valueAt(i).videoItemUrl);
								}
							}
						}
					}

					super.onBackPressed();
				} else {
					advertisementFragment.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void handleForcedVideo() {
		Fragment forcedVideoFragment = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		SingleVideoFragment advertisementVideoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		SingleVideoFragment videoViewFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);

		// When a forced video starts, whichever of the ad or main video is visible is told about
		// it and detached, and the flag records which one it was. The ad is checked first.
		if (FE.ForcedVideoPlaybackInProgress) {
			if (advertisementVideoFragment != null
					&& advertisementVideoFragment.isVisible() == true) {
				didAdvertisementPlayedBeforeVPA = true;
				advertisementVideoFragment.ForcedVideo_ON();
				detachAdvertisementFragment();
			} else if (videoViewFragment != null
					&& videoViewFragment.isVisible() == true) {
				didAdvertisementPlayedBeforeVPA = false;
				videoViewFragment.ForcedVideo_ON();
				detachVideoFragment();
			}
			
			// The forced container keeps one fragment. A new forced video replaces its content,
			// and otherwise a new fragment is added with a fade.
			if (forcedVideoFragment != null) {
				((SingleVideoFragment) forcedVideoFragment).updateVideo(FE.ForcedVideoItemId);
			} else {
				Fragment blaa = SingleVideoFragment.instance(FE.ForcedVideoItemId , EnumVideoFragmentType.FORCED_VIDEO, false);
				getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.forced_video_fragment, blaa).commit();
			}
		} else {
			// When the forced video ends, its fragment is removed and the interrupted fragment is
			// restored. If no ad was interrupted, the main video is restored.
			if (forcedVideoFragment != null) {
				getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(forcedVideoFragment).commit();
				
				if (advertisementVideoFragment != null
						&& didAdvertisementPlayedBeforeVPA) {
					
					L.i("handleForcedVideo, advertisementVideoFragment!= null && didAdvertisementPlayedBeforeVPA");
					didAdvertisementPlayedBeforeVPA = false;
					advertisementVideoFragment.ForcedVideo_OFF();
					attachAdvertisementFragment();
				} else {
					if (videoViewFragment != null) {
						videoViewFragment.ForcedVideo_OFF();
						L.i("handleForcedVideo, videoFragment != null");
						attachVideoFragment();
					} 
				}
			}
		}
	}
	
	/**
	 * Replays an AVoD change that AVOD_ON or AVOD_OFF deferred. It acts on the current FE.AVoD_ON
	 * value and clears the flag first, so each deferred change is handled once.
	 */
	public void checkIfAvodDialogShouldBeShown() {
		if(shouldShowAvodDialog) {
			L.i("Avod was changed. Lets make proper calls.");
			shouldShowAvodDialog = false;
			
			if(FE.AVoD_ON == true) {
				AVOD_ON();
			} else {
				AVOD_OFF();
			}
		}
	}
	
	@Override
	protected boolean shouldOverrideVolumeKeyPressed() {
		return FE.volumeControl;
	}

	@Override
	public void onVideoFinished(final String videoIdUrl, int fragmentBaseId) {
		L.i("onVideoFinished()");

		// An ad ends in one of two ways. After the postroll (videoFinished is true) the player
		// exits through the back logic. After a preroll or midroll, the main video is started or
		// attached again.
		if(fragmentBaseId == R.id.advertisement_video_fragment) {
		L.i("VideoAdvertisement. Advertisement finished");
			if (videoFinished) {
				onBackPressed();
		} else {
			addOrAttachVideoFragment();
		}
		} else if (fragmentBaseId == fragmentId) {
			L.i("VideoAdvertisement. Video finished");
			// The result is set as soon as the main video ends, before any postroll, so the caller
			// gets RESULT_OK even if the user leaves during the postroll.
			setResult(RESULT_OK, new Intent("de.briredex.ife.keys.extra.video.finished"));
			videoFinished = true;

			if (hasPostRolls) {
				addOrAttachAdvertisementFragment(POSTROLL_ADVERTISEMENT_MAP_KEY);
			} else {
				onBackPressed();
			}
		} else if (fragmentBaseId == R.id.forced_video_fragment) {
			// The forced state is cleared before handleForcedVideo runs, so that method takes its
			// restoring branch.
			FE.ForcedVideoPlaybackInProgress = false;
			FE.ForcedVideoItemId = null;
			FE.ForcedVideoReceiveTimestamp = -1;
			handleForcedVideo();
		}
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		super.onDialogPositiveClick(dialog);
		
		SingleVideoFragment videoViewFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementVideoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		if(dialog instanceof NoisyMessageDialog) {
			FE.hasSeenNoisyMessage = true;
		}
		
		// An AvodDialog that is not the "on" alert sends the user to main navigation and ends the
		// player. The "on" alert just lets playback continue.
		if(dialog instanceof AvodDialog) {
			if(((AvodDialog) dialog).isAvodOnAlert()) {
			//just proceed
			} else {
				
				goToMainNavigation();
				finish();
				return;
			}
		} else if (dialog instanceof LicenseErrorDialog) {
			// The license error closes the player through the base back handling, skipping this
			// class's ad count adjustment.
			super.onBackPressed();
		} else {
				 // Other dialogs are forwarded to one visible fragment, with the main video
				 // checked before the ad.
				 if(videoViewFragment != null && videoViewFragment.isVisible()) {
					videoViewFragment.onDialogPositiveClick(dialog);
				} else if(advertisementVideoFragment != null && advertisementVideoFragment.isVisible()) {
					advertisementVideoFragment.onDialogPositiveClick(dialog);
				}
		}
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		SingleVideoFragment videoViewFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementVideoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		if(videoViewFragment != null && videoViewFragment.isVisible()) {
			videoViewFragment.onDialogNegativeClick(dialog);
		} else if(advertisementVideoFragment != null && advertisementVideoFragment.isVisible()) {
			advertisementVideoFragment.onDialogNegativeClick(dialog);
		}
	}
	
	@Override
	protected void AVOD_ON() {
		SingleVideoFragment forcedFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		
		// While a forced video is visible or an announcement is running, the dialog is held back
		// and marked for checkIfAvodDialogShouldBeShown.
		if((forcedFragment != null && forcedFragment.isVisible()) || FE.PublicAnnouncementInProgress) {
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
		SingleVideoFragment forcedVideoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		
		// Only one fragment is told, with the ad taking priority over the main video.
		if(advertisementFragment != null && advertisementFragment.isVisible()) {
			advertisementFragment.AVOD_OFF();
		} else if(videoFragment != null && videoFragment.isVisible()) {
			videoFragment.AVOD_OFF();
		}
		
		if((forcedVideoFragment != null && forcedVideoFragment.isVisible()) || FE.PublicAnnouncementInProgress) {
			L.i("Forced video or PA in progress. Lets make a note that avod changed");
				shouldShowAvodDialog = true;
		}

		// Then the player is closed through the normal back logic, which returns at once while a
		// public announcement or forced video is running.
		onBackPressed();
	}
	
	@Override
	protected void onTextMessageRecieved() {
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
				
		// The visible fragment reacts first, with the main video checked before the ad, and then
		// the base class handles the message.
		if(videoFragment != null && videoFragment.isVisible()) {
			videoFragment.onTextMessageRecieved();
		} else if(advertisementFragment != null && advertisementFragment.isVisible()) {
			advertisementFragment.onTextMessageRecieved();
		}
		
		super.onTextMessageRecieved();
	}
	
	@Override
	protected void PA_ON() {
		L.i("SingleVideoPlayerActivity. PA_ON");
		
		SingleVideoFragment forcedVideoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		 // Only one fragment receives the announcement, in priority order: forced video, then ad,
		 // then main video.
		 if (forcedVideoFragment != null
				&& forcedVideoFragment.isVisible() == true) {
			 forcedVideoFragment.PA_ON();
		} else if (advertisementFragment != null && advertisementFragment.isVisible() == true) {
			advertisementFragment.PA_ON();
		} else if(videoFragment != null && videoFragment.isVisible() == true) {
			videoFragment.PA_ON();
		}
	}
	
	@Override
	protected void PA_OFF() {
		L.i("Headset SingleVideoPlayerActivity. PA_OFF");
		
		SingleVideoFragment forcedVideoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		if (forcedVideoFragment != null && forcedVideoFragment.isVisible() == true) {
			forcedVideoFragment.PA_OFF();
		} else if(advertisementFragment != null && advertisementFragment.isVisible() == true) {
			advertisementFragment.PA_OFF();
		} else if (videoFragment != null && videoFragment.isVisible() == true) {
			videoFragment.PA_OFF();
		} 
	}

	@Override
	protected void onVolumeChanged() {
		// Volume changes go to both the main and ad fragments whether they are visible or not, so
		// a detached fragment is already up to date when it is attached again.
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		
		if (videoFragment != null) {
			videoFragment.onVolumeChanged();
		}

		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		
		if(advertisementFragment != null) {
			advertisementFragment.onVolumeChanged();
		}
	}
	
	@Override
	public void onDurationChanged(int time) {
		if (hasMidRolls) {
			L.i("VideoAdvertisement. onDurationChanged. Current duration: " + time + ".");
			// time is the main video's position in milliseconds and is turned into a whole-second
			// key. For example, 30999 / 1000 = 30, which finds a midroll stored under key 30.
			// Seconds with no ad do nothing.
			addOrAttachAdvertisementFragment((int) Math.ceil(time / 1000));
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
				
		 // The ad is checked before the main video. Forced videos are not told.
		 if (advertisementFragment != null
				&& advertisementFragment.isVisible() == true) {
			advertisementFragment.SHOP_OFF();
		} else if (videoFragment != null
					&& videoFragment.isVisible() == true) {
			videoFragment.SHOP_OFF();
		}
	}
	
	/**
	 * These overrides fix the base behaviour for this screen: landscape on phones, and the action
	 * bar is neither hidden for announcements nor kept shown.
	 */
	@Override
	protected boolean shouldHaveOrientationLandscapeOnPhone() {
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
	protected void onVolumeEnabled() {
		L.i("Headset - enableVolumeButtons is called from videoactivity");
		
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		SingleVideoFragment forcedVideoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
	
		//pause music
		if (MusicService.isRunning()) {
			Intent intent = new Intent(this, MusicService.class);
			intent.setAction(MusicService.ACTION_PAUSE);
			startService(intent);
			Log.w("PlayerTEST", "onVolume Enabled Pause music service");
		}
		
		// Priority here is ad, then main video, then forced video. This differs from the
		// announcement handlers, which put the forced video first.
		if(advertisementFragment != null && advertisementFragment.isVisible()) {
		advertisementFragment.enableVolumeButtons();
		} else if (videoFragment != null && videoFragment.isVisible()) {
			videoFragment.enableVolumeButtons();
		} else if(forcedVideoFragment != null && forcedVideoFragment.isVisible() == true) {
			forcedVideoFragment.enableVolumeButtons();
		}
	}

	@Override
	protected void onVolumeDisabled() {
		L.i("Headset - disableVolumeButtons is called from videoactivity");
		
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
		SingleVideoFragment forcedVideoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
		
		if(advertisementFragment != null && advertisementFragment.isVisible()) {
			advertisementFragment.disableVolumeButtons();
		} else if (videoFragment != null && videoFragment.isVisible()) {
			videoFragment.disableVolumeButtons();
		} else if(forcedVideoFragment != null && forcedVideoFragment.isVisible() == true) {
			forcedVideoFragment.disableVolumeButtons();
		}
	}

	@Override
	protected void onDialogShow() {
		super.onDialogShow();
		
		SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(fragmentId);
		SingleVideoFragment advertisementFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.advertisement_video_fragment);
	
		// Like volume changes, dialog display is sent to both fragments regardless of visibility.
		if (videoFragment != null) {
			videoFragment.onDialogShow();
		}
		if (advertisementFragment != null) {
			advertisementFragment.onDialogShow();
		}
	}
	
	@Override
	public void startNextMovie() {
		//nothing
	}
	
	@Override
	public void startPrevMovie() {
		//nothing
		
	}

	private Runnable adsRunnable = new Runnable() {

		@Override
		public void run() {
			// Ads are ready, or there are none, so the ad slots can be built. Playback then starts
			// with the preroll if one was picked, and otherwise with the main video.
			if (SingleVideoPlayerActivity.this.adsLoaded) {
				L.i("Ads runnable knows that ads are loaded");
				generateAdStack();

				if (hasPreRolls) {
					addOrAttachAdvertisementFragment(PREROLL_ADVERTISEMENT_MAP_KEY);
				} else {
					addOrAttachVideoFragment();
				}
			} else {
				// Not ready yet, so the runnable checks again after 750 ms. It keeps polling until
				// one of the request callbacks sets adsLoaded.
				handler.postDelayed(adsRunnable, 750);
			}
		}
	};

}
