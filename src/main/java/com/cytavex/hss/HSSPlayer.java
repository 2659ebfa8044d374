/*
 * Plays streams through a PlayerWrapper back end created on the first open: the streaming player,
 * or the platform MediaPlayer if that one cannot be created. Listeners and display settings are
 * stored and handed to whichever back end exists, now or later. As the DRM module handler of the
 * streaming player, it checks installed rights, and otherwise builds a challenge with
 * PK12DRMHandler. The challenge is sent through HSSAgent.sendLicenseRequest, either by the
 * application or by this class's own HTTP POST. The answer is then installed, and a session id is
 * recorded per content header. Playback calls also tell the download manager to pause or resume,
 * and DRM progress reaches the info listener on the main thread.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Player of the HSS library. It plays through a PlayerWrapper (the streaming LgyPlayer, or the
 * android MediaPlayer when the streaming player cannot be created), acts as the DRM module handler
 * of the streaming player and reports the license progress as info events:
 * 256 (personalizing the DRM agent), 512 (retrieving a license), 514 (valid license, extra = end
 * date in seconds since the epoch or 0 if unlimited), 513 (license retrieval failed, extra = error
 * code) and 516 (no valid license).<br>
 * Like the other HSS services it needs an initialized HSSAgent: the constructor throws an
 * IllegalStateException otherwise (see HSSAgent.getInitializeFailedReason()).
 */
public class HSSPlayer implements SPlayerModuleInitHandler {

	/**
	 * Info: the DRM agent is being personalized
	 */
	public static final int INFO_PERSONALIZING_DRM_AGENT = 256;

	/**
	 * SOAP action of a PlayReady license acquisition
	 */
	private static final String PLAYREADY_SOAP_ACTION = "\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"";

	/**
	 * License request timeout, the same as the time a player client waits for a license
	 */
	private static final int LICENSE_TIMEOUT_MS = 30000;

	/**
	 * The player back ends
	 */
	public enum HSSPlayerType {
		/**
		 * the HSS streaming player (LgyPlayer)
		 */
		LGY_PLAYER,
		/**
		 * the android MediaPlayer
		 */
		NATIVE_PLAYER,
		/**
		 * no player: nothing opened, or released
		 */
		NULL_PLAYER
	}

	/**
	 * Tells which player back end was created for the opened stream
	 */
	public interface OnPlayerCreatedListener {
		/**
		 * @param player the LgyPlayer or MediaPlayer
		 * @param type its type
		 */
		void OnPlayerCreated(Object player, HSSPlayerType type);
	}

	/**
	 * Needed only to create the streaming back end.
	 */
	private final Context mContext;
	/**
	 * Bound to the main looper, so DRM events raised on the player's threads reach the info
	 * listener on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * A NullPlayer placeholder means calls made before open or after release go to an empty back
	 * end rather than a null reference. NULL_PLAYER tells openStreamURL to create a real one.
	 */
	private PlayerWrapper mPlayer = new NullPlayer();
	private HSSPlayerType mPlayerType = HSSPlayerType.NULL_PLAYER;

	/**
	 * The display is remembered so a back end created later receives it.
	 */
	private SurfaceHolder mHolder = null;
	private int mSurfaceFormat = 0, mSurfaceWidth = 0, mSurfaceHeight = 0;

	/**
	 * Listeners are remembered so createPlayer can give them to a back end created after they were
	 * set.
	 */
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = null;
	private MediaPlayer.OnCompletionListener mCompletionListener = null;
	private MediaPlayer.OnErrorListener mErrorListener = null;
	private MediaPlayer.OnInfoListener mInfoListener = null;
	private MediaPlayer.OnPreparedListener mPreparedListener = null;
	private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = null;
	private LgyPlayer.OnSubtitleEventListener mSubtitleEventListener = null;
	private LgyPlayer.AdaptiveStreamingListener mAdaptiveStreamingListener = null;
	private LgyPlayer.ExtraInfoListener mExtraInfoListener = null;
	private OnPlayerCreatedListener mPlayerCreatedListener = null;

	/**
	 * Set and read only under the mSessions lock, so acquireLicense always sees a matching url and
	 * custom data pair.
	 */
	private String mPlayreadyLicenseUrl = null;
	private String mPlayreadyCustomData = null;

	/**
	 * Session ids start at 1 and only grow, so an id is never reused within this player.
	 */
	private long mNextSessionId = 1;
	/**
	 * Maps a session id to the content header it was opened for; closeModule removes entries.
	 */
	private final HashMap<Long, byte[]> mSessions = new HashMap<Long, byte[]>();

