package de.briredex.ife.bc.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import de.briredex.ife.bc.AudioFocusHelper;
import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.MusicFocusable;
import de.briredex.ife.bc.MusicIntentReceiver;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.enums.EnumAnalyticsEventType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.MyMediaItem;
import de.briredex.ife.bc.model.content.AudioContentModel;

import java.io.IOException;

/**
 * @category Service
 * @description Plays the tracks of the current audio collection.
 *              <p>
 *              A wake lock and a Wifi lock keep playback running while the player is active.
 *              </p>
 *              <p>
 *              the music player service is designed in a very key-functional-way. music player will understand actions
 *              and will not check any other conditions to perform action. every action will be performed if possible,
 *              outside conditions must be checked before calling action on music player service, order of actions in
 *              most cases is important as some action can reset the state
 *              </p>
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MusicFocusable, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener {

    // The tag we put on debug messages
    final static String TAG = "MusicService";

    /**
     * @category action
     * @description this action will update all data for music player (state, playing track id, index in collection, and
     *              track position
     */
    public static String ACTION_CHANGE_COLLECTION = "de.briredex.ife.bc.MusicPlayer.action.CHANGE_COLLECTION";

    /**
     * @category action
     * @description togle playback play <--> pause
     */
    public static String ACTION_TOGGLE_PLAYBACK = "de.briredex.ife.bc.MusicPlayer.action.TOGGLE_PLAYBACK";

    /**
     * @category action
     * @description start playback if playback was previously paused or stopped
     */
    public static String ACTION_PLAY = "de.briredex.ife.bc.MusicPlayer.action.PLAY";

    /**
     * @category action
     * @description seek position to
     */
    public static String ACTION_SEEK_TO = "de.briredex.ife.bc.MusicPlayer.action.SEEK_TO";

    /**
     * @category action
     * @description pause playback if it was playing (pause will not work if playback was stopped or paused)
     */
    public static String ACTION_PAUSE = "de.briredex.ife.bc.MusicPlayer.action.PAUSE";

    /**
     * @category action
     * @description skip to next track in collection.<br/>
     *              if no next track present state will be set to 'stopped'
     */
    public static String ACTION_SKIP = "de.briredex.ife.bc.MusicPlayer.action.SKIP";

    /**
     * @category action
     * @description go to prev track in collection.<br/>
     *              if no previous track present state will be set to 'stopped'
     */
    public static String ACTION_REWIND = "de.briredex.ife.bc.MusicPlayer.action.REWIND";

    /**
     * @category action
     * @description stop playback, music player state will be set to 'stopped'
     */
    public static String ACTION_STOP = "de.briredex.ife.bc.MusicPlayer.action.STOP";

    public static String ACTION_CHANGE_VOLUME_LEVEL = "de.briredex.ife.bc.MusicPlayer.action.CHANGE_VOLUME_LEVEL";

    public static String ACTION_TRACK_REMOVED_FROM_COLLECTION = "de.briredex.ife.bc.MusicPlayer.action.ACTION_TRACK_REMOVED_FROM_COLLECTION";

    public static String ACTION_URL = "de.briredex.ife.bc.MusicPlayer.action.URL";

    public static String INFO_PLAYER_STATE_CHANGED = "de.briredex.ife.bc.MusicPlayer.info.PLAYER_STATE_CHANGED";
    public static String INFO_PLAYER_TRACK_CHANGED = "de.briredex.ife.bc.MusicPlayer.info.PLAYER_TRACK_CHANGED";
    public static String INFO_PLAYER_PAUSED = "de.briredex.ife.bc.MusicPlayer.info.PLAYER_PAUSED";
    public static String INFO_PLAYBACK_STOPPED_WITH_ERROR = "de.briredex.ife.bc.MusicPlayer.info.PLAYBACK_STOPPED_WITH_ERROR";
    public static String INFO_PLAYBACK_STARTED = "de.briredex.ife.bc.MusicPlayer.info.PLAYBACK_STARTED";

    public static String INFO_POST_PROGRESS = "de.briredex.ife.bc.MusicPlayer.info.POST_PROGRESS";
    public static String INFO_POST_TOTAL_DURATION = "de.briredex.ife.bc.MusicPlayer.info.POST_TOTAL_DURATION";
    public static String INFO_POST_VOLUME_LEVEL = "de.briredex.ife.bc.MusicPlayer.info.POST_VOLUME_LEVEL";

    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Sentinel for "no track selected". selectTrack stores it when the start or end of the list,
     * or of the shuffle order, is passed. It only stops playback while it is not below count(), so
     * a collection of 9999 or more tracks would treat it as a real index.
     */
    private static int UNDEFINED_TRACK_INDEX = 9999;

    private static boolean isRunning = false;
    public static boolean isRunning() {
        return isRunning;
    }

    public enum State {
        /**
         * Audio player is stopped, and it is ready to play audio.
         */
        Stopped,

        /**
         * Audio player is preparing...
         */
        Preparing,

        /**
         * Playback is ongoing.
         */
        Playing,

        /**
         * Playback is paused.
         */
        Paused
    }

    public enum CommandType {
        PREVIOUS, NEXT, TOGGLE
    }

    // our media player; volatile, as the progress thread polls it
    volatile MediaPlayer mPlayer = null;

    // our AudioFocusHelper object. Always check for null before using!
    AudioFocusHelper mAudioFocusHelper = null;

    // to keep track if player was previously playing when focus was lost.
    // this can be used to determine if player should start playing after audio focus is gained
    private boolean wasPlayingBefore = true;

    // are we playing a stream
    boolean mIsStreaming = false;

    ComponentName mMediaButtonReceiverComponent;

    // we have audio focus?
    enum AudioFocus {
        NoFocusNoDuck, // we don't have audio focus, and can't duck
        NoFocusCanDuck, // we don't have focus, but can play at a low volume ("ducking")
        Focused // we have full audio focus
    }

    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    // the notification manager (we use this to display playback notifications)
    NotificationManager mNotificationManager;
    Thread mProgressThread = null;
    private boolean resetDuration = false;

    final int NOTIFICATION_ID = 1;
    private final String NOTIFICATION_CHANNEL_ID = "MUSIC_PLAYER_CHANNEL";

    Notification mNotification = null;

    // Wifi lock that we hold while playing audio
    WifiManager.WifiLock mWifiLock;
    private boolean shouldNotPlay = false;

    // artist and title of the current track, shown in the notification
    String mSongTitle = "";

    // set while a position restored from my media is pending; blocks progress updates
    private boolean positionShouldBeChanged = false;
    // stops the progress thread; volatile, as that thread polls it
    volatile boolean mExit = false;

    // seeking already done, so we should not seek onPrepared
    boolean mShouldSkipSeeking = false;

    // repeatable
    boolean mRepeatable = false;

    /**
     * <h1>pause reason</h1>
     * <p>
     * this private enum contains reasons to pause media player
     * </p>
     */
    enum PauseReason {

        UserRequest,

        FocusLoss,
    }

    // reason for the last pause
    PauseReason mPauseReason = PauseReason.UserRequest;

    public MusicService() {
    }

    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            //
            // Remember that to use this, we have to declare the
            // android.permission.WAKE_LOCK permission in AndroidManifest.xml.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
        } else {
            // A reused player is reset to the idle state so that setDataSource can be called
            // again.
            mPlayer.reset();
        }
    }

    @Override
    public void onCreate() {
        // Create the Wifi lock (this does not acquire the lock, this just
        // creates it)
        L.d(TAG, "debug: Creating service");
        isRunning = true;
        // The lock is only created here. preparePlayer and a resume from pause acquire it and
        // relaxResources releases it, so it is held only while a track prepares or plays.
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                "BoardConnect audio player");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
        // The progress thread starts with the service and runs until onDestroy sets mExit.
        createProgressThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is used here without a null check. A restart with a null intent would fail on
        // this line.
        String action = intent.getAction();

        L.d(TAG, "recieved command with action: " + action);
        if (action == null) {
            return START_NOT_STICKY; // Means we started the service, but don't want it to
                                     // restart in case it's killed.
        }

        // True when the request comes from my media, in which case the stored index, position and
        // duration are restored instead of selecting a track.
        boolean fromMyMedia = intent.getBooleanExtra("de.briredex.ife.keys.extra.audio.collection.from.mymedia", false);

        if (action.equals(ACTION_CHANGE_COLLECTION)) {
            String AudioCollectionId = intent.getExtras().getString("de.briredex.ife.keys.extra.navigation.id", "");
            L.d(TAG, "collection id: " + AudioCollectionId);
            FE.changeCurrentAudioCollectionId(AudioCollectionId);

            // change current collection and playlist, and select track to play
            shouldNotPlay = false;
            tryToGetAudioFocus();
            if (fromMyMedia) {
                MyMediaItem myMediaItem = FE.myMedia.getById(AudioCollectionId);
                if (myMediaItem != null) {
                    // Set before the state fields are overwritten so that the progress thread and
                    // postProgress leave the restored position alone until playback starts.
                    positionShouldBeChanged = true;
                    FE.getCurrentAudioCollectionState().currentTrackIndex = myMediaItem.index;
                    FE.getCurrentAudioCollectionState().currentTrackPosition = (int) myMediaItem.position;
                    FE.getCurrentAudioCollectionState().currentTrackDuration = (int) myMediaItem.duration;
                    // The restored index points into the plain track list. With shuffle on it is
                    // mapped to the shuffled position, except when it is the no-track sentinel.
                    if (FE.isShuffleEnabled() && FE.getCurrentAudioCollectionState().currentTrackIndex != UNDEFINED_TRACK_INDEX)
                        FE.getCurrentAudioCollectionState().selectShuffledTrackIndex();
                    // This path returns early. It does not fall through to the playNextTrack
                    // below, which would start the track a second time.
                    playNextTrack();
                    return START_NOT_STICKY;
                }
            } else {
                // With no explicit track index in the extras, the next track after the current one
                // is chosen. With an index, the current index is kept and only mapped into shuffle
                // order.
                if (intent.getExtras().getInt("de.briredex.ife.keys.audio.current.track", -1) == -1)
                    selectTrack(true);
                else {
                    if (FE.isShuffleEnabled() && FE.getCurrentAudioCollectionState().currentTrackIndex != UNDEFINED_TRACK_INDEX)
                        FE.getCurrentAudioCollectionState().selectShuffledTrackIndex();
                }
            }
            playNextTrack();
        } else if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
            shouldNotPlay = false;
            if (fromMyMedia) {
                MyMediaItem myMediaItem = FE.myMedia.getById(FE.currentAudioCollectionId());
                if (myMediaItem != null) {
                    positionShouldBeChanged = true;
                    FE.getCurrentAudioCollectionState().currentTrackIndex = myMediaItem.index;
                    FE.getCurrentAudioCollectionState().currentTrackPosition = (int) myMediaItem.position;
                    FE.getCurrentAudioCollectionState().currentTrackDuration = (int) myMediaItem.duration;
                    if (FE.isShuffleEnabled() && FE.getCurrentAudioCollectionState().currentTrackIndex != UNDEFINED_TRACK_INDEX)
                        FE.getCurrentAudioCollectionState().selectShuffledTrackIndex();
                }
            } else {
                if (intent != null && intent.getExtras() != null) {
                    if (intent.getExtras().getInt("de.briredex.ife.keys.audio.current.track", -1) == -1)
                        selectTrack(true);
                    else {
                        if (FE.isShuffleEnabled() && FE.getCurrentAudioCollectionState().currentTrackIndex != UNDEFINED_TRACK_INDEX)
                            FE.getCurrentAudioCollectionState().selectShuffledTrackIndex();
                    }
                }
            }
            processTogglePlaybackRequest();
        } else if (action.equals(ACTION_PLAY)) {
            shouldNotPlay = false;
            tryToGetAudioFocus();
            // An explicit track index means the caller already set the position.
            // mShouldSkipSeeking then stops configAndStartMediaPlayer from seeking to a stored
            // position.
            int trackIndex = intent.getIntExtra("de.briredex.ife.keys.audio.current.track", -1);
            if (trackIndex == -1)
                selectTrack(true);
            else if (FE.isShuffleEnabled() && FE.getCurrentAudioCollectionState().currentTrackIndex != UNDEFINED_TRACK_INDEX)
                FE.getCurrentAudioCollectionState().selectShuffledTrackIndex();

            if (trackIndex != -1)
                mShouldSkipSeeking = true;
            playNextTrack();
        } else if (action.equals(ACTION_PAUSE)) {
            if (mPlayer != null) {
                // Stops onPrepared and configAndStartMediaPlayer from starting playback after this
                // pause, for example when a prepare is still pending or focus comes back.
                shouldNotPlay = true;
                processPauseRequest();
            } else {
                // No player exists to pause, so the service is stopped outright. force makes the
                // stop path run whatever the recorded state.
                processStopRequest(true);
            }
        } else if (action.equals(ACTION_SKIP)) {
            if (intent.getIntExtra("de.briredex.ife.keys.audio.current.track", -1) == -1)
                selectTrack(true);
            processSkipRequest();
        } else if (action.equals(ACTION_STOP)) {
            processStopRequest();
        } else if (action.equals(ACTION_REWIND)) {
            if (intent.getIntExtra("de.briredex.ife.keys.audio.current.track", -1) == -1)
                selectTrack(false);
            processRewindRequest();
        } else if (action.equals(ACTION_CHANGE_VOLUME_LEVEL)) {
            changeVolumeLevel(intent);
        } else if (action.equals(ACTION_SEEK_TO)) {
            processSeekTo(intent);
        } else if (action.equals(ACTION_TRACK_REMOVED_FROM_COLLECTION)) {
            // Without shuffle the current index now points at the track that followed the removed
            // one, so it is played as it stands.
            if (FE.isShuffleEnabled()) {
                L.i(TAG, "onStartCommand shuffle enabled");
                if (FE.getCurrentAudioCollectionState().hasNextRandomTrack()) {
                    L.i(TAG, "onStartCommand there is random track");
                    FE.getCurrentAudioCollectionState().currentTrackIndex = FE.getCurrentAudioCollectionState().getNextRandomTrackIndex();
                } else {
                    L.i(TAG, "onStartCommand there is no random track");
                    FE.getCurrentAudioCollectionState().currentTrackIndex = UNDEFINED_TRACK_INDEX;
                }
            }
            // The argument is only logged. playTrackAtIndex works on the current index in the
            // collection state.
            playTrackAtIndex(FE.getCurrentAudioCollectionState().currentTrackIndex);
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    /**
     * <h1>select next or prev track depending on passed argument</h1>
     * <p>
     * if the selected track is not present, the selection is repeated in the same direction until a present track is
     * found or no track is left
     * </p>
     * 
     * @param selectNext true to select the next track, false to select the previous one
     */
    private void selectTrack(boolean selectNext) {
        if (FE.isShuffleEnabled()) {
            L.i(TAG, "Shuffle enabled");

            if (selectNext) {
                if (FE.getCurrentAudioCollectionState().hasNextRandomTrack()) {
                    FE.getCurrentAudioCollectionState().currentTrackIndex = FE.getCurrentAudioCollectionState()
                            .getNextRandomTrackIndex();
                    L.i(
                            TAG,
                            "Have next random track(" + FE.getCurrentAudioCollectionState().currentTrackIndex + ") and hasNextRandomTrack("
                                    + FE.getCurrentAudioCollectionState().hasNextRandomTrack() + ")");
                } else {
                    L.i(TAG, "Have no random track to play");
                    FE.getCurrentAudioCollectionState().currentTrackIndex = UNDEFINED_TRACK_INDEX;
                }
            } else {
                if (FE.getCurrentAudioCollectionState().hasPrevRandomTrack()) {
                    L.i(TAG, "Have prev random track");
                    FE.getCurrentAudioCollectionState().currentTrackIndex = FE.getCurrentAudioCollectionState()
                            .getPrevRandomTrackIndex();
                } else {
                    L.i(TAG, "Have no random track to play");
                    FE.getCurrentAudioCollectionState().currentTrackIndex = UNDEFINED_TRACK_INDEX;
                }
            }
        } else {
            if (selectNext) {
                FE.getCurrentAudioCollectionState().currentTrackIndex++;
            } else {
                FE.getCurrentAudioCollectionState().currentTrackIndex--;
                // Stepping back from the first track ends selection with the sentinel instead of
                // wrapping round.
                if (FE.getCurrentAudioCollectionState().currentTrackIndex < 0)
                    FE.getCurrentAudioCollectionState().currentTrackIndex = UNDEFINED_TRACK_INDEX;
            }
            // Stepping past the last track gives the sentinel too. playNextTrack then sees an
            // index not below count() and stops.
            if (FE.getCurrentAudioCollectionState().currentTrackIndex >= FE.getCurrentAudioCollectionState().count())
                FE.getCurrentAudioCollectionState().currentTrackIndex = UNDEFINED_TRACK_INDEX;
        }
        // Tracks that are not present are skipped by selecting again in the same direction. Each
        // call moves the index by one or picks another shuffled index, and the sentinel ends the
        // recursion. A negative index is not checked here.
        if (FE.getCurrentAudioCollectionState().currentTrackIndex != UNDEFINED_TRACK_INDEX
                && FE.getCurrentAudioCollectionState().currentTrackIndex > -1
                && !Helper.isTrackPresent(FE.getCurrentAudioCollectionState(), FE.getCurrentAudioCollectionState().currentTrackIndex)) {
            L.i(TAG, "current track(" + FE.getCurrentAudioCollectionState().currentTrackIndex + ") no available... will try to select next.");
            selectTrack(selectNext);
        }
    }

    private void processSeekTo(Intent intent) {
        if (mPlayer != null) {
            int position = intent.getIntExtra("de.briredex.ife.keys.audio.seek.to.position", -1);

            // A missing or negative position is treated as the start of the track. A position at
            // or past the duration is ignored.
            if (position < 0) {
                position = 0;
            }

            if (position >= mPlayer.getDuration()) {
                return;
            }
            L.d(TAG, "seek to: " + position);
            // Ends the progress thread's inner loop so that it starts over from the new position.
            resetDuration = true;
            mPlayer.seekTo(position);
            EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(), EnumAnalyticsEventType.CONTENTITEM_SEEK);
            L.d(TAG, "current player position: " + mPlayer.getCurrentPosition());
            // Playback resumes after a seek only if the last track change or toggle asked for it.
            // After a user pause the flag is false, so the seek leaves the player paused.
            if (FE.audioPlayerShouldStartPlaybackAfterTrackChange)
                processPlayRequest();

            // The target position is posted at once instead of waiting up to a second for the
            // progress thread.
            postProgress(position);
        }
    }

    void processTogglePlaybackRequest() {
        L.i(TAG, "processTogglePlaybackRequest. Player state is:" + FE.audioPlayerState());
        // Stopped and Paused both count as "not playing". Preparing and Playing go to pause, and
        // processPauseRequest does nothing for Preparing.
        if (FE.audioPlayerState() == State.Paused || FE.audioPlayerState() == State.Stopped) {
            // Set first so that a track change during the play keeps playing.
            FE.audioPlayerShouldStartPlaybackAfterTrackChange = true;
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    void processPlayRequest() {
        L.d(TAG, "play request recieved");
        tryToGetAudioFocus();
        // Preparing and Playing are left as they are. In those states a play request only asks for
        // focus.
        if (FE.audioPlayerState() == State.Stopped) {
            // If we're stopped, just go ahead to the next song and start playing
            playNextTrack();
        } else if (FE.audioPlayerState() == State.Paused) {
            // If we're paused, just continue playback and restore the
            // 'foreground service' state.
            changeState(State.Playing);
            setUpAsForeground(mSongTitle + " (playing)");
            if (!mWifiLock.isHeld())
                mWifiLock.acquire();
            configAndStartMediaPlayer();
        }
    }

    void processPauseRequest() {
        if (mPlayer == null)
            return;
        L.d(TAG, "player state: " + mPlayer.isPlaying());
        if (FE.audioPlayerState() == State.Playing) {
            // Pause media player and cancel the 'foreground service' state.
            FE.audioPlayerShouldStartPlaybackAfterTrackChange = false;
            if (mPlayer.isPlaying()) {
                wasPlayingBefore = true;
                mPlayer.pause();
            }
            // the MediaPlayer is retained and audio focus is kept while paused
            changeState(State.Paused);
            // The player is kept so that resume can continue from the same position. Only the
            // foreground status and the Wifi lock are released.
            relaxResources(false);
        }
    }

    void processRewindRequest() {
        // Skip and rewind start the new track from the beginning, not from a stored position.
        mShouldSkipSeeking = true;
        tryToGetAudioFocus();
        playPrevTrack();
    }

    void processSkipRequest() {
        mShouldSkipSeeking = true;
        tryToGetAudioFocus();
        playNextTrack();
    }

    void processStopRequest() {
        processStopRequest(false);
    }

    void processStopRequest(boolean force) {
        L.i(TAG, "processStopRequest called with forced(" + force + ") and player state: " + FE.audioPlayerState().toString());
        if (FE.audioPlayerState() == State.Playing || FE.audioPlayerState() == State.Paused || force) {
            FE.audioPlayerShouldStartPlaybackAfterTrackChange = false;
            L.i(TAG, "processStopRequest with currentId: " + FE.currentAudioCollectionId());
            // The favorites collection has no my media state, so only other collections store
            // their position here.
            if (!isFavorites())
                FE.myMedia.updateAudioCollectionState(FE.currentAudioCollectionId(), FE.getCurrentAudioCollectionState());
            postProgress(0);
            // A forced stop, used when playback runs past the list, is not reported to analytics
            // as a stop.
            if (!force && FE.currentAudioCollectionId() != null) {
                EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),
                        EnumAnalyticsEventType.CONTENTITEM_STOP);
            }
        }
        // The service is always stopped, even when the state check above skipped saving.
        stopSelf();
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service" status and the
     * Wifi lock.
     * 
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(true);
        // The player is reset before release so that a pending prepare or playback ends first. The
        // field is cleared so that later null checks see it as gone.
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        // Release the Wifi lock, if we are holding it
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    void giveUpAudioFocus() {
        // The focus state is only cleared when the helper reports the abandon succeeded.
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This method starts/restarts
     * the MediaPlayer respecting the current audio focus state. So if we have focus, it will play normally;
     * if we don't have focus, it will either leave the MediaPlayer paused or set it to a low volume, depending on what
     * is allowed by the current focus settings. This method assumes mPlayer != null, so if you are calling it, you have
     * to do so from a context where you are sure this is the case.
     */
    void configAndStartMediaPlayer() {
        L.i(TAG, "configAndStartMediaPlayer");
        // This method needs mPlayer to be non-null. Each focus branch records wasPlayingBefore so
        // that onGainedAudioFocus knows whether to resume.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            L.i(TAG, "configAndStartMediaPlayer no focus no duck and player.isPlaying() == " + mPlayer.isPlaying());
            // If we don't have audio focus and can't duck, we have to pause
            // and remember that we were playing, so we can resume when we regain focus.
            if (mPlayer.isPlaying()) {
                wasPlayingBefore = true;
                changeState(State.Paused);
                stopForeground(true);

                mPlayer.pause();
            } else {
                wasPlayingBefore = false;
            }
        } else {
            // otherwise, we have some focus, so we can keep playing
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                L.i(TAG, "configAndStartMediaPlayer no focus can duck and player.isPlaying() == " + mPlayer.isPlaying());
                // If we don't have audio focus but can duck, we just lower the
                // volume
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                if (mPlayer.isPlaying()) {
                    wasPlayingBefore = true;
                } else {
                    wasPlayingBefore = false;
                }
            } else {
                L.i(TAG, "configAndStartMediaPlayer has focus and player.isPlaying() == " + mPlayer.isPlaying());
                mPlayer.setVolume(1.0f, 1.0f); // Max volume
                // Starts only if the player is idle and either it was playing before focus was
                // lost or no pause was requested.
                if (!mPlayer.isPlaying() && (wasPlayingBefore || !shouldNotPlay)) {
                    wasPlayingBefore = false;
                    changeState(State.Playing);
                    setUpAsForeground(mSongTitle + " (playing)");
                    // Seeks to the stored position only when it lies inside the track and the
                    // start was not a skip, rewind, completion or explicit selection. Position 0
                    // is never sought.
                    if (FE.getCurrentAudioCollectionState().currentTrackPosition > 0
                            && FE.getCurrentAudioCollectionState().currentTrackPosition < mPlayer.getDuration() && !mShouldSkipSeeking)
                        mPlayer.seekTo(FE.getCurrentAudioCollectionState().currentTrackPosition);
                    mPlayer.start();
                    if (positionShouldBeChanged)
                        positionShouldBeChanged = false;
                    // Cleared after every start, so skipping the seek applies to one start only.
                    mShouldSkipSeeking = false;
                }
            }
        }
    }

    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    private void setupPlayback(DataModel track) {
        // Set before setDataSource so that preparePlayer below always runs. Pause and stop clear
        // it again.
        FE.audioPlayerShouldStartPlaybackAfterTrackChange = true;
        relaxResources(false); // release everything except MediaPlayer

        FE.setMusicServiceTrack(track);
        // A track change while a prepare is pending is ignored here. onPrepared picks it up
        // through FE.trackChanged and calls this method again.
        if (FE.audioPlayerState() != State.Preparing) {
            changeState(State.Stopped);
            try {
                createMediaPlayerIfNeeded();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                L.d(TAG, "track name123 " + FE.getMusicServiceTrack().toString());
                String t = UrlManager.I.getImageUrl(FE.getMusicServiceTrack().getHrefByRelAndTitle("enclosure", "Media"));
                // A missing URL becomes an empty data source instead of a null argument. Its
                // failure then arrives through the caught exceptions or onError.
                if (t == null)
                    t = "";

                mPlayer.setDataSource(t);
                if (FE.audioPlayerShouldStartPlaybackAfterTrackChange) {
                    preparePlayer();
                }
            } catch (IOException ex) {
                L.w(TAG, "IOException playing next song: " + ex.getMessage());
                ex.printStackTrace();
            } catch (NullPointerException ex) {
                L.w(TAG, "NullPointerException playing next song: " + ex.getMessage());
                ex.printStackTrace();
            }

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INFO_PLAYER_TRACK_CHANGED));
        }
    }

    protected DataModel getCurrentTrack() {
        // Returns null when the track model is not in the cache yet. Callers treat null as a
        // missing track only for favorites.
        if (FE.doesDataModelCacheHasModel((FE.getCurrentAudioCollectionState().currentTrackId()))) {
            return FE.getDataModelFromCache(FE.getCurrentAudioCollectionState().currentTrackId());
        }

        return null;
    }

    private void preparePlayer() {
        DataModel songTrack = FE.getMusicServiceTrack();

        String artist = null;
        String song = null;

        if (songTrack != null) {
            if (songTrack.contentObject() instanceof AudioContentModel) {
                artist = ((AudioContentModel) songTrack.contentObject()).Artist;
                song = ((AudioContentModel) songTrack.contentObject()).Title;
            }
        }

        // missing artist or title are left out of the displayed title
        artist = artist == null ? "" : artist;
        // The separator is only added when there is an artist. For example "A" and "B" give "A -
        // B", and an empty artist with "B" gives "B".
        song = song == null ? "" : ((artist != null && !artist.trim().equals("")) ? " - " : "") + song;

        mSongTitle = artist + song;
        changeState(State.Preparing);
        setUpAsForeground(mSongTitle + " (loading)");

        // starts preparing the stream
        try {
            mPlayer.prepareAsync();

            // Take the wifi lock.
            mWifiLock.acquire();
        } catch (Exception e) {
            L.w(TAG, "exception then trying to prepare player: " + e.getMessage());
        }

    }

    void playNextTrack() {
        L.d(TAG, "next track method fired");
        if (FE.isShuffleEnabled()) {
            L.i(TAG, "playNextTrack. Shuffle Enabled");
            // In shuffle mode a bad index means the shuffle order is used up. The state is reset,
            // the player stopped and listeners told, without choosing a track.
            if (!FE.getCurrentAudioCollectionState().currentIndexIsCorrect()) {
                L.i(TAG, "playNextTrack. There is no random track");
                try {
                    FE.getCurrentAudioCollectionState().resetState();
                } catch (NullPointerException ex) {
                }
                if (mPlayer != null) {
                    processStopRequest(true);
                }

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INFO_PLAYER_TRACK_CHANGED));
                return;
            }
        } else {
            // Running off the end, including the sentinel, stops playback and notifies listeners.
            if (FE.getCurrentAudioCollectionState().currentTrackIndex >= FE.getCurrentAudioCollectionState().count()) {
                if (mPlayer != null) {
                    processStopRequest(true);
                }

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INFO_PLAYER_TRACK_CHANGED));
                return;
            }
        }

        DataModel track = getCurrentTrack();

        // A favorites track that is not cached or not loaded is marked not present and skipped
        // forward. The method then calls itself until a loaded track is found or the end is
        // reached.
        if (isFavorites() && (track == null || !track.isLoaded())) {
            FE.favorites.setAudioTrackPresentAtId(FE.getCurrentAudioCollectionState().currentTrackId(), false);
            if (FE.isShuffleEnabled())
                if (FE.getCurrentAudioCollectionState().hasNextRandomTrack())
                    FE.getCurrentAudioCollectionState().currentTrackIndex = FE.getCurrentAudioCollectionState().getNextRandomTrackIndex();
                else {
                    // With no random track left, MAX_VALUE puts the index out of range so the next
                    // pass stops. The shuffle order is rebuilt for later use.
                    FE.getCurrentAudioCollectionState().currentTrackIndex = Integer.MAX_VALUE;
                    FE.getCurrentAudioCollectionState().generateShuffledList();
                }
            else
                FE.getCurrentAudioCollectionState().currentTrackIndex++;
            playNextTrack();
        } else {
            setupPlayback(track);
        }
    }

    void playPrevTrack() {
        L.d(TAG, "prev track method fired");
        // Both bounds are checked. An index of -1 from a rewind past the first favorite
        // stops playback like running off the end.
        if (FE.getCurrentAudioCollectionState().currentTrackIndex >= FE.getCurrentAudioCollectionState().count()
                || FE.getCurrentAudioCollectionState().currentTrackIndex < 0) {
            if (mPlayer != null) {
                processStopRequest(true);
            }

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INFO_PLAYER_TRACK_CHANGED));
            return;
        }

        DataModel track = getCurrentTrack();

        if (isFavorites() && (track == null || !track.isLoaded())) {
            FE.favorites.setAudioTrackPresentAtId(FE.getCurrentAudioCollectionState().currentTrackId(), false);
            if (FE.isShuffleEnabled())
                if (FE.getCurrentAudioCollectionState().hasPrevRandomTrack())
                    FE.getCurrentAudioCollectionState().currentTrackIndex = FE.getCurrentAudioCollectionState().getPrevRandomTrackIndex();
                else {
                    // -1 marks the start of the list as passed, while the shuffle order is
                    // rebuilt.
                    FE.getCurrentAudioCollectionState().currentTrackIndex = -1;
                    FE.getCurrentAudioCollectionState().generateShuffledList();
                }
            else
                FE.getCurrentAudioCollectionState().currentTrackIndex--;
            playPrevTrack();
        } else {
            setupPlayback(track);
        }
    }

    void playTrackAtIndex(int index) {
        L.d(TAG, "play track at index: " + index + " method fired");
        // The same end check and favorites skipping as playNextTrack, but a missing favorite moves
        // forward and hands over to playNextTrack.
        if (FE.getCurrentAudioCollectionState().currentTrackIndex >= FE.getCurrentAudioCollectionState().count()) {
            if (mPlayer != null) {
                processStopRequest(true);
            }

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INFO_PLAYER_TRACK_CHANGED));
            return;
        }

        DataModel track = getCurrentTrack();

        if (isFavorites() && (track == null || !track.isLoaded())) {
            FE.favorites.setAudioTrackPresentAtId(FE.getCurrentAudioCollectionState().currentTrackId(), false);
            if (FE.isShuffleEnabled())
                if (FE.getCurrentAudioCollectionState().hasNextRandomTrack())
                    FE.getCurrentAudioCollectionState().currentTrackIndex = FE.getCurrentAudioCollectionState().getNextRandomTrackIndex();
                else {
                    FE.getCurrentAudioCollectionState().currentTrackIndex = Integer.MAX_VALUE;
                    FE.getCurrentAudioCollectionState().generateShuffledList();
                }
            else
                FE.getCurrentAudioCollectionState().currentTrackIndex++;
            playNextTrack();
        } else {
            setupPlayback(track);
        }
    }

    void changeState(State state) {
        // Only a real change is broadcast, so repeated calls with the same state send nothing.
        if (FE.audioPlayerState() != state) {
            FE.setAudioPlayerState(state);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INFO_PLAYER_STATE_CHANGED));
            L.i(TAG, "MusicService. Sending " + INFO_PLAYER_STATE_CHANGED + " broadcast sent with state: " + state);
            if (state == State.Preparing) {
                // Entering Preparing ends the progress loop, which then reads the new track's
                // duration.
                resetDuration = true;
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /** Called when media player is done playing current song. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // The media player finished playing the current song, so we go ahead and start the next.
        mShouldSkipSeeking = true;
        // A stop is reported only if the track was playing or paused, not when completion comes in
        // another state.
        if (FE.audioPlayerState() == State.Playing || FE.audioPlayerState() == State.Paused) {
            EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),
                    EnumAnalyticsEventType.CONTENTITEM_STOP);
        }
        selectTrack(true);
        playNextTrack();
    }

    /** Called when media player is done preparing. */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing if we
        if (!shouldNotPlay) {
            // have audio focus.
            handleMyMedia();

            updateNotification(mSongTitle + " (playing)");
            configAndStartMediaPlayer();
            // Runs after configAndStartMediaPlayer, so the state becomes Playing even when no
            // focus kept the player paused.
            changeState(State.Playing);
            EventManager.I.eventRegisterAnalytics(FE.getCurrentAudioCollectionState().currentTrackId(),
                    EnumAnalyticsEventType.CONTENTITEM_START);

            L.i("onPrepare " + FE.trackChanged);
            // A track chosen while this one was preparing replaces it. The player is reset and the
            // newer track is set up.
            if (FE.trackChanged) {
                player.reset();
                setupPlayback(FE.getMusicServiceTrack());
            }

        } else {
            FE.audioPlayerShouldStartPlaybackAfterTrackChange = false;
            changeState(State.Paused);
            relaxResources(false);
        }
    }

    /** Updates the notification. */
    void updateNotification(String text) {

        Intent point = new Intent(getApplicationContext(), Details.class);
        point.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.currentAudioCollectionId());

        point.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each notification
        // updates the collection id extra in place.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, point, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentTitle(getApplicationContext().getString(R.string.audio_player_notification_title));
        builder.setSmallIcon(R.drawable.theme_ab_playback);
        builder.setContentText(text);
        builder.setContentIntent(pi);

        // Notification.Builder.build() exists from API 16. Older releases need getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification = builder.build();

        } else {
            mNotification = builder.getNotification();
        }
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Configures service as a foreground service. A foreground service is a service that's doing something the user is
     * actively aware of (such as playing music), and must appear to the user as a notification. That's why we create
     * the notification here.
     */
    void setUpAsForeground(String text) {
        // The channel must exist before startForeground on API 26 and later. Creating it again
        // with the same id is allowed.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, createForegroundServiceNotification(text));
    }

    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Music Player Notification Channel";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification createForegroundServiceNotification(String text) {
        Intent point = new Intent(getApplicationContext(), Details.class);
        point.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.currentAudioCollectionId());

        point.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, point, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(getApplicationContext().getString(R.string.audio_player_notification_title));
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.theme_ab_playback);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(pi);

        return builder.build();
    }

    /**
     * Called when there's an error playing media. The error is reported to analytics and playback moves on to the
     * next track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        L.w(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        EventManager.I.eventRegisterAnalytics(
                "audio track id: " + FE.getCurrentAudioCollectionState().currentTrackId() + " error code: " + what + " / " + extra,
                EnumAnalyticsEventType.CONTENTITEM_ERROR);

        // A favorite that fails to play is marked not present so that selectTrack and
        // playNextTrack skip it next time.
        if (isFavorites())
            FE.favorites.setAudioTrackPresentAtId(FE.getCurrentAudioCollectionState().currentTrackId(), false);

        changeState(State.Stopped);
        selectTrack(true);
        playNextTrack();
        // Returning true stops MediaPlayer from also calling onCompletion, which would advance a
        // second time.
        return true; // true indicates we handled the error
    }

    /**
     * Indicates that the audio focus has been gained (and we have focus).
     */
    @Override
    public void onGainedAudioFocus() {
        L.i(TAG, "music player gained audio focus.");
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (mPlayer != null) {
            mPlayer.setVolume(1.0f, 1.0f);
            // Only a player that was playing when focus was lost is restarted. A user pause stays
            // paused.
            if (wasPlayingBefore) {
                L.i(TAG, "music player played before lost focus, so volume will be updated and player will be restarted.");
                configAndStartMediaPlayer();
            }
        }
    }

    /** Indicates that we have lost audio focus. */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        L.i(TAG, "music player lost audio focus. " + (canDuck ? "Can duck" : "No duck"));
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null) {
            L.i(TAG, "music player is present and is playing so volume will be updated.");
            // May pause the player or lower it to DUCK_VOLUME, depending on canDuck.
            configAndStartMediaPlayer();
        }
    }

    /**
     * Called by Android when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        mExit = true;
        changeState(State.Stopped);
        relaxResources(true);
        giveUpAudioFocus();
        try {
            // The collection state may be missing, and its NullPointerException is ignored.
            FE.getCurrentAudioCollectionState().resetState();
        } catch (NullPointerException ex) {
        }

        FE.hasSeenNoisyMessage = false;
        L.i(TAG, "MusicService.onDestroy called");
        isRunning = false;
        super.onDestroy();
    }

    private void createProgressThread() {
        Runnable runnable = new Runnable() {
            final Handler handler = new Handler();

            @Override
            public void run() {
                int current;
                // The thread runs until onDestroy sets mExit. While no player exists or nothing is
                // playing, this loop spins without sleeping.
                while (!mExit) {
                    // Cleared before each pass so that a seek or track change made while the inner
                    // loop runs ends that loop and restarts it with the new duration.
                    resetDuration = false;
                    if (mPlayer != null) {
                        try {
                            if (mPlayer.isPlaying()) {
                                FE.getCurrentAudioCollectionState().currentTrackDuration = mPlayer.getDuration();
                                current = 0;
                                // post the position once a second until the track ends or the position is reset
                                while (mPlayer != null && current < FE.getCurrentAudioCollectionState().currentTrackDuration && !resetDuration) {
                                    // A position restored from my media is still waiting to be
                                    // applied, so the loop stops here. Carrying on would overwrite
                                    // the restored currentTrackPosition with the live player
                                    // position.
                                    if (positionShouldBeChanged)
                                        break;
                                    try {
                                        Thread.sleep(1000);
                                        current = mPlayer.getCurrentPosition();
                                    } catch (InterruptedException e) {
                                        // An interrupt or a failing player call ends the whole
                                        // progress thread for the rest of the service's life, not
                                        // just the current track.
                                        return;
                                    } catch (Exception e) {
                                        return;
                                    }
                                    final int finalCurrent = current;

                                    try {
                                        // The Handler was made on the thread that built this
                                        // Runnable, which is onCreate's main thread. Progress
                                        // broadcasts are therefore sent from the main thread, not
                                        // from this worker.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                postProgress(finalCurrent);
                                            }
                                        });
                                    } catch (Exception e) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        mProgressThread = new Thread(runnable);
        mProgressThread.start();
    }

    private void postProgress(int progress) {
        // Progress is dropped while a restored position is pending. Otherwise the restored value
        // would be replaced before configAndStartMediaPlayer seeks to it.
        if (FE.getCurrentAudioCollectionState() != null && !positionShouldBeChanged) {
            FE.getCurrentAudioCollectionState().currentTrackPosition = progress;
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(INFO_POST_PROGRESS));
        }
    }

    private void handleMyMedia() {
        if (!isFavorites() && !positionShouldBeChanged)
            FE.myMedia.updateAudioCollectionState(FE.currentAudioCollectionId(), FE.getCurrentAudioCollectionState());
    }

    private boolean isFavorites() {
        // Needs a current collection id. The collection state's ID is then compared with
        // "Favorites".
        return FE.currentAudioCollectionId() != null && FE.getCurrentAudioCollectionState().ID.equals("Favorites");
    }

    private void changeVolumeLevel(Intent intent) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

}
