package com.cytavex.player;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.hss.HSSLog;
import com.cytavex.splayer.SPlayerModuleInitHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class LgyPlayer implements SurfaceHolder.Callback {
	private static final String TAG = "LgyPlayer";
	private static final String VERSION = "2.2.23";
	private static final String BUILD = "1493bc36";
	private static final String CLIENT = "Example_Client";
	
	public static final int RESULT_OK = 0;
	
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_FILE_IO = 2;
	public static final int ERROR_FORMAT_UNKNOWN = 3;
	public static final int ERROR_CODEC_UNKNOWN = 4;
	public static final int ERROR_NOT_INITIALIZED = 5;
	public static final int ERROR_NOT_PREPARED = 6;
	public static final int ERROR_NOT_PLAYING = 7;
	public static final int ERROR_DRM = 8;
	public static final int ERROR_DRM_NO_HANDLER = 1;
	public static final int ERROR_DRM_OPEN_SESSION = 2;
	public static final int ERROR_DRM_DECRYPT = 3;
	public static final int ERROR_DRM_TOO_MANY_SCHEMES = 4;
	public static final int ERROR_DRM_UNSUPPORTED_SCHEME = 5;
	public static final int ERROR_DRM_FFMPEG_MODIFIED = 6;
	public static final int ERROR_DRM_AGENT_INITIALIZATION_FAILED = 7;
	public static final int ERROR_DRM_LICENSE_REQUEST_CONNECTION_FAILED = 8;
	public static final int ERROR_DRM_LICENSE_REQUEST_RESPONSE_ERROR = 9;
	public static final int ERROR_DRM_LICENSE_FORMAT_INVALID = 10;
	public static final int ERROR_DRM_LICENSE_EXPIRED = 11;
	public static final int ERROR_DRM_LICENSE_KEY_MISMATCH = 12;
	public static final int ERROR_DRM_LICENSE_CONSTRAINTS = 13;
	public static final int ERROR_DRM_INVALID_INIT_DATA = 14;
	public static final int ERROR_DRM_MISSING_CERTIFICATES = 15;
	public static final int ERROR_DRM_DEVICE_ROOTED = 16;
	public static final int ERROR_DRM_MISSING_SHARED_OBJECT = 17;
	public static final int ERROR_DRM_BLOCKED_BY_FINGERPRINT = 18;
	public static final int ERROR_DRM_AGENT_CORRUPTED = 19;
	
	public static final int MODULE_PLAYREADY = 1;
	public static final int MODULE_VERIMATRIX = 2;
	public static final int MODULE_WIDEVINE = 3;
	public static final int MODULE_MARLIN = 4;
	public static final int MODULE_WIDEVINE_FROM_PLAYREADY = 769;
	
	private static final String EXCEPTION_NOT_INITIALIZED =
			"Player is not initialized";
			
	/* Parameter keys for setParam method */
	public static final String PARAM_USER_AGENT = "user_agent";
	public static final String PARAM_PIXELS_LIMIT = "pixels_limit";
	public static final String PARAM_STREAMING_MAX_VIDEO_BITRATE = "max_video_bitrate";
	public static final String PARAM_STREAMING_BANDWIDTH_FRACTION = "bandwidth_fraction";

	public static final String PARAM_CACHE_FOLDER = "cache_folder";
	protected static final String PARAM_DATA_FOLDER = "data_path";
	public static final String PARAM_FORCE_VIDEO_LEVEL = "force_video_level";
	public static final String PARAM_FORCE_AUDIO_LEVEL = "force_audio_level";
	public static final String PARAM_START_LOW_QUALITY = "start_low_profile";
	public static final String PARAM_START_QUALITY = "max_initial_bitrate";
	public static final String PARAM_STREAMING_MAX_HEIGHT = "max_height";
	public static final String PARAM_STREAMING_MAX_WIDTH = "max_width";

    public static final String PARAM_LGYSLICE_KEY = "slice_key";
    public static final String PARAM_LGYSLICE_IV = "slice_IV";

	public static final String PARAM_HD_ROOT_ALLOWED = "HD_ROOT_ALLOWED";
	public static final String PARAM_HD_ROOT_MAX_PIXELS = "HD_ROOT_MAX_PIXELS";
	public static final String PARAM_HD_ROOT_MAX_BITRATE = "HD_ROOT_MAX_BITRATE";

	/* End of parameter keys */
	
	public static final int INFO_AUDIO_CODEC_CREATED = 1024;
	public static final int INFO_VIDEO_CODEC_CREATED = 1025;
	public static final int INFO_FIRST_IMAGE_DISPLAYED = 1026;
	public static final int INFO_TRACK_CHANGE_COMPLETED = 768;
	public static final int INFO_RETRIEVING_LICENSE_STARTED = 512;
	public static final int INFO_RETRIEVING_LICENSE_FAILED = 513;
	public static final int INFO_FOUND_VALID_LICENSE = 514;
	public static final int INFO_LICENSE_INSTALLED = 515;
	public static final int INFO_NO_VALID_LICENSE = 516;
	public static final int INFO_CONTENT_IS_DRM_PROTECTED = 1536;
	
	public interface ExtraInfoListener {
		/* some predefined extra info types */
		static final int EXTRA_INFO_IP_ADDRESS = 256;
		static final int EXTRA_INFO_FRAME_DROPPED = 512;
		
		/**
		 * Simple triplet event callback.
		 * @param what type of extra info.
		 * @param extra action of the extra info
		 * @param object associated object
		 */
		public void onExtraInfo(int what, int extra, Object object);
	}
	
	public interface OnSEIMetadataListener {
		public void onSEIUserDataReceived(byte[] uuid, byte[] data);
	}
	
	public interface OnSubtitleEventListener {
		public void onShowSubtitle(LgySubtitle subtitle);
		public void onHideSubtitle(int id);
	}
	
	/**
	 * Interface definition for a callback to be invoked to inform
	 * the information about the adaptive streaming
	 */
	public interface AdaptiveStreamingListener {
		/**
		 * Callback to notify of the new video level have been selected.
		 * 
		 * @param id The index of the new video level
		 * @param time The time selection occurs.
		 */
		public void onNewVideoLevelSelected(int id, int time);
		
		/**
		 * Callback to notify of the new audio level have been selected.
		 * 
		 * @param id The index of the new audio level
		 * @param time The time selection occurs.
		 */
		public void onNewAudioLevelSelected(int id, int time);
	}
	
	/* listeners for the events from the player */
	protected MediaPlayer.OnPreparedListener mPreparedListener = null;
	protected MediaPlayer.OnErrorListener mErrorListener = null;
	protected MediaPlayer.OnCompletionListener mCompleteListener = null;
	protected MediaPlayer.OnBufferingUpdateListener mBufferingListener = null;
	protected MediaPlayer.OnVideoSizeChangedListener mVideoSizeChanged = null;
	protected MediaPlayer.OnInfoListener mInfoListener = null;
	protected ExtraInfoListener mExtraInfoListener = null;
	protected OnSubtitleEventListener mSubtitleListener = null;
	protected OnSEIMetadataListener mSEIListener = null;
	protected AdaptiveStreamingListener mAdaptiveListener = null;

	/* those values need to match the native event values */
	protected static final int EVENT_TYPE_ERROR = 1;
	protected static final int EVENT_TYPE_OPEN_COMPLETE = 2;
	protected static final int EVENT_TYPE_END_OF_STREAM = 3;
	protected static final int EVENT_TYPE_BUFFERING_START = 4;
	protected static final int EVENT_TYPE_BUFFERING_END = 5;
	protected static final int EVENT_TYPE_BUFFERING_UPDATE = 6;
	protected static final int EVENT_TYPE_VIDEO_SIZE_CHANGED = 7;
	protected static final int EVENT_TYPE_DISPLAY_SUBTITLE = 8;
	protected static final int EVENT_TYPE_HIDE_SUBTITLE = 9;
	protected static final int EVENT_TYPE_AUDIO_LEVEL_CHANGED = 10;
	protected static final int EVENT_TYPE_VIDEO_LEVEL_CHANGED = 11;
	protected static final int EVENT_TYPE_TRACK_CHANGE_COMPLETED = 12;
	protected static final int EVENT_TYPE_INFO = 15;
	
	protected static final int EVENT_TYPE_SHOW_COMPLEX_SUBTITLE = -300;
	protected static final int EVENT_TYPE_HIDE_COMPLEX_SUBTITLE = -301;
	protected static final int EVENT_TYPE_HIDE_COMPLEX_SUBTITLES = -302;
	
	protected SurfaceHolder mHolder = null;
	protected Surface mSurface = null;
	private int mBackgroundColor = 0;
	private boolean mScreenOnWhilePlaying = true;
	
	protected int mSampleRate = 44100;
	protected int mSampleCount = 512;
	protected int mOutputLatency = 50;
	
	static {
		System.loadLibrary("c++_shared");
		System.loadLibrary("openssl");
		System.loadLibrary("avutil");
		System.loadLibrary("avcodec");
		System.loadLibrary("avformat");
		System.loadLibrary("swscale");
		System.loadLibrary("swresample");
		System.loadLibrary("avfilter");
		System.loadLibrary("avdevice");
		System.loadLibrary("lgykeytool");
		System.loadLibrary("lgysplayer");
	}
	
	/**
	 * Enable or disable all logging mechanism
	 * @param enable True to enable the logs, false to disable them.
	 */
	public static native void setLogsEnabled(boolean enable);
	
	private Handler mHandler = new Handler (
			Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == EVENT_TYPE_SHOW_COMPLEX_SUBTITLE) {
				// A show message carrying an object displays that subtitle directly. Messages
				// without an object drain the batch queued by showSubtitle.
				if(msg.obj != null) {
					LgySubtitle subtitle = (LgySubtitle)msg.obj;
					new StringBuilder("show subtitle with text ").append(subtitle.getText());
					subtitle.show(mSubtitleContainer);
					mSubtitles.add(subtitle);
				} else {
					// This locks the Handler instance, the same object showSubtitle and
					// clearSubtitles lock as mHandler, so the to-show list is not changed while it
					// is drained.
					synchronized (this) {
						for(LgySubtitle subtitle : mSubtitlesToShow) {
							// A subtitle already on screen, such as a merged subtitle with a
							// shortened extent, is hidden and shown again so its new size is
							// applied.
							if(mSubtitles.contains(subtitle)) {
								subtitle.hide();
								subtitle.show(mSubtitleContainer);
							} else {
								// A new subtitle replaces at most one displayed subtitle that has
								// the same top margin, so two lines never stack at one position.
								for(LgySubtitle sub : mSubtitles) {
									if(sub.getTopMargin() == subtitle.getTopMargin()) {
										sub.hide();
										// Removing inside the for-each loop is only safe because
										// of the break that comes straight after it.
										mSubtitles.remove(sub);
										break;
									}
								}
								
								subtitle.show(mSubtitleContainer);
								mSubtitles.add(subtitle);
							}
						}
						
						mSubtitlesToShow.clear();
					}
				}
			} else if(msg.what == EVENT_TYPE_HIDE_COMPLEX_SUBTITLE) {
				synchronized (this) {
					// The hide is skipped when the subtitle was already removed, for example by a
					// clear or by a replacement at the same top margin.
					if(msg.obj != null && mSubtitles.contains(msg.obj)) {
						LgySubtitle subtitle = (LgySubtitle)msg.obj;
						subtitle.hide();
						new StringBuilder("hide subtitle with text ").append(subtitle.getText());
						mSubtitles.remove(subtitle);
					}
				}
			} else if(msg.what == EVENT_TYPE_HIDE_COMPLEX_SUBTITLES) {
				synchronized (this) {
					for(LgySubtitle subtitle : mSubtitles) {
						subtitle.hide();
					}
					
					mSubtitles.clear();
				}
			} else {
				// Every other value is a native event code and is dispatched to the listeners on
				// the main looper.
				handleEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
			}
			
		}
	};
	
	protected long mPlayerContext = 0;
	protected Context mContext = null;
	
	private int mAudioDelay = 0;
	private int mBluetoothDelay = 250;
	private boolean mAutoAdjustDelay = true;
	private SPlayerModuleInitHandler mModuleHandler = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	BluetoothProfile.ServiceListener mProfileListener = null;
	private BluetoothListener mBluetoothListener = null;

	private FrameLayout mSubtitleContainer;
	private ArrayList<LgySubtitle> mSubtitles = new ArrayList<LgySubtitle>();
	private ArrayList<LgySubtitle> mSubtitlesToShow = new ArrayList<LgySubtitle>();
	private LgySubtitle mLastSubtitle = null;
	
	private static native long initializePlayer(LgyPlayer player, Context context, int sampleRate,
			int sampleCount, int outputLatency);
	private static native int uninitializePlayer(long pc);
	private static native void set_volume(long pc, float volume);
	private static native int setAudioDelay(long pc, int audioDelay);
	private static native int addSource(long pc, String path, boolean append);
	private native void setSurface(long pc, Surface surface);
	private native void setSurface(long pc, SurfaceHolder sh, int width, int height, int backgroundColor);
	private static native int open(long pc, String url, boolean assetPath);
	protected static native int stop(long pc);
	private static native int pause(long pc);
	private static native int start(long pc);
	
	private static native boolean isPlaying(long pc);
	private static native boolean isPaused(long pc);
	private static native boolean isComplete(long pc);
	private static native boolean isLive(long pc);
	
	private static native long getPosition(long pc);
	private static native int setPosition(long pc, long position);
	
	private static native long getLivePosition(long pc);
	private static native int setLivePosition(long pc, long position);
	private static native long getLiveDuration(long pc);
	private static native long getLiveDVRWindow(long pc);

	private static native long getDuration(long pc);
	private static native long getBufferLength(long pc);
	
	private static native String getVideoCodecName(long pc);
	private static native String getAudioCodecName(long pc);
	private static native String getRedirectedUrl(long pc);
	
	private static native int getVideoWidth(long pc);
	private static native int getVideoHeight(long pc);
	private static native double getCurrentBandwidth(long pc);
	private static native double getPictureAspectRatio(long pc);
	private static native double getSampleAspectRatio(long pc);
	
	private static native LgyTrack[] getTracks(long pc);
	private static native int getSelectedTrack(long pc, int type);
	private static native boolean selectTrack(long pc, int type, int id);
	protected static native int setParam(long pc, String key, String value);
	private static native void setIOCallback(long pc, long callback);
	
	private static native LgySubtitle getCurrentSubtitle(long pc, int type);

	public static native String getVersionName();

	protected static native String get_client_name();

	/**
	 * Create a LgyPlayer instance.
	 */
	@TargetApi(17)
	public LgyPlayer(Context context) {
		// The sample rate, sample count and output latency must be worked out before
		// initializePlayer, which takes them as arguments.
		initSampleRate(context);
		mContext = context.getApplicationContext();
		// Every native call gets this context. Zero means the player is not initialized, or has
		// been released.
		mPlayerContext = initializePlayer(this, context, mSampleRate, mSampleCount, mOutputLatency);
		
		try {
            File dataFolder = context.getFilesDir();

            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
		    // The native side receives the data folder path with a trailing slash.
		    setParam(PARAM_DATA_FOLDER, dataFolder.getAbsolutePath() + "/");

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            HSSLog.d(TAG, "setPixel limit based on screen resolution: " + metrics.widthPixels + "x" +metrics
                    .heightPixels+ ": " +((long)metrics.widthPixels * (long)metrics.heightPixels));
            // The pixel limit is the screen area, computed in long so the multiplication cannot
            // overflow. Example: 1920x1080 gives 2073600.
            setParam(PARAM_PIXELS_LIMIT, String.valueOf((long) metrics.widthPixels * (long) metrics
                    .heightPixels));
        } catch(Exception e) {
        }

        initBluetoothListener();
	}
	
	@TargetApi(11)
	private void initBluetoothListener() {
		if(Build.VERSION.SDK_INT >= 11) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			mProfileListener = new BluetoothProfile.ServiceListener() {

				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if(profile == BluetoothProfile.A2DP) {
						// Any connected A2DP device turns on the Bluetooth delay when auto adjust
						// is enabled. With none connected, the delay is set back to 0.
						List<BluetoothDevice> list = ((BluetoothA2dp)proxy).getConnectedDevices();
						/* set a useless boolean to workaround lint error, which complains
						 * we do not use BluetoothDevice but we iterate over list entries
						 */
						boolean found = false;
						if(list.size() != 0) {
							for(BluetoothDevice device : list) {
								found = true;
							}
						}
						
						if(!found) {
							if(mAutoAdjustDelay) {
								mAudioDelay = 0;
								setAudioDelay(0);
							}
						} else {
							if(mAutoAdjustDelay) {
								mAudioDelay = mBluetoothDelay;
								setAudioDelay(mBluetoothDelay);
							}
						}
					}
					
					// The proxy is closed once it has been checked. Every connection event or
					// settings change opens a new one.
					mBluetoothAdapter.closeProfileProxy(profile, proxy);
				}

				// Losing the A2DP service resets the delay to 0, but only when auto adjust is on.
				public void onServiceDisconnected(int profile) {
					if(profile == BluetoothProfile.A2DP) {
						if(mAutoAdjustDelay) {
							mAudioDelay = 0;
							setAudioDelay(0);
						}
					}
				}
			};
			
			// Without the Bluetooth permission, the broadcast receiver is never registered.
			try {
				if(mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
				}
			} catch(Exception e) {
				new StringBuilder("you will need the BLUETOOTH permission to account for bluetooth delay: ").append(e.getMessage());
				return;
			}
			
			try {
				mBluetoothListener = new BluetoothListener();
				IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
				mContext.getApplicationContext().registerReceiver(mBluetoothListener, filter);
			} catch(Exception e) {
				// ignored
			}
		}
	}
	
	protected void removeBluetoothListener() {
		if(Build.VERSION.SDK_INT >= 11 && mBluetoothListener != null) {
			try {
				mContext.getApplicationContext().unregisterReceiver(mBluetoothListener);
			} catch(Exception e) {
				// ignored
			}
		}
	}
	
	@TargetApi(17)
	protected void initSampleRate(Context context) {
        /* start with the default sample rate */
        mSampleRate = 44100;
        // The buffer size in bytes is divided by 4, the bytes in one 16-bit stereo frame, to give
        // a frame count.
        mSampleCount = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT) / 4;

        Log.e(TAG, "default sample count: " + mSampleCount);

        if(Build.VERSION.SDK_INT >= 17) {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String sr = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String count = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

            // The device frame count is used only when it is smaller than the one from the buffer
            // size.
            if (sr != null && count != null) {
                mSampleRate = Integer.parseInt(sr);
                int msc = Integer.parseInt(count);
                if (msc < mSampleCount) {
                    mSampleCount = msc;
                }
            }

            /* read the output latency through reflection, and cap it at 50 ms
             * on devices that declare low-latency audio support.
             */

            try {
                Method m = manager.getClass().getMethod("getOutputLatency", Integer.TYPE);
                Object o = m.invoke(manager, AudioManager.STREAM_MUSIC);
                if(o != null) {
                    mOutputLatency = (Integer) o;

                    // Reported latencies outside 1 to 200 ms fall back to 50 ms.
                    if(mOutputLatency <= 0 || mOutputLatency > 200) {
                        mOutputLatency = 50;
                    }

                    // On devices that declare low-latency audio, the latency is capped at 50 ms.
                    if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)) {
                        if(mOutputLatency > 50) {
                            mOutputLatency = 50;
                        }
                    }
                    new StringBuilder("device output latency is ").append(o).append(", using ").append(mOutputLatency);
                }
            } catch (Exception ex) {
            }
        }

        new StringBuilder("model=").append(android.os.Build.MODEL).append(", manufacturer=").append(android.os.Build.MANUFACTURER).append(", device=").append(android.os.Build.DEVICE);

		if(android.os.Build.MODEL != null && android.os.Build.MODEL.equalsIgnoreCase("BouygtelTV") && android.os.Build.VERSION.SDK_INT < 21) {
			if(mSampleCount < 1024){
				new StringBuilder("modifying sample count value for Miami Box, from ").append(mSampleCount).append(" to ").append(mSampleCount*5);
				// The count is multiplied by 4, and only when it is below 1024.
				mSampleCount *= 4;
			}
		}
	}
	
	/**
	 * Uninitializes the player and free all the resources linked to it.
	 */
	@TargetApi(16)
	public void release() {
        removeBluetoothListener();
		// A second release call only unregisters the Bluetooth receiver again.
		if(mPlayerContext == 0) {
			return;
		}
		
		long context = mPlayerContext;
		// The context is cleared before stopping, so that checkPlayerContext rejects other calls
		// during teardown.
		mPlayerContext = 0;
		
		if(mHolder != null)
			mHolder.removeCallback(this);
		
		stop(context);
		
		if(Build.VERSION.SDK_INT >= 16) {
			HardwareCodec.clearCodecs();
		}
		
		// Uninitialize runs last, after the stop and the codec cleanup.
		uninitializePlayer(context);
	}
	
	private void checkPlayerContext() {
		if(mPlayerContext == 0) {
			throw new IllegalStateException(EXCEPTION_NOT_INITIALIZED);
		}
	}
	
	public void setIOCallback(long callback) {
		checkPlayerContext();
		setIOCallback(mPlayerContext, callback);
	}
	
	private static String cleanPath(String path) {
		try {
			if(path != null && path.startsWith("file:")) {
				if(path.length() > 7) {
					path = path.substring(7);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}
	
	/**
	 * Opens the given url and get ready to start reading data from its input.
	 * @param url Path of the file or url to open
	 * @param assetPath flag passed to the native player
	 * @return RESULT_OK in case of success, and a player specific value on error.
	 */
	public int open(String url, boolean assetPath) {
		checkPlayerContext();
		
		// Hardware codecs are cleared before each open, so none carry over from the previous
		// media.
		if(Build.VERSION.SDK_INT >= 16) {
			HardwareCodec.clearCodecs();
		}

		url = cleanPath(url);
		return open(mPlayerContext, url, assetPath);
	}
	
	public int addSource(String filePath) {
		return addSource(mPlayerContext, filePath, false);
	}
	
	/**
	 * Sets the surfaceholder as a target of the video output and the size
	 * to apply to the video
	 * @param sh The surfaceholder to use as a target.
	 * @param videoWidth The width of the display  
	 * @param videoHeight The height of the display
	 * @param backgroundColor The color to apply to the display as a background
	 */
	public void setDisplay(SurfaceHolder sh, int videoWidth, int videoHeight, int backgroundColor) {
		checkPlayerContext();
		
		// The holder swap and the native surface update run under the same lock that
		// surfaceDestroyed uses.
		synchronized(this) {
			if(mHolder != null) {
				mHolder.removeCallback(this);
			}
			
			mHolder = sh;
			if(mHolder != null) {
				mHolder.addCallback(this);
				mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
			}
			
			mBackgroundColor = backgroundColor;
	
			// mPlayerContext was already checked, but a concurrent release can clear it.
			if(mPlayerContext != 0) {
				setSurface(mPlayerContext, sh, videoWidth, videoHeight, backgroundColor);
			}

			if(sh == null && Build.VERSION.SDK_INT >= 16) {
				HardwareCodec.clearCodecs();
			}
		}
	}
	
	/**
	 * Sets the surface as a target of the video output.
	 * @param surface The surface to use as a target.
	 */
	public void setSurface(Surface surface) {
		checkPlayerContext();
		
		// Moving to a plain Surface detaches the holder callback, but mHolder keeps its value.
		if(mHolder != null)
			mHolder.removeCallback(this);
		
		mSurface = surface;
		
		if(mPlayerContext != 0) {
			setSurface(mPlayerContext, surface);
		}
		
		if(surface == null && Build.VERSION.SDK_INT >= 16) {
			HardwareCodec.clearCodecs();
		}
	}
	
	/**
	 * Starts or resumes the playback.
	 * @return RESULT_OK or an error.
	 */
	@TargetApi(16)
	public int start() {
		checkPlayerContext();

	 	return start(mPlayerContext);
	}
	
	/**
	 * Pauses the playback.
	 * @return RESULT_OK or an error.
	 */
	public int pause() {
		checkPlayerContext();

		return pause(mPlayerContext);
	}

	/**
	 * Stops the playback.
	 * @return RESULT_OK or an error.
	 */
	public int stop() {
		checkPlayerContext();

		int ret = stop(mPlayerContext);
		// Subtitles are cleared after the native stop, so none stay on screen.
		clearSubtitles();
		
		if(Build.VERSION.SDK_INT >= 16) {
			HardwareCodec.clearCodecs();
		}

		return ret;
	}
	
	/**
	 * Gets the current video width.
	 * @return the width in pixel or 0 if not known.
	 */
	public int getVideoWidth() {
		return getVideoWidth(mPlayerContext);
	}
	
	/**
	 * Gets the current video height.
	 * @return the height in pixel or 0 if not known.
	 */
	public int getVideoHeight() {
		return getVideoHeight(mPlayerContext);
	}

	/**
	 * Gets the picture aspect ratio (storage format aspect ratio * picture aspect ratio).
	 * @return the picture aspect ratio or 1.0 if not known.
	 */
	public double getPictureAspectRatio() {
		return getPictureAspectRatio(mPlayerContext);
	}
	
	/**
	 * Gets the storage format aspect ratio.
	 * @return the picture aspect ratio or 1.0 if not known.
	 */
	public double getSampleAspectRatio() {
		return getSampleAspectRatio(mPlayerContext);
	}

	public double getCurrentBandwidth() {
		return getCurrentBandwidth(mPlayerContext);
	}

	public String getVideoCodecName() {
		return getVideoCodecName(mPlayerContext);
	}
	
	public String getRedirectedUrl() {
		return getRedirectedUrl(mPlayerContext);
	}

	public String getAudioCodecName() {
		return getAudioCodecName(mPlayerContext);
	}
	
	/**
	 * Get the current position in ms.
	 * @return the current position
	 */
	public long getPosition() {
		return getPosition(mPlayerContext);
	}
	
	/**
	 * Get the current position in ms, relative to the live point.
	 * @return the position, in live mode, <0 in DVR live modes.
	 */
	public long getLivePosition() {
		return getLivePosition(mPlayerContext);
	}

	/**
	 * Get the duration since the live point.
	 * @return the time since the live point, in ms.
	 */
	public long getLiveDuration() {
		return getLiveDuration(mPlayerContext);
	}

	/**
	 * Get the size of the live DVR window, sometimes called TimeShift buffer
	 * @return the size of the window, in ms.
	 */
	public long getLiveDVRWindow() {
		return getLiveDVRWindow(mPlayerContext);
	}
	
	/**
	 * Get the buffered position in ms.
	 * @return the last buffered position.
	 */
	public long getBufferLength() {
		return getBufferLength(mPlayerContext);
	}
	
	/**
	 * Jumps to a specific position in the stream
	 * @param position The position to jump to, in ms
	 * @return true if the jump operation was succesful, false otherwise.
	 */
	public boolean setPosition(long position) {
		// The native call returns 0 on success, and that is mapped to true.
		return setPosition(mPlayerContext, position) == 0 ? true : false;
	}
	
	/**
	 * Jumps to a specific position in the live stream
	 * @param position The position to jump to, in ms
	 * @return true if the jump operation was succesful, false otherwise.
	 */
	public boolean setLivePosition(long position) {
		return setLivePosition(mPlayerContext, position) == 0 ? true : false;
	}
	
	/**
	 * Moves to a specific position in the steam.
	 * @param position The position to move to, in ms
	 * @return true if the move operation was succesful, false otherwise.
	 */
	public boolean seekTo(long position) {
		// Displayed subtitles are cleared before the jump, so old ones do not linger at the new
		// position.
		clearSubtitles();
		return setPosition(position);
	}
	
	/**
	 * Get the duration of the stream.
	 * @return the duration in ms.
	 */
	public long getDuration() {
		return getDuration(mPlayerContext);
	}
	
	/**
	 * Sets the volume of the player.
	 * @param volume inclusive value between 0 & 1.
	 */
	public void setVolume(float volume) {
		// The volume is clamped to the range 0 to 1.
		if(volume > 1.0f) {
			volume = 1.0f;
		} else if(volume < 0.0f) {
			volume = 0.0f;
		}
		set_volume(mPlayerContext, volume);
	}
	
	public void setAudioDelay(int delay) {
		mAudioDelay = delay;
		setAudioDelay(mPlayerContext, mAudioDelay);
	}
	
	public int getAudioDelay() {
		return mAudioDelay;
	}
	
	@TargetApi(11)
	public void setAutoAdjustBluetoothDelay(boolean autoAdjust, int delay) {
		mAutoAdjustDelay = autoAdjust;
		mBluetoothDelay = delay;
		
		if(autoAdjust) {
			try {
				// mBluetoothAdapter is null on devices without Bluetooth. The exception that
				// follows is caught here, which skips the update.
				if(Build.VERSION.SDK_INT >= 11 && mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
				}
			} catch(Exception e) {
                e.printStackTrace();
                new StringBuilder("you will need the BLUETOOTH permission to account for bluetooth delay: ").append(e.getMessage());
				return;
			}
		} else {
			// Turning auto adjust off resets the delay to 0, and any manual delay is lost.
			mAudioDelay = 0;
			setAudioDelay(0);
		}
	}
	
	/**
	 * Gets the tracks present in the playing file.
	 * @return an array of {@link LgyTrack}.
	 */
	public LgyTrack[] getTracks() {
		return getTracks(mPlayerContext);
	}
	
	/**
	 * Selects the track to play for the given type.
	 * @param type the type of the track.
	 * @param id the track's index to select.
	 * @return true if the selection was successful, false otherwise.
	 */
	public boolean selectTrack(LgyTrack.TrackType type, int id) {
		// The ordinal of the track type is passed as the native type value, so the enum order must
		// match the native values.
		return selectTrack(mPlayerContext, type.ordinal(), id);
	}
	
	public int getSelectedTrackIndex(LgyTrack.TrackType type) {
		return getSelectedTrack(mPlayerContext, type.ordinal());
	}

	/**
	 * Check if the player is currently playing.
	 * @return true if the player is playing, false otherwise.
	 */
	public boolean isPlaying() {
		return isPlaying(mPlayerContext);
	}
	
	/**
	 * Check if the player is currently paused.
	 * @return true if the player is paused, false otherwise. 
	 */
	public boolean isPaused() {
		return isPaused(mPlayerContext);
	}
	
	/**
	 * Check if the player has reached the end of the stream
	 * @return true if end has been reached, false otherwise. 
	 */
	public boolean isComplete() {
		return isComplete(mPlayerContext);
	}
	
	/**
	 * Check if the stream is live or not.
	 * @return true if the stream is a live stream, false otherwise
	 */
	public boolean isLive() {
		return isLive(mPlayerContext);
	}
	
	/**
	 * Set a particular parameter value
	 * @param key the key of the parameter
	 * @param value the value of the parameter. The interpretation of this parameter
	 * depends of the key type.
	 * @return RESULT_OK or an error.
	 */
	public int setParam(String key,String value) {
		return setParam(mPlayerContext, key,value);
	}
	
	/**
	 * Set a callback that will be called every time a new subtitle is to be
	 * displayed or to be hidden.
	 * @param listener the callback to call or null to remove a previously set one.
	 */
	public void setOnSubtitleEventListener(OnSubtitleEventListener listener) {
		mSubtitleListener = listener;
	}
	
	/**
	 * Set a callback that will be called every time audio or video stream switches.
	 * @param listener the callback to call or null to remove a previously set one.
	 */
	public void setAdaptiveStreamingListener(AdaptiveStreamingListener listener) {
		mAdaptiveListener = listener;
	}
	
	/**
	 * Register a callback to be invoked when the media file
	 * is loaded and ready to go.
	 *
	 * @param listener the callback that will be run
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mPreparedListener = listener;
	}

	/**
	 * Register a callback to be invoked when an error has happened
	 * during an asynchronous operation.
	 *
	 * @param listener the callback that will be run
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mErrorListener = listener;
	}

	/**
	 * Register a callback to be invoked when the player reports
	 * some information.
	 *
	 * @param listener the callback that will be run
	 */
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		mInfoListener = listener;
	}

	/**
	 * Register a callback to be invoked when the player needs to notify
	 * caller of some extra information.
	 *
	 * @param listener the callback that will be run
	 */
	public void setExtraInfoListener(ExtraInfoListener listener) {
		mExtraInfoListener = listener;
	}

	/**
	 * Register a callback to be invoked when the end of a media source
	 * has been reached during playback.
	 *
	 * @param listener the callback that will be run
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompleteListener = listener;
	}
	
	/**
	 * Register a callback to be invoked when the status of a network
	 * stream's buffer has changed.
	 *
	 * @param listener the callback that will be run.
	 */
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		mBufferingListener = listener;
	}
	
	/**
	 * Register a callback to be invoked when the video size is known or
	 * updated.
	 *
	 * @param listener the callback that will be run.
	 */
	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		mVideoSizeChanged = listener;
	}

	// used from jni
	protected int onEvent(int msg_type, int param1, int param2, Object obj) {
		Message m = mHandler.obtainMessage(msg_type, param1, param2, obj);
		
		// DVB subtitles skip the handler queue. The subtitle is fetched at once from native code
		// while it is current, and only the listener call is posted to the main thread.
		if(msg_type == EVENT_TYPE_DISPLAY_SUBTITLE) {
			// special case here for dvb subtitle: the subtitle is fetched
			// right away and then posted to the listener
			if(mSubtitleListener != null) {
				LgySubtitle s = getCurrentSubtitle(mPlayerContext, param1);
				if(s != null) {
					String text = s.getText();
					if(text != null) {
            				/* need to remove some dvb subtitle tags (ex: <font color = .*>) */
						text = text.replace("<br/>", "\n");
						text = text.replace("<b>", "");
						text = text.replace("</b>", "");
						text = text.replace("<i>", "");
						text = text.replace("</i>", "");

						// Only font tags with exactly six characters after "#" match here. Any
						// other font opening tag stays in the text.
						text = text.replaceAll("<font color=\"#......\">", "");
						text = text.replace("</font>", "");

						// Every line is trimmed after the tags are removed, so removed markup
						// leaves no stray spaces at line ends.
						String[] lines = text.split("\n");
						for(int i=0;i<lines.length;i++) {
							lines[i] = lines[i].trim();
						}
						text = TextUtils.join("\n", lines);
						s.setText(text);
					}

					postSubtitle(s);
				}
			}

			// DVB display events never go through handleEvent, even when no subtitle listener is
			// set.
			return 0;
		}
		mHandler.sendMessage(m);
		return RESULT_OK;
	}

	private void postSubtitle(final LgySubtitle sub) {
		mHandler.post( new Runnable() {
			public void run() {
				if(mSubtitleListener != null) {
					mSubtitleListener.onShowSubtitle(sub);
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void handleEvent(int msg_type, int param1, int param2, Object obj) {
		switch(msg_type) {
		case EVENT_TYPE_ERROR:
			if(mErrorListener != null)
				mErrorListener.onError(null, param1, param2);
			break;
					
		case EVENT_TYPE_INFO:
			if(mExtraInfoListener != null)
				mExtraInfoListener.onExtraInfo(param1, param2, obj);
			break;

		case EVENT_TYPE_OPEN_COMPLETE:
			if(mPreparedListener != null)
				mPreparedListener.onPrepared(null);
			break;
		
		case EVENT_TYPE_END_OF_STREAM:
			if(mCompleteListener != null)
				mCompleteListener.onCompletion(null);
			break;
		
		case EVENT_TYPE_BUFFERING_START:
			if(mBufferingListener != null)
				mBufferingListener.onBufferingUpdate(null, 0);
			break;
		
		case EVENT_TYPE_BUFFERING_END:
			if(mBufferingListener != null)
				mBufferingListener.onBufferingUpdate(null, 100);
			break;

		case EVENT_TYPE_BUFFERING_UPDATE:
			if(mBufferingListener != null)
				mBufferingListener.onBufferingUpdate(null, param1);
			break;

		case EVENT_TYPE_VIDEO_SIZE_CHANGED:
			if(mVideoSizeChanged != null)
				mVideoSizeChanged.onVideoSizeChanged(null, param1, param2);
			break;
			
		case EVENT_TYPE_HIDE_SUBTITLE: // this is dvb subtitle
			if(mSubtitleListener != null) {
				mSubtitleListener.onHideSubtitle(param1);
			}
			break;
			
		case EVENT_TYPE_AUDIO_LEVEL_CHANGED:
			if(mAdaptiveListener != null) {
				mAdaptiveListener.onNewAudioLevelSelected(param1, param2);
			}
			break;
			
		case EVENT_TYPE_VIDEO_LEVEL_CHANGED:
			if(mAdaptiveListener != null) {
				mAdaptiveListener.onNewVideoLevelSelected(param1, param2);
			}
			break;
			
		// INFO codes share the switch with the EVENT_TYPE values. Native code sends them as event
		// types, and they are forwarded as info.
		case INFO_CONTENT_IS_DRM_PROTECTED:
			if(mInfoListener != null) {
				mInfoListener.onInfo(null, INFO_CONTENT_IS_DRM_PROTECTED, param1);
			}
			break;

		case EVENT_TYPE_TRACK_CHANGE_COMPLETED:
			if(mInfoListener != null) {
				mInfoListener.onInfo(null, INFO_TRACK_CHANGE_COMPLETED, param1);
			}
			break;

		case INFO_AUDIO_CODEC_CREATED:
			if(mInfoListener != null) {
				mInfoListener.onInfo(null, INFO_AUDIO_CODEC_CREATED, 0);
			}
			break;

		case INFO_VIDEO_CODEC_CREATED:
			if(mInfoListener != null) {
				mInfoListener.onInfo(null, INFO_VIDEO_CODEC_CREATED, 0);
			}
			break;

		case INFO_FIRST_IMAGE_DISPLAYED:
			if(mInfoListener != null) {
				mInfoListener.onInfo(null, INFO_FIRST_IMAGE_DISPLAYED, 0);
			}
			break;
		}
	}
	
	public void setScreenOnWhilePlaying(boolean screenOn) {
		mScreenOnWhilePlaying = screenOn;
		
		if(mHolder != null) {
			mHolder.setKeepScreenOn(screenOn);
		}
	}
	
	public void setSubtitlesContainer(FrameLayout container) {
		mSubtitleContainer = container;
	}
	
	@Override
    protected void finalize() throws Throwable {
		// If release was never called, the native player is freed here.
		if(mPlayerContext != 0) {
			uninitializePlayer(mPlayerContext);
		}
        super.finalize();
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the holder is recorded here. The native surface is set through setDisplay.
		mHolder = holder;
		holder.setKeepScreenOn(mScreenOnWhilePlaying);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized(this) {
			if(mHolder != null) {
				mHolder.removeCallback(this);
			}
			
			mHolder = null;
			
			// The native side is given a null surface, but the background color is kept.
			if(mPlayerContext != 0) {
				setSurface(mPlayerContext, null, 0, 0, mBackgroundColor);
			}

			if(Build.VERSION.SDK_INT >= 16) {
				HardwareCodec.clearCodecs();
			}
		}
	}
	
	private LgySubtitle mSubtitle;
	protected void prepareTextSubtitle(int type, String text, double duration) {
		if(mSubtitleContainer == null)
			return;
		
		mSubtitle = new LgySubtitle(type, text, duration);
	}
	
	protected void prepareImageSubtitle(int type, ByteBuffer buf, int width, int height, double duration) {
		if(mSubtitleContainer == null)
			return;
		
		mSubtitle = new LgySubtitle(type, duration);
		Bitmap bitmap = null;
		
		try {
			// Width and height both zero means the buffer holds an encoded image. Otherwise it
			// holds raw ARGB_8888 pixels of width times height.
			if(width == height && width == 0) {
				byte[] array = new byte[buf.remaining()];
				buf.get(array);
				
				bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
				if(bitmap == null) {
					// If decoding fails, mSubtitle is set to null and the next line throws. The
					// catch below handles that and leaves mSubtitle null.
					mSubtitle = null;
				}
				mSubtitle.setBitmap(bitmap);
			} else {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// The pixel buffer is read in little-endian order before the copy. It must hold at
				// least width*height*4 bytes, or the copy throws and the subtitle is dropped.
				buf.order(ByteOrder.LITTLE_ENDIAN);
				bitmap.copyPixelsFromBuffer(buf);
				
				mSubtitle.setBitmap(bitmap);
			}
		} catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "could not create bitmap: " + e.getMessage());
			mSubtitle = null;
		}
	}
	
	protected void applySubtitleExtent(double leftMargin, double topMargin, double wextent, double hextent) {
		if(mSubtitle != null) {
			if(leftMargin < 0) {
				leftMargin = 0;
			}
			
			if(topMargin < 0) {
				topMargin = 0;
			}
			
			mSubtitle.setLeftMargin(leftMargin);
			mSubtitle.setTopMargin(topMargin);
			
			// Extents are fractions of the container. They are clamped so the box stays inside
			// 1.0. Example: top 0.85 with hextent 0.3 becomes 0.15.
			if(hextent > (1.0 - topMargin)) {
				new StringBuilder("subtitles: hextent (").append(hextent).append(") too big, top margin is ").append(topMargin).append(", fix it");
				hextent = 1.0 - topMargin;
			}
			
			if(wextent > (1.0 - leftMargin)) {
				new StringBuilder("subtitles: wextent (").append(wextent).append(") too big, left margin is ").append(leftMargin).append(", fix it");
				wextent = 1.0 - leftMargin;
			}

			mSubtitle.setHorizontalExtent(wextent);
			mSubtitle.setVerticalExtent(hextent);
			mSubtitle.setTextAlignment(Gravity.TOP | Gravity.START);
		}
	}

	protected void applySubtitleStyle(int backgroundColor, int textColor, double textSize, int alignment) {
		if(mSubtitle != null) {
			new StringBuilder("subtitles, set color ").append(textColor).append(", size ").append(textSize).append(", align ").append(alignment);
			
			mSubtitle.setBackgroundColor(backgroundColor);
	        mSubtitle.setColor(textColor);
	        mSubtitle.setTextSize((float)textSize);
	        
	        int robot_alignment = 0;
	        // The vertical TOP bit set by applySubtitleExtent is kept, and only the horizontal
	        // part comes from the alignment code. Codes outside 0 to 2 leave no horizontal
	        // gravity.
	        if((mSubtitle.getTextAlignment() & Gravity.TOP) != 0) {
	        	robot_alignment = Gravity.TOP;
	        }
	        
	        switch(alignment) {
	        case 0: robot_alignment |= Gravity.LEFT; break;
	        case 1: robot_alignment |= Gravity.CENTER_HORIZONTAL; break;
	        case 2: robot_alignment |= Gravity.RIGHT; break;
	        };
	        
	        mSubtitle.setTextAlignment(robot_alignment);
		}
	}
	
	protected void clearSubtitles() {
		// Pending single hides are dropped because the clear-all message hides everything anyway.
		mHandler.removeMessages(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE);
        Message m = mHandler.obtainMessage(EVENT_TYPE_HIDE_COMPLEX_SUBTITLES);
        // The queued list is emptied before the clear is posted, so a pending show pass that runs
        // first displays nothing that was queued.
        mSubtitlesToShow.clear();
        synchronized(mHandler) {
        	mHandler.sendMessage(m);
		}
	}
	
	protected void showSubtitle(long duration) {
		if(mSubtitleContainer == null || mSubtitle == null) {
			return;
		}
		
        // Durations are capped at 30000 ms, so a hide is never scheduled more than 30080 ms ahead.
        if(duration > 30000) { // cap the subtitle duration at 30 seconds
        	HSSLog.e(TAG, "got subtitle duration > 30000, truncating");
        	duration = 30000;
        }
        
        synchronized(mHandler) {
			// Subtitles with the same start time are merged: the earlier one is queued again and
			// its vertical extent is shortened so it ends where the new one begins. Example: last
			// top 0.70, extent 0.20 gives bottom 0.90; new top 0.80 cuts the last extent to 0.10.
			if(mLastSubtitle != null && mLastSubtitle.getStartTime() == mSubtitle.getStartTime()) {
				new StringBuilder("subtitle: merge 2 subtitles together, start time ").append(mLastSubtitle.getStartTime());
				// Removing the pending show message lets one delayed show pass display every
				// subtitle in mSubtitlesToShow at once.
				mHandler.removeMessages(EVENT_TYPE_SHOW_COMPLEX_SUBTITLE);
				double last_bottom = mLastSubtitle.getTopMargin() + mLastSubtitle.getVerticalExtent();
				
				if(mSubtitle.getTopMargin() < last_bottom) { // they do not overlap otherwise
					if(!mSubtitlesToShow.contains(mLastSubtitle)) {
						mSubtitlesToShow.add(mLastSubtitle);
					}
					// and we adjust the extent of the last subtitle accordingly
					mLastSubtitle.setVerticalExtent(mLastSubtitle.getVerticalExtent()
							- (last_bottom - mSubtitle.getTopMargin()));
				}
			}
			
			mSubtitles.size();
			
			mLastSubtitle = mSubtitle;
			
	        mSubtitlesToShow.add(mSubtitle);
	        Message m = mHandler.obtainMessage(EVENT_TYPE_SHOW_COMPLEX_SUBTITLE);
	        // The 20 ms delay lets several subtitles prepared back to back join a single show
	        // pass.
	        mHandler.sendMessageDelayed(m, 20);
	
	        // mSubtitlesToShow was just appended to, so this size is never zero here and the hide
	        // is always scheduled.
	        if(mSubtitlesToShow.size() == 0) {
	        	clearSubtitles();
	        } else {
				m = mHandler.obtainMessage(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE, mSubtitle);
                /* never schedule the hide with a negative duration */
                if(duration < 0) {
                    duration = 0;
                }
		        // The hide runs 80 ms after the duration, which keeps it behind the 20 ms show of
		        // the same subtitle. Example: duration 2000 hides at 2080 ms.
		        mHandler.sendMessageDelayed(m, duration + 80);
			}
			
			// Each prepared subtitle is shown at most once; the next prepare call has to build a
			// new one.
			mSubtitle = null;
		}
	}

    class BluetoothListener extends BroadcastReceiver {
		private BluetoothListener() {
		}

		@Override
		@TargetApi(11)
		public void onReceive(Context context, Intent intent) {
			try {
		  		if(mBluetoothAdapter.isEnabled()) {
		  			mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
		  		}
			} catch(Exception e) {
			}
		}
   }
	
	public void setModuleHandler(SPlayerModuleInitHandler handler) {
		mModuleHandler = handler;
	}
	
	// those methods are used from jni
	private int selectModule(int[] modules) {
		if(mModuleHandler != null) {
			return mModuleHandler.getPreferedModule(modules);
		} else {
			return -1;
		}
	}
	
	private int initModuleSession(int module, byte[] data, long[] id) {
		if(mModuleHandler != null) {
			return mModuleHandler.initModule(module, data, id);
		} else {
			return -1;
		}
	}
	
	private int closeModuleSession(int module, long id) {
		if(mModuleHandler != null) {
			return mModuleHandler.closeModule(module, id);
		} else {
			return -1;
		}
	}
	
	private Object getSpecificData(int module, long id, int type) {
		if(mModuleHandler != null) {
			return mModuleHandler.getSpecificData(module, id, type);
		} else {
			return null;
		}
	}
}