	/**
	 * @param context the current context
	 * @throws IllegalStateException if the HSSAgent is not initialized
	 */
	public HSSPlayer(Context context) {
		// Checked again in openStreamURL, because the agent state can change after construction.
		if (!HSSAgent.isInitialized()) {
			throw new IllegalStateException("HSSAgent is not initialized (reason " + HSSAgent.getInitializeFailedReason() + ")");
		}
		mContext = context;
	}

	/**
	 * Creates the back end of the given type. Package-private so that it can be replaced.
	 */
	PlayerWrapper createPlayerWrapper(HSSPlayerType type) {
		switch (type) {
			case LGY_PLAYER:
				return new LgyPlayerWrapper(mContext);
			case NATIVE_PLAYER:
				return new NativePlayerWrapper();
			default:
				// NULL_PLAYER, or any other value, gives the empty back end.
				return new NullPlayer();
		}
	}

	/**
	 * Creates the streaming player, or the android MediaPlayer when the streaming player cannot
	 * be loaded, and gives it the listeners, the display and the DRM module handler.
	 */
	private void createPlayer() {
		PlayerWrapper player;
		HSSPlayerType type = HSSPlayerType.LGY_PLAYER;
		try {
			// Throwable is caught so that failures to load classes or native libraries also fall
			// back. Only the streaming player is guarded: a failure to create the native player
			// propagates to the caller.
			player = createPlayerWrapper(type);
		}
		catch (Throwable t) {
			// the native player libraries are missing
			HSSLog.w("HSSPlayer", "could not create the streaming player (" + t + "), using the native player");
			type = HSSPlayerType.NATIVE_PLAYER;
			player = createPlayerWrapper(type);
		}
		mPlayer = player;
		mPlayerType = type;

		// The HD limits and the DRM module handler are only given to the streaming back end, so
		// the native player never calls the DRM methods of this class.
		if (type == HSSPlayerType.LGY_PLAYER) {
			HSSAgent agent = HSSAgent.getInstance();
			if (agent != null) {
				player.setParam(LgyPlayer.PARAM_HD_ROOT_ALLOWED, String.valueOf(agent.isHDRootAllowed()));
				player.setParam(LgyPlayer.PARAM_HD_ROOT_MAX_PIXELS, String.valueOf(agent.getHDMaxPixels()));
				player.setParam(LgyPlayer.PARAM_HD_ROOT_MAX_BITRATE, String.valueOf(agent.getHDMaxBitrate()));
			}
			player.setModuleHandler(this);
		}
		// The stored listeners, nulls included, are passed on here, so setters called before the
		// first open still take effect.
		player.setOnBufferingUpdateListener(mBufferingUpdateListener);
		player.setOnCompletionListener(mCompletionListener);
		player.setOnErrorListener(mErrorListener);
		player.setOnInfoListener(mInfoListener);
		player.setOnPreparedListener(mPreparedListener);
		player.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
		player.setOnSubtitleEventListener(mSubtitleEventListener);
		player.setAdaptiveStreamingListener(mAdaptiveStreamingListener);
		player.setExtraInfoListener(mExtraInfoListener);
		// Without a stored holder, a later setDisplay call forwards the display instead.
		if (mHolder != null) {
			player.setDisplay(mHolder, mSurfaceFormat, mSurfaceWidth, mSurfaceHeight);
		}

		if (mPlayerCreatedListener != null) {
			// The listener receives the raw LgyPlayer or MediaPlayer object, not the wrapper.
			mPlayerCreatedListener.OnPlayerCreated(player.getPlayer(), type);
		}
	}

	/**
	 * Opens a stream; preparation is asynchronous and ends with the prepared listener.
	 * @param url the stream url
	 * @return 0 if the opening started, -1 on failure
	 */
	public int openStreamURL(String url) {
		if (!HSSAgent.isInitialized()) {
			throw new IllegalStateException("HSSAgent is not initialized");
		}
		// The back end is kept across opens until release; reset does not drop it.
		if (mPlayerType == HSSPlayerType.NULL_PLAYER) {
			createPlayer();
		}
		HSSLog.d("HSSPlayer", "opening " + url);
		return mPlayer.open(url);
	}

	/**
	 * Sets the PlayReady license server and the custom data sent in the license challenge.
	 * @param url the license server url, null to use the one of the content header
	 * @param customData the custom data, may be null
	 */
	public void setPlayreadyLicenseUrlAndCustomData(String url, String customData) {
		// Both values are changed under one lock, so a licence request never mixes the url of one
		// call with the data of another.
		synchronized (mSessions) {
			mPlayreadyLicenseUrl = url;
			mPlayreadyCustomData = customData;
		}
	}

