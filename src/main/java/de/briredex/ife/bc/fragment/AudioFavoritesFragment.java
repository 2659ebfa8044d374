/*
 * Shows the audio favorites as a list with a player control bar and drives MusicService through
 * intents tagged with the "Favorites" navigation id. In onActivityCreated each favorite is
 * resolved, from the model cache or by a content request. A HEAD request then checks its media
 * link, and each result adds one row to the adapter. The loading spinner stays up until the
 * adapter's row count equals the collection size. Player state comes back as local broadcasts,
 * which AudioPlayerReceiver turns into list, icon, title and progress updates. The tablet-only
 * views stay null on other devices, so each use of them is guarded by FE.isTablet().
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.FavoritesActivity;
import de.briredex.ife.bc.adapter.FavoritesCollecionFragmentAdapter;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.enums.EnumFavoriteItemType;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.library.listview.DynamicListView;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FavoriteItem;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.HeadRequest;
import de.briredex.ife.bc.service.MusicService;

import java.util.Calendar;

@SuppressWarnings("deprecation")
@SuppressLint("ClickableViewAccessibility")
public class AudioFavoritesFragment extends BaseFavoriteFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener, FavoritesCollecionFragmentAdapter.OnFavoriteChangeListener {

	/**
	 * Also used as the Volley request tag for every content and HEAD request queued here, so
	 * onDestroy can cancel them all at once.
	 */
	protected static final String TAG = "AudioFavoritesFragment";
	
	/**
	 * One static Handler shared by every instance. Volume polling, both rewinders, deleteTrack and
	 * the delayed skips are all posted to it. removeCallbacks matches the exact runnable instance,
	 * so one fragment's removals never cancel another fragment's runnables.
	 */
	private static final Handler handler = new Handler();
	
	/**
	 * Used in two ways: it is the gap in milliseconds between repeated seek steps while prev or
	 * next is held, and it is the press length below which a touch counts as a tap.
	 */
	private static final int REWIND_POST_DELAY = 500;
	/**
	 * Seek step in milliseconds. Holding next for two seconds fires the forward rewinder at about
	 * 500, 1000, 1500 and 2000 ms, and each firing moves the position 5000 ms further.
	 */
	private static final int REWIND_SIZE = 5000;
	
	private ProgressBar loading;
	
	private DynamicListView tracks;
	private ImageView playPause, stop;
	private ImageView mute, unmute;
	private SeekBar audioProgress;
	private SeekBar volumeLevel;
	private TextView duration;
	

	private ImageView prev;
	private ImageView next;
	private LinearLayout controlPanel;
	
	private TextView title;
	private TextView current_track_title;

	private AudioPlayerReceiver receiver;

	/**
	 * Kept so that a new volume warning cancels the previous toast instead of stacking a second
	 * one.
	 */
	Toast toast;	
	/**
	 * Set on ACTION_DOWN and compared with currentTimestamp on ACTION_UP to tell a tap from a
	 * hold.
	 */
	private long prevButtonPressedTimestamp;
	private long nextButtonPressedTimestamp;
	private long currentTimestamp;
	
	
	private ImageView shuffle;
	
	/**
	 * On tablets the start point is the progress bar's position; on other devices it is the
	 * position cached in the current collection state. It sends ACTION_SEEK_TO with that value
	 * plus 5000, so 12000 becomes 17000. It then re-posts itself every 500 ms until onTouch
	 * removes it on ACTION_UP or on the next ACTION_DOWN.
	 */
	private Runnable forwardRewinder = new Runnable() {    	
		@Override
		public void run() {
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_SEEK_TO);
			intent.putExtra("de.briredex.ife.keys.audio.seek.to.position", FE.isTablet() ? audioProgress.getProgress() + REWIND_SIZE : FE.getCurrentAudioCollectionState().currentTrackPosition + REWIND_SIZE);
			getActivity().startService(intent);
			
			handler.postDelayed(forwardRewinder, REWIND_POST_DELAY);
		}
	};
	
	//draging removes item from list, new playback gets started.
	private Runnable deleteTrack = new Runnable() {
		
		@Override
		public void run() {
			L.d("Drag","deleteTrack runnable posted");
			// The stop event is logged for the current Favorites track before the service is told
			// to drop it.
			EventManager.I.eventRegisterAnalytics(FE.getAudioCollectionStateModelForId("Favorites").currentTrackId(),EnumAnalyticsEventType.CONTENTITEM_STOP);
			
			// The navigation id tells the service which collection lost its playing track.
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_TRACK_REMOVED_FROM_COLLECTION);
			intent.putExtra("de.briredex.ife.keys.extra.navigation.id", "Favorites");
			getActivity().startService(intent);
		}
	};
	
	
    /**
     * Mirror of forwardRewinder, subtracting 5000 ms per step. Near the start of a track the value
     * can go below zero, for example 3000 - 5000 = -2000, and it is sent unchanged.
     */
    private Runnable backwardRewinder = new Runnable() {    	
		@Override
		public void run() {
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_SEEK_TO);
			intent.putExtra("de.briredex.ife.keys.audio.seek.to.position", FE.isTablet() ? audioProgress.getProgress() - REWIND_SIZE : FE.getCurrentAudioCollectionState().currentTrackPosition - REWIND_SIZE);
			getActivity().startService(intent);
			
			handler.postDelayed(backwardRewinder, REWIND_POST_DELAY);
		}
	};

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only for a non-empty collection. With no favorites nothing is requested, and the
        // list stays hidden as onCreateView left it.
        if(collection() != null && collection().size() > 0){
        	// Starts at -1 and is incremented before use, so the first item gets position 0. The
        	// value is copied into a final local so the async callbacks add the row at its
        	// original slot.
        	int index =-1;
        	if(FE.currentAudioCollectionId() == null || FE.currentAudioCollectionId().equals("")){
        		//no current audio collection set yet, fall back to the favorites
        		FE.changeCurrentAudioCollectionId("Favorites");
        	}
        	
        	L.d(getClass().getSimpleName(), getClass().getSimpleName() + ".onActivityCreated");
        	L.d(getClass().getSimpleName(), "child count: " + collection().size());
        	// The spinner is shown and the controls disabled until rows arrive. addItemAndNotifyUI
        	// enables the controls again when a present row arrives and AVoD is on.
        	loading.setVisibility(View.VISIBLE);
        	tracks.setVisibility(View.GONE);
        	disableControls();
        	for (final FavoriteItem item : collection()) {
        		index++;
        		final int position = index;
        		// A cached, loaded model skips the content request and goes straight to the media
        		// check.
        		final DataModel dataModel = FE.getDataModelFromCache(item.getCurrentId());
        		if (dataModel != null && dataModel.isLoaded()) {
        			checkAvailability(position, item.getCurrentId());
        			
					// This check covers the case where checkAvailability added the row
					// synchronously because there was no media link. That may have been the last
					// missing row.
					if (allItemsLoaded()) {
						hideLoading();
						
					}
				} else {
	        		// Queued under TAG. On success, the response string is passed to
	        		// checkAvailability as the id whose model is inspected.
	        		final ContentItemRequest request = new ContentItemRequest(item.getCurrentId(), new Response.Listener<String>() {
						
						@Override
						public void onResponse(String value) {
							L.d(getClass().getSimpleName(), "response: " + value + " - loaded!! Start loading tracks");
							
							checkAvailability(position, value);				
						}
					}, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							// On a failed content request, the item is marked absent and no adapter
							// row is added. The adapter counts the whole collection, so
							// allItemsLoaded() still holds and the spinner is hidden.
							FE.favorites.setAudioTrackPresentAtId(item.id, false);
							
							// The controls are disabled again even if earlier rows had enabled
							// them.
							disableControls();
							
							if (allItemsLoaded()) {
								hideLoading();
							}
						}
					});
	        		
	        		FE.addRequestToQueueWithTag(FE.getApplicationQueue(), request, TAG);
				}

        	}
        }	
	}
	
	/**
	 * Sends a HEAD request for the media enclosure and adds the row as present or absent depending
	 * on the result. If there is no media link, no request is sent and the row is added as absent.
	 */
	private void checkAvailability (final int position, final String id) {
		// Reads the link with rel "enclosure" and title "Media" from the item's model. The model
		// is created if it is not already cached.
		final String relativeMediaUrl = FE.getModelInstanceByIdOrCreateNew(id).getHrefByRelAndTitle("enclosure", "Media");

		if (!TextUtils.isEmpty(relativeMediaUrl)) {
			
			// The relative media link is resolved to a full URL with UrlManager.getImageUrl before
			// the HEAD request is built.
			final String url = UrlManager.I.getImageUrl(relativeMediaUrl);

			final HeadRequest headRequest = new HeadRequest(
					url,
					new Response.Listener<Boolean>() {

						// The Boolean payload is not inspected: reaching onResponse alone adds the
						// row as present.
						@Override
						public void onResponse(final Boolean responseBoolean) {

							addItemAndNotifyUI(id, position, true);
							
							if (allItemsLoaded()) {
								hideLoading();
							}
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(final VolleyError error) {

							addItemAndNotifyUI(id, position, false);
							
							if (allItemsLoaded()) {
								hideLoading();
							}
						}
					});
			
			FE.addRequestToQueueWithTag(FE.getApplicationQueue(), headRequest, TAG);
		} else {
			addItemAndNotifyUI(id, position, false);
			
			if (allItemsLoaded()) {
				hideLoading();
			}
		}
	}
	
	/**
	 * Records presence in FE.favorites, then inserts the row at its collection position, so rows
	 * can arrive out of order. Controls are only ever enabled here, for a present row while AVoD
	 * is on; an absent row leaves them as they are.
	 */
	private void addItemAndNotifyUI(final String id, final int position, final boolean present) { 
		FE.favorites.setAudioTrackPresentAtId(id, present);
		L.i("hideLoading tracksPresent");
		adapter.addItem(id, position);
		if(FE.AVoD_ON && present){
			enableControls();
		}
	}
	
	/**
	 * Polls the music stream volume every 500 ms so the volume bar follows changes made elsewhere,
	 * such as hardware keys. On non-tablets it returns without re-posting, so polling ends after
	 * one run.
	 */
	private Runnable mVolumeUpdater = new Runnable() {
		@Override
		public void run() {

			if (!FE.isTablet()){
				return;
			}
			// updateVolumeLevel is called only when the stream volume and the bar disagree, and
			// the activity check skips this after detach.
			if (getActivity() != null && FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC) != volumeLevel.getProgress()) {
				updateVolumeLevel(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC), true);
			}
			handler.postDelayed(mVolumeUpdater, 500);				
		}

	};

	
	protected void hideLoading(){
		
		//already hidden, nothing to do
		if(loading == null || (loading.getVisibility() == View.GONE && tracks.getVisibility() == View.VISIBLE)){
			return;
		}
		
		// Hides the spinner only when every row is in. With 3 favorites and 2 rows added, the
		// spinner stays.
		if (allItemsLoaded()) {
			loading.setVisibility(View.GONE);
			tracks.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean allItemsLoaded() {
		// Loading counts as complete when the adapter row count equals the collection size. Rows
		// for absent tracks count too, so a failed HEAD request still completes loading. onClick
		// also uses this as a gate for all button clicks.
		return collection() != null && adapter != null && adapter.getCount() == collection().size();
	}

	protected void showLoading() {
		// hideLoading runs first, so a fully loaded list is revealed instead of covered.
		hideLoading();
		
		//items present or already showing, nothing to do
		if(adapter == null || adapter.getCount() != 0 || loading == null || (loading.getVisibility() == View.VISIBLE && tracks.getVisibility() == View.GONE)){
			return;
		}
		
		loading.setVisibility(View.VISIBLE);
		tracks.setVisibility(View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ImageView background;
		
		final View view = inflater.inflate(R.layout.audio_favorites, container, false);
		
		loading = (ProgressBar) view.findViewById(R.id.loading_in_progress);
		
		controlPanel=(LinearLayout) view.findViewById(R.id.audio_control_panel);
		playPause = (ImageView) view.findViewById(R.id.audio_collection_play);
		shuffle = (ImageView) view.findViewById(R.id.audio_collection_shuffle);
		
		prev = (ImageView) view.findViewById(R.id.audio_collection_prev);
		next = (ImageView) view.findViewById(R.id.audio_collection_next);
		
		// Needs shuffle to be bound already, which is why it runs right after the findViewById
		// calls above.
		updateShuffleButton();
		
		//Button images.
		prev.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_audio_player_prev, "audio_player_prev", R.drawable.theme_audio_player_prev_pressed, "audio_player_prev_pressed"));
		next.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_audio_player_next, "audio_player_next", R.drawable.theme_audio_player_next_pressed, "audio_player_next_pressed"));
		
		// Everything in this block exists only on tablets; on other devices these fields stay
		// null.
		if (FE.isTablet()) {
			duration = (TextView) view.findViewById(R.id.audio_player_current_position);
			current_track_title = (TextView) view.findViewById(R.id.audio_player_current_track_name);
			stop = (ImageView) view.findViewById(R.id.audio_collection_stop);
			
			mute = (ImageView) view.findViewById(R.id.audio_player_volume_mute_on);
			ThemeManager.setImageViewDrawable(getResources(), mute, "volume", R.drawable.theme_volume);
			
			
			unmute = (ImageView) view.findViewById(R.id.audio_player_volume_mute_off);
			ThemeManager.setImageViewDrawable(getResources(), unmute, "volume_mute", R.drawable.theme_volume_mute);
			
			
			audioProgress = (SeekBar) view.findViewById(R.id.audio_player_progress);
			audioProgress.setThumb(ThemeManager.getDrawable(getResources(), "seek_thumb", R.drawable.theme_seek_thumb));
			
			volumeLevel = (SeekBar) view.findViewById(R.id.audio_player_volume_control);
			volumeLevel.setThumb(ThemeManager.getDrawable(getResources(), "seek_thumb", R.drawable.theme_seek_thumb));
			
			//set stop button drawable
			stop.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_audio_player_stop, "audio_player_stop", R.drawable.theme_audio_player_stop_pressed, "audio_player_stop_pressed"));			
			
			ThemeManager.setBackground(getResources(), view.findViewById(R.id.detail_ribbon), "detail_ribbon", R.drawable.theme_detail_ribbon);
			

			// The bar's max is set to the stream maximum, so each bar step is one stream volume
			// step.
			volumeLevel.setMax(FE.getAM(getActivity().getApplicationContext()).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeLevel.setProgress(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
			// At zero volume the icons swap: mute, drawn with "volume", hides and unmute, drawn
			// with "volume_mute", shows.
			if(volumeLevel.getProgress() == 0) { mute.setVisibility(View.GONE); unmute.setVisibility(View.VISIBLE);}
		}
		
		tracks = (DynamicListView) view.findViewById(R.id.collection);
		tracks.setOnSwapListener(this);
		// The adapter starts empty. onActivityCreated fills it row by row, and this fragment
		// receives its favorite-removal callbacks.
		adapter = new FavoritesCollecionFragmentAdapter(getActivity(), this);
		tracks.setAdapter(adapter);
		tracks.setOnItemClickListener(this);
		tracks.setOnItemSelectedListener(this);
		// Hidden until hideLoading finds every row loaded.
		tracks.setVisibility(View.GONE);
		
		background = (ImageView) view.findViewById(R.id.bg);
		ThemeManager.setImageViewDrawable(getResources(), background, "favorites", R.drawable.theme_favorites);
		
		
		//Title Views.
		title = (TextView) view.findViewById(R.id.title);
		
		title.setText(Helper.getLanguageResource(getActivity(), R.string.audio_favorites, "audio.favorites"));
		ThemeManager.setThemeSizeToTextView(title, "detail.title.text.size");
		title.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text",R.color.color_base_dark_text));

		
		return view;
	}
	
	
	@Override
	public void onResume() {
		L.i("super8", "OnResume called");
		
		// Listeners are attached here and detached in onPause, so the controls react only while
		// the fragment is resumed.
		playPause.setOnClickListener(this);
		prev.setOnTouchListener(this);

		next.setOnTouchListener(this);
		
		if (FE.isTablet()) {
			stop.setOnClickListener(this);
			mute.setOnClickListener(this);
			unmute.setOnClickListener(this);
			audioProgress.setOnSeekBarChangeListener(this);
			volumeLevel.setOnSeekBarChangeListener(this);
		}
		
		//If Resume, Set the Images depending upon the State.
		if((FE.audioPlayerState() == MusicService.State.Playing)&&(FE.getAudioCollectionStateModelForId("Favorites").isCurrent())){
			if (FE.isTablet()) {
				current_track_title.setText(FE.getAudioCollectionStateModelForId("Favorites").currentTrackTitle());
			}					
			playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_audio_player_pause, "audio_player_pause", R.drawable.theme_audio_player_pause_pressed, "audio_player_pause_pressed"));			
		}else{
			playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_audio_player_play, "audio_player_play", R.drawable.theme_audio_player_play_pressed, "audio_player_play_pressed"));			
		}
		
		updateShuffleButton();
		
		if (FE.isTablet()) {
			// The volume bar is resynced because the stream volume may have changed while the
			// fragment was paused.
			volumeLevel.setMax(FE.getAM(getActivity().getApplicationContext()).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeLevel.setProgress(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
			
			if(volumeLevel.getProgress() == 0) {
				mute.setVisibility(View.GONE); 
				unmute.setVisibility(View.VISIBLE);
			} else {
				unmute.setVisibility(View.GONE);
				mute.setVisibility(View.VISIBLE);
			}
		}
		
		// Refreshes row states and scrolls to the current Favorites track.
		if (adapter != null) {
			adapter.notifyDataSetChanged();			
			tracks.smoothScrollToPosition(FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex);
		}		
		// The receiver is created once and reused on later resumes. It is registered for eight
		// actions, and the single unregisterReceiver call in onPause removes all of them.
		if (receiver == null) {
    		receiver = new AudioPlayerReceiver();    		
    	}
    	IntentFilter requestStartFilter = new IntentFilter(MusicService.INFO_PLAYBACK_STARTED);
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, requestStartFilter);
    	
    	IntentFilter requestCompleteFilter = new IntentFilter(MusicService.INFO_PLAYBACK_STOPPED_WITH_ERROR);
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, requestCompleteFilter);
    	
    	IntentFilter infoPausedFilter = new IntentFilter(MusicService.INFO_PLAYER_PAUSED);
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, infoPausedFilter);
    	
    	IntentFilter infoTrackChangedFilter = new IntentFilter(MusicService.INFO_PLAYER_TRACK_CHANGED);
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, infoTrackChangedFilter);
    	
    	IntentFilter infoStateChangedFilter = new IntentFilter(MusicService.INFO_PLAYER_STATE_CHANGED);
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, infoStateChangedFilter);
    	
    	IntentFilter infoPostProgressFilter = new IntentFilter(MusicService.INFO_POST_PROGRESS);
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, infoPostProgressFilter);
    	
    	IntentFilter infoPostDurationFilter = new IntentFilter(MusicService.INFO_POST_TOTAL_DURATION);
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, infoPostDurationFilter);
    	
    	IntentFilter infoPostVolumeLevelFilter = new IntentFilter(MusicService.INFO_POST_VOLUME_LEVEL);
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, infoPostVolumeLevelFilter);
    	
		// Volume polling starts; onPause stops it.
		handler.postDelayed(mVolumeUpdater, 500);
		
		// When AVoD is off, this removes the listeners attached above and dims the controls again.
		if(!FE.AVoD_ON){
			disableControls();
		}
		
		// Screen-off and unlock events go to mReceiver. It is registered on the activity, so it
		// must be unregistered in onPause.
		final IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    filter.addAction(Intent.ACTION_USER_PRESENT);
	    getActivity().registerReceiver(mReceiver, filter);
		
		getActivity().invalidateOptionsMenu();
		
		// Exactly one branch runs, since the second condition is the negation of the first. A
		// noisy state forces volume to 0; otherwise the saved level is restored.
		if (FE.noisy()){
			onVolumeDisabled();
		} else if(! FE.noisy()) {
			onVolumeEnabled();
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		L.i(this.getClass().getSimpleName(), "OnPause called");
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
		
		// Volume polling stops while paused.
		handler.removeCallbacks(mVolumeUpdater);
		
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
		}
		getActivity().unregisterReceiver(mReceiver);
		
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.findItem(R.id.ab_menu_filter).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The playback item is visible only while the player is playing or paused; the favorites
		// item only while any favorites exist.
		menu.findItem(R.id.ab_menu_playback).setVisible((FE.audioPlayerState() == MusicService.State.Playing) || (FE.audioPlayerState() == MusicService.State.Paused));
		menu.findItem(R.id.ab_menu_favorites).setVisible(FE.favorites.notEmpty());
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selecting a row moves the Favorites current index without sending anything to the
		// service.
		FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex = position;
		L.d(getClass().getSimpleName(), "onItemSelected item selected at index: " + position);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		L.d(getClass().getSimpleName(), "onNothingSelected no item selected. 0 will be selected");
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The noisy warning is shown once per fragment lifetime; onDestroy resets the flag. Unlike
		// onClick, playback still goes ahead after the warning.
		if (FE.noisy() && !FE.hasSeenNoisyMessage) {
			String title = Helper.getLanguageResource(getActivity(), R.string.headset_unplugged, "headset.unplugged");
			((AbstractBase)getActivity()).showNoisyMessageDialog(title);
			FE.hasSeenNoisyMessage = true;
		}
		// Rows marked absent start no playback.
		if(FE.favorites.getAudioTrackAtPosition(position).present){
			// Three cases: the same track of the current collection toggles playback; another
			// track of it stops the old one and plays the new one; a tap while another collection
			// is current switches to Favorites at this index.
			if (FE.getAudioCollectionStateModelForId("Favorites").isCurrent()) {
				if ((FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex == position)) {
					// Pending delayed skips from prev/next taps are cancelled so they cannot
					// override the chosen track.
					handler.removeCallbacks(mCallNextTrack);
					handler.removeCallbacks(mCallPreviousTrack);
					//just toggleplaying
					Intent intent = new Intent(getActivity(), MusicService.class);
					intent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
					intent.putExtra("de.briredex.ife.keys.audio.current.track", position);
					intent.putExtra("de.briredex.ife.keys.extra.navigation.id", "Favorites");
					getActivity().startService(intent);
				
				} else {
					handler.removeCallbacks(mCallNextTrack);
					handler.removeCallbacks(mCallPreviousTrack);
					//change track and play
					if(FE.audioPlayerState() == MusicService.State.Playing || FE.audioPlayerState() == MusicService.State.Paused){
						EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),EnumAnalyticsEventType.CONTENTITEM_STOP);	
					}

					Intent intent = new Intent(getActivity(), MusicService.class);
					intent.setAction(MusicService.ACTION_PLAY);
					// The index is stored before the intent is built, so the service and the list
					// read the same value.
					FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex = position;
					intent.putExtra("de.briredex.ife.keys.audio.current.track", FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex);
					intent.putExtra("de.briredex.ife.keys.extra.navigation.id", "Favorites");
					getActivity().startService(intent);
				}
				
			} else {
				//changing collection, play track
				if(FE.audioPlayerState() == MusicService.State.Playing || FE.audioPlayerState() == MusicService.State.Paused){
					EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),EnumAnalyticsEventType.CONTENTITEM_STOP);	
				}
				FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex = position;
				Intent intent = new Intent(getActivity(), MusicService.class);
				intent.setAction(MusicService.ACTION_CHANGE_COLLECTION);
				intent.putExtra("de.briredex.ife.keys.audio.current.track", FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex);
				intent.putExtra("de.briredex.ife.keys.extra.navigation.id", "Favorites");
				getActivity().startService(intent);
				adapter.notifyDataSetChanged();
			}
		}
		// audioProgress is non-null only on tablets.
		if(audioProgress != null)
			audioProgress.setEnabled(true);
		L.d(getClass().getSimpleName(),  "onItemClick item clicked at index: " + position);		
	}
	
	@Override
	public void onClick(View view) {
		L.d(new StringBuilder().append("click on id:").append(view.getId()).toString());
		// Every button is ignored until all rows are loaded.
		if(!allItemsLoaded()){
			return;
		}
		if (view.getId() == R.id.audio_collection_play) {
			L.d(new StringBuilder().append("click on audio_collection_play:").append(view.getId()).toString());		
			// When noisy, the first press only shows the warning, and a later press toggles
			// playback.
			if (FE.noisy() && !FE.hasSeenNoisyMessage ) {
				String title = Helper.getLanguageResource(getActivity(), R.string.headset_unplugged, "headset.unplugged");
				((AbstractBase)getActivity()).showNoisyMessageDialog(title);
				FE.hasSeenNoisyMessage = true;
			} else {
			handler.removeCallbacks(mCallPreviousTrack);
			handler.removeCallbacks(mCallNextTrack);
			sendCommandToPlayer(MusicService.CommandType.TOGGLE);		
			}
		} else if (view.getId() == R.id.audio_collection_stop) {
			L.d(new StringBuilder().append("click on audio_collection_stop:").append(view.getId()).toString());
			handler.removeCallbacks(mCallPreviousTrack);
			handler.removeCallbacks(mCallNextTrack);
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_STOP);			
			getActivity().startService(intent);
		} else if (view.getId() == R.id.audio_player_volume_mute_on) {
			// Mute saves the current stream volume in FE.playerVolumeLevel so that unmute can
			// restore it.
			FE.playerVolumeLevel = FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC);
			L.i("Volume level: MUTE - current volume level was " + FE.playerVolumeLevel);
			updateVolumeLevel(0, true);			
			
		} else if(view.getId() == R.id.audio_player_volume_mute_off) {
			L.i("Volume level: UNMUTE - current volume level to restore " + FE.playerVolumeLevel);
			updateVolumeLevel(FE.playerVolumeLevel, true);
			
		}else if(view.getId()==R.id.audio_collection_shuffle){
			// Shuffle is a global FE setting, not specific to this list.
			FE.setShuffleEnabled(!FE.isShuffleEnabled());
			updateShuffleButton();
		}
	}
	private void updateShuffleButton() {
		
		// Switches between the selected and the normal pair of pressed/unpressed drawables.
		if (FE.isShuffleEnabled()) {
			shuffle.setImageDrawable(
					ThemeManager.getStateDrawableFromKeys(
							getResources(), 
							R.drawable.theme_audio_player_shuffle_selected, 
							"audio_player_shuffle_selected", 
							R.drawable.theme_audio_player_shuffle_selected_pressed, 
							"audio_player_shuffle_selected_pressed"));
		} else {
			shuffle.setImageDrawable(
					ThemeManager.getStateDrawableFromKeys(
							getResources(),
							R.drawable.theme_audio_player_shuffle, 
							"audio_player_shuffle",
							R.drawable.theme_audio_player_shuffle_pressed, 
							"audio_player_shuffle_pressed"));
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.i("onOptionsItemSelected.DetailsAudio.java with item: " + item.getTitle());
		// The switch has no cases, so every item goes to the superclass.
		switch (item.getItemId()) {
	      	}
			return super.onOptionsItemSelected(item);		
		}

	//----------------- slider
	
	private void updateVolumeLevel(int value, boolean doNotifyVolumeEvent){
		// FE applies the new level on every device type. Everything after the tablet check only
		// updates tablet views.
		FE.updateAndCheckIfVolumeBlocked(value,doNotifyVolumeEvent);
		
		if (!FE.isTablet()){
			return;
		}
		// When FE reports the volume as blocked at its critical point, a long toast is shown and
		// replaces any earlier one.
		if (FE.volumeLevelBlock && FE.criticalVolumePoint) {
		
			String toastText = Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.volume_raise_toast_text, "volume.raise.toast.text");
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG);
			toast.show();
		
		}
		// With notification on, the bar is reread from the real stream volume, so a blocked
		// request shows the level actually set. onStopTrackingTouch passes false, and the bar
		// keeps the user's position.
		if (doNotifyVolumeEvent) {
			volumeLevel.setProgress(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
		} 
		

		if(volumeLevel.getProgress() == 0) {
			mute.setVisibility(View.GONE);
			unmute.setVisibility(View.VISIBLE);
		} else {
			unmute.setVisibility(View.GONE);
			mute.setVisibility(View.VISIBLE);
		}
		// Polling restarts here because the seek bar callbacks remove it while the bar is being
		// dragged.
		handler.postDelayed(mVolumeUpdater, 500);


	}

	@Override
	public void onProgressChanged(SeekBar mSeekBar, int progress, boolean fromUser) {	

		// Progress bar moves do nothing until release; onStopTrackingTouch sends the seek.
		if (mSeekBar.getId() == R.id.audio_player_progress) {
		} else if (mSeekBar.getId() == R.id.audio_player_volume_control && fromUser) {
			handler.removeCallbacks(mVolumeUpdater);
			FE.playerVolumeLevel = progress;
			updateVolumeLevel(FE.playerVolumeLevel, true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar mSeekBar) {
		if (mSeekBar.getId() == R.id.audio_player_progress) {
			// While isSeeking is true, progress broadcasts stop moving the thumb under the user's
			// finger.
			isSeeking =true;
		} else if (mSeekBar.getId() == R.id.audio_player_volume_control) {				
			handler.removeCallbacks(mVolumeUpdater);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar mSeekBar) {
		if (mSeekBar.getId() == R.id.audio_player_volume_control) {
			// The final bar value is applied without rereading the stream, so the bar stays where
			// it was released.
			FE.playerVolumeLevel = mSeekBar.getProgress();
			updateVolumeLevel(FE.playerVolumeLevel, false);					
		} else if (mSeekBar.getId() == R.id.audio_player_progress) {
			Intent intent = new Intent(getActivity(), MusicService.class);
			intent.setAction(MusicService.ACTION_SEEK_TO);
			// The bar's max is the track duration, so its progress is already a position in
			// milliseconds.
			intent.putExtra("de.briredex.ife.keys.audio.seek.to.position", audioProgress.getProgress());
			getActivity().startService(intent);
			isSeeking = false;
			L.d("current position changed by user");
		}			
	}
	
	
	public boolean shouldOverrideVolumeKeyPressed() {
		// True only on tablets, the devices that have the on-screen volume bar.
		return FE.isTablet();
	}
	
	
	/**
	 * Handles the eight service actions registered in onResume. Most branches act only when
	 * Favorites is the current collection, so another collection's playback leaves this list
	 * alone.
	 */
	private class AudioPlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (MusicService.INFO_PLAYBACK_STARTED.equals(action)) {
				L.i("INFO_PLAYBACK_STARTED recieved");
				if (FE.getAudioCollectionStateModelForId("Favorites").isCurrent()) {
					adapter.notifyDataSetChanged();
				}
			} else if (MusicService.INFO_PLAYBACK_STOPPED_WITH_ERROR.equals(action)) {
				L.i("INFO_PLAYBACK_STOPPED_WITH_ERROR recieved");
			} else if (MusicService.INFO_PLAYER_PAUSED.equals(action)) {
				L.i("INFO_PLAYER_PAUSED recieved");
				if (FE.getAudioCollectionStateModelForId("Favorites").isCurrent()) {
					adapter.notifyDataSetChanged();
				}
			} else if (MusicService.INFO_PLAYER_TRACK_CHANGED.equals(action)) {
				L.i("INFO_PLAYER_TRACK_CHANGED recieved");
				if (FE.getAudioCollectionStateModelForId("Favorites").isCurrent()) {					
					if (FE.isTablet()) {
						current_track_title.setText(FE.getAudioCollectionStateModelForId("Favorites").currentTrackTitle());
					}
					
					adapter.notifyDataSetChanged();
					int selected = FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex; 
					// An out-of-range index falls back to 0 before scrolling; index 5 in a list of
					// 5 scrolls to row 0.
					if (selected < 0 || selected >= FE.getAudioCollectionStateModelForId("Favorites").count()) {
						selected = 0;
					}
					tracks.smoothScrollToPosition(selected);
				}
			} else if (MusicService.INFO_PLAYER_STATE_CHANGED.equals(action)) {
				if (FE.getAudioCollectionStateModelForId("Favorites").isCurrent()) {
					L.i("INFO_PLAYER_STATE_CHANGED recieved to current collection and player state: " + FE.audioPlayerState());
					adapter.notifyDataSetChanged();
					if (FE.audioPlayerState() == MusicService.State.Playing) {
						playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_audio_player_pause, "audio_player_pause", R.drawable.theme_audio_player_pause_pressed, "audio_player_pause_pressed"));
					} else {
						playPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_audio_player_play, "audio_player_play", R.drawable.theme_audio_player_play_pressed, "audio_player_play_pressed"));
					}
				}
				
				// The stopped state resets the view whether or not Favorites is current: the list
				// scrolls to the top, and on tablets the title and time are cleared and the
				// progress is set to 0.
				if (FE.audioPlayerState() == MusicService.State.Stopped) {
					tracks.smoothScrollToPosition(0);
					if (FE.isTablet()) {
						current_track_title.setText(null);
						duration.setText(null);

						if (!isSeeking) {
							audioProgress.setMax(FE.getAudioCollectionStateModelForId("Favorites").currentTrackDuration);
							audioProgress.setProgress(0);
						}
					}
					
				}
							


 				// Runs on every state change so onPrepareOptionsMenu recomputes the playback
 				// item's visibility.
 				getActivity().invalidateOptionsMenu();
				L.i("INFO_PLAYER_STATE_CHANGED recieved with new state: " + FE.audioPlayerState());
			} else if (MusicService.INFO_POST_PROGRESS.equals(action)) {
				if (FE.getAudioCollectionStateModelForId("Favorites").isCurrent() && FE.isTablet()) {
					// The time label shows the current position formatted by Helper.getTimeString.
					duration.setText(Helper.getTimeString(FE.getAudioCollectionStateModelForId("Favorites").currentTrackPosition));
					if (!isSeeking) {
						audioProgress.setMax(FE.getAudioCollectionStateModelForId("Favorites").currentTrackDuration);
						audioProgress.setProgress(FE.getAudioCollectionStateModelForId("Favorites").currentTrackPosition);
					}
				}
			} else if (MusicService.INFO_POST_TOTAL_DURATION.equals(action)) {
				L.d("INFO_POST_TOTAL_DURATION recieved with new state: " + FE.audioPlayerState());
			} else if (MusicService.INFO_POST_VOLUME_LEVEL.equals(action)) {
				if (FE.isTablet()) {
					// The mute and unmute icons follow the resulting bar progress: zero shows
					// unmute.
					volumeLevel.setProgress(FE.playerVolumeLevel * 100);
					if(volumeLevel.getProgress() == 0) { 
						mute.setVisibility(View.GONE);
						unmute.setVisibility(View.VISIBLE);
					} else {
						unmute.setVisibility(View.GONE);
						mute.setVisibility(View.VISIBLE);
					}
				}
				L.d("INFO_POST_VOLUME_LEVEL recieved with new state: " + FE.playerVolumeLevel);
			}
		}
		
	}

	/**
	 * Dims the controls to half opacity and removes their listeners so touches do nothing. List
	 * clicks and selections are also unhooked. On tablets the seek bars are disabled outright, and
	 * volume polling stops. The control panel's own alpha is left as it is.
	 */
	private void disableControls(){
		L.i("disableControls()");
		
		prev.setOnTouchListener(null);
		prev.setAlpha(0.5f);
		
		next.setAlpha(0.5f);
		playPause.setAlpha(0.5f);
		shuffle.setAlpha(0.5f);
		
		next.setOnTouchListener(null);

		playPause.setOnClickListener(null);
		shuffle.setOnClickListener(null);
		
		if(FE.isTablet()){
			stop.setAlpha(0.5f);
			unmute.setAlpha(0.5f);
			audioProgress.setAlpha(0.5f);
			volumeLevel.setAlpha(0.5f);
			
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
	 * Reverses disableControls and also restores the control panel to full opacity.
	 */
	private void enableControls(){
		L.i("enableControls()");
		controlPanel.setAlpha(1.0f);
		
		prev.setAlpha(1.0f);
		next.setAlpha(1.0f);
		playPause.setAlpha(1.0f);
		shuffle.setAlpha(1.0f);
		
		prev.setOnTouchListener(this);

		next.setOnTouchListener(this);

		playPause.setOnClickListener(this);
		shuffle.setOnClickListener(this);
		
		if(FE.isTablet()){
			stop.setAlpha(1.0f);
			unmute.setAlpha(1.0f);
			audioProgress.setAlpha(1.0f);
			volumeLevel.setAlpha(1.0f);
			stop.setOnClickListener(this);
			mute.setOnClickListener(this);
			unmute.setOnClickListener(this);
			
			audioProgress.setOnSeekBarChangeListener(this);
			audioProgress.setEnabled(true);
			
			volumeLevel.setOnSeekBarChangeListener(this);
			// The volume bar stays disabled while the noisy state holds, so headset handling keeps
			// it locked.
			if (!FE.noisy()){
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
	
	private void sendCommandToPlayer(MusicService.CommandType command) {
		Intent intent = new Intent(getActivity(), MusicService.class);
		L.d("MusicService", "sendCommandToPlayer with command: " + command + " and player state: " + FE.audioPlayerState());
		intent.putExtra("de.briredex.ife.keys.extra.navigation.id", "Favorites");
		// A stop analytics event is logged for the current track of whichever collection is
		// playing or paused.
		if(FE.audioPlayerState() == MusicService.State.Playing || FE.audioPlayerState() == MusicService.State.Paused){
			EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),EnumAnalyticsEventType.CONTENTITEM_STOP);	
		}
		
		// Prev and next are dropped when the player is paused on another collection or is stopped.
		// For example, NEXT while stopped sends nothing.
		if ((FE.audioPlayerState() == MusicService.State.Paused) && (!FE.getAudioCollectionStateModelForId("Favorites").isCurrent()) && ( (command == MusicService.CommandType.PREVIOUS) || (command == MusicService.CommandType.NEXT))) {			
			L.d("Test Log", "Just return");
			return;
		}
		if ((FE.audioPlayerState() == MusicService.State.Stopped) && ( (command == MusicService.CommandType.PREVIOUS) || (command == MusicService.CommandType.NEXT))) {			
			L.d("Test Log", "Just return");
			return;
		}
		
		// While Favorites is not current, any command becomes ACTION_CHANGE_COLLECTION, carrying
		// the saved index only if it is 0 or more.
		if (!FE.getAudioCollectionStateModelForId("Favorites").isCurrent()) {
			L.d("MusicService", "sendCommandToPlayer with command: " + command);
			if (FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex > -1) {
				intent.putExtra("de.briredex.ife.keys.audio.current.track", FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex);
			}
			intent.setAction(MusicService.ACTION_CHANGE_COLLECTION);
			getActivity().startService(intent);
		} else {
			L.d("MusicService", "sendCommandToPlayer mediaModelForId is current: " + FE.getAudioCollectionStateModelForId("Favorites").isCurrent());
			// PREVIOUS maps to ACTION_REWIND and NEXT to ACTION_SKIP; TOGGLE sends the current
			// index with ACTION_TOGGLE_PLAYBACK.
			switch (command) {
			case PREVIOUS:	
				intent.setAction(MusicService.ACTION_REWIND);
				break;
			case NEXT:
				intent.setAction(MusicService.ACTION_SKIP);
				break;
			case TOGGLE:
				intent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
				intent.putExtra("de.briredex.ife.keys.audio.current.track", FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex);
				break;
			default:
				break;
			}
			getActivity().startService(intent);
			
		}		
	}
	
	@Override
	public void onDestroy() {
		// Resets the flag so the noisy warning can appear again next time the screen opens.
		FE.hasSeenNoisyMessage = false;
		// Cancels content and HEAD requests still pending under this tag.
		FE.getApplicationQueue().cancelAll(TAG);
		super.onDestroy();
	}
	
	/**
	 * Both callbacks call handleAVOD, which reads FE.AVoD_ON rather than which callback fired.
	 */
	@Override
	public void AVOD_ON() {
		handleAVOD();
	}

	@Override
	public void AVOD_OFF() {
		handleAVOD();
	}
	
	private void handleAVOD(){
		// When AVoD is off, the controls are disabled and the off dialog is shown if an activity
		// is attached.
		if(FE.AVoD_ON){
			enableControls();
		}else{
			disableControls();
		}
		
		if(!FE.AVoD_ON){
			AbstractBase abstractActivity = (AbstractBase)getActivity();
			if(abstractActivity != null){
					abstractActivity.showAvodOffDialog();
				
			}else{
				L.w(getClass().getSimpleName(),"activity null, can't show error alert");
			}
		}
	}
	
	/**
	 * Only AvodDialog is handled. The stored AVoD change timestamp is reset to -1, and dismissing
	 * the off alert, rather than the on alert, leaves for the main navigation.
	 */
	public void onDialogPositiveClick(DialogFragment dialog) {
		if (dialog instanceof AvodDialog) {
			FE.AvodChangeReceiveTimestamp = -1;
			if (!((AvodDialog) dialog).isAvodOnAlert()){
				AbstractBase abstractActivity = (AbstractBase)getActivity();
				abstractActivity.goToMainNavigation();
			}
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// Each inner switch returns in every case, so the outer cases never fall through into each
		// other.
		switch (view.getId()) {
			case R.id.audio_collection_prev:
				
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						prev.setPressed(true);
						
						
						// The press time is recorded, and the backward rewinder starts only if the
						// press lasts 500 ms.
						prevButtonPressedTimestamp = Calendar.getInstance().getTimeInMillis();
						
						handler.removeCallbacks(backwardRewinder);
						handler.removeCallbacks(forwardRewinder);
						handler.postDelayed(backwardRewinder, REWIND_POST_DELAY);
						
						return true;
	
					case MotionEvent.ACTION_UP:
						prev.setPressed(false);
						
						// Release always stops seeking in both directions.
						handler.removeCallbacks(backwardRewinder);
						handler.removeCallbacks(forwardRewinder);
						
						
						currentTimestamp = Calendar.getInstance().getTimeInMillis();
						
						// A press shorter than 500 ms is a tap. It schedules one previous-track
						// command 1000 ms later and cancels any pending skip. Taps ending at 120
						// ms and 600 ms send a single command at 1600 ms.
						if(currentTimestamp - prevButtonPressedTimestamp < REWIND_POST_DELAY) {
							//fast touch on audio_collection_prev
							L.d("fast touch on audio_collection_prev");

							handler.removeCallbacks(mCallPreviousTrack);
							handler.removeCallbacks(mCallNextTrack);
							
							//play previous after twice REWIND_POST_DELAY
							handler.postDelayed(mCallPreviousTrack, REWIND_POST_DELAY * 2);
							
						}
						
					// ACTION_UP falls through to here. A move clears the pressed look but leaves a
					// running rewinder going until ACTION_UP.
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_OUTSIDE:
						prev.setPressed(false);
						return true;
	
					default:
						return true;
	
				}
	
			
				
			case R.id.audio_collection_next:
			
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						next.setPressed(true);
												
						// Same timing scheme as prev, in the forward direction.
						nextButtonPressedTimestamp = Calendar.getInstance().getTimeInMillis();
						
						handler.removeCallbacks(backwardRewinder);
						handler.removeCallbacks(forwardRewinder);
						handler.postDelayed(forwardRewinder, REWIND_POST_DELAY);
						
						return true;
		
					case MotionEvent.ACTION_UP:
						next.setPressed(false);
						
						handler.removeCallbacks(backwardRewinder);
						handler.removeCallbacks(forwardRewinder);
						
						currentTimestamp = Calendar.getInstance().getTimeInMillis();
						
						// A tap shorter than 500 ms schedules one next-track command 1000 ms after
						// release, replacing any pending skip.
						if(currentTimestamp - nextButtonPressedTimestamp < REWIND_POST_DELAY) {
							//fast touch on audio_collection_next
							
							L.d(new StringBuilder().append("fast touch on audio_collection_next:").append(view.getId()).toString());
							
							handler.removeCallbacks(mCallNextTrack);
							handler.removeCallbacks(mCallPreviousTrack);
						
							//play next after twice REWIND_POST_DELAY
							handler.postDelayed(mCallNextTrack, REWIND_POST_DELAY * 2);
							
						}
						
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_OUTSIDE:
						next.setPressed(false);
						return true;
		
					default:
						return true;
		
				}
				
				
			default:
				
				break;
				
		}
			
		// Views other than prev and next do not consume the event.
		return false;
	}
	@Override
	public void OnFavoriteRemovedAtPosition(String removedId) {
		L.d(getClass().getSimpleName(),"OnFavoriteRemovedAtPosition called with id: "+removedId);
		
		handler.removeCallbacks(mCallPreviousTrack);
		handler.removeCallbacks(mCallNextTrack);		
		
		L.i("removedId = " + removedId + " currentIdBeforeDeletion = " + FE.getAudioCollectionStateModelForId("Favorites").currentTrackId());
		
		// The current id is captured before the removal, because removing a row can shift
		// positions so the same index afterwards names another track.
		String currentIdBeforeDeletion = FE.getAudioCollectionStateModelForId("Favorites").currentTrackId();
		
		FE.favorites.removeAudioTrackFromFavorites(removedId);
		
		adapter.removeItem(removedId);
		
		// Three outcomes: audio favorites remain, and playback is adjusted; only video favorites
		// remain, so the activity switches to selection 1, notifies the callback and stops the
		// service; nothing remains, so the screen closes and playback stops if Favorites was
		// current.
		if(FE.favorites.hasAudioFavorites()){
			
			if (FE.getAudioCollectionStateModelForId("Favorites").isCurrent() && FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex > -1) {							
				
				// If the removed track was the one playing or paused, deleteTrack runs 500 ms
				// later, replacing any pending run.
				if (isCurrentTrackRemoved(currentIdBeforeDeletion, removedId)) {
					
					L.d("Drag","123 current playing track removed. playback will be restarted with new track.");
					//start playback with item at index.
					handler.removeCallbacks(deleteTrack);
					handler.postDelayed(deleteTrack, 500);
				} else {
					
					// Otherwise, if the current id changed after the removal, the index is moved
					// to where the old track now sits. For example, if the old track is now at
					// position 2, the index becomes 2.
					if(currentIdBeforeDeletion != null && FE.getAudioCollectionStateModelForId("Favorites").currentTrackId() != null && !currentIdBeforeDeletion.equals(FE.getAudioCollectionStateModelForId("Favorites").currentTrackId())) {
						L.d("Drag","current playing track removed. playback will be restarted with new track.");
						
						handler.removeCallbacks(deleteTrack);
						
						final int index = FE.favorites.indexOfTrack(currentIdBeforeDeletion,EnumFavoriteItemType.AUDIO);
						
						L.d(getClass().getSimpleName(),"current index changed after deletion from " + FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex + " to " + index);
						if (index > -1) {
							FE.getAudioCollectionStateModelForId("Favorites").currentTrackIndex = index;
						}					
					}
				}
			}
			adapter.notifyDataSetChanged();
		}else if(FE.favorites.hasVideoFavorites()){
			FavoritesActivity.selectedFavorites = 1;
			if (callback != null) {
				callback.onFavoriteChanged();
			}
			getActivity().stopService(new Intent(getActivity(), MusicService.class));
		}else{
				L.d(getClass().getSimpleName(), "OnFavoriteRemovedAtPosition remove last item from favorites. Favorite screen should be closed now.");
			FavoritesActivity.selectedFavorites = 1;
			getActivity().onBackPressed();
			
			L.i("Favorites is playing? " + FE.currentAudioCollectionId() + " == Favorites");
			//stop playback if deleting last item from Favorites 
			
			if(FE.currentAudioCollectionId().equals("Favorites")){
				getActivity().stopService(new Intent(getActivity(), MusicService.class));
			}
			
		}
	}

	private boolean isCurrentTrackRemoved(final String currentIdBeforeDeletion, final String removedId) {
		// True only while playing or paused and when the ids match; removedId must be non-null
		// because equals is called on it.
		return (FE.audioPlayerState() == MusicService.State.Playing || FE.audioPlayerState() == MusicService.State.Paused) && removedId.equals(currentIdBeforeDeletion);
	}

	/**
	 * For the noisy state: the volume bar and unmute are disabled and the volume is forced to 0.
	 * The null check covers non-tablets, where these views do not exist.
	 */
	public void onVolumeDisabled() {
		L.i("Headset - disVolumeButtons is called from ACfav " + FE.playerVolumeLevel);
		if (volumeLevel != null) {
			L.i("playerVolumeLevel = " + FE.playerVolumeLevel);
			volumeLevel.setEnabled(false);
			unmute.setEnabled(false);
		}
		
		updateVolumeLevel(0,true);
	}
	
	public void onVolumeEnabled() {
		L.i("Headset - enableVolumeButtons is called from ACfav " + FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
		if (volumeLevel != null) {
			L.i("playerVolumeLevel = " + FE.playerVolumeLevel);
			volumeLevel.setEnabled(true);
			unmute.setEnabled(true);
		}
		
		// A stream already at 0 stays muted; otherwise the saved FE.playerVolumeLevel is restored.
		if (FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			updateVolumeLevel(0,true);
		} else {
			updateVolumeLevel(FE.playerVolumeLevel,true);
		}
	}

	/**
	 * Set to false on screen off and to true on unlock by mReceiver.
	 */
	@SuppressLint("InlinedApi")
	protected boolean mUserPresent = true;

	/**
	 * True while the user drags the progress bar; it is checked before progress updates move the
	 * bar.
	 */
	private boolean isSeeking = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mUserPresent = false;
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mUserPresent = true;
				// On unlock, a pending continue-playback flag is cleared and a toggle is sent when
				// AVoD is on. When AVoD is off, the flag stays set and the AVoD-off dialog is
				// shown instead.
				if (FE.audioPlayerShouldContinuePlayback && FE.AVoD_ON) {
					FE.audioPlayerShouldContinuePlayback = false;
					
					Intent serviceIntent = new Intent(getActivity(), MusicService.class);
					serviceIntent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
					getActivity().startService(serviceIntent);
				}else if(FE.audioPlayerShouldContinuePlayback && !FE.AVoD_ON){
					adapter.notifyDataSetChanged();
					AbstractBase abstractActivity = (AbstractBase)getActivity();
					if(abstractActivity != null){
							abstractActivity.showAvodOffDialog();
						
					}else{
						L.w(getClass().getSimpleName(),"activity null, can't show error alert");
					}
				}
			}
		}
	};
	
	/**
	 * Posted by onTouch after a short tap on next. Row taps, play, stop and removals cancel it.
	 */
	private Runnable mCallNextTrack = new Runnable() {

		@Override
		public void run() {
			sendCommandToPlayer(MusicService.CommandType.NEXT);
		}
	};
	
	/**
	 * Posted by onTouch after a short tap on prev. It is cancelled the same way as mCallNextTrack.
	 */
	private Runnable mCallPreviousTrack = new Runnable() {
		
		@Override
		public void run() {
			sendCommandToPlayer(MusicService.CommandType.PREVIOUS);
		}
	};

}
