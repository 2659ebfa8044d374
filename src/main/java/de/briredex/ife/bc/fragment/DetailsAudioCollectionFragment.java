/*
 * Shows one audio collection as a grid of tracks with player controls, and drives the MusicService
 * player by starting it with intents while following its local broadcasts. onActivityCreated
 * fetches the collection content when needed, then either fetches a track list or resolves each
 * child track. Each resolved track is checked with a HEAD request on its media link and added to
 * the adapter with its list index; a loading spinner stays up until added plus skipped tracks
 * equal the child count. enableControls and disableControls wire or detach the buttons depending
 * on the FE.AVoD_ON flag and track presence. Shared state lives in FE statics: the current
 * collection id, per-collection state models, player state and saved volume level. Prev and next
 * tell a short tap (delayed track change) from a hold (repeating 5 s seeks).
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.adapter.DetailsAudioCollecionFragmentAdapter;
import de.briredex.ife.bc.adapter.DetailsAudioCollecionFragmentAdapter.OnFavoriteChangeListener;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.enums.EnumFavoriteItemType;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.content.AudioCollectionContentModel;
import de.briredex.ife.bc.model.content.AudioContentModel;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.HeadRequest;
import de.briredex.ife.bc.network.LinkedRequest;
import de.briredex.ife.bc.network.content.AudioCollectionContentRequest;
import de.briredex.ife.bc.service.MusicService;
import de.briredex.ife.bc.service.MusicService.CommandType;
import de.briredex.ife.bc.service.MusicService.State;

import java.util.Calendar;

public class DetailsAudioCollectionFragment extends BaseFragment implements
		OnItemClickListener, OnItemSelectedListener, OnSeekBarChangeListener,
		OnClickListener, OnTouchListener, OnFavoriteChangeListener {

	public static final String TAG = "DetailsAudioCollectionFragment";

	private ImageView playPause, next, prev, shuffle;
	/**
	 * On tablets onCreateView binds all of these; on phones only title and subtitle are bound and
	 * the rest stay null, so their uses sit behind FE.isTablet() or a null check.
	 */
	private TextView title, duration, total_duration, subtitle, current_track_title;
	/**
	 * mute is the button shown while the slider is above zero, and tapping it mutes; unmute is
	 * shown at zero and restores FE.playerVolumeLevel.
	 */
	private ImageView stop, mute, unmute;
	private ImageView addAllToFavoritesButton;
	/**
	 * Held so that a new volume warning cancels the one still on screen before it is shown.
	 */
	Toast toast;
	private SeekBar audioProgress, volumeLevel;
	private GridView tracks;
	private LinearLayout controlPanel;
	private ProgressBar loading;
	/**
	 * Fetched once in onActivityCreated; when the field is already set, its content is applied
	 * again without a new request.
	 */
	private AudioCollectionContentModel model;
	/**
	 * Read from the hosting activity's intent in startLoadingTracks and cleared by
	 * sendCommandToPlayer once it forwards the flag to the service.
	 */
	private boolean shouldStartPlayBack = false;
	/**
	 * Counts children whose item request failed or that had no media link; they never reach the
	 * adapter, so allItemsLoaded adds this count to the adapter size.
	 */
	private int skippedItemCount = 0;

	/**
	 * Taken on ACTION_DOWN and compared on ACTION_UP to tell a tap from a hold.
	 */
	private long prevButtonPressedTimestamp;
	private long nextButtonPressedTimestamp;
	private long currentTimestamp;
	/**
	 * Step in milliseconds that each repeat of a hold moves the playback position.
	 */
	private static final int REWIND_SIZE = 5000; // 5s
	/**
	 * Serves as the hold threshold, the repeat interval of the rewinders and the delay before a
	 * tap's track change. Example: a press at t schedules the first seek for t+500; a release at
	 * t+300 counts as a tap, while a release at t+1200 comes after seeks at t+500 and t+1000 and
	 * skips no track.
	 */
	private static final int REWIND_POST_DELAY = 500;

	/**
	 * Asks the service to seek 5000 ms forward, then reposts itself, so it repeats every 500 ms
	 * until onTouch removes it. Tablets read the position from the seek bar and phones from the
	 * current collection state; e.g. progress 62000 sends 67000.
	 */
	private Runnable forwardRewinder = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_SEEK_TO);
			intent.putExtra("de.briredex.ife.keys.audio.seek.to.position",
					(FE.isTablet()) ? audioProgress.getProgress() + REWIND_SIZE
							: FE.getCurrentAudioCollectionState().currentTrackPosition + REWIND_SIZE);
			getActivity().startService(intent);
			handler.postDelayed(forwardRewinder, REWIND_POST_DELAY);
		}
	};

	/**
	 * Mirror of forwardRewinder going back 5000 ms. Near the start the value can go below zero
	 * (3000 - 5000 = -2000); it is sent as computed.
	 */
	private Runnable backwardRewinder = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_SEEK_TO);
			intent.putExtra("de.briredex.ife.keys.audio.seek.to.position",
					(FE.isTablet()) ? audioProgress.getProgress() - REWIND_SIZE
							: FE.getCurrentAudioCollectionState().currentTrackPosition - REWIND_SIZE);
			getActivity().startService(intent);
			handler.postDelayed(backwardRewinder, REWIND_POST_DELAY);
		}
	};

	/**
	 * True while the user drags the progress bar of the current collection; progress broadcasts
	 * then leave the bar alone so the thumb does not jump under the finger.
	 */
	private boolean isSeeking = false;
	/**
	 * A Handler built with no argument binds to the looper of the thread that constructs the
	 * fragment; every runnable here is posted to it.
	 */
	private Handler handler = new Handler();

	/**
	 * Created in onCreateView for this collection's id; its count is the number of tracks added to
	 * the grid so far.
	 */
	private DetailsAudioCollecionFragmentAdapter adapter;

	/**
	 * Created once in onResume and registered there for the player actions; onPause unregisters
	 * it.
	 */
	private AudioPlayerReceiver receiver;

	/**
	 * Only logs the music stream volume before the normal teardown.
	 */
	@Override
	public void onDestroy() {
		L.i("VolumeLevel: ondestroy = " + FE.getAM(getActivity().getApplicationContext()).getStreamVolume(
				AudioManager.STREAM_MUSIC));
		super.onDestroy();
	}

	/**
	 * With AVoD on, keeps the seek bar enabled only while this collection is the player's current
	 * one; with AVoD off it leaves the bar as it is. Called from progress broadcasts.
	 */
	private void updateSeekBarState() {
		if (FE.AVoD_ON == false) {
			return;
		}

		if (isCurentAudioCollection() == false) {
			if (audioProgress != null && audioProgress.isEnabled() == true) {
				audioProgress.setEnabled(false);
			}
		} else {
			if (audioProgress != null && audioProgress.isEnabled() == false) {
				audioProgress.setEnabled(true);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		L.i("DEtailsACFragment onActivityCreated");

		// The spinner goes up before any request, so an empty grid is never shown while tracks are
		// still resolving.
		showLoading();
		// Without cached content, a request keyed by dataModelId fetches it and continues in the
		// listener; on error only the spinner is hidden and no tracks are loaded.
		if (model == null) {

			FE.getApplicationQueue().add(
					new AudioCollectionContentRequest(dataModelId,
							new Response.Listener<AudioCollectionContentModel>() {

								@Override
								public void onResponse(
										AudioCollectionContentModel model) {
									DetailsAudioCollectionFragment.this.model = model;
									applyAudioCollectionContent();
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									L.w(TAG, "audio collection content request failed");
									if (loading != null) {
										loading.setVisibility(View.GONE);
									}
								}
							}));
		} else {
			applyAudioCollectionContent();
		}
	}

	/**
	 * Shows the total runtime (a framed duration row on phones, the total_duration view on
	 * tablets), then makes sure the children are there. If the data model has no children and its
	 * content names a track list URL, the list is fetched first; otherwise tracks load at once.
	 * getView() must be non-null, so this runs only after onCreateView.
	 */
	private void applyAudioCollectionContent() {
		if (!FE.isTablet()) { 
			L.i("Setting total duration for phone. time = " +  model.RuntimeInMilliSeconds);
			// A number concatenated to "" always yields a non-empty string, so on phones this
			// branch always runs and the duration frame is always shown.
			if (!TextUtils.isEmpty("" + model.RuntimeInMilliSeconds)) {
				L.w(TAG, "time: " + model.RuntimeInMilliSeconds);
				((TextView) getView().findViewById(R.id.duration))
						.setText(Helper.getTimeString(model.RuntimeInMilliSeconds));
				((TextView) getView().findViewById(R.id.duration_title))
				.setText(Helper.getLanguageResource(getActivity().getApplicationContext(),
						R.string.video_details_duration_title, 
						"video.details.duration.title"));
				getView().findViewById(R.id.duration_frame).setVisibility(
						View.VISIBLE);
				
				// Theme colour looked up by key, with the resource colour as fallback.
				int color = ThemeManager
						.getColor(
								getResources(),
								"color.base.dark.text",
								R.color.color_base_dark_text);
				
				((TextView) getView().findViewById(R.id.duration))
				.setTextColor(color);
				((TextView) getView().findViewById(R.id.duration_title))
						.setTextColor(color);
			}
		} else {
			L.i("Setting total duration for tablet. time = " +  model.RuntimeInMilliSeconds);
			total_duration.setText(Helper.getTimeString(model.RuntimeInMilliSeconds));
		}
		// When the data model already has children, the else branch loads them directly.
		if (getDataModel() != null
				&& getDataModel().getChildrenList().size() == 0) {
			if (getDataModel().contentObject() instanceof AudioCollectionContentModel) {
				AudioCollectionContentModel model = (AudioCollectionContentModel) getDataModel()
						.contentObject();
				// Without a track list URL nothing further is requested here, and the spinner
				// stays up.
				if (TextUtils.isEmpty(model.TrackListUrl) == false) {

					// The response body is not read; startLoadingTracks reads the children from
					// the data model once the request succeeds.
					FE.getApplicationQueue().add(
							new LinkedRequest(model.TrackListUrl,
									dataModelId,
									new Listener<String>() {

										@Override
										public void onResponse(String response) {
											startLoadingTracks();
											performStartPlaybackIsNeeded();
										}
									}, new ErrorListener() {

										@Override
										public void onErrorResponse(
												VolleyError error) {
											L.w(TAG, "track list request failed");
											if (loading != null) {
												loading.setVisibility(View.GONE);
											}
										}
									}));
				}
			}
		} else {
			startLoadingTracks();
			performStartPlaybackIsNeeded();
		}

	}

	/**
	 * Walks the children in list order, giving each its list index. Cached tracks go into the
	 * adapter at once; the others are fetched and, if they have a media link, checked with a HEAD
	 * request. Example with children [a, b, c, d] where b is cached and c's request fails: b is
	 * added at 1 at once, a and d are added at 0 and 3 after their HEAD responses, and
	 * skippedItemCount becomes 1, so 3 + 1 = 4 ends the loading.
	 */
	private void startLoadingTracks() {
		if (getDataModel() != null && getDataModel().getChildrenList() != null
				&& getDataModel().getChildrenList().size() > 0) {

			// Records this collection's id as the current one when none is set, null or empty
			// alike.
			if (FE.currentAudioCollectionId() == null || "".equals(FE.currentAudioCollectionId())) {
				L.i(TAG, "collection will be changed to: " + getDataModel().getId());
				FE.changeCurrentAudioCollectionId(getDataModel().getId());
			}

			// The shuffled order is built once per collection state, only while it is empty.
			if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).getShuffledList().size() == 0) {
                FE.getAudioCollectionStateModelForId(getDataModel().getId()).generateShuffledList();
			}

			// Autostart comes from a boolean extra on the host activity's intent, default false.
			if (getActivity() != null) {
				shouldStartPlayBack = getActivity().getIntent().getBooleanExtra(
						"de.briredex.ife.keys.extra.audio.collection.from.mymedia", false);
			}

			// i counts every child, cached or not, so it is the child's position in the list; the
			// final copy below lets the listeners, which answer later and in any order, use the
			// right slot.
			int i = -1;
			for (final String trackId : getDataModel().getChildrenList()) {
				L.i("DetailsAudioFragment loads headrequest s = " + trackId);
				// Cached tracks skip the item and HEAD requests, so no presence is recorded for
				// them here.
				if (FE.isDataModelAlreadyLoaded(trackId)) {
					i++;
					adapter.addItem(trackId, i);
					adapter.notifyDataSetChanged();
					this.hideLoading();
					continue;
				}

				i++;
				final int index = i;

				ContentItemRequest request = new ContentItemRequest(trackId, new Listener<String>() {
							@Override
							public void onResponse(String responseId) {
								// The listener receives the loaded model's id; its enclosure link
								// titled Media is the media URL to check.
								String url = FE.getModelInstanceByIdOrCreateNew(responseId)
										.getHrefByRelAndTitle("enclosure", "Media");
								if (!TextUtils.isEmpty(url)) {
									// The HEAD request goes to the URL as rewritten by
									// UrlManager.I; success marks the track present and any error
									// marks it absent, and the track is added to the grid in both
									// cases.
									url = UrlManager.I.getImageUrl(url);
									FE.getApplicationQueue().add(new HeadRequest(
											url,
											new Listener<Boolean>() {
												@Override
												public void onResponse(Boolean response) {
													addItemAndNotifyUI(trackId, index, true);
												}
											}, 
											new ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													addItemAndNotifyUI(trackId, index, false);
												}
											})
									);
								} else {
									// A track without a media link is not added, only counted, so
									// hideLoading can still see the end.
									skippedItemCount++;
									hideLoading();
								}
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								skippedItemCount++;
								hideLoading();
							}
						}
               );
			// Queued without waiting, so the requests for all children run side by side and tracks
			// may arrive out of list order.
			FE.getApplicationQueue().add(request);

		}
	}
}

	/**
	 * Adds one resolved track to the grid and records in the collection state whether its media is
	 * reachable. The controls are only enabled by a present track; autostart is tried after every
	 * track, as the last one to resolve may be absent.
	 */
	private void addItemAndNotifyUI(String trackId, int index, boolean present)  {
		adapter.addItem(trackId, index);
		L.i(TAG, "track[" + trackId + "] " + (present ? "" : "not ") + "present at index[" + index + "]");
		// Presence goes into the shared collection state, where onResume later looks for at least
		// one present track.
		FE.getAudioCollectionStateModelForId(getDataModel().getId())
			.setTrackPresence(trackId, present);
		if (FE.AVoD_ON && present) {
			enableControls();
		}		
		adapter.notifyDataSetChanged();
		this.hideLoading();
		performStartPlaybackIsNeeded();
	}

	/**
	 * Acts only when the views are not already in the loaded state, and swaps them only once
	 * allItemsLoaded holds. Example: 6 children with 5 added and 1 skipped hides the spinner and
	 * shows the grid.
	 */
	protected void hideLoading() {
		if (loading != null && ((loading.getVisibility() != View.GONE) || (tracks.getVisibility() != View.VISIBLE))) {
			if (allItemsLoaded() == true) {
				loading.setVisibility(View.GONE);
				tracks.setVisibility(View.VISIBLE);
			}
		}		
	}

	/**
	 * True when added plus skipped tracks equal the child count; e.g. 10 children with 8 added and
	 * 2 skipped gives true. With no children and an empty adapter, 0 + 0 = 0 also gives true.
	 */
	private boolean allItemsLoaded() {

		return (getDataModel().getChildrenList() != null &&
				(adapter != null && 
				adapter.getCount() + skippedItemCount == getDataModel().getChildrenList().size()));
	
	}

	protected void showLoading() {
		// hideLoading runs first so a fully loaded collection is not covered by the spinner again.
		this.hideLoading();
		
		// The spinner returns only while the adapter is still empty.
		if (adapter != null && adapter.getCount() == 0) {
			if (loading != null && ((loading.getVisibility() != View.VISIBLE) || (tracks.getVisibility() != View.GONE))) {
				loading.setVisibility(View.VISIBLE);
				tracks.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the player layout, binds and themes the views, and creates the adapter, which must
	 * exist before onActivityCreated starts loading tracks. The grid starts hidden until
	 * hideLoading reveals it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audio_player, container, false);
		loading = (ProgressBar) root.findViewById(R.id.loading_in_progress);
		controlPanel = (LinearLayout) root.findViewById(R.id.audio_control_panel);
		// Half opacity marks the panel inactive; only enableControls sets it back to full.
		controlPanel.setAlpha(.5f);
		playPause = (ImageView) root.findViewById(R.id.audio_collection_play);
		shuffle = (ImageView) root.findViewById(R.id.audio_collection_shuffle);
		prev = (ImageView) root.findViewById(R.id.audio_collection_prev);
		next = (ImageView) root.findViewById(R.id.audio_collection_next);
		// Needs shuffle bound on the line above, since it sets that view's drawable.
		updateShuffleButton();
		prev.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), 
				R.drawable.theme_audio_player_prev, "audio_player_prev", 
				R.drawable.theme_audio_player_prev_pressed, "audio_player_prev_pressed"));
		next.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), 
				R.drawable.theme_audio_player_next, "audio_player_next", 
				R.drawable.theme_audio_player_next_pressed, "audio_player_next_pressed"));
		addAllToFavoritesButton = (ImageView) root.findViewById(R.id.audio_collection_add_all_to_favorites);
		ThemeManager.setImageViewDrawable(getResources(), addAllToFavoritesButton, "favorite_add", R.drawable.theme_favorite_add);
		addAllToFavoritesButton.setOnClickListener(this);

		if (FE.isTablet()) {

			duration = (TextView) root.findViewById(R.id.audio_player_current_position);
			total_duration = (TextView) root.findViewById(R.id.audio_player_duration);
			current_track_title = (TextView) root.findViewById(R.id.audio_player_current_track_name);
			stop = (ImageView) root.findViewById(R.id.audio_collection_stop);
			mute = (ImageView) root.findViewById(R.id.audio_player_volume_mute_on);
			ThemeManager.setImageViewDrawable(getResources(),  mute,"volume", R.drawable.theme_volume);
			unmute = (ImageView) root.findViewById(R.id.audio_player_volume_mute_off);
			ThemeManager.setImageViewDrawable(getResources(), unmute, "volume_mute",R.drawable.theme_volume_mute);
			audioProgress = (SeekBar) root.findViewById(R.id.audio_player_progress);
			audioProgress.setThumb(ThemeManager.getDrawable(getResources(), "seek_thumb", R.drawable.theme_seek_thumb));
			volumeLevel = (SeekBar) root.findViewById(R.id.audio_player_volume_control);
			volumeLevel.setThumb(ThemeManager.getDrawable(getResources(), "seek_thumb", R.drawable.theme_seek_thumb));
			stop.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), 
					R.drawable.theme_audio_player_stop, "audio_player_stop", 
					R.drawable.theme_audio_player_stop_pressed, "audio_player_stop_pressed"));
			ThemeManager.setBackground(getResources(), root.findViewById(R.id.detail_ribbon),"detail_ribbon", R.drawable.theme_detail_ribbon);

			// The slider range matches the music stream's volume steps, so slider progress and
			// stream volume can be compared directly.
			volumeLevel.setMax(FE.getAM(getActivity().getApplicationContext()).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			L.i("VolumeLevel: onactivitycreated = " + FE.getAM(getActivity().getApplicationContext()).getStreamVolume(
					AudioManager.STREAM_MUSIC));
			volumeLevel.setProgress(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));

			// Only the zero case swaps icons here; onResume and updateVolumeLevel handle both
			// cases.
			if (volumeLevel.getProgress() == 0) {
				mute.setVisibility(View.GONE);
				unmute.setVisibility(View.VISIBLE);
			}
		}

		tracks = (GridView) root.findViewById(R.id.audio_collection_list);
		// The adapter is tied to this collection's id so it can read that collection's state.
		adapter = new DetailsAudioCollecionFragmentAdapter(getActivity(), getDataModel().getId());
		adapter.setOnFavoriteChangeListener(this);
		tracks.setAdapter(adapter);
		tracks.setVisibility(View.GONE);

		NetworkImageView backgroundImage = (NetworkImageView) root.findViewById(R.id.audio_collection_bg);
		loadBackgroundImage(backgroundImage);

		title = (TextView) root.findViewById(R.id.audio_collection_title);

		subtitle = (TextView) root.findViewById(R.id.audio_collection_subtitle);
		title.setText(getDataModel().getTitle());
		subtitle.setText(getDataModel().getSubTitle());
		int color = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);
		title.setTextColor(color);
		subtitle.setTextColor(color);
		ThemeManager.setThemeSizeToTextView(title,"detail.title.text.size");
		ThemeManager.setThemeSizeToTextView(subtitle, "detail.subtitle.text.size");
		return root;
	}

	/**
	 * Puts the UI back in line with the player each time the fragment shows: restores the volume,
	 * sets the play or pause icon, syncs the slider, scrolls to the current track, registers for
	 * player broadcasts, starts volume polling, and enables or disables controls. onPause undoes
	 * the listeners and registrations.
	 */
	@Override
	public void onResume() {
		L.i(TAG, "OnResume called");

		// Unless FE.noisy() reports the headset case, the stream goes back to the saved level;
		// FLAG_REMOVE_SOUND_AND_VIBRATE sets it without a sound or vibration.
		if (!FE.noisy()) {
			FE.getAM(getActivity().getApplicationContext()).setStreamVolume(AudioManager.STREAM_MUSIC, FE.playerVolumeLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}

		// The pause icon appears only while the player is playing this very collection; any other
		// case shows play.
		if (FE.audioPlayerState() == State.Playing && FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent()) {

			if (FE.isTablet()) { 
				current_track_title.setText(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackTitle());
			}
			playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), 
					R.drawable.theme_audio_player_pause, "audio_player_pause",
					R.drawable.theme_audio_player_pause_pressed, "audio_player_pause_pressed"));
		} else { 
			playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), 
					R.drawable.theme_audio_player_play, "audio_player_play",
					R.drawable.theme_audio_player_play_pressed, "audio_player_play_pressed"));
		}

		updateShuffleButton();

		if (FE.isTablet()) {

			volumeLevel.setMax(FE.getAM(getActivity().getApplicationContext()).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeLevel.setProgress(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
			L.i("VolumeLevel: onactivitycreated 2= " + FE.getAM(getActivity().getApplicationContext()).getStreamVolume(
					AudioManager.STREAM_MUSIC));

			if (volumeLevel.getProgress() == 0) {
				mute.setVisibility(View.GONE);
				unmute.setVisibility(View.VISIBLE);
			} else {
				unmute.setVisibility(View.GONE);
				mute.setVisibility(View.VISIBLE);
			}

		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
			tracks.smoothScrollToPosition(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex);
		}

		// One receiver is reused across resumes; the registrations below add a separate filter for
		// each of eight player actions.
		if (receiver == null) {
			receiver = new AudioPlayerReceiver();
		}

		IntentFilter filterPlaybackStarted = new IntentFilter(
				MusicService.INFO_PLAYBACK_STARTED);
	
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
				receiver, filterPlaybackStarted);

		IntentFilter filterPlaybackStoppedWithError = new IntentFilter(
				MusicService.INFO_PLAYBACK_STOPPED_WITH_ERROR);
	
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver,
				filterPlaybackStoppedWithError);

		IntentFilter filterPlayerPaused = new IntentFilter(
				MusicService.INFO_PLAYER_PAUSED);
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver,
				filterPlayerPaused);

		IntentFilter filterPlayerTrackChanged = new IntentFilter(
				MusicService.INFO_PLAYER_TRACK_CHANGED);
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver,
				filterPlayerTrackChanged);

		IntentFilter filterPlayerStateChanged = new IntentFilter(
				MusicService.INFO_PLAYER_STATE_CHANGED);
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver,
				filterPlayerStateChanged);

		IntentFilter filterPostProgress = new IntentFilter(
				MusicService.INFO_POST_PROGRESS);
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver,
				filterPostProgress);

		IntentFilter filterPostTotalDuration = new IntentFilter(
				MusicService.INFO_POST_TOTAL_DURATION);
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver,
				filterPostTotalDuration);

		IntentFilter filterPostVolumeLevel = new IntentFilter(
				MusicService.INFO_POST_VOLUME_LEVEL);
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver,
				filterPostVolumeLevel);

		// start volume level loading
		handler.postDelayed(mVolumeUpdater, 500);

		// Controls are enabled as soon as one child is marked present, and the loop stops there;
		// with none present, or with AVoD off, they are disabled.
		if (FE.AVoD_ON) {
			boolean isAtLeastOneValidItem = false;
			for (String item : getDataModel().getChildrenList()) {
				if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).isTrackPresent(item)) {
					isAtLeastOneValidItem = true;
					if (FE.AVoD_ON) {
						enableControls();
					}
					break;
				}
			}
			if (!isAtLeastOneValidItem) {
				disableControls();
			}

			// Runs after enableControls, so in the headset case the volume slider ends up
			// disabled.
			if (FE.noisy() && FE.isTablet()) {
				L.i("Headset - enablecontrols is called from ACdetail1 ");
				volumeLevel.setEnabled(false);
			}
		} else {
			disableControls();
		}

		// Screen-off and unlock events feed mReceiver; the registration must stay paired with
		// unregisterReceiver in onPause, as unregistering an unknown receiver throws
		// IllegalArgumentException.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		getActivity().registerReceiver(mReceiver, filter);
		this.showLoading();

		getActivity().invalidateOptionsMenu();

        // Runs after the controls were enabled or disabled, so this line decides the seek bar's
        // enabled flag: only the current collection's bar is enabled.
        if (isCurentAudioCollection() == false) {
            if (audioProgress != null) {
                audioProgress.setEnabled(false);
            }
        } else {
            if (audioProgress != null) {
                audioProgress.setEnabled(true);
            }
        }

		super.onResume();
	}

	/**
	 * Autostarts only when every child is in the adapter (a skipped child blocks it: 4 added of 5
	 * never matches), the my-media flag is set, no announcement or forced video runs, and this
	 * collection is not current or the player is stopped or paused. Pending tap skips are
	 * cancelled so they cannot follow the toggle.
	 */
	private void performStartPlaybackIsNeeded() {
		if (adapter != null &&
				adapter.getCount() == getDataModel().getChildrenList().size() &&
				shouldStartPlayBack &&
				!FE.PublicAnnouncementInProgress && !FE.ForcedVideoPlaybackInProgress &&
				(!FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent() ||
						FE.audioPlayerState() == State.Stopped ||
						FE.audioPlayerState() == State.Paused)) {
			handler.removeCallbacks(mCallPreviousTrack);
			handler.removeCallbacks(mCallNextTrack);

			sendCommandToPlayer(CommandType.TOGGLE);
		}		
	}

	/**
	 * Set false on screen off and true on unlock by mReceiver.
	 */
	protected boolean mUserPresent = true;

	/**
	 * Detaches the control listeners so no commands are sent while paused, stops volume polling
	 * and unregisters both receivers registered in onResume.
	 */
	@Override
	public void onPause() {

		L.i(TAG, "OnPause called");

		playPause.setOnClickListener(null);
		prev.setOnTouchListener(null);
		next.setOnTouchListener(null);

		if (FE.isTablet()) {
			stop.setOnClickListener(null);
			mute.setOnClickListener(null);
			unmute.setOnClickListener(null);
			audioProgress.setOnSeekBarChangeListener(null);
			volumeLevel.setOnSeekBarChangeListener(null);
		}

		handler.removeCallbacks(mVolumeUpdater);

		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
					receiver);
		}

		getActivity().unregisterReceiver(mReceiver);

		super.onPause();
	}	

	/**
	 * The filter action makes no sense on this screen; findItem must find it, as the result is
	 * used without a null check.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.findItem(R.id.ab_menu_filter);
		item.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The playback shortcut shows only while something is playing or paused, and favorites
		// only when any exist.
		MenuItem playbackItem = menu.findItem(R.id.ab_menu_playback);
		playbackItem.setVisible((FE.audioPlayerState() == State.Playing ||
				FE.audioPlayerState() == State.Paused));

		MenuItem favoriteItem = menu.findItem(R.id.ab_menu_favorites);
		favoriteItem.setVisible(FE.favorites.notEmpty());

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A selection without a click only moves the current index and redraws; nothing is sent to the
	 * player.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex = position;
		L.d(TAG, "onItemSelected item selected at index: " + position);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		L.d(TAG, "onNothingSelected no item selected. 0 will be selected");
		adapter.notifyDataSetChanged();
	}

	/**
	 * Ignores absent tracks. With the headset in the noisy case, the first click only shows the
	 * message, and FE.hasSeenNoisyMessage keeps it from showing again. In the current collection a
	 * different track is played and the same track toggles; a track in another collection switches
	 * the player to this collection at that index.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!Helper.isTrackPresent(FE.getAudioCollectionStateModelForId(getDataModel().getId()), position)) {
			return;
		}

		if (FE.noisy() && !FE.hasSeenNoisyMessage) {
			String headsetMessage = Helper.getLanguageResource(getActivity(), 
					R.string.headset_unplugged, "headset.unplugged");
			((AbstractBase)getActivity()).showNoisyMessageDialog(headsetMessage);
			FE.hasSeenNoisyMessage = true;
			return;
		}
		
		if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent()) {

			if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex != position) {

				// Cancels a pending tap-driven prev or next so it cannot override the track just
				// chosen.
				handler.removeCallbacks(mCallNextTrack);
				handler.removeCallbacks(mCallPreviousTrack);

				if (FE.audioPlayerState() == State.Playing ||
						FE.audioPlayerState() == State.Paused) {
		    		// The stop event belongs to the track that was playing before the switch, so
		    		// it is logged before the index changes.
		    		EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),
		    				EnumAnalyticsEventType.CONTENTITEM_STOP);
				}
		    		
				Intent intent = new Intent(getActivity(), MusicService.class);
				intent.setAction(MusicService.ACTION_PLAY);
				// The index is stored first; the extra then reads it back from the state.
				FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex = position;
				intent.putExtra("de.briredex.ife.keys.audio.current.track", FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex);
				intent.putExtra("de.briredex.ife.keys.extra.navigation.id", getDataModel().getId());
				getActivity().startService(intent);
			} else {
				handler.removeCallbacks(mCallNextTrack);
				handler.removeCallbacks(mCallPreviousTrack);

				Intent intent = new Intent(getActivity(), MusicService.class);
				intent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
				intent.putExtra("de.briredex.ife.keys.audio.current.track", position);
				intent.putExtra("de.briredex.ife.keys.extra.navigation.id", getDataModel().getId());
				getActivity().startService(intent);
			}
		} else {
			if (FE.audioPlayerState() == State.Playing ||
					FE.audioPlayerState() == State.Paused) {
				EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),
						EnumAnalyticsEventType.CONTENTITEM_STOP);
			}
			// Stored on this collection's state so the service can read the start track after
			// changing collection.
			FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex = position;
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_CHANGE_COLLECTION);
			intent.putExtra("de.briredex.ife.keys.audio.current.track", FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex);
			intent.putExtra("de.briredex.ife.keys.extra.navigation.id", getDataModel().getId());
			getActivity().startService(intent);
			adapter.notifyDataSetChanged();
		}

		// Reached by every click that passed the early returns, including one that only toggled.
		if (audioProgress != null) {
			audioProgress.setEnabled(true);
		}
		L.d(TAG, "onItemClick item clicked at index: " + position);
	}

	@SuppressLint("NewApi") 
	@Override
	public void onClick(View v) {
		L.d(TAG, "click on id:" + v.getId());

		// Buttons do nothing until every child is added or skipped; the seek bar below is still
		// enabled.
		if (allItemsLoaded() == true) {
			if (v.getId() == R.id.audio_collection_play) {
				L.d(TAG, "click on audio_collection_play:"+ v.getId());
				
				if (FE.noisy() && !FE.hasSeenNoisyMessage) {
					String headsetMessage = Helper.getLanguageResource(getActivity(), 
							R.string.headset_unplugged, "headset.unplugged");
					((AbstractBase)getActivity()).showNoisyMessageDialog(headsetMessage);
					FE.hasSeenNoisyMessage = true;
					return;
				}
				// Cancels any pending tap skip so the toggle is not followed by a track change.
				handler.removeCallbacks(mCallPreviousTrack);
				handler.removeCallbacks(mCallNextTrack);

				sendCommandToPlayer(CommandType.TOGGLE);
			} else if (v.getId() == R.id.audio_collection_stop) {

				L.d(TAG, "click on audio_collection_stop:" + v.getId());

				handler.removeCallbacks(mCallPreviousTrack);
				handler.removeCallbacks(mCallNextTrack);

				Intent intent = new Intent(getActivity(), MusicService.class);
				intent.setAction(MusicService.ACTION_STOP);
				getActivity().startService(intent);
			} else if (v.getId() == R.id.audio_player_volume_mute_on) {
				// Saves the current stream volume before muting so unmute can restore it; e.g.
				// volume 9 is saved, the stream goes to 0, and unmute sets 9 again.
				FE.playerVolumeLevel = FE.getAM(getActivity().getApplicationContext()).getStreamVolume(
						AudioManager.STREAM_MUSIC);
				L.i("Volume level: MUTE - current volume level was " + FE.playerVolumeLevel);
				updateVolumeLevel(0, true);
			} else if ((v.getId() == R.id.audio_player_volume_mute_off)) {
				L.i("Volume level: UNMUTE - current volume level to restore " + FE.playerVolumeLevel);
				updateVolumeLevel(FE.playerVolumeLevel, true);
			} else if ((v.getId() == R.id.audio_collection_shuffle)) {
				// Shuffle is one flag in FE, not stored per collection.
				FE.setShuffleEnabled(!FE.isShuffleEnabled());
				updateShuffleButton();
			} else if ((v.getId() == R.id.audio_collection_add_all_to_favorites)) {
				L.d("Add all to favorites button clicked");
				// Only tracks whose cached model holds an AudioContentModel are added; uncached
				// ones are passed over quietly.
				if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size()>0) {
					for (String trackId : getDataModel().getChildrenList()) {
						if (FE.doesDataModelCacheHasModel(trackId) &&
								FE.getDataModelFromCache(trackId) != null && 
								FE.getDataModelFromCache(trackId).contentObject() instanceof AudioContentModel) {
							AudioContentModel item = (AudioContentModel) FE.getDataModelFromCache(trackId).contentObject();
							FE.favorites.addAudioTrackToFavorites(trackId, item);
						}
					}
					getActivity().invalidateOptionsMenu();
					adapter.notifyDataSetChanged();
				}
			}
		}

		if (audioProgress != null) {
			audioProgress.setEnabled(true);
		}
	}

	/**
	 * Picks the selected or plain shuffle drawables, each with its pressed state, from the global
	 * shuffle flag.
	 */
	private void updateShuffleButton() {
		if (FE.isShuffleEnabled()) {
			shuffle.setImageDrawable(ThemeManager.getStateDrawableFromKeys(
					getResources(),
			    	R.drawable.theme_audio_player_shuffle_selected, "audio_player_shuffle_selected",
			    	R.drawable.theme_audio_player_shuffle_selected_pressed, "audio_player_shuffle_selected_pressed"));
		} else {
			shuffle.setImageDrawable(ThemeManager.getStateDrawableFromKeys(
					getResources(),
			    	R.drawable.theme_audio_player_shuffle, "audio_player_shuffle",
			    	R.drawable.theme_audio_player_shuffle_pressed, "audio_player_shuffle_pressed"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.i("onOptionsItemSelected.DetailsAudio.java with item: " + item.getTitle());
		// Both cases only break, so every item falls through to the base class.
		switch (item.getItemId()) {
			case android.R.id.home:
				break;
				
			case R.id.audio_collection_add_all_to_favorites:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Hands the requested level to FE.updateAndCheckIfVolumeBlocked on any device; the rest is
	 * tablet only. It shows a warning when FE reports both the block and the critical point, syncs
	 * the slider to the stream volume actually set when asked to, swaps the mute icons and posts
	 * the volume poller again.
	 */
	private void updateVolumeLevel(int volume,boolean updateVolumeSlider) {
		FE.updateAndCheckIfVolumeBlocked(volume, updateVolumeSlider);
		
		if (!FE.isTablet()) {
			return;
		}
		

		if (FE.volumeLevelBlock && FE.criticalVolumePoint) {
			String message = Helper.getLanguageResource(getActivity().getApplicationContext(), 
					R.string.volume_raise_toast_text, "volume.raise.toast.text");

			// Cancels the warning still showing so repeated raises do not queue long toasts.
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
			toast.show();
		}

		// Passed false when the user has just released the slider, which already sits at the
		// wanted level.
		if (updateVolumeSlider) {
			L.i("VolumeLevel: updateVolumeLevel = " + FE.getAM(getActivity().getApplicationContext()).getStreamVolume(
					AudioManager.STREAM_MUSIC));
			volumeLevel.setProgress(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));

		}

		if (volumeLevel.getProgress() == 0) {
			mute.setVisibility(View.GONE);
			unmute.setVisibility(View.VISIBLE);
		} else {
			unmute.setVisibility(View.GONE);
			mute.setVisibility(View.VISIBLE);
		}

		handler.postDelayed(mVolumeUpdater, 500);
	}

	/**
	 * The progress bar seeks on release, so its live changes are ignored. User moves of the volume
	 * slider apply at once; the pending poll is removed first so it cannot reset the slider
	 * mid-drag.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar.getId() == R.id.audio_player_progress) {
			// do nothing here
		} else if (seekBar.getId() == R.id.audio_player_volume_control && fromUser == true) {
			handler.removeCallbacks(mVolumeUpdater);
			FE.playerVolumeLevel = progress;
			updateVolumeLevel(FE.playerVolumeLevel, true);
		}
	}	

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		L.i(TAG, "onStartTrackingTouch");

		isCurentAudioCollection();

		// Seeking starts only in the current collection, so a drag on another collection's bar
		// leaves isSeeking false and progress updates continue.
		if (seekBar.getId() == R.id.audio_player_progress) {
			if (isCurentAudioCollection() == false) {
				return;
			}

			isSeeking = true;
		} else if (seekBar.getId() == R.id.audio_player_volume_control) {
			handler.removeCallbacks(mVolumeUpdater);
		}
	}

	/**
	 * On release the volume slider stores and applies its level, except in the headset case. On
	 * the progress bar, another collection's bar snaps back to 0; the current one asks the service
	 * to seek to the thumb and clears isSeeking.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		L.i(TAG, "onStopTrackingTouch");
		isCurentAudioCollection();

		if (seekBar.getId() == R.id.audio_player_volume_control && !FE.noisy()) {
			FE.playerVolumeLevel = seekBar.getProgress();
			updateVolumeLevel(FE.playerVolumeLevel, false);
		} else if (seekBar.getId() == R.id.audio_player_progress) {

			if (isCurentAudioCollection() == false) {
				audioProgress.setProgress(0);
				seekBar.setProgress(0);
				return;
			}

			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_SEEK_TO);
			intent.putExtra("de.briredex.ife.keys.audio.seek.to.position", audioProgress.getProgress());
			getActivity().startService(intent);

			isSeeking = false;

			L.d(TAG, "current position changed by user");
		}
	}

	@Override
	public void PA_OFF() {
		performStartPlaybackIsNeeded();
	}

	//
	// AVOD
	//

	@Override
	public void AVOD_ON() {
		// Both callbacks share handleAVOD, which reads FE.AVoD_ON instead of which callback fired.
		handleAVOD();

	}

	@Override
	public void AVOD_OFF() {
		handleAVOD();
	}	

	/**
	 * Turns the controls on or off from the flag and, when it is off, asks the activity to show
	 * the AVoD-off dialog, logging instead if the fragment is detached.
	 */
	private void handleAVOD() {
		if (FE.AVoD_ON) {
			enableControls();
		} else {
			disableControls();
		}

		if (!FE.AVoD_ON) {
			AbstractBase activity = (AbstractBase) getActivity();
			if (activity != null) {
				activity.showAvodOffDialog();
			} else {
				L.w(TAG, "activity null, can't show error alert");
			}
		}

	}

	/**
	 * Dims and detaches the buttons, the tablet widgets and the grid listeners, disables both
	 * sliders on tablets and stops volume polling. The control panel's alpha is left as it is.
	 */
	private void disableControls() {
		L.i("disableControls()");

		prev.setOnTouchListener(null);

		prev.setAlpha(.5f);
		next.setAlpha(.5f);
		playPause.setAlpha(.5f);
		shuffle.setAlpha(.5f);
		
		next.setOnTouchListener(null);
		playPause.setOnClickListener(null);
		shuffle.setOnClickListener(null);

		if (FE.isTablet()) {
			stop.setAlpha(.5f);
			unmute.setAlpha(.5f);
			audioProgress.setAlpha(.5f);
			volumeLevel.setAlpha(.5f);

			stop.setOnClickListener(null);
			mute.setOnClickListener(null);
			unmute.setOnClickListener(null);
			audioProgress.setOnSeekBarChangeListener(null);
			audioProgress.setEnabled(false);
			volumeLevel.setOnSeekBarChangeListener(null);
			volumeLevel.setEnabled(false);

		}

		tracks.setOnItemClickListener(null);

		tracks.setOnItemSelectedListener(null);

		adapter.notifyDataSetChanged();

		handler.removeCallbacks(mVolumeUpdater);

		shuffle.setOnClickListener(null);
	}

	/**
	 * Reverses disableControls and brings the panel to full opacity. Called after every present
	 * track is added, so it can run many times while a collection loads.
	 */
	private void enableControls() {
		L.i("enableControls()");

		controlPanel.setAlpha(1f);
		prev.setAlpha(1f);
		next.setAlpha(1f);
		playPause.setAlpha(1f);
		shuffle.setAlpha(1f);

		prev.setOnTouchListener(this);
		next.setOnTouchListener(this);
		playPause.setOnClickListener(this);
		shuffle.setOnClickListener(this);

		if (FE.isTablet()) {
			stop.setAlpha(1f);
			unmute.setAlpha(1f);
			audioProgress.setAlpha(1f);
			volumeLevel.setAlpha(1f);

			stop.setOnClickListener(this);
			mute.setOnClickListener(this);
			unmute.setOnClickListener(this);
			audioProgress.setOnSeekBarChangeListener(this);
			audioProgress.setEnabled(true);
			volumeLevel.setOnSeekBarChangeListener(this);
			// In the headset case the volume slider stays disabled though its listener is
			// attached.
			if (!FE.noisy()) {
				L.i("Headset - enablecontrols is called from ACdetail ");
				volumeLevel.setEnabled(true);
			}
		}

		tracks.setOnItemClickListener(this);
		tracks.setOnItemSelectedListener(this);

		adapter.notifyDataSetChanged();
		handler.postDelayed(mVolumeUpdater, 500);
		shuffle.setOnClickListener(this);
	}

	/**
	 * Does nothing with AVoD off. The intent carries this collection's id and, once, the my-media
	 * flag. If this collection is not current it switches the player to it and stops there;
	 * otherwise the command becomes a rewind, skip or toggle action. Example: toggle with current
	 * index 3 of 5 and track 3 absent sends nothing; index 0 is not checked for presence.
	 */
	private void sendCommandToPlayer(CommandType command) {

		if (FE.AVoD_ON) {

			Intent intent = new Intent(getActivity(), MusicService.class);
			L.d("MusicService", "sendCommandToPlayer with command: " + command);
			intent.putExtra("de.briredex.ife.keys.extra.navigation.id", getDataModel().getId());
			if (shouldStartPlayBack) {
				L.i(TAG, "play request from my media. Will start playback automatically.");
				intent.putExtra("de.briredex.ife.keys.extra.audio.collection.from.mymedia", true);
				shouldStartPlayBack = false;
			}

			// Logged before the checks below, so the stop event is recorded even when one of them
			// returns without sending.
			if (FE.audioPlayerState() == State.Playing ||
					FE.audioPlayerState() == State.Paused) {
				EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),
						EnumAnalyticsEventType.CONTENTITEM_STOP);
			}

			// A stopped player has no track to step from, so prev and next are dropped.
			if (FE.audioPlayerState() == State.Stopped) {
				if (command == CommandType.PREVIOUS ||
						command == CommandType.NEXT) {
					return;
				}
			}

			// This collection is not the current one: switch the player to it
			if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent() == false) {
				L.d("MusicService", "sendCommandToPlayer with command: " + command);
				// An index of -1 sends no track extra; a stored index whose track is absent
				// cancels the switch.
				if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex > -1) {
					intent.putExtra("de.briredex.ife.keys.audio.current.track", FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex);
					if (!Helper.isTrackPresent(FE.getAudioCollectionStateModelForId(getDataModel().getId()), FE
							.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex)) {
						return;
					}
				}

				intent.setAction(MusicService.ACTION_CHANGE_COLLECTION);
				getActivity().startService(intent);
				return;
			} else {
				L.d("MusicService", "sendCommandToPlayer mediaModelForId is current: " + FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent());
			}

			switch (command) {
			case PREVIOUS:
				intent.setAction(MusicService.ACTION_REWIND);
				break;
			case NEXT:
				intent.setAction(MusicService.ACTION_SKIP);
				break;
			case TOGGLE:
				intent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
				intent.putExtra("de.briredex.ife.keys.audio.current.track", FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex);
				if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex < getDataModel()
						.getChildrenList().size()
						&& FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex > 0 && !Helper.isTrackPresent(
								FE.getAudioCollectionStateModelForId(getDataModel().getId()), FE
										.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex)) {
					return;
				}
				break;
			}

			getActivity().startService(intent);
		}
	}

	/**
	 * Updates the screen from the player's broadcasts. Most actions only redraw when this
	 * collection is current; state changes also reset the screen when no collection is current,
	 * and volume posts move the tablet slider.
	 */
	private class AudioPlayerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (MusicService.INFO_PLAYBACK_STARTED.equals(action)) {
				L.i(TAG, "INFO_PLAYBACK_STARTED recieved");

				if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent()) {
					adapter.notifyDataSetChanged();
				}

			} else if (MusicService.INFO_PLAYBACK_STOPPED_WITH_ERROR.equals(action)) {
				L.i(TAG, "INFO_PLAYBACK_STOPPED_WITH_ERROR recieved");

			} else if (MusicService.INFO_PLAYER_PAUSED.equals(action)) {
				L.i(TAG, "INFO_PLAYER_PAUSED recieved");

				if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent()) {
					adapter.notifyDataSetChanged();
				}

			} else if (MusicService.INFO_PLAYER_TRACK_CHANGED.equals(action)) {
				L.i(TAG, "INFO_PLAYER_TRACK_CHANGED recieved");

				if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent()) {
					if (FE.isTablet()) {
						current_track_title.setText(FE.getAudioCollectionStateModelForId(getDataModel()
								.getId()).currentTrackTitle());
					}
					adapter.notifyDataSetChanged();
					// An index outside the track count scrolls to the top; e.g. -1, or 7 with 7
					// tracks, both give 0.
					int currentTrackIndex = FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackIndex;
					currentTrackIndex = (currentTrackIndex < 0 || currentTrackIndex >= FE.getAudioCollectionStateModelForId(getDataModel()
							.getId()).count()) ? 0
							: currentTrackIndex;
					tracks.smoothScrollToPosition(currentTrackIndex);
				}

			} else if (MusicService.INFO_PLAYER_STATE_CHANGED.equals(action)) {

				if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent()) {
					L.i(TAG, "INFO_PLAYER_STATE_CHANGED recieved to current collection (" + getDataModel().getId() + ") and player state: "
							+ FE.audioPlayerState());

					if (FE.audioPlayerState() == State.Playing) {
						playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), 
								R.drawable.theme_audio_player_pause, "audio_player_pause",
								R.drawable.theme_audio_player_pause_pressed, "audio_player_pause_pressed"));
					} else {
						playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), 
								R.drawable.theme_audio_player_play, "audio_player_play",
								R.drawable.theme_audio_player_play_pressed, "audio_player_play_pressed"));
					}
				} else {// not current collection

					L.i(TAG, "INFO_PLAYER_STATE_CHANGED recieved for collection (" + FE.currentAudioCollectionId() + ") and player state: "
							+ FE.audioPlayerState());
					// With no current collection the player has let go of any collection, so the
					// play icon and this collection's stored position and duration are shown.
					if (FE.currentAudioCollectionId() == null) {
						playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), 
								R.drawable.theme_audio_player_play, "audio_player_play",
								R.drawable.theme_audio_player_play_pressed, "audio_player_play_pressed"));
						if (FE.isTablet()) {
							duration.setText(Helper
									.getTimeString(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackPosition));
							if (!isSeeking) {
								L.i("Audio progress: total duration: " + FE.getAudioCollectionStateModelForId(getDataModel()
										.getId()).currentTrackDuration);
								audioProgress.setMax(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackDuration);
								audioProgress.setProgress(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackPosition);
							}
						}
					}
				}

				// A stopped player has no track, so the tablet title is cleared in every case.
				if (FE.isTablet()) {
					if (FE.audioPlayerState() == State.Stopped)
						current_track_title.setText(null);
				}

				// Runs for any collection, so track highlights and the playback menu item follow
				// the new state.
				adapter.notifyDataSetChanged();
				getActivity().invalidateOptionsMenu();

				L.i(TAG, "INFO_PLAYER_STATE_CHANGED recieved with new state: " + FE.audioPlayerState());

			} else if (MusicService.INFO_POST_PROGRESS.equals(action)) {

				if (FE.getAudioCollectionStateModelForId(getDataModel().getId()).isCurrent()) {
					if (FE.isTablet()) {
						duration.setText(Helper.getTimeString(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackPosition));
						if (!isSeeking) {
							L.i("Audio progress: total duration 2: " + FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackDuration);
							audioProgress.setMax(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackDuration);
							audioProgress.setProgress(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackPosition);
							// Called on each progress update so the bar's enabled flag follows the
							// current collection.
							updateSeekBarState();
						}
					}
				}
			} else if (MusicService.INFO_POST_TOTAL_DURATION.equals(action)) {

				L.d(TAG, "INFO_POST_TOTAL_DURATION recieved with new state: " + FE.audioPlayerState());

			} else if (MusicService.INFO_POST_VOLUME_LEVEL.equals(action)) {

				if (FE.isTablet()) {
					// Progress is FE.playerVolumeLevel times 100; SeekBar clamps to its max, which
					// is the stream maximum, so e.g. level 3 gives 300 and the thumb sits at the
					// end.
					volumeLevel.setProgress(FE.playerVolumeLevel * 100);
					L.i("VolumeLevel: postvolumelevel = " + FE.playerVolumeLevel);
					if (volumeLevel.getProgress() == 0) {
						mute.setVisibility(View.GONE);
						unmute.setVisibility(View.VISIBLE);
					} else {
						unmute.setVisibility(View.GONE);
						mute.setVisibility(View.VISIBLE);
					}
				}

				L.d(TAG, "INFO_POST_VOLUME_LEVEL recieved with new state: " + FE.playerVolumeLevel);
			}
		}
	}

	/**
	 * Polls every 500 ms so volume changes made outside the slider, such as hardware keys, show up
	 * on it. It stops reposting on phones or once the fragment is detached; otherwise only
	 * removeCallbacks stops it.
	 */
	private Runnable mVolumeUpdater = new Runnable() {

		@Override
		public void run() {

			if (!FE.isTablet() || getActivity() == null) {
				return;
			}

			if (FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC) != volumeLevel
							.getProgress()) {
				updateVolumeLevel(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(
						AudioManager.STREAM_MUSIC), true);
			}

			handler.postDelayed(mVolumeUpdater, 500);
		}
	};

	@Override
	public boolean shouldOverrideVolumeKeyPressed() {
		// Volume keys are handled here only on tablets with FE.volumeControl set.
		return FE.isTablet() && FE.volumeControl;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		super.onDialogPositiveClick(dialog);
		// Confirming an AVoD dialog resets FE.AvodChangeReceiveTimestamp to -1; confirming any
		// alert other than the AVoD-on one leaves for the main navigation.
		if (dialog instanceof AvodDialog) {
			FE.AvodChangeReceiveTimestamp = -1;
			AvodDialog avodDialog = (AvodDialog) dialog;
			if (!avodDialog.isAvodOnAlert()) {
				((AbstractBase) getActivity()).goToMainNavigation();
			}
		}
	}

	/**
	 * Drives prev and next by touch: DOWN schedules a rewinder after 500 ms, and UP cancels it
	 * and, if released within 500 ms, schedules a track change 500 ms later. Returning true
	 * consumes the event, so neither button gets a click.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {	
		if (v.getId() == R.id.audio_collection_prev) {
			switch (event.getAction()) {

			// Moving or leaving the button only clears the pressed look; a running rewinder keeps
			// going until UP or the next DOWN.
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_MOVE:
				prev.setPressed(false);
				return true;

			case MotionEvent.ACTION_UP:
				prev.setPressed(false);

				// Clear all pending rewind callbacks
				handler.removeCallbacks(backwardRewinder);
				handler.removeCallbacks(forwardRewinder);

				currentTimestamp = Calendar.getInstance().getTimeInMillis();
				// Example: DOWN at 1000 and UP at 1300 gives 300 < 500, a tap; UP at 1700 gives
				// 700, a hold, and no track change.
				if (currentTimestamp - prevButtonPressedTimestamp < REWIND_POST_DELAY) {
					L.d(TAG, "fast touch on audio_collection_prev");
					handler.removeCallbacks(mCallPreviousTrack);
					handler.removeCallbacks(mCallNextTrack);
					// Each tap removes and reposts the change, so taps less than 500 ms apart
					// collapse into one command sent 500 ms after the last.
					handler.postDelayed(mCallPreviousTrack, REWIND_POST_DELAY);
				}
				break;

			case MotionEvent.ACTION_DOWN:
				prev.setPressed(true);

				// collect timestamp
				prevButtonPressedTimestamp = Calendar.getInstance().getTimeInMillis();

				// Clear all pending rewind callbacks
				handler.removeCallbacks(backwardRewinder);
				handler.removeCallbacks(forwardRewinder);

				handler.postDelayed(backwardRewinder, REWIND_POST_DELAY);
				break;
			}

		} else if (v.getId() == R.id.audio_collection_next) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_MOVE:
				next.setPressed(false);
				return true;

			case MotionEvent.ACTION_UP:
				next.setPressed(false);
				// Clear all pending rewind callbacks
				handler.removeCallbacks(backwardRewinder);
				handler.removeCallbacks(forwardRewinder);

				currentTimestamp = Calendar.getInstance().getTimeInMillis();
				if (currentTimestamp - nextButtonPressedTimestamp < REWIND_POST_DELAY) {
					L.d(TAG, "fast touch on audio_collection_next:" + v.getId());
					handler.removeCallbacks(mCallNextTrack);
					handler.removeCallbacks(mCallPreviousTrack);
					handler.postDelayed(mCallNextTrack, REWIND_POST_DELAY);
				}
				break;

			case MotionEvent.ACTION_DOWN:
				next.setPressed(true);

				// collect timestamp
				nextButtonPressedTimestamp = Calendar.getInstance().getTimeInMillis();

				// Clear all pending rewind callbacks
				handler.removeCallbacks(backwardRewinder);
				handler.removeCallbacks(forwardRewinder);

				handler.postDelayed(forwardRewinder, REWIND_POST_DELAY);
				break;
			}

		} else {
			// Other views are not handled, so their touches go on to normal handling.
			return false;
		}

		return true;
	}

	/**
	 * Posted by a tap on next; runs after the delay unless another tap, a click or a grid choice
	 * removes it first.
	 */
	private Runnable mCallNextTrack = new Runnable() {

		@Override
		public void run() {
			sendCommandToPlayer(CommandType.NEXT);
		}
	};

	private Runnable mCallPreviousTrack = new Runnable() {

		@Override
		public void run() {
			sendCommandToPlayer(CommandType.PREVIOUS);
		}
	};

	/**
	 * Tracks screen off and unlock. On unlock, when FE says playback should continue and AVoD is
	 * on, the flag is cleared and the service is told to toggle playback; with AVoD off the flag
	 * stays set and the AVoD-off dialog is shown.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mUserPresent = false;
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mUserPresent = true;
				if (FE.audioPlayerShouldContinuePlayback && FE.AVoD_ON) {
					FE.audioPlayerShouldContinuePlayback = false;
					Intent it = new Intent(getActivity(), MusicService.class);
					it.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
					getActivity().startService(it);
				} else if (FE.audioPlayerShouldContinuePlayback && FE.AVoD_ON == false) {
					adapter.notifyDataSetChanged();
					AbstractBase activity = (AbstractBase) getActivity();
					if (activity != null) {
						activity.showAvodOffDialog();
					} else {
						L.w(TAG, "activity null, can't show error alert");
					}
					
				}
			}
		}
	};
	
	/**
	 * Removal touches the player only when its current collection is "Favorites" and has a current
	 * index. Removing the active track logs a stop and tells the service the track is gone;
	 * removing another track moves the current index to that track's new place. Example: current
	 * track at 4, track at 1 removed, indexOfTrack returns 3 and the index becomes 3.
	 */
	@Override
	public void OnFavoriteRemoved(String id) {
		
		if (FE.getCurrentAudioCollectionState() != null &&
				FE.getCurrentAudioCollectionState().ID.equals("Favorites") == true) {
			
			if (FE.getCurrentAudioCollectionState().currentTrackIndex > -1) {
				// it's current collection
				if (isCurrentTrackRemoved(id) == true) {
		    		EventManager.I.eventRegisterAnalytics(FE.getAudioCollectionStateModelForId(getDataModel().getId()).currentTrackId(),
		    				EnumAnalyticsEventType.CONTENTITEM_STOP);

		    		// remove current track
					FE.favorites.removeAudioTrackFromFavorites(id);
					
					// notify the player that the current track was removed
					Intent intent = new Intent(getActivity(), MusicService.class);
					intent.setAction(MusicService.ACTION_TRACK_REMOVED_FROM_COLLECTION);
					intent.putExtra("de.briredex.ife.keys.extra.navigation.id", getDataModel().getId());
					getActivity().startService(intent);
				} else {// just deleted non-current track
					if (id != null && FE.getCurrentAudioCollectionState().currentTrackId() != null) {
						// if current playing track not equals to removed track 
						String trackIdToRestore = FE.getCurrentAudioCollectionState().currentTrackId();
						L.d(TAG, "current track " + FE.getCurrentAudioCollectionState().currentTrackId() + " at index: " + FE.getCurrentAudioCollectionState().currentTrackIndex);
						FE.favorites.removeAudioTrackFromFavorites(id);
						// new index of the current track
						int index = FE.favorites.indexOfTrack(trackIdToRestore, EnumFavoriteItemType.AUDIO);
						if (FE.getCurrentAudioCollectionState().currentTrackIndex != index) {
							// index has been changed 
							L.d(TAG, "current index changed after deletion from " + FE.getCurrentAudioCollectionState().currentTrackIndex + " to " + index);
							// A -1 result means the track was not found, and the stored index is
							// kept.
							if (index > -1) {
								FE.getCurrentAudioCollectionState().currentTrackIndex = index;
							}
						}
					}
				}
			} else {// just remove track, not current track
				FE.favorites.removeAudioTrackFromFavorites(id);
			}
		} else {
			FE.favorites.removeAudioTrackFromFavorites(id);
		}
		
		// Refreshes the menu so the favorites item can hide once the list is empty.
		this.getActivity().invalidateOptionsMenu();
		
	}

	@Override
	public void OnFavoriteAdded(String id) {
		// Only a cached model holding an AudioContentModel is added; for any other id nothing
		// changes.
		if (FE.doesDataModelCacheHasModel(id) &&
				FE.getDataModelFromCache(id) != null && 
				FE.getDataModelFromCache(id).contentObject() instanceof AudioContentModel) {
			AudioContentModel item = (AudioContentModel) FE.getDataModelFromCache(id).contentObject();
			FE.favorites.addAudioTrackToFavorites(id, item);
			this.getActivity().invalidateOptionsMenu();
		}
		
	}
	
	/**
	 * True only when the current collection is "Favorites", the player is playing, preparing or
	 * paused, and the ids match. removedTrackId must be non-null, since equals is called on it.
	 */
	private boolean isCurrentTrackRemoved(String removedTrackId) {
		L.d(TAG ,"trackId: " + removedTrackId +
				((removedTrackId.equals(FE.getCurrentAudioCollectionState().currentTrackId()) == true) ? " equils to current track" : " not equils to current track") + " " + FE.getCurrentAudioCollectionState().currentTrackId());
		
		return  FE.getCurrentAudioCollectionState().ID.equals("Favorites") &&
			(FE.audioPlayerState() == State.Playing ||
			FE.audioPlayerState() == State.Preparing ||
			FE.audioPlayerState() == State.Paused) &&
			(removedTrackId.equals(FE.getCurrentAudioCollectionState().currentTrackId()));
	}
	
	/**
	 * Compares this fragment's collection id with the player's current one; with no data model it
	 * returns false.
	 */
	private boolean isCurentAudioCollection() {
		L.i(TAG, "Currently playing audio collection id: " + FE.currentAudioCollectionId());

		if (getDataModel() != null) {
			L.i(TAG, "audio collection id: " + getDataModel().getId());
			return getDataModel().getId().equals(
					FE.currentAudioCollectionId());
		} else {
			L.w(TAG, "audio collection id: " + FE.currentAudioCollectionId());
			return false;
		}
	}

	/**
	 * Disables the slider and unmute and drives the stream to 0 through updateVolumeLevel; this
	 * method does not write FE.playerVolumeLevel, and onVolumeEnabled restores it from there.
	 */
	@Override
	public void onVolumeDisabled() {
		L.i("Headset - disVolumeButtons is called from ACdetail " + FE.playerVolumeLevel);
		if (volumeLevel != null) {
			L.i("playerVolumeLevel = " + FE.playerVolumeLevel);
			volumeLevel.setEnabled(false);
			unmute.setEnabled(false);
		}
		updateVolumeLevel(0,true);
	}

	/**
	 * Re-enables the slider and unmute; a stream already at 0 stays muted, otherwise the saved
	 * FE.playerVolumeLevel is set again.
	 */
	@Override
	public void onVolumeEnabled() {
		L.i("Headset - enableVolumeButtons is called from ACdetail " + FE.playerVolumeLevel);
		if (volumeLevel != null) {
			L.i("playerVolumeLevel = " + FE.playerVolumeLevel);
			volumeLevel.setEnabled(true);
			unmute.setEnabled(true);
		}
		if (FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			updateVolumeLevel(0, true);
		} else {
			updateVolumeLevel(FE.playerVolumeLevel, true);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning true does not consume the back press: the activity goes back as usual.
		return true;
	}

	@Override
	public void onVolumeChanged() {
		
	}
}