	public int start() {
		int result = mPlayer.start();
		// Downloads are paused whatever start returns. Only stop, reset and release resume them.
		setDownloadsPaused(true);
		return result;
	}

	public int pause() {
		// Pausing playback does not resume downloads.
		return mPlayer.pause();
	}

	public int stop() {
		int result = mPlayer.stop();
		setDownloadsPaused(false);
		return result;
	}

	/**
	 * Stops the current stream; openStreamURL can then open another one.
	 */
	public void reset() {
		mPlayer.reset();
		setDownloadsPaused(false);
	}

	/**
	 * Releases the player back end; a later openStreamURL creates a new one.
	 */
	public void release() {
		mPlayer.release();
		// The empty back end and NULL_PLAYER make the next openStreamURL create a fresh back end
		// with the stored listeners.
		mPlayer = new NullPlayer();
		mPlayerType = HSSPlayerType.NULL_PLAYER;
		setDownloadsPaused(false);
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public long getDuration() {
		return mPlayer.getDuration();
	}

	public long getPosition() {
		return mPlayer.getPosition();
	}

	public boolean setPosition(long position) {
		return mPlayer.setPosition(position);
	}

	public int getVideoWidth() {
		return mPlayer.getVideoWidth();
	}

	public int getVideoHeight() {
		return mPlayer.getVideoHeight();
	}

	public LgyTrack[] getTracks() {
		return mPlayer.getTracks();
	}

	/**
	 * @param type the track type
	 * @param trackIndex the track index, -1 to turn the type off
	 * @return true if the selection was accepted; completion is reported by info 768
	 */
	public boolean selectTrack(LgyTrack.TrackType type, int trackIndex) {
		return mPlayer.selectTrack(type, trackIndex);
	}

	public void setDisplay(SurfaceHolder holder, int surfaceFormat, int w, int h) {
		mHolder = holder;
		mSurfaceFormat = surfaceFormat;
		mSurfaceWidth = w;
		mSurfaceHeight = h;
		// The values are stored first, so a back end created later gets the same surface.
		mPlayer.setDisplay(holder, surfaceFormat, w, h);
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		mBufferingUpdateListener = listener;
		mPlayer.setOnBufferingUpdateListener(listener);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompletionListener = listener;
		mPlayer.setOnCompletionListener(listener);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mErrorListener = listener;
		mPlayer.setOnErrorListener(listener);
	}

	/**
	 * The listener also receives the DRM license events of this player.
	 */
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		mInfoListener = listener;
		mPlayer.setOnInfoListener(listener);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mPreparedListener = listener;
		mPlayer.setOnPreparedListener(listener);
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		mVideoSizeChangedListener = listener;
		mPlayer.setOnVideoSizeChangedListener(listener);
	}

