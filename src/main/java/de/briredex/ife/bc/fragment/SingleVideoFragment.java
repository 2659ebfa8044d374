/*
 * Plays one stream through HSSPlayer on a SurfaceView, with an overlay of playback, volume,
 * audio-language and subtitle controls; which controls exist depends on the fragment type stored
 * in the arguments. Startup is a chain: onActivityCreated starts a ContentItemLoader, the mWaiting
 * runnable polls once a second until the data model, surface and activity are ready,
 * initializePlayer opens the stream, onPrepared may wait for a DRM license, and
 * prepareToStartVideoPlayback selects tracks, starts playback and begins the once-a-second
 * mUpdater. Every delayed runnable in the class goes through one static Handler, and several of
 * them are removed on pause and teardown. Position, selected tracks and play state live in a
 * VideoStateModel, fetched per id from FE for full videos and held locally for trailers and the
 * other types. Playback ends through skipPlayingVideo or the exit dialog, which hand control back
 * to the hosting activity through OnVideoFragmentLifeCycle.
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.HSSPlayer.HSSPlayerType;
import com.cytavex.hss.HSSPlayer.OnPlayerCreatedListener;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.player.LgyPlayer.AdaptiveStreamingListener;
import com.cytavex.player.LgyPlayer.OnSubtitleEventListener;
import com.cytavex.player.LgySubtitle;
import com.cytavex.player.LgyTrack;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.SingleVideoPlayerActivity;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.enums.EnumVideoFragmentType;
import de.briredex.ife.bc.enums.VideoState;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.fragment.dialog.ExitPlayerDialog;
import de.briredex.ife.bc.fragment.dialog.NoisyMessageDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.loaders.ContentItemLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.StreamModel;
import de.briredex.ife.bc.model.VideoStateModel;
import de.briredex.ife.bc.service.MusicService;
import de.briredex.ife.bc.service.MusicService.State;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for the player, surface, loader, touch, click and seek-bar callbacks,
 * so all those events meet in this one object and coordinate through the flags declared below.
 */