	public void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		mSubtitleEventListener = listener;
		mPlayer.setOnSubtitleEventListener(listener);
	}

	public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		mAdaptiveStreamingListener = listener;
		mPlayer.setAdaptiveStreamingListener(listener);
	}

	public void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener) {
		mExtraInfoListener = listener;
		mPlayer.setExtraInfoListener(listener);
	}

	public void setOnPlayerCreatedListener(OnPlayerCreatedListener listener) {
		mPlayerCreatedListener = listener;
	}

	/**
	 * Honours HSSParams.pauseDownloadsWhenPlaying.
	 */
	private void setDownloadsPaused(boolean playing) {
		HSSAgent agent = HSSAgent.getInstance();
		// Does nothing without an agent, without params, or when the flag is off. setPlaying
		// itself ignores a repeated value.
		if (agent == null || agent.getParams() == null || !agent.getParams().pauseDownloadsWhenPlaying) {
			return;
		}
		HSSDownloadManager manager = HSSDownloadManager.getInstance();
		if (manager != null) {
			manager.setPlaying(playing);
		}
	}

	/**
	 * Posts a DRM info event to the info listener on the main thread.
	 */
	void postInfo(final int what, final int extra) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the post runs, so a listener set between posting and
				// running still receives the event. The MediaPlayer argument is always null.
				MediaPlayer.OnInfoListener listener = mInfoListener;
				if (listener != null) {
					listener.onInfo(null, what, extra);
				}
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////
	//		SPlayerModuleInitHandler: called by the streaming player
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Picks PlayReady when the content offers it and the agent can be loaded.
	 * @return the module, or -1 if none can be used
	 */
	@Override
	public int getPreferedModule(int[] supportedModules) {
		// A null array means the content offers no module.
		if (supportedModules == null) {
			return -1;
		}
		for (int module : supportedModules) {
			if (module == LgyPlayer.MODULE_PLAYREADY) {
				// The personalizing event is posted before the agent is loaded, because
				// ensureAgentReady may take a while.
				postInfo(INFO_PERSONALIZING_DRM_AGENT, 0);
				PK12DRMHandler handler = PK12DRMHandler.getInstance();
				if (handler != null && handler.ensureAgentReady()) {
					return LgyPlayer.MODULE_PLAYREADY;
				}
				HSSLog.w("HSSPlayer", "PlayReady agent not available");
				// The first module in the array that matches decides the result; an agent that
				// cannot be loaded ends with a failure event and -1, without looking further.
				postInfo(LgyPlayer.INFO_RETRIEVING_LICENSE_FAILED, LgyPlayer.ERROR_DRM_AGENT_INITIALIZATION_FAILED);
				return -1;
			}
		}
		HSSLog.w("HSSPlayer", "no supported DRM module");
		// No listed module is supported: the listener hears that no valid licence exists.
		postInfo(LgyPlayer.INFO_NO_VALID_LICENSE, 0);
		return -1;
	}

	/**
	 * Opens a DRM session for a content header: uses an installed valid license, or acquires one
	 * from the license server.
	 * @param module the module from getPreferedModule
	 * @param contentHeader the DRM header of the content
	 * @param sessionId receives the session id
	 * @return 0 on success, an LgyPlayer.ERROR_DRM_* code otherwise
	 */
	@Override
	public int initModule(int module, byte[] contentHeader, long[] sessionId) {
		if (module != LgyPlayer.MODULE_PLAYREADY) {
			postInfo(LgyPlayer.INFO_NO_VALID_LICENSE, 0);
			return LgyPlayer.ERROR_DRM_UNSUPPORTED_SCHEME;
		}
		PK12DRMHandler handler = PK12DRMHandler.getInstance();
		// The agent is checked again, since the player may call initModule without going through
		// getPreferedModule first.
		if (handler == null || !handler.ensureAgentReady()) {
			postInfo(LgyPlayer.INFO_RETRIEVING_LICENSE_FAILED, LgyPlayer.ERROR_DRM_AGENT_INITIALIZATION_FAILED);
			return LgyPlayer.ERROR_DRM_AGENT_INITIALIZATION_FAILED;
		}

		// a license installed earlier
		HSSDownloadRights rights = handler.checkRights(contentHeader);
		// A missing or invalid licence triggers one acquisition. The rights are then read again,
		// and if they are still invalid the result is LICENSE_CONSTRAINTS, with no second attempt.
		if (rights == null || !rights.isValid()) {
			int result = acquireLicense(handler, contentHeader);
			if (result != 0) {
				postInfo(LgyPlayer.INFO_RETRIEVING_LICENSE_FAILED, result);
				return result;
			}
			rights = handler.checkRights(contentHeader);
			if (rights == null || !rights.isValid()) {
				postInfo(LgyPlayer.INFO_NO_VALID_LICENSE, 0);
				return LgyPlayer.ERROR_DRM_LICENSE_CONSTRAINTS;
			}
		}
		long end = rights.getEndDate();
		// The end date is converted from milliseconds to seconds. For example, 5000 ms gives an
		// extra of 5, while an end of 0 or less gives 0, meaning unlimited.
		postInfo(LgyPlayer.INFO_FOUND_VALID_LICENSE, end > 0 ? (int) (end / 1000) : 0);

		synchronized (mSessions) {
			// The id is taken and incremented under the lock. The session is kept even when the
			// caller passes no array to receive the id.
			long id = mNextSessionId++;
			mSessions.put(id, contentHeader);
			if (sessionId != null && sessionId.length > 0) {
				sessionId[0] = id;
			}
		}
		return 0;
	}

	/**
	 * Builds the challenge, sends it (through the application's HSSLicenseAcquisitionDeledate if
	 * it wants to) and installs the answer.
	 * @return 0 on success, an LgyPlayer.ERROR_DRM_* code otherwise
	 */
	private int acquireLicense(PK12DRMHandler handler, byte[] contentHeader) {
		String licenseUrl;
		String customData;
		synchronized (mSessions) {
			// A snapshot is taken under the lock, and the rest of the method uses only these
			// locals.
			licenseUrl = mPlayreadyLicenseUrl;
			customData = mPlayreadyCustomData;
		}
		postInfo(LgyPlayer.INFO_RETRIEVING_LICENSE_STARTED, 0);

		StringBuffer headerUrl = new StringBuffer();
		// The custom data is encoded with the platform default charset by getBytes, and headerUrl
		// receives the server url found in the content header.
		String challenge = handler.generateChallenge(contentHeader, customData != null ? customData.getBytes() : null, headerUrl);
		if (challenge == null) {
			return LgyPlayer.ERROR_DRM_INVALID_INIT_DATA;
		}
		// An explicit url wins over the one in the header. If both are empty, the result is
		// CONNECTION_FAILED without sending anything.
		if (licenseUrl == null || licenseUrl.length() == 0) {
			licenseUrl = headerUrl.toString();
		}
		if (licenseUrl.length() == 0) {
			return LgyPlayer.ERROR_DRM_LICENSE_REQUEST_CONNECTION_FAILED;
		}

		// The one-element array lets the callback hand back the answer, and the latch lets this
		// thread wait for it.
		final byte[][] answer = new byte[1][];
		final CountDownLatch done = new CountDownLatch(1);
		byte[] challengeBytes = challenge.getBytes();
		boolean sendItself = HSSAgent.sendLicenseRequest(1, challengeBytes, null, licenseUrl, customData, null, new ParameterRunnable() {
			@Override
			public void run(Object object) {
				answer[0] = (byte[]) object;
				done.countDown();
			}
		});
		// When sendLicenseRequest returns true this class posts the challenge itself. Otherwise
		// the application sends it and the callback delivers the answer.
		if (sendItself) {
			try {
				answer[0] = postLicenseRequest(licenseUrl, challengeBytes);
			}
			catch (Exception e) {
				HSSLog.e("HSSPlayer", "license request failed: " + e.getMessage());
				return LgyPlayer.ERROR_DRM_LICENSE_REQUEST_CONNECTION_FAILED;
			}
		}
		else {
			try {
				// The wait lasts at most 30 s. After a timeout or an interrupt, the result is
				// CONNECTION_FAILED.
				if (!done.await(LICENSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					return LgyPlayer.ERROR_DRM_LICENSE_REQUEST_CONNECTION_FAILED;
				}
			}
			catch (InterruptedException e) {
				return LgyPlayer.ERROR_DRM_LICENSE_REQUEST_CONNECTION_FAILED;
			}
		}
		// A null answer comes from a non-200 server reply or from a callback that passed null.
		if (answer[0] == null) {
			return LgyPlayer.ERROR_DRM_LICENSE_REQUEST_RESPONSE_ERROR;
		}

		int result = handler.installLicense(answer[0], contentHeader);
		// Every non-zero install code becomes FORMAT_INVALID; the original code is only logged.
		if (result != 0) {
			HSSLog.e("HSSPlayer", "license install failed: " + result);
			return LgyPlayer.ERROR_DRM_LICENSE_FORMAT_INVALID;
		}
		// Posted before initModule reads the rights again, so a licence that turns out invalid is
		// reported after this event.
		postInfo(LgyPlayer.INFO_LICENSE_INSTALLED, 0);
		return 0;
	}

	/**
	 * POSTs a PlayReady challenge to the license server.
	 * @return the answer, or null if the server did not answer 200
	 */
	private static byte[] postLicenseRequest(String licenseUrl, byte[] challenge) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(licenseUrl).openConnection();
		try {
			// The connect and read timeouts are each 30 s, so a slow server can take longer than
			// that in total.
			connection.setConnectTimeout(LICENSE_TIMEOUT_MS);
			connection.setReadTimeout(LICENSE_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The challenge is sent as a SOAP XML body, and the SOAPAction header names the
			// licence acquisition action.
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", PLAYREADY_SOAP_ACTION);
			OutputStream out = connection.getOutputStream();
			out.write(challenge);
			out.close();

			int status = connection.getResponseCode();
			// A non-200 reply returns null, which the caller reports as RESPONSE_ERROR.
			if (status != HttpURLConnection.HTTP_OK) {
				HSSLog.e("HSSPlayer", "license server answered " + status);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// The loop stops when read returns -1 at the end of the stream.
			while ((read = in.read(buffer)) > 0) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toByteArray();
		}
		finally {
			// The connection is released on every path; exceptions still propagate, and
			// acquireLicense maps them to CONNECTION_FAILED.
			connection.disconnect();
		}
	}

	/**
	 * Closes a DRM session.
	 * @return 0, or -1 for an unknown session
	 */
	@Override
	public int closeModule(int module, long sessionId) {
		synchronized (mSessions) {
			// The module argument is ignored. An unknown or already closed id gives -1.
			return mSessions.remove(sessionId) != null ? 0 : -1;
		}
	}

	/**
	 * No module specific data is kept by this handler.
	 * @return null
	 */
	@Override
	public Object getSpecificData(int module, long sessionId, int what) {
		return null;
	}
}