@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings("deprecation")
public class SingleVideoFragment extends Fragment implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnInfoListener, OnPlayerCreatedListener,
        OnPreparedListener, OnSubtitleEventListener, OnVideoSizeChangedListener, AdaptiveStreamingListener, OnClickListener, SurfaceHolder.Callback,
        LoaderCallbacks<String>, OnTouchListener, OnSeekBarChangeListener {

    private final static String TAG = "SingleVideoFragment";

    /**
     * Argument keys; type and layout are both stored as ints taken from EnumVideoFragmentType, and
     * DATAMODEL_ID_KEY is rewritten by updateVideo when a new item arrives.
     */
    private static final String LAYOUT_KEY = "VideoFragment.layout.key";
    private static final String IS_TRAILER_KEY = "VideoFragment.is.trailer.key";
    private static final String DATAMODEL_ID_KEY = "VideoFragment.datamodel.id.key";
    private static final String TYPE_KEY = "VideoFragment.type.key";
    /**
     * Loader id used on the first load and by updateVideo's restartLoader, so a new request
     * replaces the previous load under the same id instead of running beside it.
     */
    private static final int LOADER_CODE = 34345;
    /**
     * Number of one-second mLicenseUpdater ticks allowed before a missing license is treated as a
     * failure, so roughly 30 seconds after onPrepared.
     */
    private static final int DRM_LICENSE_TIMEOUT_SEC = 30;

    /**
     * Optional argument holding a signed offset that is added once to the stored position when
     * playback first starts, clamped to 0..duration, then removed from the arguments so a later
     * prepare does not apply it again.
     */
    public final static String KEY_REWIND_AMOUNT = "VideoFragment.key.rewind.backward";
    /**
     * Boolean argument flags read by isFirst, isLast, shouldShowSkipButton and
     * shouldShowFavoritesButtons; an absent key reads as false.
     */
    public final static String BLOCK_PREVIOUS_MOVIE_BUTTON = "VideoFragment.block.previous.movie.button";
    public final static String BLOCK_NEXT_MOVIE_BUTTON = "VideoFragment.block.next.movie.button";
    public final static String SHOW_SKIP_BUTTON = "VideoFragment.show.skip.button";
    public final static String SHOW_FAVORITE_BUTTONS = "VideoFragment.show.favorite.buttons";

    /**
     * Each rewind tick moves seekToMove by this share of the duration, computed with integer
     * division: a duration of 600000 gives 600000 / 100 * 5 = 30000 per tick.
     */
    private static final int PERCENT_TO_SEEK = 5;
    /**
     * Delay in ms between rewind ticks while an arrow is held; the first tick runs at once, so a
     * two-second hold applies about five ticks.
     */
    private static final int REWIND_DELAY = 500;

    // Runnables
    private Runnable mVolumeUpdater;
    /**
     * The runnables below are built in initRunnables only for the fragment types that use them;
     * for other types they stay null.
     */
    private Runnable mPanelCloseRunnable;
    /**
     * Tick loops driven by holding the arrow buttons; they move only seekToMove and the progress
     * UI, and the real seek comes later from postForward or postBackward.
     */
    private Runnable backwardRewinder;
    private Runnable forwardRewinder;
    /**
     * Runs one second after the user lifts off the progress bar and performs the actual seek to
     * seekToMove.
     */
    private Runnable seekRunner;
    /**
     * Fire two seconds after an arrow is released; a new press inside that window cancels them, so
     * quick repeated presses add up into one seek.
     */
    private Runnable postForward;
    private Runnable postBackward;
    /**
     * Polls once a second after onPrepared until a DRM license is reported or the tick limit is
     * reached.
     */
    private Runnable mLicenseUpdater;
    /**
     * Debounced track switchers posted 200 ms after a language arrow click; they wait for
     * trackSelectorsEnabled so only one track change is sent to the player at a time.
     */
    private Runnable textStreamChanger;
    private Runnable audioStreamChanger;

    /**
     * Receives the current playback position, not the duration, on each mUpdater tick while a full
     * video is playing.
     */
    public interface VideoDurationListener {
        public void onDurationChanged(int duration);
    }

    private VideoDurationListener videoDurationListener;

    @Override
    public void onShowSubtitle(final LgySubtitle lgySubtitle) {
        // Subtitles are suppressed when the selected index is -1, meaning off, and for anything
        // other than a full non-trailer video; the view is cleared immediately in that case.
        if (getVideoStateModel().selectedTextIndex == -1 || !isVideo() || isTrailer()) {
            videoControlsHolder.videoSubtitle.setText("");
            videoControlsHolder.videoSubtitle.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        // The text update is queued with View.post so it runs on the UI thread after the current
        // callback returns.
        videoControlsHolder.videoSubtitle.post(new Runnable() {

            @Override
            public void run() {
                String timedText = lgySubtitle.getText();

                // Null or empty cue text clears the band: the dark background is set only when
                // there is text to show, so no empty black strip stays on screen.
                if ((timedText == null) || (timedText.length() == 0) || timedText.equals("")) {
                    timedText = "";
                    videoControlsHolder.videoSubtitle.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    videoControlsHolder.videoSubtitle.setBackgroundColor(getResources().getColor(R.color.video_black_shades));
                }

                // Cue text is parsed as HTML, so any markup in it renders as styled text instead
                // of appearing literally.
                videoControlsHolder.videoSubtitle.setText(Html.fromHtml(timedText));

                L.d(TAG, "onTimedText with text: " + timedText);
            }
        });
    }

    @Override
    public void onHideSubtitle(int trackIndex) {
        // Guards against a hide event arriving for a type without video controls, where
        // videoControlsHolder is null, or before the views are bound.
        if (videoControlsHolder == null || videoControlsHolder.videoSubtitle == null) {
            return;
        }

        videoControlsHolder.videoSubtitle.setText("");
        videoControlsHolder.videoSubtitle.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setVideoDurationListener(VideoDurationListener listener) {
        videoDurationListener = listener;
    }

    /**
     * Implemented by the hosting activity and cast in onActivityCreated; onVideoFinished receives
     * the data model id, or null when unknown, together with this fragment's id from getId().
     */
    public static interface OnVideoFragmentLifeCycle {
        void startNextMovie();

        void startPrevMovie();

        void onVideoFinished(String id, int fragmentId);
    }

    /**
     * One static Handler is shared by every instance and every timer here, so removeCallbacks
     * affects only the exact runnable object passed, and anything posted stays queued until it
     * runs or is removed.
     */
    private static final Handler mHandler = new Handler();

    /**
     * Once-a-second progress loop started from prepareToStartVideoPlayback; it keeps rescheduling
     * itself until onDestroy sets mExiting.
     */
    private Runnable mUpdater = new Runnable() {

        @Override
        public void run() {
            // Skipped while the user drags the bar or a delayed seek is pending, so the bar is not
            // pulled back to the old position before the seek lands.
            if (!mSeeking && !seekInProgress) {
                if (mReadyForPlay && (mPlayer != null) && mPlayer.isPlaying()) {
                    getVideoStateModel().videoDuration = getPlayerDuration();
                    getVideoStateModel().videoPosition = getPlayerPosition();

                    if (isVideo()) {
                        // The bar maximum is refreshed when it is still 0 or differs from the
                        // player's duration, so a duration reported late still reaches the bar and
                        // the total label.
                        if ((videoControlsHolder.playerControlsProgressBar.getMax() == 0) || (videoControlsHolder.playerControlsProgressBar.getMax() != mPlayer.getDuration())) {
                            videoControlsHolder.playerControlsProgressBar.setMax(getPlayerDuration());
                            videoControlsHolder.playerControlsTotalDuration.setText(Helper.getTimeString(getPlayerDuration()));
                        }

                        videoControlsHolder.playerControlsProgressBar.setProgress((int) getVideoStateModel().videoPosition);
                        videoControlsHolder.playerControlsCurrentPosition.setText(Helper.getTimeString(getVideoStateModel().videoPosition));

                        if (videoDurationListener != null) {
                            videoDurationListener.onDurationChanged((int) getVideoStateModel().videoPosition);
                        }
                    }

                    // Any positive position marks the on-ground trailer as played through
                    // FE.setOnGroundTrailerPlayed.
                    if (isOnGroundTrailer() && (getPlayerPosition() > 0)) {
                        FE.setOnGroundTrailerPlayed(getActivity());
                    }

                    // Adverts show remaining time instead: a duration of 30000 and a position of
                    // 12000 put the time string for 18000 into the label.
                    if (isAdvertisement()) {
                        adsControlsHolder.playerControlsRemains.setText(Helper.getTimeString(getVideoStateModel().videoDuration - getVideoStateModel().videoPosition));
                    }
                }
            }

            // Rescheduling stops once mExiting is set; without this check the static handler would
            // keep running the loop after the fragment is destroyed.
            if (!mExiting) {
                mHandler.postDelayed(mUpdater, 1000);
            }
        }
    };
    
    /**
     * Startup gate: reposts itself every second until everything playback needs is ready, then
     * runs exactly one of three start paths and stops polling.
     */
    private Runnable mWaiting = new Runnable() {

        @Override
        public void run() {            
            // A detached fragment ends the loop without reposting; onResume posts it again.
            if(getActivity() == null){
            	L.w(TAG, "mWaiting call with activity null.");
            	return;
            }
            
            // A failed load, flagged by onLoadFinished, is consumed here once and turned into a
            // skip so the host can move on.
            if (dataModelLoadingFailed) {
                L.w(TAG, "DataModel Loading failed.");
                dataModelLoadingFailed = false;
                skipPlayingVideo(true);
            } else {
                // Playback waits for a loaded content item, a created surface and a visible
                // activity; every type except forced video also waits until FE.messageBuffer is
                // empty.
                if (isdataModelLoaded() && mSurfaceReady && ((AbstractBase) getActivity()).isVisibleToUser() && (isForcedVideo() || (FE.messageBuffer.size() <= 0))) {
                    // shouldResetPlayer comes from updateVideo after a new id, so the player is
                    // rebuilt; otherwise an already prepared player only runs the start sequence
                    // and a missing one is initialised.
                    if (shouldResetPlayer) {
                        L.i(TAG, "mWaiting.reInitPlayer");
                        shouldResetPlayer = false;
                        reInitPlayer();
                    } else {
                        if (mReadyForPlay) {
                            L.i(TAG, "mWaiting.startVideoPlayback");
                            prepareToStartVideoPlayback();
                        } else {
                            L.i(TAG, "mWaiting.initializePlayer");
                            initializePlayer();
                        }
                    }
                } else {
                    mHandler.postDelayed(mWaiting, 1000);
                }
            }
        }
    };

    /**
     * True from the moment a seek is scheduled until seekRunner or rewind performs it; mUpdater
     * and mPanelCloseRunnable both hold off while it is set.
     */
    private boolean seekInProgress = false;
    /**
     * Target position built up by rewind ticks and progress-bar drags; forwardRewinder seeds it
     * from the current position only while it is 0.
     */
    private int seekToMove = 0;

    /**
     * Surface holder from surfaceCreated; null after surfaceDestroyed, which calculateScreenSize
     * and prepareToStartVideoPlayback check before resizing.
     */
    private SurfaceHolder mHolder;
    private SurfaceView mSurface;

    private FrameLayout loadingFrame;
    /**
     * Root area behind the controls; it carries the low-profile system UI flag and, after
     * setupListeners, sends taps to onTouch to toggle the overlay.
     */
    private View backArea;

    /**
     * Counts mLicenseUpdater ticks; reset to 0 in initializePlayer for each new stream.
     */
    private int mLicenseCounter = 0;
    /**
     * Cleared when a changer sends a track change and set again when onInfo receives code 768, so
     * a waiting changer backs off in 200 ms steps until the previous change completes.
     */
    private boolean trackSelectorsEnabled = true;
    /**
     * Pause requested while the player was still preparing; onPrepared stores it instead of
     * PREPARED so canStartVideo keeps honouring an early pause.
     */
    private VideoState videoStateDuringPreparing = null;

    /**
     * State model for trailers and the non-video types; full videos use the per-id model from FE
     * instead, see getVideoStateModel.
     */
    protected VideoStateModel localStateInstance = null;

    // Для автоматического выбора языка по умолчанию
    private boolean streamTextDetermined = false;
    /**
     * Each flag is set once the stored manifest index has been translated into the player's track
     * order, so later calls keep the index as it stands instead of remapping it.
     */
    private boolean streamAudioDetermined = false;

    // Controls holders
    private static class VideoControlsHolder {

        /**
         * Views present only in the full video layout; the holder is created in onCreateView only
         * for VIDEO, and the next and previous movie buttons are bound only in the favourites
         * variant.
         */
        public ImageView videoPanelPrev;
        public ImageView videoPanelNext;
        public ImageView videoPanelPlayPause;
        public ImageView playerControlsSetting;
        public ImageView playerControlsClose;

        public ImageView videoPanelNextMovie;
        public ImageView videoPanelPrevMovie;

        public TextView videoSubtitle;
        public LinearLayout playerControlsSettingFrame;

        public TextView playerControlsLangTitle;
        public TextView playerControlsSubtitleTitle;

        public Button playerControlsLangLeft;
        public TextView playerControlsLangText;
        public Button playerControlsLangRight;
        public LinearLayout playerControlsLangBar;

        public Button playerControlsSubtitleLeft;
        public TextView playerControlsSubtitleText;
        public Button playerControlsSubtitleRight;
        public LinearLayout playerControlsSubtitleBar;

        public SeekBar playerControlsProgressBar;
        public TextView playerControlsCurrentPosition;
        public TextView playerControlsTotalDuration;
    }

    /**
     * Null for every type except VIDEO, which is why calls touching it are preceded by isVideo()
     * checks or null checks.
     */
    private VideoControlsHolder videoControlsHolder;

    private static class AdsControlsHolder {
        /**
         * The skip views are bound only when the skip argument is set; the remaining-time label is
         * always bound for adverts.
         */
        public LinearLayout playerControlsSkip;
        public ImageView playerControlsSkipImage;
        public TextView playerControlsSkipText;
        public TextView playerControlsRemains;
    }

    /**
     * Null for every type except ADVERTISEMENT.
     */
    private AdsControlsHolder adsControlsHolder;

    // Players
    private HSSPlayer mPlayer;

    // Views
    private TextView playerControlsVolumePercent;
    /**
     * Volume views bound for VIDEO and ADVERTISEMENT only and null for the other types.
     */
    private SeekBar playerControlsVolumeBar;
    private ImageView playerControlsMute;
    private ImageView playerControlsUnmute;

    /**
     * Top and bottom overlay bars; isPanelOnScreen treats the overlay as shown only when both are
     * VISIBLE.
     */
    private LinearLayout playerControlsTopBar;
    private LinearLayout playerControlsBottomBar;

    /**
     * Two screen wake locks created lazily by acquireLocks when playback starts and dropped by
     * releaseLocks on pause, initialisation failure and release.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mDimLock;
    /**
     * Obtained in onActivityCreated; acquireLocks dereferences it, and playback cannot start
     * before that callback because the player is not yet prepared.
     */
    private PowerManager mPowerManager;

    // Activity layout
    private int mVideoWidth = 0; // Width of the video
    /**
     * Hold the display size at the start of calculateScreenSize and the fitted surface size after
     * it; doCleanUp zeroes them.
     */
    private int mVideoHeight = 0; // Height of the video

    // State
    private boolean shouldResetPlayer = false;
    /**
     * Set only in onDestroy and cleared in onCreateView; stops mUpdater from rescheduling.
     */
    private boolean mExiting = false;
    /**
     * When true, onBackPressed leaves the player at once instead of pausing and showing the exit
     * dialog; set by completion, AVOD_OFF and the exit and AVOD dialogs.
     */
    public boolean shouldExit = false;
    /**
     * True from onPrepared until an error or doCleanUp; seeks, touch handling and seek-bar
     * tracking do nothing while it is false.
     */
    private boolean mReadyForPlay = false;
    /**
     * Follows surfaceCreated and surfaceDestroyed; mWaiting and canStartVideo both require it.
     */
    private boolean mSurfaceReady = false;
    /**
     * True while a finger is on the progress bar or an arrow button; the delayed post runnables
     * clear it before seeking.
     */
    private boolean mSeeking = false;

    /**
     * Set when a skip is requested before preparation finishes; onPrepared then skips instead of
     * starting playback.
     */
    private boolean mSkipAfterPrepare;

    // Data model
    private OnVideoFragmentLifeCycle mListener;
    /**
     * Loaded content item, set in onLoadFinished and cleared by updateVideo; getVideoUrl and
     * mWaiting depend on it.
     */
    private DataModel mDataModel = null;
    /**
     * Set by onLoadFinished for a mismatched or unloaded result and consumed by mWaiting.
     */
    private boolean dataModelLoadingFailed = false;

    /**
     * Records that this forced video paused the music service, so onDestroy resumes music only in
     * that case.
     */
    private boolean didAudioPlayerBeforeVPA = false;

    /**
     * Set by onError so skipPlayingVideo can proceed although mReadyForPlay is false; reset for
     * each new stream.
     */
    private boolean mWasError;

    /**
     * Playlist entry for the current stream, rebuilt by initPlaylistItem on every initialisation.
     */
    private HSSPlaylistItem mItem;

    /**
     * Set by onInfo when the player reports a valid license; mLicenseUpdater clears it again when
     * it starts playback.
     */
    private boolean mLicenseFound;

    /**
     * Kept so a new volume-limit toast cancels the one still showing instead of stacking behind
     * it.
     */
    Toast toast;

    // Constructor methods
    public static SingleVideoFragment instance(String dataModelId, EnumVideoFragmentType type, Boolean isTrailer) {
        // Factory: the arguments carry id, trailer flag, type and layout, and a local state model
        // is created for every case except a full non-trailer video, since getVideoStateModel
        // returns localStateInstance for those cases.
        SingleVideoFragment result = new SingleVideoFragment();
        // A retained fragment keeps its player and state fields across configuration changes of
        // the host activity.
        result.setRetainInstance(true);
        Bundle args = new Bundle();

        args.putString(DATAMODEL_ID_KEY, dataModelId);
        args.putBoolean(IS_TRAILER_KEY, isTrailer);
        args.putInt(TYPE_KEY, type.getType());
        args.putInt(LAYOUT_KEY, type.getLayout());

        result.setArguments(args);

        if ((type != EnumVideoFragmentType.VIDEO) || isTrailer) {
            result.localStateInstance = new VideoStateModel(dataModelId);
        }

        // The arguments are already set, so isVideo and isTrailer work here before the fragment is
        // attached; for a full video this writes into the per-id model from FE.
        result.getVideoStateModel().setVideoType(type, isTrailer);

        return result;
    }

    public static SingleVideoFragment instance(String dataModelId, EnumVideoFragmentType type, Boolean isTrailer, Boolean shouldShowSkipButton) {
        SingleVideoFragment result = SingleVideoFragment.instance(dataModelId, type, isTrailer);
        result.getArguments().putBoolean(SHOW_SKIP_BUTTON, shouldShowSkipButton);

        return result;
    }

    /**
     * Favourites variant: always a full non-trailer video with next and previous movie buttons,
     * which are disabled and dimmed when the matching block flag is true.
     */
    public static SingleVideoFragment instance(String dataModelId, boolean blockPreviousButton, boolean blockNextButton) {
        SingleVideoFragment result = SingleVideoFragment.instance(dataModelId, EnumVideoFragmentType.VIDEO, false);
        result.getArguments().putBoolean(SHOW_FAVORITE_BUTTONS, true);
        result.getArguments().putBoolean(BLOCK_PREVIOUS_MOVIE_BUTTON, blockPreviousButton);
        result.getArguments().putBoolean(BLOCK_NEXT_MOVIE_BUTTON, blockNextButton);

        return result;
    }

    public static SingleVideoFragment instance(String dataModelId) {
        return instance(dataModelId, EnumVideoFragmentType.VIDEO, false);
    }

    public Boolean shouldShowSkipButton() {
        return getArguments().getBoolean(SHOW_SKIP_BUTTON);
    }

    public Boolean shouldShowFavoritesButtons() {
        return getArguments().getBoolean(SHOW_FAVORITE_BUTTONS);
    }

    /**
     * A true previous-button block flag disables the previous-movie button; isLast does the same
     * for the next-movie button.
     */
    public Boolean isFirst() {
        return getArguments().getBoolean(BLOCK_PREVIOUS_MOVIE_BUTTON);
    }

    public Boolean isLast() {
        return getArguments().getBoolean(BLOCK_NEXT_MOVIE_BUTTON);
    }

    // Controller
    public String getDataModelId() {
        return getArguments().getString(DATAMODEL_ID_KEY);
    }

    public int getFragmentType() {
        return getArguments().getInt(TYPE_KEY);
    }

    public int getFragmentLayout() {
        return getArguments().getInt(LAYOUT_KEY);
    }

    /**
     * The trailer flag counts only for the VIDEO type; the other types report false even when the
     * argument is true.
     */
    public Boolean isTrailer() {
        return isVideo() && getArguments().getBoolean(IS_TRAILER_KEY);
    }

    private void setOnVideoFragmentLifeCycleListener(OnVideoFragmentLifeCycle listener) {
        mListener = listener;
    }

    /**
     * Called from onCreate, so the runnables exist before any view callback can post them.
     */
    private void initRunnables() {
        // Volume polling and auto-hide are built for adverts, full videos and on-ground trailers;
        // forced videos match neither branch and get none of these runnables.
        if (isAdvertisement() || isVideo() || isOnGroundTrailer()) {

            mVolumeUpdater = new Runnable() {

                @Override
                public void run() {
                    // Compares the system music-stream volume with the bar and, when they differ,
                    // calls updateVolumeLevel with FE.playerVolumeLevel, which refreshes the bar,
                    // label and icons; then polls again in 500 ms.
                    if (FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC) != playerControlsVolumeBar.getProgress()) {
                        updateVolumeLevel(FE.playerVolumeLevel, true);
                    }
                    mHandler.postDelayed(mVolumeUpdater, 500);
                }
            };

            mPanelCloseRunnable = new Runnable() {

                @Override
                public void run() {
                    if (!seekInProgress && !mSeeking) {
                        HideControls();
                    }
                }
            };
        }

        if (isVideo()) {

            audioStreamChanger = new Runnable() {

                @Override
                public void run() {
                    L.d(TAG, "Audio stream changer. trackSelectorsEnabled = " + trackSelectorsEnabled);

                    // While a previous track change is in flight the changer re-checks every 200
                    // ms; once free it claims the flag and applies the stored index.
                    if (!trackSelectorsEnabled) {
                        mHandler.postDelayed(audioStreamChanger, 200);
                    } else {
                        trackSelectorsEnabled = false;
                        determineAudioTrack();
                    }
                }
            };

            textStreamChanger = new Runnable() {

                @Override
                public void run() {
                    if (!trackSelectorsEnabled) {
                        mHandler.postDelayed(textStreamChanger, 200);
                    } else {
                        trackSelectorsEnabled = false;
                        determineTextTrack();
                    }
                }
            };

            forwardRewinder = new Runnable() {

                @Override
                public void run() {
                    L.i(TAG, "forwardRewinder.Clearing forward runnable");
                    mHandler.removeCallbacks(forwardRewinder);
                    L.i(TAG, "forwardRewinder.Posting forward runnable");

                    // Seeding happens only while seekToMove is 0, so consecutive holds keep adding
                    // to the last target.
                    if (seekToMove == 0) {
                        seekToMove = getPlayerPosition();
                    }

                    // Example: duration 120000 gives 120000 / 100 * 5 = 6000 per tick, so a start
                    // at 50000 moves to 56000, 62000 and so on every 500 ms.
                    seekToMove += (getPlayerDuration() / 100) * PERCENT_TO_SEEK;

                    // Clamp at the duration; the repost at the end of this run still schedules the
                    // next tick, which clamps again.
                    if (seekToMove > getPlayerDuration()) {
                        seekToMove = getPlayerDuration();
                        mHandler.removeCallbacks(forwardRewinder);
                        mHandler.removeCallbacks(backwardRewinder);
                    }

                    // Only the label and bar move here; the player keeps its position until
                    // postForward performs the seek.
                    videoControlsHolder.playerControlsCurrentPosition.setText(Helper.getTimeString(seekToMove));

                    videoControlsHolder.playerControlsProgressBar.setProgress(seekToMove);
                    mHandler.postDelayed(forwardRewinder, REWIND_DELAY);
                }
            };

            backwardRewinder = new Runnable() {

                @Override
                public void run() {
                    L.i(TAG, "backwardRewinder.Clearing backward runnable");
                    mHandler.removeCallbacks(backwardRewinder);
                    L.i(TAG, "backwardRewinder.Posting backward runnable");

                    // Backward ticks subtract the same 5% step from the current target without
                    // seeding it from the position, and clamp at 0.
                    seekToMove -= (mPlayer.getDuration() / 100) * PERCENT_TO_SEEK;
                    if (seekToMove < 0) {
                        seekToMove = 0;
                        mHandler.removeCallbacks(forwardRewinder);
                        mHandler.removeCallbacks(backwardRewinder);
                    }

                    videoControlsHolder.playerControlsCurrentPosition.setText(Helper.getTimeString(seekToMove));

                    videoControlsHolder.playerControlsProgressBar.setProgress(seekToMove);
                    mHandler.postDelayed(backwardRewinder, REWIND_DELAY);
                }
            };

            seekRunner = new Runnable() {

                @Override
                public void run() {
                    // Clears the pending flag first so mUpdater resumes from the new position once
                    // the seek has been made.
                    seekInProgress = false;
                    mHandler.removeCallbacks(mVolumeUpdater);
                    mHandler.removeCallbacks(mPanelCloseRunnable);
                    seekTo(seekToMove);
                }
            };

            postForward = new Runnable() {

                @Override
                public void run() {
                    // Marks the seek as pending and ends the hold state, because rewind acts only
                    // while mSeeking is false.
                    seekInProgress = true;
                    mSeeking = false;
                    rewindForward();
                }
            };

            postBackward = new Runnable() {

                @Override
                public void run() {
                    seekInProgress = true;
                    mSeeking = false;
                    rewindBackward();
                }
            };

            mLicenseUpdater = new Runnable() {

                @Override
                public void run() {
                    // While the manifest marks the stream as protected and no license has been
                    // reported, one tick is counted per second; at DRM_LICENSE_TIMEOUT_SEC ticks
                    // the failure path runs instead of reposting.
                    if (!mLicenseFound && (getVideoStateModel().videoPlayerManifest != null) && getVideoStateModel().videoPlayerManifest.IsProtected) {
                        Log.d(TAG, "license not found");
                        if (mLicenseCounter == DRM_LICENSE_TIMEOUT_SEC) {
                            onDrmLicenseFailed();
                        } else {
                            mHandler.postDelayed(mLicenseUpdater, 1000);
                            mLicenseCounter++;
                        }
                    } else {
                        // Reached when the license arrived, or when the manifest is missing or not
                        // protected; the found flag is reset before playback starts.
                        Log.d(TAG, "license is found");
                        mLicenseFound = false;
                        prepareToStartVideoPlayback();
                    }
                }
            };
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // If the host does not implement OnVideoFragmentLifeCycle, mListener stays null and
            // completion of a full or forced video falls back to the activity's back press.
            setOnVideoFragmentLifeCycleListener((OnVideoFragmentLifeCycle) getActivity());
        } catch (ClassCastException exception) {
            L.w(TAG, "ClassCastException: " + exception.getMessage() + " activity: " + getActivity().getClass().getName()
                    + " not implement OnForcedVideoFragmentLifeCycle interface");
        }

        // Whenever system UI visibility changes, low-profile mode is reapplied after one second.
        backArea.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backArea.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }, 1000);
            }
        });
        backArea.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // showLoading can find its frame here because getView() is set once onCreateView has
        // returned.
        showLoading();

        // Starts the content load; onLoadFinished stores the model that mWaiting is waiting for.
        getLoaderManager().restartLoader(LOADER_CODE, null, this);
        mPowerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

        try {
            // Full videos and adverts stop the music service outright, while a forced video only
            // pauses it when it is playing or preparing and records that for onDestroy.
            if (isVideo() || isAdvertisement()) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction(MusicService.ACTION_STOP);
                getActivity().startService(intent);
            } else {
                if (isForcedVideo()) {
                    if ((FE.audioPlayerState() == State.Playing) || (FE.audioPlayerState() == State.Preparing)) {
                        didAudioPlayerBeforeVPA = true;
                        Intent intent = new Intent(getActivity(), MusicService.class);
                        intent.setAction(MusicService.ACTION_PAUSE);
                        getActivity().startService(intent);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The surface is refitted only once a prepared player can report its video size.
        if (mReadyForPlay) {
            calculateScreenSize();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.i(TAG, "onCreate called");

        super.onCreate(savedInstanceState);

        // Runnables are built before onCreateView so view setup and later callbacks can post them.
        initRunnables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView called");

        // The layout id comes from the type via the arguments, so each type inflates its own
        // layout with its own set of controls.
        View layout = inflater.inflate(getFragmentLayout(), container, false);

        // Cleared whenever a view is created so mUpdater reschedules itself for the new view.
        mExiting = false;

        if (isVideo()) {
            videoControlsHolder = new VideoControlsHolder();
        }

        if (isAdvertisement()) {
            adsControlsHolder = new AdsControlsHolder();
        }

        mExiting = false;
        backArea = layout.findViewById(R.id.video_player_back_area);
        // An empty click listener makes the back area clickable so taps do not fall through to
        // views behind the player; setupListeners later adds the real touch handler.
        backArea.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        backArea.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mSurface = (SurfaceView) layout.findViewById(R.id.video_surface);

        // On-ground trailers show a themed continue label; an exception while styling it is
        // swallowed and can leave the label hidden.
        if (isOnGroundTrailer()) {
            try {
                ((TextView) layout.findViewById(R.id.onground_lable)).setText(Helper.getLanguageResource(getActivity(), R.string.video_player_continue,
                        "video.player.continue"));
                ThemeManager.setBackground(getResources(), layout.findViewById(R.id.onground_lable), "button.9", R.drawable.theme_button);
                layout.findViewById(R.id.onground_lable).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
        }

        // Shared overlay for full videos and adverts: both bars start VISIBLE, so controls are
        // shown until the first auto-hide.
        if (isVideo() || isAdvertisement()) {
            playerControlsTopBar = (LinearLayout) layout.findViewById(R.id.player_controls_top_bar);
            playerControlsBottomBar = (LinearLayout) layout.findViewById(R.id.player_controls_bottom_bar);
            playerControlsVolumePercent = (TextView) layout.findViewById(R.id.player_controls_volume_percent);
            playerControlsVolumeBar = (SeekBar) layout.findViewById(R.id.player_controls_volume_bar);
            playerControlsMute = (ImageView) layout.findViewById(R.id.player_controls_mute);
            playerControlsUnmute = (ImageView) layout.findViewById(R.id.player_controls_unmute);

            playerControlsTopBar.setBackgroundColor(getResources().getColor(R.color.video_black_shades));
            playerControlsBottomBar.setBackgroundColor(getResources().getColor(R.color.video_black_shades));

            ThemeManager.setImageViewDrawable(getResources(), playerControlsMute, "video_player_mute", R.drawable.theme_video_player_mute);
            ThemeManager.setImageViewDrawable(getResources(), playerControlsUnmute, "video_player_unmute", R.drawable.theme_video_player_unmute);
            playerControlsVolumeBar.setThumb(ThemeManager.getDrawable(getResources(), "seek_thumb", R.drawable.theme_seek_thumb));

            playerControlsTopBar.setVisibility(View.VISIBLE);
            playerControlsBottomBar.setVisibility(View.VISIBLE);
        }

        if (isAdvertisement()) {

            // The skip button is bound and shown only when the skip argument is set; otherwise
            // adsControlsHolder.playerControlsSkip stays null, which updateVideo checks before
            // using it.
            if (shouldShowSkipButton()) {
                adsControlsHolder.playerControlsSkip = (LinearLayout) layout.findViewById(R.id.player_controls_skip);
                adsControlsHolder.playerControlsSkipImage = (ImageView) layout.findViewById(R.id.player_controls_skip_image);
                ThemeManager.setImageViewDrawable(getResources(), adsControlsHolder.playerControlsSkipImage, "video_player_skip", R.drawable.theme_video_player_skip);
                adsControlsHolder.playerControlsSkipText = (TextView) layout.findViewById(R.id.player_controls_skip_text);
                adsControlsHolder.playerControlsSkipText.setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.video_player_skip,
                        "video.player.skip"));
                adsControlsHolder.playerControlsSkip.setVisibility(View.VISIBLE);
                adsControlsHolder.playerControlsSkip.setOnClickListener(this);
            }

            adsControlsHolder.playerControlsRemains = (TextView) layout.findViewById(R.id.player_controls_remains);
        }

        if (isVideo()) {
            // Views
            videoControlsHolder.playerControlsSettingFrame = (LinearLayout) layout.findViewById(R.id.player_controls_setting_frame);
            videoControlsHolder.videoSubtitle = (TextView) layout.findViewById(R.id.video_subtitle);

            videoControlsHolder.playerControlsLangTitle = (TextView) layout.findViewById(R.id.player_controls_lang_title);
            videoControlsHolder.playerControlsSubtitleTitle = (TextView) layout.findViewById(R.id.player_controls_subtitle_title);

            videoControlsHolder.playerControlsSetting = (ImageView) layout.findViewById(R.id.player_controls_setting);
            videoControlsHolder.videoPanelPrev = (ImageView) layout.findViewById(R.id.video_panel_prev);
            videoControlsHolder.playerControlsClose = (ImageView) layout.findViewById(R.id.player_controls_close);
            videoControlsHolder.videoPanelPlayPause = (ImageView) layout.findViewById(R.id.video_panel_play_pause);
            videoControlsHolder.videoPanelNext = (ImageView) layout.findViewById(R.id.video_panel_next);

            // Next and previous movie buttons are bound only for the favourites variant; isLast
            // and isFirst later disable them and dim them to half opacity.
            if (shouldShowFavoritesButtons()) {
                videoControlsHolder.videoPanelNextMovie = (ImageView) layout.findViewById(R.id.video_panel_next_movie);
                videoControlsHolder.videoPanelPrevMovie = (ImageView) layout.findViewById(R.id.video_panel_prev_movie);
            }

            videoControlsHolder.playerControlsProgressBar = (SeekBar) layout.findViewById(R.id.player_controls_progress_bar);
            videoControlsHolder.playerControlsCurrentPosition = (TextView) layout.findViewById(R.id.player_controls_current_position);
            videoControlsHolder.playerControlsTotalDuration = (TextView) layout.findViewById(R.id.player_controls_total_duration);

            videoControlsHolder.playerControlsLangBar = (LinearLayout) layout.findViewById(R.id.player_controls_lang_bar);
            videoControlsHolder.playerControlsLangLeft = (Button) layout.findViewById(R.id.player_controls_lang_left);
            videoControlsHolder.playerControlsLangText = (TextView) layout.findViewById(R.id.player_controls_lang_text);
            videoControlsHolder.playerControlsLangRight = (Button) layout.findViewById(R.id.player_controls_lang_right);

            videoControlsHolder.playerControlsSubtitleBar = (LinearLayout) layout.findViewById(R.id.player_controls_subtitle_bar);
            videoControlsHolder.playerControlsSubtitleLeft = (Button) layout.findViewById(R.id.player_controls_subtitle_left);
            videoControlsHolder.playerControlsSubtitleText = (TextView) layout.findViewById(R.id.player_controls_subtitle_text);
            videoControlsHolder.playerControlsSubtitleRight = (Button) layout.findViewById(R.id.player_controls_subtitle_right);

            videoControlsHolder.playerControlsSubtitleTitle.setText(Helper.getLanguageResource(getActivity(), R.string.subtitles_language, "subtitles.language"));
            videoControlsHolder.playerControlsLangTitle.setText(Helper.getLanguageResource(getActivity(), R.string.audio_language, "audio.language"));

            videoControlsHolder.videoSubtitle.setText("");
            videoControlsHolder.videoSubtitle.setBackgroundColor(Color.TRANSPARENT);

            ThemeManager.setImageViewDrawable(getResources(), videoControlsHolder.playerControlsSetting, "video_player_settings", R.drawable.theme_video_player_settings);
            ThemeManager.setImageViewDrawable(getResources(), videoControlsHolder.playerControlsClose, "video_player_close", R.drawable.theme_video_player_close);

            // Each themed drawable is set in its own try block so a failure on one button does not
            // stop the rest of the setup.
            try {
                videoControlsHolder.videoPanelPrev.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_video_player_prev, "video_player_prev", R.drawable.theme_video_player_prev_pressed, "video_player_prev_pressed"));
            } catch (Exception ex) {
            }

            try {
                videoControlsHolder.videoPanelPlayPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_video_player_play, "video_player_play", R.drawable.theme_video_player_play_pressed, "video_player_play_pressed"));
            } catch (Exception ex) {
            }

            try {
                videoControlsHolder.videoPanelNext.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_video_player_next, "video_player_next", R.drawable.theme_video_player_next_pressed, "video_player_next_pressed"));
            } catch (Exception ex) {
            }

            if (shouldShowFavoritesButtons()) {

                try {
                    videoControlsHolder.videoPanelNextMovie.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_video_player_next_movie, "video_player_next_movie", R.drawable.theme_video_player_next_movie_pressed, "video_player_next_movie_pressed"));
                } catch (Exception ex) {
                }

                try {
                    videoControlsHolder.videoPanelPrevMovie.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_video_player_prev_movie, "video_player_prev_movie", R.drawable.theme_video_player_prev_movie_pressed, "video_player_prev_movie_pressed"));
                } catch (Exception ex) {
                }


                if(isLast()) {
                    videoControlsHolder.videoPanelNextMovie.setEnabled(false);
                    videoControlsHolder.videoPanelNextMovie.setAlpha(0.5f);
                }

                if(isFirst()) {
                    videoControlsHolder.videoPanelPrevMovie.setEnabled(false);
                    videoControlsHolder.videoPanelPrevMovie.setAlpha(0.5f);
                }
            }

            videoControlsHolder.playerControlsProgressBar.setThumb(ThemeManager.getDrawable(getResources(), "seek_thumb", R.drawable.theme_seek_thumb));

            // The placeholder backgrounds are expected to be GradientDrawables; if the cast or
            // lookup fails, recolouring is skipped silently.
            try {
                GradientDrawable drawable = (GradientDrawable) layout.findViewById(R.id.player_controls_subtitle_placeholder).getBackground();
                drawable.setColor(ThemeManager.getColor(getResources(), "color.switch.player.bg", R.color.color_switch_player_bg));
            } catch (Exception e) {
            }

            try {
                GradientDrawable drawable = (GradientDrawable) layout.findViewById(R.id.player_controls_lang_placeholder).getBackground();
                drawable.setColor(ThemeManager.getColor(getResources(), "color.switch.player.bg", R.color.color_switch_player_bg));
            } catch (Exception e) {
            }

            // In right-to-left layouts the left and right switch drawables are swapped between the
            // buttons.
            if (FE.isRTL()){
                UIUtils.setBackground(videoControlsHolder.playerControlsLangLeft, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_switch_right, "switch_right", R.drawable.theme_switch_right_pressed, "switch_right_pressed"));
                UIUtils.setBackground(videoControlsHolder.playerControlsLangRight, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_switch_left, "switch_left", R.drawable.theme_switch_left_pressed, "switch_left_pressed"));
                UIUtils.setBackground(videoControlsHolder.playerControlsSubtitleLeft, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_switch_right, "switch_right", R.drawable.theme_switch_right_pressed, "switch_right_pressed"));
                UIUtils.setBackground(videoControlsHolder.playerControlsSubtitleRight, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_switch_left, "switch_left", R.drawable.theme_switch_left_pressed, "switch_left_pressed"));

            }else {
                UIUtils.setBackground(videoControlsHolder.playerControlsLangLeft, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_switch_left, "switch_left", R.drawable.theme_switch_left_pressed, "switch_left_pressed"));
                UIUtils.setBackground(videoControlsHolder.playerControlsLangRight, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_switch_right, "switch_right", R.drawable.theme_switch_right_pressed, "switch_right_pressed"));
                UIUtils.setBackground(videoControlsHolder.playerControlsSubtitleLeft, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_switch_left, "switch_left", R.drawable.theme_switch_left_pressed, "switch_left_pressed"));
                UIUtils.setBackground(videoControlsHolder.playerControlsSubtitleRight, ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_switch_right, "switch_right", R.drawable.theme_switch_right_pressed, "switch_right_pressed"));
            }
        }

        // The surface callback is registered last, so surfaceCreated, which sets mSurfaceReady,
        // can only run after all views are bound.
        mHolder = mSurface.getHolder();
        mHolder.addCallback(this);

        return layout;
    }

    @Override
    public void onDestroyView() {
        L.i(TAG, "onDestroyView called");

        // releaseResources frees the player and wake locks, then doCleanUp removes the license and
        // progress timers and resets mReadyForPlay, so the next view must prepare a new player.
        releaseResources();
        doCleanUp();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        L.i(TAG, "onPause called");
        super.onPause();

        // View-touching timers and rewind loops are removed before the forced pause below.
        mHandler.removeCallbacks(mVolumeUpdater);
        mHandler.removeCallbacks(mPanelCloseRunnable);

        mHandler.removeCallbacks(backwardRewinder);
        mHandler.removeCallbacks(forwardRewinder);

        // force is true, so canPauseVideo allows this even for forced videos and on-ground
        // trailers; the state becomes PAUSED_BY_APP unless the user had already paused.
        pausePlayback(false, true);

        if (isVideo() || isAdvertisement()) {
            playerControlsMute.setOnClickListener(null);
            playerControlsUnmute.setOnClickListener(null);
            playerControlsVolumeBar.setOnSeekBarChangeListener(null);
        }

        // Detaching the control listeners keeps taps away from the handlers while paused;
        // prepareToStartVideoPlayback reattaches them.
        clearListeners();
    }

    @Override
    public void onResume() {
        L.i(TAG, "onResume called");
        super.onResume();

        // Resumes an existing prepared player; on the first resume nothing is ready yet and
        // canStartVideo just returns false.
        startPlayback(false, false);

        if (isVideo() || isAdvertisement()) {
            // The bar range is the device's maximum music-stream volume, and the bar starts at
            // FE.playerVolumeLevel rather than the current stream level.
            playerControlsVolumeBar.setMax(FE.getAM(getActivity().getApplicationContext()).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            playerControlsVolumeBar.setProgress(FE.playerVolumeLevel);
            playerControlsVolumePercent.setText(Helper.getPercentValue(FE.playerVolumeLevel, playerControlsVolumeBar.getMax()) + "%");
            playerControlsVolumeBar.setEnabled(true);
            playerControlsMute.setOnClickListener(this);
            playerControlsUnmute.setOnClickListener(this);
            playerControlsVolumeBar.setOnSeekBarChangeListener(this);

            // A zero level starts with the unmute icon showing in place of mute.
            if (playerControlsVolumeBar.getProgress() == 0) {
                playerControlsMute.setVisibility(View.GONE);
                playerControlsUnmute.setVisibility(View.VISIBLE);
            }

            // Starts the 500 ms volume poll, which keeps reposting itself.
            mHandler.postDelayed(mVolumeUpdater, 500);
        }

        // Wait for the data model and the surface before starting playback
        mHandler.post(mWaiting);

        // A public announcement already in progress pauses playback and detaches controls at once.
        if (FE.PublicAnnouncementInProgress) {
            PA_ON();
        }

        // When FE.noisy() is true the volume controls are disabled and the level set to 0;
        // otherwise they are re-enabled and the level restored.
        if (FE.noisy()) {
            disableVolumeButtons();
        } else {
            enableVolumeButtons();
        }
    }

    @Override
    public void onStart() {
        L.i(TAG, "onStart called");
        super.onStart();

        // Only the dedicated player activity is asked to show the headset message; other hosts
        // skip it.
        if (getActivity() != null && getActivity() instanceof SingleVideoPlayerActivity) {
            ((SingleVideoPlayerActivity) getActivity()).showNoisyMessageDialog(Helper.getLanguageResource(getContext(), R.string.headset_unplugged, "headset.unplugged"));
        }
    }

    @Override
    public void onStop() {
        // Position is saved only when the player was prepared; for a full video it is overwritten
        // only once a nonzero position has been stored, while trailers and other types always take
        // the current position.
        if (mReadyForPlay) {
            if (!isVideo() || isTrailer() || (getVideoStateModel().videoPosition > 0)) {
                getVideoStateModel().videoPosition = getPlayerPosition();
            }

            getVideoStateModel().videoDuration = getPlayerDuration();
        }

        L.i(TAG, "onStop called");

        // FE.criticalVolumePoint is reset on every stop; updateVolumeLevel shows its toast only
        // while both it and FE.volumeLevelBlock are set.
        FE.criticalVolumePoint = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.i(TAG, "onDestroy called");

        // Stops mUpdater from rescheduling itself.
        mExiting = true;

        // A stop event is recorded here for full non-trailer videos and for forced videos; adverts
        // and on-ground trailers record theirs in skipPlayingVideo, and trailers record none here.
        if (isVideo() && !isTrailer()) {
            EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_STOP);
        }

        if (isForcedVideo()) {
            EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_STOP);
        }

        if (isForcedVideo()) {
            // Music is resumed only if this forced video paused it and it is still paused, by
            // sending ACTION_TOGGLE_PLAYBACK to the music service.
            if (didAudioPlayerBeforeVPA && FE.audioPlayerState() == State.Paused) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
                getActivity().startService(intent);
            }
        }

        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        L.i(TAG, "!!!!!!!! surfaceChanged called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        L.i(TAG, "!!!!!!!! surfaceCreated called, mPlayer = " + mPlayer);
        // The new holder is attached at once if a player already exists, so a recreated surface
        // gets the output back without reinitialising the player.
        mHolder = surfaceholder;

        try {
            if (mPlayer != null) {
                mPlayer.setDisplay(mHolder, 0, 0, 0);
            }
        } catch (Exception e) {
            L.e(TAG, "surfaceCreated " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // mWaiting and canStartVideo read this flag, so playback begins only after the surface
        // exists.
        mSurfaceReady = true;

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        L.i(TAG, "!!!!!!!! surfaceDestroyed called");
        // The holder is dropped and the player's display cleared so nothing keeps a reference to
        // the destroyed surface.
        mHolder = null;
        if (mPlayer != null) {
            mPlayer.setDisplay(null, 0, 0, 0);
        }

        mSurfaceReady = false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        L.i(TAG, "onVideoSizeChanged called");

        // Every size change reported by the player refits the surface.
        calculateScreenSize();
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        L.i(TAG, "onPrepared called");

        // A pause requested during preparation replaces PREPARED, so it survives into
        // canStartVideo's canPlay() check.
        if (videoStateDuringPreparing != null) {
            getVideoStateModel().videoState = videoStateDuringPreparing;
            videoStateDuringPreparing = null;
        } else {
            getVideoStateModel().videoState = VideoState.PREPARED;
        }

        mReadyForPlay = true;

        // A skip requested before preparation is honoured here, before any start event is
        // recorded.
        if (mSkipAfterPrepare) {
            mSkipAfterPrepare = false;
            skipPlayingVideo(true);
            return;
        }

        // Trailers are left out of the start analytics; every other type records one per prepare.
        if (!isTrailer()) {
            EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_START);
        }

        // Protected streams with no reported license start the one-second mLicenseUpdater poll;
        // all others proceed at once.
        if (!mLicenseFound && (getVideoStateModel().videoPlayerManifest != null) && getVideoStateModel().videoPlayerManifest.IsProtected) {
            mHandler.postDelayed(mLicenseUpdater, 1000);
        } else {
            prepareToStartVideoPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        L.w(TAG, "onError called with error code: " + what + " / " + extra);
        mReadyForPlay = false;
        mWasError = true;

        // The error event is tagged with FE.ForcedVideoItemId and both codes, whatever the
        // fragment type.
        EventManager.I.eventRegisterAnalytics("content id: " + FE.ForcedVideoItemId + " error code: " + what + " / " + extra,
                EnumAnalyticsEventType.CONTENTITEM_ERROR);

        // onCompletion runs after this callback returns; with mReadyForPlay now false, a full
        // video goes to the activity's back press, while adverts and on-ground trailers reach
        // skipPlayingVideo, which proceeds because mWasError is set.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                onCompletion(null);
            }
        });
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        L.i(TAG, "onCompletion called");

        // shouldExit is set first so a following back press leaves without the exit dialog.
        shouldExit = true;

        // By operator precedence this reads as (listener present and prepared) or on-ground
        // trailer or advert; only full and forced videos lacking a listener or a prepared player
        // reach the activity's back press.
        if ((mListener != null) && mReadyForPlay || isOnGroundTrailer() || isAdvertisement()) {
            skipPlayingVideo(true);
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Each buffering report reapplies the low-profile flag to the back area.
        backArea.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, String.format("onInfo %d %d", what, extra));
        // DRM and track codes are interpreted only for full non-trailer videos; other types get
        // false, meaning the event was not handled.
        if (!isVideo() || isTrailer()) {
            return false;
        } else {
            // DRM and track events reported by the player
            switch (what) {
                case 256:
                    Log.d(TAG, "DRM: personalizing DRM agent");
                    break;
                case 512:
                    Log.d(TAG, "DRM: retrieving a license");
                    break;
                case 514:
                    // Code 514 marks the license as found for mLicenseUpdater; a positive extra is
                    // treated as seconds and multiplied by 1000L, the long literal keeping values
                    // such as 2000000000 * 1000 from overflowing int.
                    mLicenseFound = true;
                    if (extra > 0) {
                        Log.d(TAG, "DRM: expires on " + new Date(extra * 1000L).toString());
                    } else {
                        Log.d(TAG, "DRM: valid license found - unlimited");
                    }

                    break;
                // Both the no-license code and the retrieval-failure code end in
                // onDrmLicenseFailed.
                case 516:
                    Log.d(TAG, "DRM: no license found");
                    onDrmLicenseFailed();
                    break;
                case 513:
                    Log.d(TAG, "DRM: license retrieval failed: " + extra);
                    onDrmLicenseFailed();

                    break;
                // A completed track change frees the selectors, letting a waiting audio or text
                // changer run.
                case 768:
                    Log.d(TAG, "Track change complete");
                    trackSelectorsEnabled = true;
                    break;
            }
        }

        // Every code that reaches the switch, listed or not, is reported as handled.
        return true;
    }

    private void onDrmLicenseFailed() {
        // The license poll is stopped first so a later timeout tick cannot report the failure
        // again.
        mHandler.removeCallbacks(mLicenseUpdater);
        Log.d(TAG, "onDrmLicenseFailed " + isVideo());
        // Full videos ask the activity to show the license error dialog; other types end as if
        // completed.
        if (isVideo()) {
            ((AbstractBase) getActivity()).showLicenseErrorDialog();
        } else {
            onCompletion(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored entirely during a public announcement.
        if (FE.PublicAnnouncementInProgress) {
            return;
        }

        // Any click cancels the pending auto-hide; it is rescheduled for five seconds at the end
        // when a player exists, except in the close and skip branches, which return early.
        mHandler.removeCallbacks(mPanelCloseRunnable);
        if (v.getId() == R.id.player_controls_lang_left) {
            // Arrow clicks only move the stored index; the changer applies it 200 ms later, so
            // several quick clicks cause a single track change, and determineAudioTrack clamps the
            // index to the tracks available.
            getVideoStateModel().selectedAudioIndex--;
            mHandler.removeCallbacks(audioStreamChanger);
            mHandler.postDelayed(audioStreamChanger, 200);
        } else if (v.getId() == R.id.player_controls_lang_right) {
            getVideoStateModel().selectedAudioIndex++;
            mHandler.removeCallbacks(audioStreamChanger);
            mHandler.postDelayed(audioStreamChanger, 200);
        } else if (v.getId() == R.id.player_controls_subtitle_left) {
            // The subtitle index may go down to -1, meaning subtitles off; determineTextTrack
            // clamps it at both ends.
            getVideoStateModel().selectedTextIndex--;
            mHandler.removeCallbacks(textStreamChanger);
            mHandler.postDelayed(textStreamChanger, 200);
        } else if (v.getId() == R.id.player_controls_subtitle_right) {
            getVideoStateModel().selectedTextIndex++;
            mHandler.removeCallbacks(textStreamChanger);
            mHandler.postDelayed(textStreamChanger, 200);
        } else if (v.getId() == R.id.player_controls_close) {
            v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.item_click));
            onBackPressed();

            return;
        } else if (v.getId() == R.id.video_panel_play_pause) {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    pausePlayback(true, false);
                } else {
                    startPlayback(true, false);
                }
            }
        } else if (v.getId() == R.id.player_controls_mute) {

            // Mute saves the current stream volume first so unmute can restore the same level.
            FE.playerVolumeLevel = FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC);
            L.i("Volume level: MUTE - current volume level was " + FE.playerVolumeLevel);

            updateVolumeLevel(0, true);

        } else if (v.getId() == R.id.player_controls_unmute) {
            L.i("Volume level: UNMUTE - current volume level to restore " + FE.playerVolumeLevel);

            updateVolumeLevel(FE.playerVolumeLevel, true);
        } else if (v.getId() == R.id.player_controls_skip) {
            skipPlayingVideo(true);
            return;
        } else if (v.getId() == R.id.player_controls_setting) {
            if (isVideo()) {
                // The settings toggle works only while the overlay is on screen and at least one
                // track bar is visible; the icon switches to its selected variant while the frame
                // is open.
                if (isPanelOnScreen() && ((videoControlsHolder.playerControlsLangBar.getVisibility() == View.VISIBLE) || (videoControlsHolder.playerControlsSubtitleBar
                        .getVisibility() == View.VISIBLE))) {
                    if (videoControlsHolder.playerControlsSettingFrame.getVisibility() == View.VISIBLE) {
                        videoControlsHolder.playerControlsSettingFrame.setVisibility(View.GONE);
                        ThemeManager.setImageViewDrawable(getResources(), videoControlsHolder.playerControlsSetting, "video_player_settings",
                                R.drawable.theme_video_player_settings);
                    } else {
                        videoControlsHolder.playerControlsSettingFrame.setVisibility(View.VISIBLE);
                        ThemeManager.setImageViewDrawable(getResources(), videoControlsHolder.playerControlsSetting, "video_player_settings_selected",
                                R.drawable.theme_video_player_settings_selected);
                    }
                }
            }
        } else if (v.getId() == R.id.video_panel_next_movie) {
            if (mListener != null) {
                mListener.startNextMovie();
            }
        } else if (v.getId() == R.id.video_panel_prev_movie) {
            if (mListener != null) {
                mListener.startPrevMovie();
            }
        }

        if (mPlayer != null) {
            mHandler.postDelayed(mPanelCloseRunnable, 5000);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        backArea.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // Drags on the progress bar only update seekToMove and the position label; the seek itself
        // happens after onStopTrackingTouch.
        if (seekBar.getId() == R.id.player_controls_progress_bar) {
            if (fromUser) {
                if (mPlayer == null) {
                    return;
                }

                seekToMove = progress;

                videoControlsHolder.playerControlsCurrentPosition.setText(Helper.getTimeString(seekToMove));
            } else {
                if (mPlayer != null) {
                    videoControlsHolder.playerControlsCurrentPosition.setText(Helper.getTimeString(progress));
                }
            }

        } else if (seekBar.getId() == R.id.player_controls_volume_bar) {

            // User moves of the volume bar stop the poll and auto-hide and apply the level at
            // once; updateVolumeLevel posts the poll again.
            if (fromUser) {
                mHandler.removeCallbacks(mVolumeUpdater);
                mHandler.removeCallbacks(mPanelCloseRunnable);

                FE.playerVolumeLevel = progress;
                updateVolumeLevel(FE.playerVolumeLevel, true);
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        L.i(TAG, "onStartTrackingTouch");

        // Ignored until prepared, so touches before that do not set mSeeking.
        if (!mReadyForPlay) {
            return;
        }

        if (seekBar.getId() == R.id.player_controls_progress_bar) {
            mSeeking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!mReadyForPlay) {
            return;
        }

        if (seekBar.getId() == R.id.player_controls_progress_bar) {
            // Any earlier pending seek is replaced and the new one delayed by one second;
            // seekInProgress keeps mUpdater and auto-hide out of the way meanwhile.
            mHandler.removeCallbacks(seekRunner);
            seekInProgress = true;
            mSeeking = false;

            mHandler.postDelayed(seekRunner, 1000);

            if (!isTrailer()) {
                EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_SEEK);
            }
        } else if (seekBar.getId() == R.id.player_controls_volume_bar) {
            // On release the final bar value becomes FE.playerVolumeLevel and is applied without
            // re-reading the stream into the bar.
            FE.playerVolumeLevel = seekBar.getProgress();
            updateVolumeLevel(FE.playerVolumeLevel, false);
        }

        if (mPlayer != null) {
            mHandler.postDelayed(mPanelCloseRunnable, 5000);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Before preparation every touch is passed on unconsumed.
        if (!mReadyForPlay) {
            return false;
        }

        // Pressing next starts the forward tick loop; releasing stops it and schedules postForward
        // two seconds later, and a new press within those two seconds cancels that pending seek so
        // quick presses accumulate.
        if (v.getId() == R.id.video_panel_next) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    L.i(TAG, "touch.Posting forward runnable");
                    mHandler.removeCallbacks(mPanelCloseRunnable);
                    mHandler.removeCallbacks(postBackward);
                    mHandler.removeCallbacks(postForward);
                    mSeeking = true;

                    mHandler.post(forwardRewinder);
                    return true;
                case MotionEvent.ACTION_UP:
                    L.i(TAG, "touch.Clearing forward runnable");
                    mHandler.removeCallbacks(forwardRewinder);
                    mHandler.removeCallbacks(postBackward);
                    mHandler.removeCallbacks(postForward);

                    mHandler.postDelayed(postForward, 2000);
                    return true;

                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_MOVE:
                    return true;

            }
        } else if (v.getId() == R.id.video_panel_prev) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    L.i(TAG, "touch.Posting backward runnable");
                    mHandler.removeCallbacks(mPanelCloseRunnable);
                    mHandler.removeCallbacks(postBackward);
                    mHandler.removeCallbacks(postForward);
                    mSeeking = true;

                    mHandler.post(backwardRewinder);
                    return true;
                case MotionEvent.ACTION_UP:
                    L.i(TAG, "touch.Clearing backward runnable");
                    mHandler.removeCallbacks(backwardRewinder);
                    mHandler.removeCallbacks(postBackward);
                    mHandler.removeCallbacks(postForward);

                    mHandler.postDelayed(postBackward, 2000);
                    return false;

                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_MOVE:
                    return true;

            }
        } else if (v.getId() == R.id.video_player_back_area || v.getId() == R.id.video_surface) {
            // Taps on the surface or back area act on release: an on-ground trailer skips,
            // otherwise the overlay is toggled.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_OUTSIDE:
                    return true;
                case MotionEvent.ACTION_UP:
                    if (isOnGroundTrailer()) {
                        skipPlayingVideo(true);
                    } else if (isPanelOnScreen()) {
                        HideControls();
                        mHandler.removeCallbacks(mPanelCloseRunnable);
                    } else {
                        // Showing the overlay schedules auto-hide in five seconds when a player
                        // exists.
                        ShowControls();

                        if (mPlayer != null) {
                            mHandler.postDelayed(mPanelCloseRunnable, 5000);
                        }
                    }
                    return true;
            }
        }

        return false;
    }

    private boolean startPlayback(boolean byUser, boolean allowDialog) {

        // All start conditions live in canStartVideo; on success the wake locks are taken, the
        // state set to PLAYING, the player started and auto-hide scheduled.
        if (canStartVideo(byUser, allowDialog)) {
            L.d(TAG, "!!!!!!!! Video started to play!");
            acquireLocks();

            getVideoStateModel().videoState = VideoState.PLAYING;

            if (isVideo()) {
                videoControlsHolder.videoPanelPlayPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_video_player_pause,
                        "video_player_pause", R.drawable.theme_video_player_pause_pressed, "video_player_pause_pressed"));
            }

            mPlayer.start();
            mHandler.postDelayed(mPanelCloseRunnable, 5000);

            return true;
        }

        return false;
    }

    // Will check if video is need to start
    private boolean canStartVideo(boolean byUser, boolean allowDialog) {
        // Checks run in order and the first failure returns false: a host extending AbstractBase,
        // a prepared player with a surface, no public announcement, AVOD on for full videos and
        // adverts, no blocking dialog, and for automatic starts a state whose canPlay() is true; a
        // preparing state refuses last.
        L.d(TAG, "canStartVideo called, byUser[" + byUser + "]");

        if ((getActivity() == null) || !(getActivity() instanceof AbstractBase)) {
            L.w(TAG, "canStartVideo: we can't play video if activity is null or Activity doesn't extend AbstractBase");
            return false;
        }

        AbstractBase activity = (AbstractBase) getActivity();

        if ((mPlayer == null) || !mReadyForPlay || !mSurfaceReady) {
            L.w(TAG, "canStartVideo: we can't play video mPlayer is not ready");

            L.w(TAG, "canStartVideo: mPlayer = " + mPlayer);
            L.w(TAG, "canStartVideo: mReadyForPlay = " + mReadyForPlay);
            L.w(TAG, "canStartVideo: mSurfaceReady = " + mSurfaceReady);

            return false;
        }

        if (FE.PublicAnnouncementInProgress) {
            L.w(TAG, "canStartVideo: we can't play video because FE.PublicAnnouncementInProgress is true");
            return false;
        }

        boolean shouldBlockPlayingByAvod = isVideo() || isAdvertisement();

        if (shouldBlockPlayingByAvod && !FE.AVoD_ON) {
            L.w(TAG, "canStartVideo: we can't play video because entertainment on demand is disabled");
            return false;
        }

        L.w(TAG, "Presented dialogs: " + activity.presentedDialogsCount());

        // allowDialog tolerates one presented dialog: with one open, false blocks and true allows;
        // two dialogs block either way.
        boolean shouldBlockPlayingByDialog = activity.presentedDialogsCount() > (allowDialog ? 1 : 0);

        // Forced videos and on-ground trailers play regardless of AVOD or open dialogs.
        if (shouldBlockPlayingByAvod && shouldBlockPlayingByDialog) {
            L.w(TAG, "canStartVideo: we can't play video because dialog is presented video is sensitive for dialogs");
            return false;
        }


        // Starts requested by the user skip the stored-state check, so pressing play works after a
        // user pause, while automatic starts respect it.
        if (!byUser && !getVideoStateModel().videoState.canPlay()) {
            L.w(TAG, "canStartVideo: we can't play because video was paused by user or in 'preparing' state");
            return false;
        }

        L.w(TAG, "canStartVideo: we ca play video: " + !getVideoStateModel().videoState.isPreparing());
        return !getVideoStateModel().videoState.isPreparing();
    }

    private boolean pausePlayback(boolean byUser, boolean force) {
        L.i(TAG, "canPauseVideo = " + canPauseVideo(force));

        if (canPauseVideo(force)) {
            mPlayer.pause();
            L.i(TAG, "!!!!!!! Video paused in pausePlayback method");

            if (isVideo()) {
                videoControlsHolder.videoPanelPlayPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_video_player_play,
                        "video_player_play", R.drawable.theme_video_player_play_pressed, "video_player_play_pressed"));

                mHandler.removeCallbacks(mPanelCloseRunnable);
            }

            releaseLocks();

            // A user pause is never downgraded to an app pause, so an automatic start after a
            // dialog or announcement will not override it.
            if (!getVideoStateModel().videoState.isPausedByUser()) {

                getVideoStateModel().videoState = byUser ? VideoState.PAUSED_BY_USER : VideoState.PAUSED_BY_APP;
            }

            return true;
        } else if (!mReadyForPlay && ((videoStateDuringPreparing == null) || !videoStateDuringPreparing.isPausedByUser())) {
            videoStateDuringPreparing = byUser ? VideoState.PAUSED_BY_USER : VideoState.PAUSED_BY_APP;
        }

        return false;
    }

    private boolean canPauseVideo(boolean force) {
        // Only a playing player can be paused; force and public announcements then override the
        // type restriction below.
        if (mPlayer == null || !mPlayer.isPlaying()) {
            L.w(TAG, "canPauseVideo: we can't pause video because mPlayer is not ready");
            return false;
        } else if (FE.PublicAnnouncementInProgress || force) {
            return true;
        }

        // Forced videos and on-ground trailers cannot be paused except by a forced call or an
        // announcement.
        if (isForcedVideo() || isOnGroundTrailer()) {
            L.w(TAG, "canPauseVideo: we can't pause video because it is VPA or Preflight");
            return false;
        }

        return true;
    }

    // Private methods
    private void seekTo(long posInMiliseconds) {
        // Seeks are dropped unless a prepared player exists; a seek that goes ahead restarts the
        // five-second auto-hide.
        if ((mPlayer != null) && mReadyForPlay) {
            L.i("Wants to seek to: " + posInMiliseconds + " Max lenght is: " + mPlayer.getDuration());

            updatePositionOnSeek(posInMiliseconds);

            mHandler.removeCallbacks(mPanelCloseRunnable);
            mHandler.postDelayed(mPanelCloseRunnable, 5000);
        } else {
            L.i(TAG, "Cannot perform seek at current moment!");
        }
    }

    /**
     * Updates the video position and the progress controls after a seek.
     */
    private void updatePositionOnSeek(long posInMiliseconds) {

        // checking if passed seek point bigger then duration of video
        getVideoStateModel().videoPosition = posInMiliseconds > mPlayer.getDuration() ? mPlayer.getDuration() : posInMiliseconds;

        // Both UI updates are guarded because adverts, forced videos and on-ground trailers have
        // no video controls holder.
        if (videoControlsHolder != null && videoControlsHolder.playerControlsCurrentPosition != null) {
            videoControlsHolder.playerControlsCurrentPosition.setText(Helper.getTimeString(getVideoStateModel().videoPosition));
        }

        if (videoControlsHolder != null && videoControlsHolder.playerControlsProgressBar != null) {
            videoControlsHolder.playerControlsProgressBar.setProgress((int) getVideoStateModel().videoPosition);
        }

        L.d(TAG, "Updating video position to getVideoStateModel().videoPosition = " + getVideoStateModel().videoPosition);

        // The player moves only when the target is within the duration; 700000 against a duration
        // of 600000 stores and shows 600000 but leaves the player where it was.
        if (posInMiliseconds <= mPlayer.getDuration()) {
            mPlayer.setPosition(getVideoStateModel().videoPosition);
        }
    }


    // LoaderManager. Loaders
    @Override
    public void onLoadFinished(Loader<String> loader, String result) {
        // The result must be this fragment's current id with a loaded cached model; a result for
        // an id that updateVideo has since replaced also counts as failure.
        if ((result == null) || !result.equals(getDataModelId()) || (FE.getDataModelFromCache(result) == null) || !FE.getDataModelFromCache(result).isLoaded()) {
            L.w(TAG, "VideoFragment. onLoadFinished. Result is not equal to current datamodelid");
            L.w(TAG, "VideoFragment. onLoadFinished. Result is " + result);
            L.w(TAG, "VideoFragment. onLoadFinished. Result is " + getDataModelId());

            dataModelLoadingFailed = true;

            L.w(TAG, "something is going wrong with video item: loader return(" + result + ") and FE.ForcedVideoItemId = "
                    + FE.ForcedVideoItemId);
        } else {
            mDataModel = FE.getDataModelFromCache(result);
            dataModelLoadingFailed = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Loads by the id currently in the arguments, so restartLoader after updateVideo fetches
        // the new item.
        return new ContentItemLoader(getActivity().getApplicationContext(), getDataModelId(), false);
    }

    public String getVideoUrl() {
        if (isdataModelLoaded()) {
            // The stream link is the enclosure titled "SL Trailer" for trailers and "SL"
            // otherwise; a missing or empty link yields null, which makes reInitPlayer finish the
            // item.
            String videoHref = mDataModel.getHrefByRelAndTitle("enclosure", isTrailer() ? "SL Trailer" : "SL");
            if ((videoHref != null) && (videoHref.length() > 0)) {
                return UrlManager.I.getVideoUrl(videoHref);
            }
        }

        return null;
    }

    private void prepareToStartVideoPlayback() {
        L.d(TAG, "prepareToStartVideoPlayback");
        L.d(TAG, "current position is " + getVideoStateModel().videoPosition);

        // Reached once per prepared stream, from onPrepared, mLicenseUpdater or mWaiting; controls
        // are attached only now, so taps during loading do nothing.
        hideLoading();
        setupListeners();

        if (mHolder != null) {
            calculateScreenSize();
        }

        L.d(TAG, "Player is null: " + (mPlayer == null));
        L.d(TAG, "Player is playing: " + mPlayer.isPlaying());
        L.d(TAG, "Surface is ready: " + mSurfaceReady);
        L.d(TAG, "Ready for play: " + mReadyForPlay);

        // Adverts and forced videos select the audio track matching the device language; a forced
        // video also clears its receive timestamp, which updateVideo checks.
        if (isAdvertisement()) {
            selectDefaultAudioLanguage();
        } else if (isForcedVideo()) {
            selectDefaultAudioLanguage();
            FE.ForcedVideoReceiveTimestamp = -1;
        }

        // Full videos apply the stored audio and subtitle choices directly, without the debounce
        // used for clicks.
        if (isVideo() && !isTrailer()) {
            determineAudioTrack();
            determineTextTrack();
        }

        // The rewind offset and the resume seek apply only when playback actually started.
        if (startPlayback(false, false)) {
            L.i(TAG, "Video can be played!");

            // Example: stored position 50000 with an offset of -10000 gives 40000; an offset of
            // -60000 would give -10000, clamped to 0.
            if (getArguments().containsKey(KEY_REWIND_AMOUNT) && (getArguments().getInt(KEY_REWIND_AMOUNT) != 0)) {
                getVideoStateModel().videoPosition = getVideoStateModel().videoPosition + getArguments().getInt(KEY_REWIND_AMOUNT);

                if (getVideoStateModel().videoPosition < 0) {
                    getVideoStateModel().videoPosition = 0;
                } else if (getVideoStateModel().videoPosition > mPlayer.getDuration()) {
                    getVideoStateModel().videoPosition = mPlayer.getDuration();
                }

                getArguments().remove(KEY_REWIND_AMOUNT);
            }

            Log.d(TAG, "Should we make a seek: " + mPlayer.getPosition() + "  vs " + getVideoStateModel().videoPosition);


            // A resume seek happens only when the player is more than 1000 away from the stored
            // position, and runs 100 ms later.
            if (Math.abs(mPlayer.getPosition() - getVideoStateModel().videoPosition) > 1000) {

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        seekTo(getVideoStateModel().videoPosition);
                    }
                }, 100);
            }
        }

        if (isVideo() || isAdvertisement()) {
            mHandler.postDelayed(mPanelCloseRunnable, 5000);
        }

        // Removing before posting keeps a single mUpdater chain when this method runs again after
        // a new prepare.
        mHandler.removeCallbacks(mUpdater);
        mHandler.postDelayed(mUpdater, 1000);
        getVideoStateModel().videoDuration = getPlayerDuration();

        if (isVideo()) {
            videoControlsHolder.playerControlsTotalDuration.setText(Helper.getTimeString(getVideoStateModel().videoDuration));

            videoControlsHolder.playerControlsProgressBar.setMax((int) getVideoStateModel().videoDuration);
            videoControlsHolder.playerControlsProgressBar.setProgress((int) getVideoStateModel().videoPosition);

            // While playing, the pause icon is queued at the front so it is set before other
            // pending updates run.
            if (getVideoStateModel().videoState.isPlaying() || mPlayer.isPlaying()) {
                mHandler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            videoControlsHolder.videoPanelPlayPause.setImageDrawable(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_video_player_pause, "video_player_pause", R.drawable.theme_video_player_pause_pressed, "video_player_pause_pressed"));
                        } catch (Exception ex) {
                        }
                    }
                });

            }
        }

        // The dedicated player activity is asked whether an AVOD dialog is due now that playback
        // is set up.
        if (getActivity() instanceof SingleVideoPlayerActivity) {
            ((SingleVideoPlayerActivity) getActivity()).checkIfAvodDialogShouldBeShown();
        }
    }

    private void initPlaylistItem() {
        L.d(TAG, "initPlaylistItem with URL " + getVideoUrl());

        // The license URL comes from the service configuration; a present token is URL-encoded
        // into a "UserToken=" custom-data string and logged only as hidden.
        String token = UrlManager.I.Scm().atomServiceDrmUrl;
        String customData = FE.DRMToken;
        L.d(TAG, "initPlaylistItem with serviceUrl " + token);
        L.d(TAG, "initPlaylistItem with token " + (TextUtils.isEmpty(customData) ? "<none>" : "<hidden>"));

        String encodedCustomData = null;
        if(!TextUtils.isEmpty(customData)) {
            try {
                encodedCustomData = "UserToken=" + URLEncoder.encode(customData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // URL and license data are stored on the playlist item, which initializePlayer then passes
        // to the player.
        mItem = HSSPlaylistItem.createWithUrl(getVideoUrl());
        mItem.setPlayreadyLicenseUrlAndCustomData(token, encodedCustomData);
    }

    // Initialize player
    private void initializePlayer() {
        // Creates the player on first use and otherwise resets it with its listeners removed, so
        // callbacks from the old stream do not reach this fragment; the surface is attached only
        // if it already exists, else surfaceCreated attaches it.
        L.d(TAG, "initializePlayer called");

        initPlaylistItem();

        try {

            L.d(TAG, "Start player init");

            if (mPlayer == null) {
                L.d(TAG, "Player null");
                mPlayer = new HSSPlayer(getActivity());
                L.d(TAG, "Player null");
            }
            else {
                L.d(TAG, "Player reset");
                removePlayerListeners();
                mPlayer.reset();
            }

            L.d(TAG, "Player init done");
            addPlayerListeners();
            L.d(TAG, "Add player listeners");

            if(mSurfaceReady) {
                mPlayer.setDisplay(mHolder, 0, 0, 0);
            }

            // An empty custom-data string is passed to the player as null.
            String customData = !TextUtils.isEmpty(mItem.getPlayreadyLicenseCustomData()) ? mItem.getPlayreadyLicenseCustomData() : null;

            L.d(TAG, "Surface and data ready");
            // Per-stream flags and the license counter are reset before opening, because onInfo
            // and onError can fire from here on.
            mLicenseFound = false;
            mWasError = false;

            mLicenseCounter = 0;
            mPlayer.openStreamURL(mItem.url());
            mPlayer.setPlayreadyLicenseUrlAndCustomData(mItem.getPlayreadyLicenseUrl(), customData);

            // The PREPARING state makes canStartVideo refuse until onPrepared replaces it.
            getVideoStateModel().videoState = VideoState.PREPARING;
            L.d(TAG, "Player Open stream url");
        } catch (Exception ex) {
            ex.printStackTrace();
            releaseLocks();

            // On failure the HSSAgent reason is turned into a log message: reasons 1 to 5 have
            // fixed texts and others keep the exception message; the host then gets
            // onVideoFinished with a null id.
            int reason = HSSAgent.getInitializeFailedReason();
            String error = ex.getMessage();

            if (reason > 0) {
                switch (reason) {
                    case 1:
                        error = "License key file not found!";
                        break;
                    case 2:
                        error = "No valid license found!";
                        break;
                    case 3:
                        error = "License key file expired!";
                        break;
                    case 4:
                        error = "License error: wrong parameters!";
                        break;
                    case 5:
                        error = "License error: corrupted!";
                        break;
                    default:
                        break;
                }
            }

            Log.e(TAG, "initializePlayer error: " + error);

            if (mListener != null)
                mListener.onVideoFinished(null, getId());
        }


    }

    private void addPlayerListeners() {
        // Registers this fragment for every player callback it implements; removePlayerListeners
        // also clears the extra-info listener.
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnPlayerCreatedListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnSubtitleEventListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setAdaptiveStreamingListener(this);
    }

    private void removePlayerListeners() {
        mPlayer.setOnBufferingUpdateListener(null);
        mPlayer.setOnCompletionListener(null);
        mPlayer.setOnErrorListener(null);
        mPlayer.setOnInfoListener(null);
        mPlayer.setExtraInfoListener(null);
        mPlayer.setOnPlayerCreatedListener(null);
        mPlayer.setOnPreparedListener(null);
        mPlayer.setOnSubtitleEventListener(null);
        mPlayer.setOnVideoSizeChangedListener(null);
        mPlayer.setAdaptiveStreamingListener(null);
    }

    // Utility functions
    @TargetApi(13)
    @SuppressWarnings("deprecation")
    private void calculateScreenSize() {
        L.i(TAG, "calculateScreenSize called");

        // Starts from the full display size, using getSize from API 13 on and the deprecated
        // getters below it.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            mVideoWidth = size.x;
            mVideoHeight = size.y;
        } else {
            mVideoWidth = display.getWidth();
            mVideoHeight = display.getHeight();
        }

        // Non-video types fit into a box 6 pixels smaller in each direction.
        float screenWidth = isVideo() ? mVideoWidth : mVideoWidth - 6;
        float screenHeight = isVideo() ? mVideoHeight : mVideoHeight - 6;

        int startpos = 0;
        float playerWidth;
        float playerHeight;

        // Without a player the display size stays in mVideoWidth and mVideoHeight and no fixed
        // size is applied.
        if (mPlayer == null) {
            return;
        }

        playerWidth = mPlayer.getVideoWidth();
        playerHeight = mPlayer.getVideoHeight();

        L.i(TAG, String.format("startVideoPlayback @ %d - video %dx%d - box %dx%d", startpos, (int) playerWidth, (int) playerHeight, (int) screenWidth,
                (int) screenHeight));

        float aspect = playerWidth / playerHeight;
        float aspectScreenX = screenWidth / playerWidth;
        float aspectScreenY = screenHeight / playerHeight;

        // Aspect fit: the tighter scale keeps its dimension and the other is derived. Box 1280x800
        // with video 1920x1080: 1280/1920 = 0.67 is below 800/1080 = 0.74, so height becomes 1280
        // / 1.78 = 720 and the surface is 1280x720.
        if (aspectScreenX > aspectScreenY) {
            mVideoWidth = (int) (screenHeight * aspect);
        } else {
            mVideoHeight = (int) (screenWidth / aspect);
        }

        L.i(TAG, String.format("Scaled to %dx%d", mVideoWidth, mVideoHeight));

        if (mHolder != null) {
            mHolder.setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    private void releaseResources() {
        L.d(TAG, "Releasing resources...");

        // Listeners are removed first so stop and reset do not call back into this fragment; the
        // player is then released and dropped, so the next initializePlayer builds a new one.
        if (mPlayer != null) {
            removePlayerListeners();

            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }

            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        releaseLocks();
    }

    private void doCleanUp() {
        L.i("doCleanUp called");

        // Only the stream-bound timers are removed here; mWaiting and the volume poll are left as
        // they are.
        if (mHandler != null && mLicenseUpdater != null) {
            mHandler.removeCallbacks(mLicenseUpdater);
        }

        if (mHandler != null && mUpdater != null) {
            mHandler.removeCallbacks(mUpdater);
        }
        mVideoWidth = 0;
        mVideoHeight = 0;
        mReadyForPlay = false;
    }

    // Lock handling
    private void acquireLocks() {
        // Locks are created once and acquired only when not held, so repeated starts do not stack
        // acquisitions; ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ife:Video Player Android");
        }

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        if (mDimLock == null) {
            mDimLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ife:Video Player Android");
        }

        if (!mDimLock.isHeld()) {
            mDimLock.acquire();
        }
    }

    private void releaseLocks() {
        // Releasing also nulls each lock, so the next acquireLocks creates a fresh one.
        if ((mWakeLock != null) && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }

        if ((mDimLock != null) && mDimLock.isHeld()) {
            mDimLock.release();
            mDimLock = null;
        }
    }

    // Checking for content loading
    private boolean isdataModelLoaded() {
        // Requires a loaded content item; any other kind of model counts as not loaded and keeps
        // mWaiting polling.
        return mDataModel != null && mDataModel.isContentItem() && mDataModel.isLoaded();
    }

    // Events
    public void PA_ON() {
        // Announcement start pauses as an app pause and, for full videos, detaches the controls;
        // PA_OFF restarts automatically and reattaches them.
        L.i(TAG, "PA_ON");
        pausePlayback(false, false);
        if (isVideo()) {
            clearListeners();
        }
    }

    public void PA_OFF() {
        L.i(TAG, "PA_OFF");
        startPlayback(false, false);
        if (isVideo()) {
            setupListeners();
        }
    }

    public void ForcedVideo_ON() {
        // Same pause-and-detach pair as the announcement events, triggered by a forced video.
        L.i(TAG, "VPA_ON");
        pausePlayback(false, false);
        if (isVideo()) {
            clearListeners();
        }
    }

    public void ForcedVideo_OFF() {
        L.i(TAG, "VPA_OFF");
        startPlayback(false, false);
        if (isVideo()) {
            setupListeners();
        }
    }

    public void AVOD_OFF() {
        // Leaves the player without the exit dialog and sets FE.showAVODmessageonDetail.
        L.i(TAG, "AVOD_OFF");
        shouldExit = true;
        onBackPressed();
        FE.showAVODmessageonDetail = true;
    }

    public void SHOP_OFF() {
        L.i(TAG, "SHOP_OFF");
        pausePlayback(false, false);
    }

    public void onTextMessageRecieved() {
        pausePlayback(false, false);
    }

    private void HideControls() {
        // On-ground trailers never show or hide the overlay.
        if (isOnGroundTrailer()) {
            return;
        }

        // A full video keeps its overlay while the settings frame is open; the subtitle view
        // slides together with the bars.
        if (isVideo() && isPanelOnScreen() && (videoControlsHolder.playerControlsSettingFrame.getVisibility() != View.VISIBLE)) {
            videoPlayerControlBarAnimate(playerControlsTopBar, false);
            videoPlayerControlBarAnimate(playerControlsBottomBar, false);
            videoPlayerControlBarAnimate(videoControlsHolder.videoSubtitle, false);
        } else {
            if ((isAdvertisement() || isOnGroundTrailer()) && isPanelOnScreen()) {
                videoPlayerControlBarAnimate(playerControlsTopBar, false);
                videoPlayerControlBarAnimate(playerControlsBottomBar, false);
            }
        }
    }

    private void ShowControls() {
        if (isOnGroundTrailer()) {
            return;
        }

        if (isVideo() && !isPanelOnScreen()) {
            videoPlayerControlBarAnimate(playerControlsTopBar, true);
            videoPlayerControlBarAnimate(playerControlsBottomBar, true);
            videoPlayerControlBarAnimate(videoControlsHolder.videoSubtitle, true);
        } else {
            if ((isAdvertisement() || isOnGroundTrailer()) && !isPanelOnScreen()) {
                videoPlayerControlBarAnimate(playerControlsTopBar, true);
                videoPlayerControlBarAnimate(playerControlsBottomBar, true);
            }
        }
    }

    private boolean isPanelOnScreen() {
        return (playerControlsTopBar != null) && (playerControlsTopBar.getVisibility() == View.VISIBLE) && (playerControlsBottomBar != null)
                && (playerControlsBottomBar.getVisibility() == View.VISIBLE);
    }

    private void updateVolumeLevel(int progress, boolean streamUpdate) {

        if (isVideo() || isAdvertisement()) {
            // FE.updateAndCheckIfVolumeBlocked receives the requested level first; the toast
            // appears only when FE.volumeLevelBlock and FE.criticalVolumePoint are both set
            // afterwards.
            FE.updateAndCheckIfVolumeBlocked(progress, streamUpdate);

            if (FE.volumeLevelBlock && FE.criticalVolumePoint) {
                String limitReached = Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.volume_raise_toast_text, "volume.raise.toast.text");

                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(getActivity(), limitReached, Toast.LENGTH_LONG);
                toast.show();
            }

            // With streamUpdate the bar is re-read from the stream; the percent label always
            // reflects the stream volume, e.g. stream 7 on a bar max of 15 shows Helper's percent
            // for 7 and 15.
            if (streamUpdate) {
                playerControlsVolumeBar.setProgress(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
            }

            playerControlsVolumePercent.setText(Helper.getPercentValue(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC), playerControlsVolumeBar.getMax())
                    + "%");

            // Mute and unmute icons are exclusive: a zero bar shows unmute, any other value shows
            // mute.
            if (playerControlsVolumeBar.getProgress() == 0) {
                playerControlsMute.setVisibility(View.GONE);
                playerControlsUnmute.setVisibility(View.VISIBLE);
            } else {
                playerControlsUnmute.setVisibility(View.GONE);
                playerControlsMute.setVisibility(View.VISIBLE);
            }

            // Each call posts another volume poll.
            mHandler.postDelayed(mVolumeUpdater, 500);

            L.i("Volume level: updateVolumeLevel called - progress is " + progress + " and steream volume level is "
                    + FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Pairs a player track index with its language and matching manifest stream, collected in the
     * order the player lists tracks of one type.
     */
    private class TrackAndLanguageMap {

        int trackIndex;
        String lang;
        StreamModel model;

        public TrackAndLanguageMap(int index, String lang, StreamModel model) {
            this.trackIndex = index;
            this.lang = lang;
            this.model = model;
        }
    };

    private void determineTextTrack() {
        L.w("determineTextTrack called");

        // Builds the subtitle list in player order, translates the stored manifest index onto it
        // once, clamps the index, selects the track and updates the subtitle switch.
        if (mPlayer == null) {
            return;
        }

        List<TrackAndLanguageMap> textTrackMap = new ArrayList<TrackAndLanguageMap>();
        LgyTrack[] trackInfo = null;

        try {
            trackInfo = mPlayer.getTracks();
        } catch (Exception e) {
            L.w(TAG, "Error receiving mPlayer.getTrackInfo()  for text tracks: " + e.getMessage());
        }

        // Without a track list the subtitle switch is hidden.
        if (trackInfo == null) {
            videoControlsHolder.playerControlsSubtitleBar.setVisibility(View.GONE);
            return;
        }

        // The default label is the localized off text, kept when the index ends at -1.
        String subtitleTrack = Helper.getLanguageResource(getActivity(), R.string.subtitles_off, "subtitles.off");
        int indexOfCleanCycle = 0;

        for (LgyTrack track : trackInfo) {
            if (track.getType() == LgyTrack.TrackType.TYPE_SUBTITLE) {
                try {
                    String lang = track.getMetadata("language");
                    StreamModel model = getVideoStateModel().videoPlayerManifest.getModelByLanguageOfTextStream(lang);

                    // An index of -1 needs no translation; subtitles stay off.
                    if ((getVideoStateModel().selectedTextIndex == -1) && !streamTextDetermined) {
                        streamTextDetermined = true;
                    }

                    // One-time translation: the manifest text stream at the stored index is
                    // compared by language with each player track, and on a match the index
                    // becomes that track's position in the list; a stored 2 pointing at French,
                    // with player order English then French, becomes 1.
                    if (!streamTextDetermined && getVideoStateModel().videoPlayerManifest.getTextStreams().get(getVideoStateModel().selectedTextIndex).Language.equalsIgnoreCase(model.Language)) {
                        getVideoStateModel().selectedTextIndex = indexOfCleanCycle;
                        streamTextDetermined = true;
                    }

                    textTrackMap.add(new TrackAndLanguageMap(track.getIndex(), lang, model));
                    L.i(TAG, "Timed text track: #" + track.getIndex() + ": language: " + lang + " and name: " + model.Name);

                    indexOfCleanCycle++;
                } catch (NullPointerException ne) {
                    L.e(TAG, "determineTextTrack() exception while compare manifest text streams with player text streams: " + ne.getMessage());
                }
            }
        }

        getVideoStateModel().textSelectedByUser = true;

        // If video has text tracks - show controls else we should hide them
        if (textTrackMap.size() > 0) {
            // Clamp to -1..size-1: with 3 tracks, 5 becomes 2 and -4 becomes -1.
            if (getVideoStateModel().selectedTextIndex <= -1) {
                getVideoStateModel().selectedTextIndex = -1;
            } else if (getVideoStateModel().selectedTextIndex >= textTrackMap.size()) {
                getVideoStateModel().selectedTextIndex = textTrackMap.size() - 1;
            }

            if ((getVideoStateModel().selectedTextIndex > -1) && (getVideoStateModel().selectedTextIndex < textTrackMap.size())) {
                L.i(TAG,
                        "Text track " + getVideoStateModel().selectedTextIndex + " / " + textTrackMap.get(getVideoStateModel().selectedTextIndex).trackIndex + " is selected. lang="
                                + textTrackMap.get(getVideoStateModel().selectedTextIndex).lang + ".");
                subtitleTrack = textTrackMap.get(getVideoStateModel().selectedTextIndex).model.Name;
                // The player receives the track's own index, not its list position.
                mPlayer.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, textTrackMap.get(getVideoStateModel().selectedTextIndex).trackIndex);
            } else if (getVideoStateModel().selectedTextIndex == -1) {
                mPlayer.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, -1);

                if (getView() != null) {
                    videoControlsHolder.videoSubtitle.setText("");
                    videoControlsHolder.videoSubtitle.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            // The right arrow is disabled at the last track and the left one at -1, so clicks
            // cannot push the index past either end.
            if (getVideoStateModel().selectedTextIndex == (textTrackMap.size() - 1)) {
                videoControlsHolder.playerControlsSubtitleRight.setEnabled(false);
            } else {
                videoControlsHolder.playerControlsSubtitleRight.setEnabled(true);
            }

            videoControlsHolder.playerControlsSubtitleText.setText(Html.fromHtml(subtitleTrack));

            if (getVideoStateModel().selectedTextIndex == -1) {
                videoControlsHolder.playerControlsSubtitleLeft.setEnabled(false);
            } else {
                videoControlsHolder.playerControlsSubtitleLeft.setEnabled(true);
            }

            // Showing either track bar also reveals the settings button.
            videoControlsHolder.playerControlsSubtitleBar.setVisibility(View.VISIBLE);
            videoControlsHolder.playerControlsSetting.setVisibility(View.VISIBLE);
        } else {
            videoControlsHolder.playerControlsSubtitleBar.setVisibility(View.GONE);
        }
    }

    private void determineAudioTrack() {
        L.w("determineAudioTrack");

        // Audio counterpart of determineTextTrack, except that the switch appears only with more
        // than one audio track and -1 is not allowed, so the index clamps to 0..size-1.
        if (mPlayer == null) {
            return;
        }

        List<TrackAndLanguageMap> audioTrackMap = new ArrayList<TrackAndLanguageMap>();
        LgyTrack[] trackInfo = null;

        try {
            trackInfo = mPlayer.getTracks();
        } catch (Exception e) {
            L.w(TAG, "Error receiving mPlayer.getTrackInfo() for audio tracks: " + e.getMessage());
        }

        if (trackInfo == null) {
            videoControlsHolder.playerControlsLangBar.setVisibility(View.GONE);
            return;
        }

        int indexOfCleanCycle = 0;

        for (LgyTrack track : trackInfo) {
            if (track.getType() == LgyTrack.TrackType.TYPE_AUDIO) {
                try {
                    String lang = track.getMetadata("language");
                    StreamModel model;

                    model = getVideoStateModel().videoPlayerManifest.getModelByLanguageOfAudioStream(lang);

                    // Translation is attempted only while the manifest lists audio streams; once
                    // it is done, a track with a null model is still added, which the log line and
                    // label try block tolerate.
                    if (!streamAudioDetermined && (getVideoStateModel().videoPlayerManifest.getAudioStreams().size() > 0) && getVideoStateModel().videoPlayerManifest.getAudioStreams().get(getVideoStateModel().selectedAudioIndex).Language.equalsIgnoreCase(model.Language)) {
                        getVideoStateModel().selectedAudioIndex = indexOfCleanCycle;
                        streamAudioDetermined = true;
                    }

                    audioTrackMap.add(new TrackAndLanguageMap(track.getIndex(), lang, model));
                    L.i(TAG, "audio track: #" + track.getIndex() + ": language: " + lang + " and name: " + (model == null ? "" : model.Name));

                    indexOfCleanCycle++;
                } catch (NullPointerException ne) {
                    L.e(TAG, "determineAudioTrack() exception while compare manifest audio streams with player audio streams: " + ne.getMessage());
                }
            }
        }

        getVideoStateModel().audioSelectedByUser = true;

        // If video has audio tracks - show controls else - hide them
        if (audioTrackMap.size() > 1) {
            // With 3 tracks, -1 becomes 0 and 4 becomes 2.
            if (getVideoStateModel().selectedAudioIndex <= -1) {
                getVideoStateModel().selectedAudioIndex = 0;
            } else if (getVideoStateModel().selectedAudioIndex >= audioTrackMap.size()) {
                getVideoStateModel().selectedAudioIndex = audioTrackMap.size() - 1;
            }

            if ((getVideoStateModel().selectedAudioIndex > -1) && (getVideoStateModel().selectedAudioIndex < audioTrackMap.size())) {
                mPlayer.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, audioTrackMap.get(getVideoStateModel().selectedAudioIndex).trackIndex);
                L.i(TAG,
                        "audio track " + getVideoStateModel().selectedAudioIndex + " / " + audioTrackMap.get(getVideoStateModel().selectedAudioIndex).trackIndex + " is selected. lang="
                                + audioTrackMap.get(getVideoStateModel().selectedAudioIndex).lang + ".");

                // A label failure, such as a null model, is ignored and leaves the previous text.
                try {
                    videoControlsHolder.playerControlsLangText.setText(audioTrackMap.get(getVideoStateModel().selectedAudioIndex).model.Name);
                } catch (Exception ex) {
                }
            }

            // The left arrow is disabled at the first track and the right one at the last.
            if (getVideoStateModel().selectedAudioIndex == 0) {
                videoControlsHolder.playerControlsLangLeft.setEnabled(false);
            } else {
                videoControlsHolder.playerControlsLangLeft.setEnabled(true);
            }

            if (getVideoStateModel().selectedAudioIndex == (audioTrackMap.size() - 1)) {
                videoControlsHolder.playerControlsLangRight.setEnabled(false);
            } else {
                videoControlsHolder.playerControlsLangRight.setEnabled(true);
            }

            videoControlsHolder.playerControlsLangBar.setVisibility(View.VISIBLE);
            videoControlsHolder.playerControlsSetting.setVisibility(View.VISIBLE);
        } else {
            videoControlsHolder.playerControlsLangBar.setVisibility(View.GONE);
        }
    }

    private void selectDefaultAudioLanguage() {

        if (mPlayer == null) {
            return;
        }

        // Three-letter ISO language code of the device locale, such as "eng", compared with each
        // track's language metadata.
        String localeLang = getResources().getConfiguration().locale.getISO3Language();
        LgyTrack[] trackInfo = null;

        try {
            trackInfo = mPlayer.getTracks();
        } catch (Exception e) {
            L.w(TAG, "Error receiving mPlayer.getTrackInfo() for audio tracks: " + e.getMessage());
        }

        if (trackInfo == null) {
            return;
        }

        // Without a match the index stays -1 and no track is selected.
        getVideoStateModel().selectedAudioIndex = -1;

        // The last matching audio track wins, and the stored value is its position in the whole
        // track array, which is also what selectTrack receives: for video, English audio, German
        // audio with a German locale it is 2.
        for (int index = 0; index < trackInfo.length; index++) {
            if (trackInfo[index].getType() == LgyTrack.TrackType.TYPE_AUDIO) {
                String lang = trackInfo[index].getMetadata("language");

                L.i("audio track: #" + trackInfo[index].getIndex() + ": language: " + lang + " and current locale: " + localeLang);

                if (localeLang.equals(lang)) {
                    getVideoStateModel().selectedAudioIndex = index;
                }
            }
        }

        if (getVideoStateModel().selectedAudioIndex > -1) {
            mPlayer.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, getVideoStateModel().selectedAudioIndex);
        }
    }

    private void clearListeners() {
        // Forced videos never get surface or back-area touch handlers; a movie button loses its
        // listener only when it had one, since a blocked first or last button is never given one.
        if (!isForcedVideo()) {
            mSurface.setOnTouchListener(null);
            backArea.setOnTouchListener(null);
        }

        if (isVideo()) {
            videoControlsHolder.playerControlsLangLeft.setOnClickListener(null);
            videoControlsHolder.playerControlsLangRight.setOnClickListener(null);
            videoControlsHolder.playerControlsSubtitleLeft.setOnClickListener(null);
            videoControlsHolder.playerControlsSubtitleRight.setOnClickListener(null);
            videoControlsHolder.videoPanelNext.setOnTouchListener(null);
            videoControlsHolder.videoPanelPrev.setOnTouchListener(null);
            videoControlsHolder.playerControlsSetting.setOnClickListener(null);
            videoControlsHolder.playerControlsClose.setOnClickListener(null);
            videoControlsHolder.videoPanelPlayPause.setOnClickListener(null);

            if (shouldShowFavoritesButtons()) {
                if(!isLast()) {
                    videoControlsHolder.videoPanelNextMovie.setOnClickListener(null);
                }

                if(!isFirst()) {
                    videoControlsHolder.videoPanelPrevMovie.setOnClickListener(null);
                }
            }

            videoControlsHolder.playerControlsProgressBar.setOnSeekBarChangeListener(null);
        }
    }

    private void setupListeners() {
        // Mirror of clearListeners: this fragment handles every control, forced videos stay
        // untouchable, and a blocked first or last movie button stays without a listener.
        if (!isForcedVideo()) {
            mSurface.setOnTouchListener(this);
            backArea.setOnTouchListener(this);
        }

        if (isVideo()) {
            videoControlsHolder.playerControlsLangLeft.setOnClickListener(this);
            videoControlsHolder.playerControlsLangRight.setOnClickListener(this);
            videoControlsHolder.playerControlsSubtitleLeft.setOnClickListener(this);
            videoControlsHolder.playerControlsSubtitleRight.setOnClickListener(this);
            videoControlsHolder.videoPanelNext.setOnTouchListener(this);
            videoControlsHolder.videoPanelPrev.setOnTouchListener(this);
            videoControlsHolder.playerControlsSetting.setOnClickListener(this);
            videoControlsHolder.playerControlsClose.setOnClickListener(this);
            videoControlsHolder.videoPanelPlayPause.setOnClickListener(this);

            if (shouldShowFavoritesButtons()) {
                if(!isLast()) {
                    videoControlsHolder.videoPanelNextMovie.setOnClickListener(this);
                }

                if(!isFirst()) {
                    videoControlsHolder.videoPanelPrevMovie.setOnClickListener(this);
                }
            }

            videoControlsHolder.playerControlsProgressBar.setOnSeekBarChangeListener(this);
        }
    }

    private void rewindForward() {
        // Both directions share rewind because the target is already held in seekToMove.
        rewind();
    }

    private void rewindBackward() {
        rewind();
    }

    private void rewind() {
        // Performs the pending seek only once no finger is on a seek control, and records a seek
        // event for everything but trailers.
        if (!mSeeking) {
            seekInProgress = false;
            seekTo(seekToMove);

            if (!isTrailer()) {
                EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_SEEK);
            }
        }
    }

    private void showLoading() {
        // Empty click and touch listeners make the loading frame clickable, so taps do not reach
        // the controls beneath while loading; hideLoading hides the frame and removes them.
        if (getView() != null) {
            loadingFrame = (FrameLayout) getView().findViewById(R.id.content_loading_frame);

            loadingFrame.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });

            loadingFrame.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    private void hideLoading() {
        loadingFrame.setVisibility(View.GONE);
        loadingFrame.setOnClickListener(null);
        loadingFrame.setOnTouchListener(null);
    }

    // Utilities. Checking player configuration
    private Boolean isOnGroundTrailer() {
        // Each type check compares the int stored in the arguments with one EnumVideoFragmentType
        // value.
        return getFragmentType() == EnumVideoFragmentType.ONGROUND_TRAILER.getType();
    }

    private Boolean isVideo() {
        return getFragmentType() == EnumVideoFragmentType.VIDEO.getType();
    }

    private Boolean isForcedVideo() {
        return getFragmentType() == EnumVideoFragmentType.FORCED_VIDEO.getType();
    }

    private Boolean isAdvertisement() {
        return getFragmentType() == EnumVideoFragmentType.ADVERTISEMENT.getType();
    }

    // Dialog click handlers
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Confirming the exit dialog leaves the player; an AVOD dialog clears
        // FE.AvodChangeReceiveTimestamp and leaves if isAvodOnAlert() is true, otherwise playback
        // resumes, with one open dialog tolerated only for the noisy-message dialog.
        Log.i(TAG, "onDialogPositiveClick " + dialog);

        if (dialog instanceof ExitPlayerDialog) {
            shouldExit = true;
            onBackPressed();

            return;
        } else if (dialog instanceof AvodDialog) {
            FE.AvodChangeReceiveTimestamp = -1;

            if (((AvodDialog) dialog).isAvodOnAlert()) {
                shouldExit = true;
                onBackPressed();

                return;
            }
        }

        if (dialog instanceof NoisyMessageDialog) {
            startPlayback(false, true);
        } else {
            startPlayback(false, false);
        }
    }

    public void onDialogNegativeClick(DialogFragment dialog) {
        Log.i(TAG, "onDialogNegativeClick " + dialog);

        // Dismissing any dialog resumes playback with one presented dialog tolerated.
        startPlayback(false, true);
    }

    public void onVolumeChanged() {
        if (isVideo() || isAdvertisement()) {
            // The bar mirrors the stream volume; the stored level follows it only when FE.noisy()
            // is false, and the percent label shows the stored level.
            playerControlsVolumeBar.setProgress(FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));

            if (!FE.noisy()) {
                FE.playerVolumeLevel = playerControlsVolumeBar.getProgress();
            }

            playerControlsVolumePercent.setText(Helper.getPercentValue(FE.playerVolumeLevel, playerControlsVolumeBar.getMax()) + "%");

            if (playerControlsVolumeBar.getProgress() == 0) {
                playerControlsMute.setVisibility(View.GONE);
                playerControlsUnmute.setVisibility(View.VISIBLE);
            } else {
                playerControlsUnmute.setVisibility(View.GONE);
                playerControlsMute.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onBackPressed() {
        // Back is ignored during announcements and forced-video playback; otherwise a press
        // without shouldExit pauses and shows the exit dialog, and a press with it passes to the
        // activity and resets the flag.
        if (!FE.PublicAnnouncementInProgress && !FE.ForcedVideoPlaybackInProgress) {
            L.i("onBackPressed called - should exit = " + shouldExit);

            if (shouldExit) {
                getActivity().onBackPressed();
                shouldExit = false;
            } else {
                // show exit confirmation dialog
                pausePlayback(false, false);
                mHandler.removeCallbacks(mPanelCloseRunnable);

                ((AbstractBase) getActivity()).showExitPlayerDialog();
            }
        }
    }

    private boolean isPlayingSameVideo(String newContentId) {
        // Ids are compared ignoring case.
        return newContentId.equalsIgnoreCase(getDataModelId());
    }

    public void updateVideo(String dataModelId) {

        L.i("VideoFragment. updateVideo in videoFragment called.");
        L.i("VideoFragment. current video is: " + getDataModelId());
        L.i("VideoFragment. new video is: " + dataModelId);

        // With the same id and a prepared player, only adverts and forced videos with a pending
        // receive timestamp restart, by recording stop and start events and seeking to 0; a full
        // video with the same id is left alone.
        if (isPlayingSameVideo(dataModelId) && (mPlayer != null) && mReadyForPlay) {
            if (isAdvertisement() || (isForcedVideo() && (FE.ForcedVideoReceiveTimestamp != -1))) {
                L.i("VideoFragment. Playing same video. Will seek to 0.");

                EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_STOP);
                EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_START);

                seekTo(0);

                if (isForcedVideo()) {
                    FE.ForcedVideoReceiveTimestamp = -1;
                }

            }

        } else {
            L.i("VideoFragment. Playing another video. Will load new video.");

            if (isForcedVideo()) {
                EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_STOP);
                FE.ForcedVideoReceiveTimestamp = -1;
            }
            // For another id the position and model are cleared, the id argument replaced and the
            // loader restarted, and shouldResetPlayer makes the next mWaiting run rebuild the
            // player.
            getVideoStateModel().videoPosition = 0;

            mDataModel = null;
            shouldResetPlayer = true;

            getArguments().putString(DATAMODEL_ID_KEY, dataModelId);
            getLoaderManager().restartLoader(LOADER_CODE, null, this);

            // Only forced videos post mWaiting here; other types rebuild when mWaiting next runs,
            // as it does from onResume.
            if (isForcedVideo()) {
                mHandler.post(mWaiting);
            }
        }
    }

    public void updateVideo(String dataModelId, Boolean shouldShowSkipButton) {
        // The flag is stored for later reads, and the skip button's visibility follows it at once
        // when the advert holder has that button.
        getArguments().putBoolean(SHOW_SKIP_BUTTON, shouldShowSkipButton);

        if (adsControlsHolder != null && adsControlsHolder.playerControlsSkip != null) {
            adsControlsHolder.playerControlsSkip.setVisibility(shouldShowSkipButton ? View.VISIBLE : View.GONE);
        }

        updateVideo(dataModelId);
    }

    protected void reInitPlayer() {
        L.i(TAG, "reInitPlayer");

        // Without a stream link the item ends through the host with FE.ForcedVideoItemId;
        // otherwise the old player is freed and a fresh local state model made before
        // initialising.
        if (getVideoUrl() == null) {
            if (mListener != null) {
                mListener.onVideoFinished(FE.ForcedVideoItemId, getId());
            }

        } else {

            releaseResources();
            localStateInstance = new VideoStateModel(getDataModelId());
            initializePlayer();
        }
    }

    protected void skipPlayingVideo(boolean showWarningDialog) {
        L.i(TAG, "skipPlayingVideo");

        // A skip before preparation without an error is deferred to onPrepared through
        // mSkipAfterPrepare.
        if (!mReadyForPlay && !mWasError) {
            mSkipAfterPrepare = true;
            return;
        }

        if (isAdvertisement() || isOnGroundTrailer()) {
            EventManager.I.eventRegisterAnalytics(getDataModelId(), EnumAnalyticsEventType.CONTENTITEM_STOP);
        }


        L.i(TAG, "Listener is null" + (mListener == null));
        L.i(TAG, "mReadyForPlay is " + mReadyForPlay);
        L.i(TAG, "dataModelLoadingFailed is " + dataModelLoadingFailed);

        // Every call in this class passes true for showWarningDialog, so with a listener the host
        // is notified here; a full video also has its position reset so it starts from the
        // beginning next time.
        if ((mListener != null) && (mReadyForPlay || dataModelLoadingFailed || showWarningDialog)) {
            if (isVideo() && !isTrailer()) {
                getVideoStateModel().videoPosition = 0;
            }

            L.i(TAG, "Posting callback to listener");
            mListener.onVideoFinished((mDataModel == null ? null : mDataModel.getId()), getId());
        }

    }

    protected VideoStateModel getVideoStateModel() {
        // Full non-trailer videos keep their state per id through FE.getVideoStateModelForId, so
        // position and track choices outlive this instance; every other case uses
        // localStateInstance.
        if (isVideo() && !isTrailer()) {
            return FE.getVideoStateModelForId(getDataModelId());
        } else {
            return localStateInstance;
        }
    }

    @Override
    public void onDetach() {
        L.i(TAG, "onDetach called");

        // Full video state is handed to FE.myMedia.updateVideoState on detach.
        if (isVideo() && !isTrailer()) {
            L.i(TAG, "Updating video state");
            FE.myMedia.updateVideoState(getDataModelId(), getVideoStateModel());
        }

        super.onDetach();
    }

    public void videoPlayerControlBarAnimate(final View view, final boolean show) {
        if (view.getId() == R.id.player_controls_top_bar) {
            // The top bar slides upward by its own height; it is made VISIBLE before a show so it
            // is drawn during the slide, and set GONE only when a hide ends.
            TranslateAnimation animation = new TranslateAnimation(0, 0, show ? -view.getHeight() : 0, show ? 0 : -view.getHeight());

            if (show) {
                view.setVisibility(View.VISIBLE);
            }

            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!show) {
                        view.setVisibility(View.GONE);
                    }

                    // The end of every top-bar animation, show or hide, also closes an open
                    // settings frame and resets its icon.
                    if (isVideo() && (videoControlsHolder != null) && (videoControlsHolder.playerControlsSettingFrame != null)
                            && (videoControlsHolder.playerControlsSettingFrame.getVisibility() == View.VISIBLE)) {
                        videoControlsHolder.playerControlsSettingFrame.setVisibility(View.GONE);
                        ThemeManager.setImageViewDrawable(getResources(), videoControlsHolder.playerControlsSetting, "video_player_settings", R.drawable.theme_video_player_settings);
                    }
                }
            });

            view.clearAnimation();
            view.startAnimation(animation);
        } else if (view.getId() == R.id.player_controls_bottom_bar) {
            // The bottom bar slides downward by its own height, with the same visibility handling
            // as the top bar.
            TranslateAnimation animation = new TranslateAnimation(0, 0, show ? view.getHeight() : 0, show ? 0 : view.getHeight());

            if (show) {
                view.setVisibility(View.VISIBLE);
            }

            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    animation.cancel();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!show) {
                        view.setVisibility(View.GONE);
                    }
                }
            });

            view.clearAnimation();
            view.startAnimation(animation);
        } else if (view.getId() == R.id.video_subtitle) {
            if (show) {
                view.setVisibility(View.VISIBLE);
            }

            // Subtitles slide by twice their height, and the view is left VISIBLE at the end of a
            // hide, unlike the bars.
            TranslateAnimation animation = new TranslateAnimation(0, 0, show ? view.getHeight() * 2 : 0, show ? 0 : view.getHeight() * 2);
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!show) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });
            animation.setRepeatCount(0);
            animation.setDuration(500);

            view.clearAnimation();
            view.startAnimation(animation);
        }
    }

    // Player controls time
    private int getPlayerDuration() {
        // Both getters return 0 without a player and cast the player's value to int.
        return mPlayer == null ? 0 : (int) mPlayer.getDuration();
    }

    private int getPlayerPosition() {
        return mPlayer == null ? 0 : (int) mPlayer.getPosition();
    }

    public void disableVolumeButtons() {
        L.i(TAG, "Volume level: disableVolumeButtons called: stream volume changed to  "
                + FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));

        if (playerControlsVolumeBar != null) {
            // Disabling greys out unmute and the bar and sets the level to 0; the mute icon's
            // enabled state is left unchanged.
            playerControlsUnmute.setEnabled(false);
            playerControlsVolumeBar.setEnabled(false);
        }

        updateVolumeLevel(0, true);
    }

    public void enableVolumeButtons() {
        L.i(TAG, "Volume level: enableVolumeButtons called: stream volume changed to  "
                + FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC));

        if (playerControlsVolumeBar != null) {
            L.i("playerVolumeLevel = " + FE.playerVolumeLevel);

            playerControlsUnmute.setEnabled(true);
            playerControlsVolumeBar.setEnabled(true);
        }

        L.i(TAG, "Volume level: enableVolumeButtons called: updating volume level to  " + FE.playerVolumeLevel);

        // When the stream is already at 0 the level stays 0; otherwise FE.playerVolumeLevel is
        // reapplied.
        if (FE.getAM(getActivity().getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            updateVolumeLevel(0, true);
        } else {
            updateVolumeLevel(FE.playerVolumeLevel, true);
        }
    }

    public void onDialogShow() {
        // A shown dialog pauses as an app pause, which a later automatic start can resume.
        pausePlayback(false, false);
    }

    /**
     * Adaptive-streaming and player-created callbacks are required by the implemented interfaces
     * but have no effect here.
     */
    @Override
    public void onNewVideoLevelSelected(int arg0, int arg1) {
    }

    @Override
    public void onNewAudioLevelSelected(int arg0, int arg1) {
    }

    @Override
    public void OnPlayerCreated(Object arg0, HSSPlayerType arg1) {
    }

}
