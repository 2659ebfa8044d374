/*
 * Wraps Android MediaCodec hardware decoders for H.264, HEVC and AAC, turning container-style
 * samples into what the decoder accepts and handing decoded buffers back one at a time. The
 * constructor builds a MediaFormat from the init data, then either adopts a codec parked in the
 * static per-MIME maps by an earlier instance's close(), or searches MediaCodecList and configures
 * and starts a new one. decodeFrame is the per-packet entry: enqueueInputBuffer rewrites
 * length-prefixed NAL units into start-code form and rebuilds subsample crypto sizes, and
 * dequeueBuffer collects outputs into mOutputs until the caller takes them and returns them with
 * releaseBuffer. Device flags are filled once per process by the static initializer and steer
 * format keys, decoder choice and locking for all instances. flush and recreateCodec reset the
 * per-stream state so parameter sets and the DTS offset are set up again from the next packets.
 */
package com.cytavex.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.googlecode.mp4parser.h264.read.CAVLCReader;
import com.cytavex.hss.HSSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Each instance serves one MIME type; the per-call scratch fields further down mean its decode
 * methods must not run concurrently on the same instance.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
@SuppressLint("NewApi")
public class HardwareCodec {

	private static final String TAG = "HardwareCodec";
	
	/**
	 * MIME strings are matched case-insensitively in prepareMediaFormat, and against lowercased
	 * decoder types in loadSpecifics.
	 */
	public static final String MIME_TYPE_H264 = "video/avc";
	public static final String MIME_TYPE_AAC = "audio/mp4a-latm";
	public static final String MIME_TYPE_HEVC = "video/hevc";

	/**
	 * Device-dependent switches shared by every instance: these are defaults, and loadSpecifics
	 * overwrites some of them once when the class loads, based on installed decoder names and the
	 * build model.
	 */
	private static boolean mForceHighProfile = false;
	private static boolean mForceNonAdaptive = false;
	private static boolean mSendSPSPPSSeparately = true;
	/**
	 * Static but assigned by every constructor call, so the most recent constructor decides it for
	 * all instances; when true the codec search accepts decoders without adaptive playback.
	 */
	private static boolean mUseNonAdaptive = false;
	private static boolean mRemoveNalTypeNine = false;
	private static boolean mSetMaxInputSize = false;
	private static boolean mNoMaxResolution = false;
	private static boolean mAlwaysUseSecure = false;
	private static int mLimitRefFrameBuffering = 0; // 0 = no limit, other value to limit reference frames
	/**
	 * When true, configure, start and queueSecureInputBuffer run while holding the static
	 * mSecureLock, serialising them across all instances; on by default from API 26.
	 */
	private static boolean mSynchronizeForSecureQueueBuffer = Build.VERSION.SDK_INT >= 26;
	/**
	 * Makes a parked codec count as adaptive on reuse and makes createCodec set the max width and
	 * height keys even when the decoder does not report adaptive playback.
	 */
	private static boolean mWhitelisted = false;
	/**
	 * When true, the format width and height are taken from the max resolution instead of the
	 * stream size.
	 */
	private static boolean useMaxWidth = false;
	private static boolean use_old_codecs = false;
	private static boolean sRenderTime = Build.VERSION.SDK_INT >= 21;
	/**
	 * Below API 21 buffers come from the getInputBuffers/getOutputBuffers arrays; from 21 the
	 * per-index getters are used.
	 */
	private static boolean sOldAPI = Build.VERSION.SDK_INT < 21;
	private static boolean mRetryCreate = false;
	
	/**
	 * Set by the static initializer from Build.PRODUCT; when true, secure input queueing takes
	 * mSecureLock even if mSynchronizeForSecureQueueBuffer is false.
	 */
	private static boolean mIsBTV = false;

	/**
	 * Codecs parked by close(), keyed by MIME type, with their DTS offset, enqueued count, last
	 * DTS and outstanding output indices in the maps below; the constructor removes the entries
	 * for its own type whether or not it reuses the codec.
	 */
	private static HashMap<String, MediaCodec> sMediaCodecPerType = new HashMap<String, MediaCodec>();
	private static HashMap<String, Long> sDtsOffsetPerType = new HashMap<String, Long>();
	private static HashMap<String, Long> sLastDtsPerType = new HashMap<String, Long>();
	private static HashMap<String, Integer> sEnqueuedPerType = new HashMap<String, Integer>();
	private static HashMap<String, HashMap<Integer, Boolean>> sOuputsPerType = new HashMap<String, HashMap<Integer,Boolean>>();
	/**
	 * Surface the parked codecs render to; a constructor given a different surface, or finding
	 * this reference cleared, releases every parked codec.
	 */
	private static java.lang.ref.WeakReference<Surface> sCurrentSurface = null;

	private MediaCodec mCodec = null;

	/**
	 * Built by prepareMediaFormat, then adjusted by the codec search, createCodec and the ADTS
	 * reconfiguration in enqueueInputBuffer.
	 */
	private MediaFormat mFormat = null;
	/**
	 * Null until the first output or format change; close() releases rather than parks a video
	 * codec while it is still null.
	 */
	private MediaFormat mOutputFormat = null;

	private MediaCodecInfo.CodecCapabilities mCapabilities;

	private int mSampleRate = 48000;
	private int mChannels = 2;
	private int mCodecTag = 0;

	private String mType = null;

	private boolean mEncrypted = false;
	/**
	 * Length of the size prefix before each NAL unit in avcC/hvcC samples, taken from the low two
	 * bits of the init data plus one, so 1 to 4.
	 */
	private int mNalUnitLengthSize = 4; // default
	private boolean mEndOfStreamSignaled = false;
	private boolean mEndOfStreamReceived = false;

	private ByteBuffer[] mInputBuffers = null;
	private ByteBuffer[] mOutputBuffers = null;

	/**
	 * Parameter sets stored with a 00 00 00 01 prefix; for HEVC mSPS holds every array of the hvcC
	 * box back to back and mPPS stays null.
	 */
	private ByteBuffer mSPS = null;
	private ByteBuffer mPPS = null;
	private ByteBuffer mInitData = null;
	/**
	 * True once the decoder has the parameter sets, either as csd buffers in the format or inline;
	 * flush, recreation and codec reuse clear it so they are sent again with the next IDR.
	 */
	private boolean mSentPPS = false;

	// used for pts offset
	private long mDtsOffset = -1;
	
	/**
	 * Non-empty inputs queued minus outputs received; decodeFrame uses it to bound draining and to
	 * detect an audio decoder that produces nothing.
	 */
	private int mEnqueued = 0;

	// used to get information on the codec
	private String mCodecName = null;


	private int mMaxInputSize = -1;
	private boolean mIsVideo = false;
	private boolean mGotOneFrame = false;

	/**
	 * False until the first decodable unit: an IDR slice for avcC H.264, any NAL for hvcC, the
	 * first packet for Annex B and ADTS; until then samples are replaced by empty input buffers.
	 */
	private boolean mStarted = false;
	private boolean mIsAvc = false;
	private boolean mIsHvcc = false;
	private boolean mIsADTS = false;

	/**
	 * Whether start() has been called; a reused codec is marked started, and the ADTS
	 * reconfiguration clears it so the next enqueue starts the codec again.
	 */
	private boolean mCodecStarted = false;

	private Surface mSurface = null;

	private long mLastPts = -1;
	private long mLastDts = 0;
	
	/**
	 * Single-element out slot that enqueueInputBuffer sets to 1 when a NAL unit did not fit and
	 * the frame was dropped; decodeFrame turns it into -104.
	 */
	private int[] mDrop = new int[1];
	
	private MediaCrypto mCrypto = null;
	private boolean mRequireSecure = false;
	private boolean mGotPic = false;

	/**
	 * Output buffer indices handed to the caller and not yet released; it is parked with the codec
	 * so a later instance can still release them on flush.
	 */
	private HashMap<Integer, Boolean> mOutputed = new HashMap<Integer, Boolean>();
	private HashMap<Long, Long> mDtsToPts = new HashMap<Long, Long>();
	
	/**
	 * Set on INFO_OUTPUT_BUFFERS_CHANGED; for audio, more than 3 pending inputs while this is
	 * still false makes decodeFrame recreate the codec.
	 */
	private boolean mOutputFormatChanged = false;
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	
	/**
	 * Starts at Long.MAX_VALUE so that now minus it is a large negative value, which makes
	 * decodeFrame treat an output as recent before any output has arrived.
	 */
	private long mLastOutput = Long.MAX_VALUE;
	
	/**
	 * Reference frame count taken from the avcC SPS when it parses.
	 */
	private int mNumRefFrames = 100;
	
	/**
	 * When true, in-band SPS and PPS NAL units before the first IDR are skipped and their bytes
	 * removed from the clear subsample counts.
	 */
	private boolean mIgnoreSPSInStream = false;

	private int mMaxFrameSize = 0;
	
	/**
	 * Decoded outputs awaiting the caller, each an Object[10]: buffer, offset, size, timestamp,
	 * flags, width, height, this instance, buffer index, output format.
	 */
	private List<Object[]> mOutputs = new ArrayList<Object[]>();
	
	public boolean forceHardwareIfPossible = false;
	
	private boolean mHasNal6 = false;
	private boolean mAdaptive = false;

	/**
	 * Crop edges from the output format; dequeueBuffer reports width as crop-right + 1 and height
	 * as crop-bottom + 1 when these are nonzero.
	 */
	private int mCropLeft = 0;
	private int mCropRight = 0;
	private int mCropTop = 0;
	private int mCropBottom = 0;
	
	static {
		// Runs once when the class loads, so the device flags are fixed before any instance is
		// built.
		if (Build.PRODUCT != null && Build.PRODUCT.contains("Bouygtel"))
		{
			mIsBTV = true;
		}
		loadSpecifics();
	}

	/**
	 * Set when a reused video codec cannot switch streams; decodeFrame then drains it, sends end
	 * of stream and recreates it before accepting new data.
	 */
	private boolean mRecreateCodec = false;

	/**
	 * Throws when no decoder is found or the new decoder cannot be configured or started; width or
	 * height of 0 mean unknown, and maxWidth/maxHeight of 0 let prepareMediaFormat derive a bound.
	 */
	public HardwareCodec(String mime, Surface surface, UUID uuid, byte[] sessionId, int width, int height, int sampleRate,
						 int channels, int codecTag, ByteBuffer data, boolean forceNonAdaptive, int maxWidth, int maxHeight) throws Exception {

		mType = mime;
		mFormat = new MediaFormat();
		mSurface = surface;
		mUseNonAdaptive = forceNonAdaptive || forceHardwareIfPossible;

		mSampleRate = sampleRate;
		mChannels = channels;
		mCodecTag = codecTag;

		// Crypto is set up only when both the DRM scheme UUID and the session id are given;
		// mRequireSecure then says whether this MIME type needs a secure decoder.
		if (uuid != null && sessionId != null)
		{
			mCrypto = new MediaCrypto(uuid, sessionId);
			mRequireSecure = mCrypto.requiresSecureDecoderComponent(mType);
		}
		
		// Must run before any codec search, because it sets mIsVideo and the sizes that the search
		// reads.
		prepareMediaFormat(mime, width, height, sampleRate, channels, codecTag, data, maxWidth, maxHeight);

		// codecs kept for another surface cannot be reused
		if (sCurrentSurface == null || sCurrentSurface.get() == null || sCurrentSurface.get() != surface)
		{
			// Release errors are ignored so every parked codec is attempted and the maps are
			// cleared regardless.
			for (MediaCodec codec : sMediaCodecPerType.values())
			{
				try
				{
					codec.release();
				}
				catch (Exception e) {}
			}
			
			sMediaCodecPerType.clear();
			sDtsOffsetPerType.clear();
			sEnqueuedPerType.clear();
			sOuputsPerType.clear();
			sLastDtsPerType.clear();
			sCurrentSurface = null;
		}
		
		// Set before the codec search below, which uses it to accept decoders without adaptive
		// playback.
		if (mCrypto != null)
		{
			mEncrypted = true;
		}

		/* we have a codec to reuse, is it compatible with our needs ? */
		Long dts_offset = sDtsOffsetPerType.remove(mType);
		Integer enqueued = sEnqueuedPerType.remove(mType);
		MediaCodec codec = sMediaCodecPerType.remove(mType);
		Long last_dts = sLastDtsPerType.remove(mType);
		HashMap<Integer, Boolean> outputed = sOuputsPerType.remove(mType);
		if (outputed != null)
		{
			mOutputed = outputed;
		}
		
		// Decides whether a parked video codec may keep going: whitelisted yes, forced
		// non-adaptive no, below API 21 the adaptivity of the first decoder found by the search,
		// otherwise the reused codec's own capabilities; below API 19 it stays false.
		boolean ok = false;
		
		try {
			if (Build.VERSION.SDK_INT >= 19 && codec != null)
			{
				HSSLog.d(TAG, "we have an old codec, test if it supports adaptive playback");
				
				if (mWhitelisted)
				{
					HSSLog.d(TAG, "we have an old codec, it's whitelisted for adaptive playback");
					ok = true;
				}
				else if (mForceNonAdaptive)
				{
					HSSLog.d(TAG, "we have an old codec, it's blacklisted for adaptive playback");
					ok = false;
				}
				else if (Build.VERSION.SDK_INT < 21)
				{
					findCodecName();
					ok = mAdaptive;

					HSSLog.d(TAG, "we have an old codec, adaptive supported: " + ok);
				}
				else
				{
					MediaCodecInfo info = codec.getCodecInfo();
					
					if (info != null)
					{
						HSSLog.d(TAG, "we have an old codec, and we have codecs information");
						MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mType);
						if (capabilities != null)
						{
							HSSLog.d(TAG, "we have an old codec, and we have codec capabilities for type " + mType);
							ok = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
							
							HSSLog.d(TAG, "we have an old codec, adaptive supported: " + ok);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// When querying the reused codec throws, adaptivity comes from the decoder search
			// instead.
			findCodecName();
			ok = mAdaptive;
			
			HSSLog.w(TAG, "we have an old codec, but got an exception when checking adaptive support, so recreate a new one: " + e.getMessage());
			e.printStackTrace();
		}

		if (codec != null)
		{
			HSSLog.w(TAG, "try to reuse old codec, video=" + mIsVideo + ", dtsOffset=" + dts_offset);

			try {
				// The reused codec is already started and keeps its DTS offset, last DTS and
				// enqueued count; mSentPPS is cleared so parameter sets are sent again inline with
				// the next IDR.
				mCodec = codec;
				mCodecStarted = true;
				mSentPPS = false;
				if (dts_offset != null)
				{
					mDtsOffset = dts_offset;
				}
				if (last_dts != null)
				{
					mLastDts = last_dts;
				}
				if (enqueued != null)
				{
					mEnqueued = enqueued;
				}
				
				// Old-API decoders need their buffer arrays fetched from the reused codec before
				// use.
				if (sOldAPI)
				{
					mInputBuffers = codec.getInputBuffers();
					mOutputBuffers = codec.getOutputBuffers();
				}
			}
			catch (Exception e) {
				HSSLog.e(TAG, "exception when trying to reuse codec: " + e.getMessage());
				e.printStackTrace();
			} finally {
				
				if (mCodec == null)
				{
					codec.release();
				}
			}
		}

		// A non-adaptive reused video codec is kept only long enough to drain: end of stream is
		// queued now and decodeFrame recreates the codec after its last outputs; audio codecs are
		// reused whatever the check said.
		if (mIsVideo && !ok && mCodec != null)
		{
			HSSLog.e(TAG, "Codec does not support adaptive playback, send EOF and create a new one when complete");
			mRecreateCodec = true;
			mSentPPS = true;
			try {
				// Returns true only when an input buffer was free; otherwise decodeFrame queues
				// the end of stream later.
				if (enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop ))
				{
					mEndOfStreamSignaled = true;
				}
			}
			catch (Exception e) {}
		}

		// could not reuse, so try full
		if (mCodec == null)
		{
			HSSLog.d(TAG, "creating codec for type " + mType);
			createCodec();
		}

		if (!mIsVideo)
		{
			sAudioCreated = System.currentTimeMillis();
		}
	}

	/**
	 * Fills mFormat for one of the three MIME types and marks HEVC and H.264 as video; for any
	 * other MIME only KEY_MIME is set and mIsVideo stays false.
	 */
	private void prepareMediaFormat(String mime, int width, int height, int sampleRate, int channels, int codecTag, ByteBuffer data, int maxWidth, int maxHeight) {
		mFormat.setString(MediaFormat.KEY_MIME, mime);

		if (MIME_TYPE_HEVC.equalsIgnoreCase(mime))
		{
			mIsVideo = true;

			// let's enforce our values to ensure aspect ratio
			if (width > 0 && !useMaxWidth)
			{
				mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
			}
			else
			{
				mFormat.setInteger(MediaFormat.KEY_WIDTH, maxWidth);
			}
			if (height > 0 && !useMaxWidth)
			{
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
			}
			else
			{
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, maxHeight);
			}
			
			mWidth = width;
			mHeight = height;
			// The HEVC max resolution is never smaller than the stream size, while the format
			// keeps the stream size.
			mMaxWidth = Math.max(maxWidth, width);
			mMaxHeight = Math.max(maxHeight, height);

			// Parsing errors are only logged, leaving the format without csd buffers so parameter
			// sets must arrive in the stream.
			if (data != null)
			{
				try {
					extractHEVCInfo(mFormat, data);
				}
				catch (Exception  e) {
					e.printStackTrace();
					Log.e(TAG, "error extracting HEVC info!");
				}
			}
		}
		else if (MIME_TYPE_H264.equalsIgnoreCase(mime))
		{
			mIsVideo = true;
			mWidth = width;
			mHeight = height;
			mMaxWidth = maxWidth;
			mMaxHeight = maxHeight;

			if (data != null)
			{
				try {
					HSSLog.i(TAG, "Extracting infos for type " + mime + ", we have init data");
					// May fill mWidth and mHeight from the SPS when the caller passed 0.
					extractH264Info(mFormat, data);
				}
				catch (Exception  e) {
					e.printStackTrace();
					Log.e(TAG, "error extracting H264 info!");
				}
			}
			else
			{
				HSSLog.i(TAG, "Extracting infos for type " + mime + ", no init data");
			}

			// set max values based on width and height
			float aspectRatio = 1.7777778f;
			if (mHeight != 0)
			{
				aspectRatio = (float) mWidth / mHeight;
			}
			
			mMaxWidth = (mMaxWidth != 0 ? mMaxWidth : (int) (1088f * aspectRatio) & (~1));
			mMaxHeight = (mMaxHeight != 0 ? mMaxHeight : 1088);
			
			// The max resolution is raised to at least the stream size, so a 3840x2160 stream with
			// no max given ends up with 3840x2160.
			if (mMaxWidth < mWidth)
			{
				mMaxWidth = mWidth;
			}
			if (mMaxHeight < mHeight)
			{
				mMaxHeight = mHeight;
			}
			
			HSSLog.i(TAG, "Extracting infos for type " + mime + " with size " + mWidth + "x" + mHeight + ", max res: " + mMaxWidth + "x" + mMaxHeight);

			// let's enforce our values to ensure aspect ratio
			if (width > 0 && !useMaxWidth)
			{
				mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
			}
			else
			{
				mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
			}
			if (height > 0 && !useMaxWidth)
			{
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
			}
			else
			{
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
			}
		}
		else if (MIME_TYPE_AAC.equalsIgnoreCase(mime))
		{
			// Rate and channels come from the caller; KEY_IS_ADTS starts at 0 and extractAACInfo
			// sets it to 1 for ADTS codec tags.
			mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
			mFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);

			try {
				// An unsupported channel count throws there; the exception is logged and the
				// format keeps no csd-0.
				extractAACInfo(mFormat, codecTag, data);
			}
			catch (Exception  e) {
				e.printStackTrace();
				Log.e(TAG, "error extracting AAC info!");
			}
		}
	}
	
	/**
	 * Walks every installed decoder that lists H.264 and sets flags according to the decoder name;
	 * when several match, later entries can overwrite flags set by earlier ones.
	 */
	private static void loadSpecifics() {
		try {
			// Exceptions during the scan are swallowed so class loading continues with whatever
			// flags were already set.
			for (int i = 0; i < MediaCodecList.getCodecCount(); ++i)
			{
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

				String types_tab[] = info.getSupportedTypes();

				for (int j=0; j < types_tab.length; j++)
				{
					if (types_tab[j].toLowerCase().equals(MIME_TYPE_H264))
					{
						if (info.getName().toUpperCase().contains("OMX.MARVEL"))
						{
							mRemoveNalTypeNine = true;
							mForceHighProfile = true;
							
							if ("TVBox".equals(android.os.Build.MODEL))
							{
								mSetMaxInputSize = false;
								mNoMaxResolution = true;
								mSynchronizeForSecureQueueBuffer = true;
							}
						}
						else if (info.getName().toUpperCase().contains("OMX.SPRD"))
						{
							mRemoveNalTypeNine = true;
							mSetMaxInputSize = false;
							mLimitRefFrameBuffering = 2;
						}
						else if (info.getName().toUpperCase().contains("OMX.VPU"))
						{
							mForceNonAdaptive = true;
						}
						else if (info.getName().toUpperCase().contains("OMX.MTK"))
						{
							mRemoveNalTypeNine = true;
							mSetMaxInputSize = false;
							mNoMaxResolution = false;
						}
						else if (info.getName().toUpperCase().contains("OMX.QCOM"))
						{
							// no specific settings for these
						}
						else if (info.getName().toUpperCase().contains("OMX.INTEL"))
						{
							mNoMaxResolution = false;
							mSynchronizeForSecureQueueBuffer = true;
							mSendSPSPPSSeparately = true;
						}
						else if (info.getName().toUpperCase().contains("OMX.AMLOGIC"))
						{
							mWhitelisted = true;
							useMaxWidth = true;
						}
						else if (info.getName().toUpperCase().contains("OMX.EXYNOS"))
						{
							mSetMaxInputSize = false;
							mSynchronizeForSecureQueueBuffer = true;
						}
						else if (info.getName().toUpperCase().contains("OMX.RK"))
						{
							mForceNonAdaptive = true;
							mSetMaxInputSize = false;
							mNoMaxResolution = true;
							mAlwaysUseSecure = false;
							mRetryCreate = true;
						}
					}
				}
			}
		}
		catch (Exception e) {}

		// Model and manufacturer checks run after the scan, so they override flags set from
		// decoder names.
		if ("ONE E1003".equals(Build.MODEL))
		{
			mSetMaxInputSize = false;
			mForceNonAdaptive = true;
		}
		
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("SONY"))
		{
			mSynchronizeForSecureQueueBuffer = true;
		}
		
	}

	/**
	 * Search a codec based on its capabilities, using the static codec list.
	 */
	private String findCodecNameV16(boolean canTryToUseEncrypted) {
		// Returns the first decoder for mType that passes the checks below; for video it also
		// stores mCapabilities, mAdaptive and mMaxFrameSize from the decoders it examines.
		String name = null;
		boolean secure = false;

		for (int i = 0; i < MediaCodecList.getCodecCount(); ++i)
		{
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

			String types_tab[] = info.getSupportedTypes();

			if (info.isEncoder())
			{
				continue;
			}
			if (mBlacklisted.contains(info.getName()))
			{
				continue;
			}

			boolean found = false;

			for (int j=0; j < types_tab.length; j++)
			{
				if (types_tab[j].equals(mType))
				{
					found = true;
					break;
				}
			}

			if (!found)
			{
				continue;
			}

			if (mIsVideo)
			{
				try {
					if (mBlacklisted.contains(info.getName()))
					{
						continue;
					}

					MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mType);
					mCapabilities = capabilities;

					// only check for API 19+
					if (Build.VERSION.SDK_INT >= 19 && mCapabilities != null)
					{
						// return true if codec supports adaptive playback
						mAdaptive = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
						// A forced non-adaptive device overrides what the decoder reports.
						if (mForceNonAdaptive)
						{
							mAdaptive = false;
						}
					}

					try {
						// Errors here are ignored, leaving mMaxFrameSize and secure from before;
						// secure is only queried on API 21 and above.
						mMaxFrameSize = maxH264DecodableFrameSize(capabilities);

						if (Build.VERSION.SDK_INT >= 21)
						{
							MediaCodecInfo.CodecCapabilities c = info.getCapabilitiesForType(mType);
							secure = c.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
						}
					}
					catch (Exception e) {}

					// A decoder that fails all four conditions is skipped, but when the stream
					// width is unknown the format is first switched to the max resolution.
					if (mAdaptive || mWhitelisted || mEncrypted || mUseNonAdaptive)
					{
						name = info.getName();
						break;
					}
					else
					{
						if (mWidth == 0)
						{
							mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
							mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();

					// If the capabilities cannot be read, the decoder is still taken when the
					// flags do not depend on adaptivity.
					if (mWhitelisted || mEncrypted || mUseNonAdaptive)
					{
						name = info.getName();
						break;
					}
				}
			}
			else
			{
				// For audio the first decoder whose name is not in the exclusion checks below is
				// taken.
				if (!info.isEncoder())
				{
					String codecName = info.getName();

					boolean use = true;

					if (Build.VERSION.SDK_INT < 21 && "CIPAACDecoder".equals(codecName))
					{
						use = false;
					}

					if ("CIPMP3Decoder".equals(codecName) || "CIPVorbisDecoder".equals(codecName) || "AACDecoder".equals(codecName) || "MP3Decoder".equals(codecName))
					{
						use = false;
					}

					if (use)
					{
						try {
							name = info.getName();
							break;
						}
						catch (Exception e) {
							e.printStackTrace();
						}

						name = info.getName();

						// we have an audio codec, no need to search further
						break;
					}
				}
			}
		}

		// use the secure variant when the content requires it and the codec does not report secure playback
		if (name != null && !secure && (mRequireSecure || mAlwaysUseSecure))
		{
			// The secure variant is named by appending ".secure" to the decoder name, e.g. "x.avc"
			// becomes "x.avc.secure".
			name += ".secure";
		}
		
		return name;
	}

	/**
	 * Search a codec based on its capabilities, using the codec list of API 21+.
	 */
	private String findCodecNameV21(boolean encrypted) {
            // Returns the first video decoder that passes the adaptivity and secure checks; for
            // audio the first usable decoder's name is kept while the loop continues.
            String name = null;

			// ALL_CODECS is used for encrypted video so secure-only decoders are listed; other
			// cases use REGULAR_CODECS.
			MediaCodecInfo infos[] = new MediaCodecList(encrypted ? MediaCodecList.ALL_CODECS : MediaCodecList.REGULAR_CODECS).getCodecInfos();

			for (int i = 0; i < infos.length; ++i) {
				MediaCodecInfo info = infos[i%infos.length];

				String types_tab[] = info.getSupportedTypes();

				if (info.isEncoder())
				{
					continue;
				}

				boolean found = false;

				for (int j=0; j < types_tab.length; j++)
				{
					if (types_tab[j].equals(mType))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					continue;
				}

				if (mIsVideo)
				{
                    try {
                        if (mBlacklisted.contains(info.getName()))
                        {
                            continue;
                        }

                        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mType);
						mCapabilities = capabilities;

                        // return true if codec supports adaptive playback
                        mAdaptive = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
						if (mForceNonAdaptive) {
							mAdaptive = false;
						}

                        boolean secure = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);

						MediaCodecInfo.VideoCapabilities vc = capabilities.getVideoCapabilities();
						// The max resolution is checked against the decoder; when unsupported both
						// max values are scaled down keeping the aspect ratio.
						boolean supported = vc.isSizeSupported(mMaxWidth, mMaxHeight);

						// reduce the max resolution to what the codec supports, keeping the aspect ratio
						if (!supported) {
							// E.g. a 3840x2160 max on a decoder limited to 1088 lines becomes
							// 1934x1088, and if 1088-line widths stop at 1920 the second step
							// gives 1920x1080.
							Range<Integer> heightRange = vc.getSupportedHeights();
							int maxHeight = heightRange.getUpper();
							if (maxHeight < mMaxHeight) {
								mMaxWidth = (int) (maxHeight * (mMaxWidth / (float) mMaxHeight)) & (~1);
								HSSLog.w(TAG, "max height for video is " + mMaxHeight + ", but device only supports " + maxHeight + ", current is " + mWidth+"x"+mHeight);
								mMaxHeight = maxHeight;
								
								if (mWidth == 0)
								{
									mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
									mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
								}
							}

							Range<Integer> widthRange = vc.getSupportedWidthsFor(mMaxHeight);
							int maxWidth = widthRange.getUpper();
							if (maxWidth < mMaxWidth) {
								mMaxHeight = (int) (maxWidth * (mMaxHeight / (float) mMaxWidth)) & (~1);
								HSSLog.w(TAG, "max width for video is " + mMaxWidth + ", but device only supports " + maxWidth + ", current is " + mWidth+"x"+mHeight);
								mMaxWidth = maxWidth;
								if (mWidth == 0)
								{
									mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
									mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
								}
							}
						}

						// When the stream size is unknown the format carries the clamped max
						// resolution.
						if (mWidth == 0)
						{
							mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
							mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
						}

						if (mAdaptive || mWhitelisted || mEncrypted || mUseNonAdaptive || mAlwaysUseSecure)
						{
							// a secure codec is needed but this one does not support it
							if ((mAlwaysUseSecure || (encrypted && mRequireSecure)) && !secure)
							{
								// A decoder without secure playback is skipped when a secure one
								// is needed, and the search moves on to the next one.
								continue;
							}
							return info.getName();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						// On exception the name is recorded but the loop continues, so a later
						// decoder that passes the checks is still returned instead.
						if (mWhitelisted || mEncrypted || mUseNonAdaptive) {
							name = info.getName();
						}
					}
				}
				else
				{
					if (!info.isEncoder())
					{
						String codecName = info.getName();

						boolean use = true;

						if (android.os.Build.VERSION.SDK_INT < 21 && "CIPAACDecoder".equals(codecName))
						{
								use = false;
						}

						if ("CIPMP3Decoder".equals(codecName) || "CIPVorbisDecoder".equals(codecName)  || "AACDecoder".equals(codecName) || "MP3Decoder".equals(codecName))
						{
							use = false;
						}

						if (use)
						{
							if (mBlacklisted.contains(info.getName()))
							{
								continue;
							}

							try {
								mCapabilities = info.getCapabilitiesForType(mType);
								mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
								// Only the first usable audio decoder's name is kept, though
								// mCapabilities is overwritten by each later match.
								if (name == null)
								{
									name = info.getName();
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								if (name == null)
								{
									name = info.getName();
								}
							}
						}
					}
				}
			}

			return name;
	}
	
	/**
	 * On API 21 and above the newer list is tried first and the older search is a fallback only
	 * for secure or encrypted playback; the boolean passed is true only for encrypted video.
	 */
	private String findCodecName() {
		String name = null;

		if (Build.VERSION.SDK_INT >= 21)
		{
			name = findCodecNameV21(mEncrypted && mIsVideo);
                        
			if ((mAlwaysUseSecure || mEncrypted) && name == null)
			{
				name = findCodecNameV16(mEncrypted && mIsVideo);
			}
		}
		else
		{
			name = findCodecNameV16(mEncrypted && mIsVideo);
		}
		
		return name;

	}


	/**
	 * Takes the largest level among the profile-level pairs, converted by avcLevelToMaxFrameSize
	 * and divided by 4; e.g. level 2048 gives 8192 * 256 / 4 = 524288, and an unknown level gives
	 * -1 / 4 = 0, which does not raise the result.
	 */
	public static int maxH264DecodableFrameSize(MediaCodecInfo.CodecCapabilities caps) {
		int maxH264FrameSize = 0;
		for (int i = 0; i < caps.profileLevels.length; i++) {
			int maxFrameSize = avcLevelToMaxFrameSize(caps.profileLevels[i].level) / 4;
			maxH264FrameSize = Math.max(maxFrameSize, maxH264FrameSize);
		}

		return maxH264FrameSize;
	}

	private void createCodec() throws Exception {
		// Runs the decoder search again, so mAdaptive, mCapabilities and the max resolution may
		// change on each creation.
		String name = findCodecName();
		
		if (name == null)
		{
			Log.e(TAG, "cannot use hardware codecs for type: " + mType);
			throw new Exception ("hardware codec unavailable for type: " + mType);
		}

		mCodecName = name;

		if (name != null)
		{
			mCodec = MediaCodec.createByCodecName(name);
		}
		
		// A new decoder starts with no queued inputs and no outstanding output indices, since old
		// indices do not refer to it.
		mEnqueued = 0;
		mOutputed = new HashMap<Integer, Boolean>();

		// for adaptive codecs, set resolution
		if (mIsVideo && (mAdaptive || mWhitelisted) && Build.VERSION.SDK_INT > 18 && !mNoMaxResolution)
		{
			mFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, mMaxWidth);
			mFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, mMaxHeight);
		}

		if (Build.VERSION.SDK_INT >= 21)
		{
			int w = mMaxWidth;
			int h = mMaxHeight;

			if (mSetMaxInputSize && mAdaptive)
			{
				// Three quarters of the max frame area, capped at 2 MiB: 1920x1088 gives 1566720,
				// while 3840x2160 gives 6220800 and is capped to 2097152.
				int max_input_size = (int) ((w * h * 3) / 4);
				mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.min(max_input_size, 2 * 1024 * 1024));
			}
			else
			{
				if (mAdaptive && mIsVideo)
				{
					mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
				}
				else
				{
					mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
				}
			}

		}
		else
		{
			mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		}

		int flags = 0;

		if (mSynchronizeForSecureQueueBuffer )
		{
			// The same static lock guards secure queueing, so configure does not overlap it on
			// devices that need serialisation.
			synchronized (mSecureLock)
			{
				try {
					// A surface is passed only for video with a valid surface; otherwise the
					// decoder writes into output buffers.
					mCodec.configure(mFormat, (mSurface != null && mIsVideo && mSurface != null && mSurface.isValid() ? mSurface : null), mCrypto, flags);
				}
				catch (Exception e) {
					// A codec that fails to configure is released before the exception is
					// rethrown, so the caller does not own it.
					mCodec.release();
					e.printStackTrace();
					throw new Exception ("could not configure codec " + e.getMessage());
				}	
			}
		}
		else
		{
			try {
				mCodec.configure(mFormat, (mSurface != null && mIsVideo && mSurface != null && mSurface.isValid() ? mSurface : null), mCrypto, flags);
			}
			catch (Exception e) {
				mCodec.release();
				e.printStackTrace();
				throw new Exception ("could not configure codec " + e.getMessage());
			}
		}

		if (mIsVideo && mSurface != null)
		{
			// The scaling mode only applies when frames are rendered to a surface.
			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		}

		// The buffer arrays are fetched right after start because the old API needs them before
		// the first dequeue.
		if (!mCodecStarted)
		{
			try {

				if (mSynchronizeForSecureQueueBuffer)
				{
					synchronized (mSecureLock)
					{
						mCodec.start();
					}
				}
				else
				{
					mCodec.start();
				}

				mCodecStarted = true;

				mInputBuffers = mCodec.getInputBuffers();
				mOutputBuffers = mCodec.getOutputBuffers();
			}
			catch (Exception e) {
				Log.e(TAG, "could not start codec " + mType + ": " + e.getMessage());
				throw new Exception ("could not start codec " + e.getMessage());
			}
		}
	}
	
	/**
	 * Releases every parked codec under sCodecsLock and empties the parked maps; flush and release
	 * errors are ignored per codec.
	 */
	public static void clearCodecs() {
		synchronized (sCodecsLock)
		{
			HSSLog.i(TAG, "clearing codecs");
			try {
				for (MediaCodec codec : HardwareCodec.sMediaCodecPerType.values())
				{
					try {
						codec.flush();
					}
					catch (Exception e) {}
					
					try {
						codec.release();
					}
					catch (Exception e) {}
				}
				HardwareCodec.sMediaCodecPerType.clear();
				HardwareCodec.sDtsOffsetPerType.clear();
				HardwareCodec.sEnqueuedPerType.clear();
				HardwareCodec.sOuputsPerType.clear();
				HardwareCodec.sCurrentSurface = null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets csd-0 either from the given AudioSpecificConfig or, when there is none, from a config
	 * built from the sample rate, channel count and codec tag.
	 */
	private void extractAACInfo(MediaFormat format, int codec_tag, ByteBuffer cdata) {

		// first, test if we have an object type (should be first 5 bits)
		if (cdata != null && cdata.capacity() > 0)
		{
			// A nonzero object type in the top 5 bits of the first byte means the init data is
			// already a config and is used as is.
			int object_type = cdata.get(0) >> 3 & 0x1f;
			if (object_type != 0)
			{
				try {
					String dump = "";
					int k=0;

					// The relative get() loop advances the position, and clear() returns it to 0
					// so the format sees the whole buffer.
					for (k = 0; k < cdata.capacity(); k++)
					{
						dump += Integer.toHexString(cdata.get()) + " ";
					}
					cdata.clear();
				}
				catch (Exception e) {
					Log.e(TAG, "error printing AAC init data info: " + e.getMessage());
					e.printStackTrace();
				}
				format.setByteBuffer("csd-0", cdata);
				return;
			}
		}
		
		// These tag values, and 0, mark ADTS-framed input; enqueueInputBuffer then parses the
		// frame headers and reconfigures the codec from the first one.
		if (codec_tag == 0x0000000F || codec_tag == 0 || codec_tag == 0x64617061)
		{
			mIsADTS = true;

			format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
		}

		int oti = 2; // aac lc
		int freq_index = 0;
		int freq = mSampleRate;
		int channels = mChannels;

		// This tag value selects object type 5 instead of 2, which adds the extension bytes below.
		if (codec_tag == 0x48434141)
		{
			oti = 5; // aac he
		}

		// sampling frequency index
		switch (freq) {
			case 96000:
				freq_index = 0x0;
				break;
			case 88200:
				freq_index = 0x1;
				break;
			case 64000:
				freq_index = 0x2;
				break;
			case 48000:
				freq_index = 0x3;
				break;
			case 32000:
				freq_index = 0x5;
				break;
			case 24000:
				freq_index = 0x6;
				break;
			case 22050:
				freq_index = 0x7;
				break;
			case 16000:
				freq_index = 0x8;
				break;
			default:
				freq_index = 0x4;
				break;
		}

		// 8 channels are written as channel configuration 7
		if (channels == 8)
		{
			channels = 7;
		}
		else if (channels > 8 || channels == 7)
		{
			throw new java.security.InvalidParameterException("Do not support that many channels");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(2);

		// First byte: 5-bit object type, then the top 3 bits of the 4-bit frequency index; e.g.
		// 48000 Hz stereo with object type 2 gives 0x11 0x90.
		baos.write(((oti & 0x1f) << 3) | (((freq_index >> 1) & 0x7)));

		// For object type 5 the config grows to four bytes and carries a second index for twice
		// the sample rate; e.g. 24000 Hz stereo gives indices 6 and 3 and bytes 0x2B 0x11 0x88
		// 0x00.
		if (oti == 5)
		{
			// this is HE AAC, so write also the extension sample rate
			int freq_multiplied = (freq * 2);

			int _freq = 0x4;
			switch (freq_multiplied) {
				case 96000:
					_freq = 0x0;
					break;
				case 88200:
					_freq = 0x1;
					break;
				case 64000:
					_freq = 0x2;
					break;
				case 48000:
					_freq = 0x3;
					break;
				case 44100:
					_freq = 0x4;
					break;
				case 32000:
					_freq = 0x5;
					break;
				case 24000:
					_freq = 0x6;
					break;
				case 22050:
					_freq = 0x7;
					break;
				case 16000:
					_freq = 0x8;
					break;
			}

			baos.write(((freq_index & 0x1) << 7) | (((channels & 0xf) << 3)) | ((_freq >> 1) & 0x7));
			baos.write(((_freq & 0x1) << 7) | 8);
			baos.write(0);
		}
		else
		{
			baos.write(((freq_index & 0x1) << 7) | (((channels & 0xf) << 3)));
		}

		byte conf[] = baos.toByteArray();

		format.setByteBuffer("csd-0", ByteBuffer.wrap(conf));
	}


	/**
	 * Only an hvcC box, which starts with byte 1, is handled; other init data leaves the format
	 * without csd so parameter sets must come in-band.
	 */
	private void extractHEVCInfo(MediaFormat format, ByteBuffer cdata) {
		if (cdata.get(0) == 1)
		{
			if (cdata.capacity() < 23)
			{
				throw new java.security.InvalidParameterException("Extradata too small");
			}

			// get the length_size in hvcC box, this defines the length of the NALU
			mIsHvcc = true;
			// Byte 21 holds the size-prefix length in its low two bits, and byte 22 the number of
			// parameter-set arrays that follow from offset 23.
			mNalUnitLengthSize = ((int)(cdata.get(21)) & 0x3) + 1;

			byte numOfArrays = cdata.get(22);

			// Each NAL unit gains a 4-byte start code but loses its 2-byte length, so extra room
			// is reserved; the check below throws rather than overrun it.
			mSPS = ByteBuffer.allocateDirect(cdata.capacity() + 128); // leave some room for the start codes
			mSPS.order(ByteOrder.BIG_ENDIAN);
			mSPS.mark();

			cdata.position(23);

			while (numOfArrays-- > 0)
			{
				// array header byte, then number of NAL units
				cdata.get();

				short nblen = cdata.getShort();

				while (nblen-- > 0)
				{
					short len = cdata.getShort();

					// A length read as a signed short is negative at 32768 and above, and any
					// length larger than what is left in either buffer is rejected.
					if (len < 0 || len > cdata.remaining() || 4 + len > mSPS.remaining())
					{
						throw new java.security.InvalidParameterException("Invalid NAL unit length in extradata");
					}

					mSPS.putInt(0x00000001);
					cdata.get(mSPS.array(), mSPS.arrayOffset() + mSPS.position(), len);
					mSPS.position(mSPS.position() + len);	
				}							
			}
			mSPS.limit();
			mSPS.clear();
			format.setByteBuffer("csd-0", mSPS);

			// The parameter sets travel in csd-0, so they are not sent again inline.
			mSentPPS = true;
		}
	}

	/**
	 * Reads parameter sets from either an avcC box or Annex B data, stores them as mSPS/mPPS with
	 * 4-byte start codes, puts them into csd-0/csd-1 and may fill the stream size from the SPS.
	 */
	private void extractH264Info(MediaFormat format, ByteBuffer cdata)  {

		// avcC atom ?
		if (cdata.get(0) == 1)
		{
			HSSLog.d(TAG, "H264 init data is an avcC atom");
			if (cdata.capacity() < 7)
			{
				throw new java.security.InvalidParameterException("Extradata too small");
			}

			// get the length_size in avcC box, this defines the length of the NALU
			mIsAvc = true;
			// Byte 4 holds the size-prefix length, byte 5 the SPS count in its low 5 bits, and the
			// SPS entries start at offset 6, each with a 16-bit length.
			mNalUnitLengthSize = ((int)(cdata.get(4)) & 0x3) + 1;

			// number of SPS
			int count = (int) (cdata.get(5) & 0x1f);

			// skip SPS count
			cdata.position(6);

			// read SPS
			while (count-- > 0)
			{
				short len = cdata.getShort();

				if (len < 0 || len > cdata.remaining())
				{
					throw new java.security.InvalidParameterException("Invalid SPS length in extradata");
				}

				// Each entry replaces the previous one, so only the last SPS in the box is kept.
				mSPS = ByteBuffer.allocateDirect(4+len);
				mSPS.order(ByteOrder.BIG_ENDIAN);
				mSPS.putInt(0x00000001);
				cdata.get(mSPS.array(), mSPS.arrayOffset() + 4, len);

				try {
					SPS s = new SPS();
					s.load(mSPS.array(), mSPS.arrayOffset() + 4, len);

					HSSLog.e(TAG, "SPS profile: " + s.profile_idc);
					HSSLog.e(TAG, "SPS level: " + s.level_idc);
					HSSLog.e(TAG, "SPS num_ref_frame: " + s.num_ref_frames);
					HSSLog.e(TAG, "SPS pic_width_in_mbs_minus1: " + s.pic_width_in_mbs_minus1);
					HSSLog.e(TAG, "SPS pic_height_in_map_units_minus1: " + s.pic_height_in_map_units_minus1);
					HSSLog.e(TAG, "SPS frame cropping: " + s.frame_cropping_flag);

					if (mWidth == 0)
					{
						// Size from the SPS: (pic_width_in_mbs_minus1 + 1) * 16 minus twice the
						// left and right crop; e.g. 119 gives 1920, and 67 map units with
						// frame_mbs_only 1 and bottom crop 4 give 68 * 16 - 8 = 1080.
						mWidth = ((s.pic_width_in_mbs_minus1 +1)*16) - s.frame_crop_right_offset*2 - s.frame_crop_left_offset*2;
						mHeight = ((2 - s.frame_mbs_only_flag)* (s.pic_height_in_map_units_minus1 +1) * 16) - s.frame_crop_bottom_offset*2 - s.frame_crop_top_offset*2;
						HSSLog.e(TAG, "SPS, found width and height: "+ mWidth + "x" + mHeight);
					}

					// some streams have a high profile not recognized
					if (s.profile_idc < 100 && mForceHighProfile)
					{
						s.profile_idc = 100;
					}

					mNumRefFrames = s.num_ref_frames;

					if (s.vuiParams != null)
					{
						HSSLog.d(TAG, "we have VUI params in SPS");
						HSSLog.d(TAG, "VUI: colour_description_present_flag: " + s.vuiParams.colour_description_present_flag);
						HSSLog.d(TAG, "VUI: color primaries: " + s.vuiParams.colour_primaries);

						if (s.vuiParams.timing_info_present_flag) {
							HSSLog.d(TAG, "VUI: num_units_in_tick: " + s.vuiParams.num_units_in_tick);
							HSSLog.d(TAG, "VUI: time_scale: " + s.vuiParams.time_scale);
							HSSLog.d(TAG, "VUI: fixed_frame_rate_flag: " + s.vuiParams.fixed_frame_rate_flag);
						}

						if (s.vuiParams.aspect_ratio_info_present_flag) {
							HSSLog.d(TAG, "VUI: aspect_ratio " + s.vuiParams.aspect_ratio);
							HSSLog.d(TAG, "VUI: sar " + s.vuiParams.sar_width + ":" + s.vuiParams.sar_height);
						}

						if (s.vuiParams.bitstreamRestriction != null) {
							HSSLog.d(TAG, "VUI restrict: num_reorder_frame " + s.vuiParams.bitstreamRestriction.num_reorder_frames);
							HSSLog.d(TAG, "VIU restrict: motion_vectors_over_pic_boundaries_flag " + s.vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The PPS count follows the last SPS; as with SPS, only the last PPS is kept.
			count = cdata.get();
			while (count-- > 0)
			{
				short len = cdata.getShort();

				if (len < 0 || len > cdata.remaining())
				{
					throw new java.security.InvalidParameterException("Invalid PPS length in extradata");
				}

				mPPS = ByteBuffer.allocateDirect(4+len);
				mPPS.order(ByteOrder.BIG_ENDIAN);
				mPPS.putInt(0x00000001);
				cdata.get(mPPS.array(), mPPS.arrayOffset() + 4, len);
			}

			if (mSPS != null && mPPS != null)
			{
				// The copy into the backing array did not move the position, which sits after the
				// start code, so clear() returns it to 0 before the format reads it.
				mSPS.clear();
				mPPS.clear();
			}

			if (mSPS != null)
			{
				format.setByteBuffer("csd-0", mSPS);
			}

			if (mPPS != null)
			{
				format.setByteBuffer("csd-1", mPPS);
			}
			mSentPPS = true;
		}
		else
		{
			// reset buffer position
			// this is annex.B format
			cdata.clear();
			cdata.order(ByteOrder.BIG_ENDIAN);

			// Annex B is used only when the data opens with a 4-byte start code followed by an SPS
			// header (type 7).
			int val = cdata.getInt();
			int type = cdata.get();

			HSSLog.d(TAG, "H264 init data, first val " + val);

			if (val == 0x00000001 && (type & 0x1f) == 7)
			{
				HSSLog.d(TAG, "H264: found SPS in init data");
				int sps_start = cdata.position()-1;
				int sps_end = -1;

				// look for a PPS in init data and separate SPS/PPS
				int temp = -1;

				// Scans byte by byte for the next 4-byte start code by reading an int and stepping
				// back 3; sps_end becomes the first byte after it, which is where the PPS header
				// starts.
				while (cdata.remaining() >= 4)
				{
					temp = cdata.getInt();

					if (temp == 0x00000001)
					{
						sps_end = cdata.position();
						HSSLog.d(TAG, "H264: found PPS");
						break;
					}
					cdata.position(cdata.position() - 3);
				}

				HSSLog.d(TAG, "H264 init data is SPS/PPS in annex.B format, use it");

				cdata.clear();

				// E.g. 00 00 00 01, a 10-byte SPS, 00 00 00 01 and a 4-byte PPS: sps_start 4,
				// sps_end 18, mSPS 14 bytes and mPPS 8 bytes; with no second start code nothing is
				// stored.
				if (sps_start > 0 && sps_end > 0)
				{
					int init_len = cdata.remaining();

					mSPS = ByteBuffer.allocateDirect((sps_end - sps_start));
					mSPS.order(ByteOrder.BIG_ENDIAN);
					mSPS.putInt(0x00000001);
					cdata.position(sps_start);
					cdata.get(mSPS.array(), mSPS.arrayOffset() + 4, (sps_end - sps_start) - 4);

					mPPS = ByteBuffer.allocateDirect((init_len - sps_end) + 4);
					mPPS.order(ByteOrder.BIG_ENDIAN);
					mPPS.putInt(0x00000001);

					cdata.position(sps_end);
					cdata.get(mPPS.array(), mPPS.arrayOffset() + 4, init_len - sps_end);

					mSPS.clear();
					mPPS.clear();

					format.setByteBuffer("csd-0", mSPS);
					format.setByteBuffer("csd-1", mPPS);
					mSentPPS = true;

					SPS s = null;
					try {
						s = new SPS();
						s.load(mSPS.array(), mSPS.arrayOffset() + 4, (sps_end - sps_start) - 4);

						if (mWidth == 0)
						{
							mWidth = ((s.pic_width_in_mbs_minus1 +1)*16) - s.frame_crop_right_offset*2 - s.frame_crop_left_offset*2;
							mHeight = ((2 - s.frame_mbs_only_flag)* (s.pic_height_in_map_units_minus1 +1) * 16) - s.frame_crop_bottom_offset*2 - s.frame_crop_top_offset*2;
							HSSLog.e(TAG, "SPS, found width and height: "+ mWidth + "x" + mHeight);
						}
					}
					catch (Exception et)
					{

					}

				}
			}
			else
			{
				HSSLog.w(TAG, "H264 init data format unknown");
			}
		}
	}

	/**
	 * Per-call scratch state of enqueueInputBuffer, reset at its start; as instance fields they
	 * would be shared by overlapping calls on one instance.
	 */
	private ByteBuffer inputBuffer = null;
	
	private boolean dropped;
	private int iflags;
	private int num_subsamples;
	private int position;
	/**
	 * Parallel lists of clear and encrypted byte counts, one pair per subsample of the buffer
	 * being built.
	 */
	private ArrayList<Integer> encrypted = new ArrayList<Integer>();
	private ArrayList<Integer> clear = new ArrayList<Integer>();
	
	private boolean ignore_nal = false;
	/**
	 * Holds up to 16 bytes of a NAL start or 9 bytes of an ADTS header; reader.reset() rewinds the
	 * stream to the start of this array, so each parse reads the newly copied bytes.
	 */
	private byte tmp[] = new byte[16];
	private byte bsize[];
	private CAVLCReader reader = new CAVLCReader(new ByteArrayInputStream(tmp));
	private int type;
	private boolean remove_previous_nal = false;
	private int slice_type;
	private int round;
	private int size;
	private int subsampleIndex;
	private int bufsize;
	private int delim_size;
	private int sps_start;
	private int sps_end;
	private SPS new_sps;
	private int val;
	private int payload_type;
	private int payload_size;
	private int payload_remain;
	/**
	 * Guards the parked-codec maps in close and clearCodecs.
	 */
	private static final Object sCodecsLock = new Object();
	private int buf;

	/**
	 * Returns true when the packet was consumed (queued, dropped as an empty buffer, end of
	 * stream, or discarded because the codec would not start) and false when the caller must offer
	 * the same packet again; CryptoException is rethrown.
	 */
	private boolean enqueueInputBuffer(ByteBuffer cdata, MediaCodec.CryptoInfo cryptoInfo, long dts, long pts, long timeout, int flags, int offset, int mDrop[])  throws Exception {

		inputBuffer = null;
		dropped = false;

		// Only the key-frame flag from the caller is carried over; every other flag starts at 0.
		iflags = (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);

		num_subsamples = 0;
		position = 0;
		encrypted.clear();
		clear.clear();

		// The codec may be unstarted after an ADTS reconfiguration, so it is started here on the
		// next packet.
		if (!mCodecStarted)
		{
			try {
				mCodec.start();
				mCodecStarted = true;

				if (sOldAPI)
				{
					mInputBuffers = mCodec.getInputBuffers();
					mOutputBuffers = mCodec.getOutputBuffers();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "could not start codec !!, dumping packet");
				// the packet is dropped, the caller goes on
				return true;
			}
		}

		buf = -1;

		try {
			// Non-blocking: with no free input buffer the method returns false at the end.
			buf = mCodec.dequeueInputBuffer(0);
		}
		catch (IllegalStateException e)
		{
			Log.e(TAG, "Illegal state Exception when calling dequeue buffer (" + mType + "): " + e.getMessage());

			// An illegal-state decoder is replaced, and false makes the caller offer the packet
			// again to the new codec.
			int ret = recreateCodec();
			
			if (ret == 0)
			{
				Log.e(TAG, "recreated codec: " + mType);
			}
			else
			{
				Log.e(TAG, "recreated codec failed: " + mType);
			}
			return false;
		}

		if (buf >= 0)
		{
			inputBuffer = (sOldAPI ? mInputBuffers[buf] : mCodec.getInputBuffer(buf));
			if (sOldAPI)
			{
				inputBuffer.clear();
			}

			// A null sample means end of stream: an empty buffer carrying only the flag.
			if (cdata == null) {
				
				// queue an empty one to indicate EOS
				mCodec.queueInputBuffer(	buf,
						0,
						0,
						0,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);

				return true;
			}

			// After the decoder has output end of stream it must be flushed before it accepts new
			// data.
			if (mEndOfStreamReceived)
			{
				mEndOfStreamReceived = false;
				mCodec.flush();
			}

			// we need to separate the SPS/PPS and pass it to the codec...

			if (mIsAvc || mIsHvcc)
			{
				// Reached when flush, recreation or reuse cleared mSentPPS: the stored parameter
				// sets are written ahead of the sample as clear subsamples.
				if (!mSentPPS && mSPS != null)
				{
					// we have SPS/PPS from avcC, so now send them

					if (!mIsHvcc)
					{
						mSPS.clear();
						mPPS.clear();

						position = inputBuffer.position();

						inputBuffer.put(mSPS);
						num_subsamples++;
						clear.add(inputBuffer.position() - position);
						encrypted.add(0);

						position = inputBuffer.position();

						inputBuffer.put(mPPS);
						clear.add(inputBuffer.position() - position);
						encrypted.add(0);

						num_subsamples++;
						position = inputBuffer.position();
						iflags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
					}
					else
					{
						// The hvcC buffer holds the parameter sets from position 0, so rewind()
						// returns it to its start.
						mSPS.rewind();
						inputBuffer.put(mSPS);
						num_subsamples++;
						clear.add(position);
						encrypted.add(0);
						position = inputBuffer.position();
					}

					// The parameter sets go out alone in this buffer with timestamp 0, and false
					// makes the caller offer the sample again into the next buffer.
					if (mSendSPSPPSSeparately)
					{
						int init_size = inputBuffer.position();

						inputBuffer.position(0);
						inputBuffer.mark();
						inputBuffer.limit(init_size);

						iflags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
						mCodec.queueInputBuffer(	buf,
								0,
								init_size,
								0,
								0);

						mSentPPS = true;
						
						if (sOldAPI)
						{
							dequeueBuffer(1000);
						}
						return false;
					}
				}

				// Index of the caller's crypto subsample being consumed while NAL units are
				// copied.
				round = 0;

				// One pass per NAL unit: read its size prefix, check it, inspect its header before
				// the first IDR, write a 3-byte start code and the payload, then account for its
				// crypto bytes.
				while (cdata.remaining() > 0 && !dropped)
				{
					size = 0;

					if (mNalUnitLengthSize == 4)
					{
						size = cdata.getInt();
					}
					else if (mNalUnitLengthSize == 2)
					{
						size = cdata.getShort();
					}
					else
					{
						if (bsize == null)
						{
							bsize = new byte[mNalUnitLengthSize];
						}

						cdata.get(bsize);

						int s = 0;

						for (s=0; s<mNalUnitLengthSize; s++)
						{
							size += (bsize[s] << (8 * (mNalUnitLengthSize - s - 1)));
						}
					}

					// A negative or oversized length ends the loop, and the bytes after it are not
					// copied.
					if (size < 0 || size > cdata.remaining())
					{
						break;
					}

					// Before the first IDR of avcC H.264, up to 16 bytes are peeked under
					// mark/reset so the payload position does not move; the finally block restores
					// it.
					if (!mStarted && !mIsHvcc)
					{
						try {
							cdata.mark();
							cdata.get(tmp, 0, Math.min(size, 16));
							reader.reset();

							// The low 5 bits of the first byte give the NAL type.
							type = (int) (reader.readByte() & 0x1F);

							// slice header, only get slice type
							if (type == 1)
							{
								// skip first_mb_in_slice
								reader.readUE();
								slice_type  = reader.readUE();
							}
							else if (type == 5)
							{
								// we have a NAL_SLICE_IDR, queue SPS/PPS if not sent yet
								if (!mSentPPS)
								{
									if (mSPS != null)
									{
										mSPS.clear();
										mPPS.clear();

										position = inputBuffer.position();
										inputBuffer.put(mSPS);
										num_subsamples++;
										clear.add(position);
										encrypted.add(0);

										position = inputBuffer.position();

										inputBuffer.put(mPPS);
										clear.add(inputBuffer.position() - position);
										encrypted.add(0);
										position = inputBuffer.position();

										num_subsamples++;

										iflags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_KEY_FRAME;
										mSentPPS = true;
									}
								}

								// remember a first DTS
								if (mDtsOffset == -1)
								{
									mDtsOffset = dts;
								}

								mStarted = true;
							}
							else if (type == 9) // access unit delimiter
							{
								ignore_nal = false;
								if (ignore_nal)
								{
									cdata.reset();
									cdata.put((byte) 12);
								}
							} // check for SEI
							else if (type == 6)
							{
								ignore_nal = false;
								if (ignore_nal)
								{
									cdata.reset();
									cdata.put((byte) 12);
								}
							} // in case we are not decoding a stream correctly, remove SPS/PPS
							else if (type == 7)
							{
								// An in-band SPS before the first IDR marks the buffer as codec
								// config and counts as the parameter sets being sent.
								if (!mSentPPS && !mIgnoreSPSInStream)
								{
									iflags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
									mSentPPS = true;
								}
								else if (mIgnoreSPSInStream)
								{
									// The NAL is skipped by moving the mark past it, since the
									// finally block resets to the mark; its bytes plus the prefix
									// come off the current clear count, or the count moves to the
									// next subsample when it is too small.
									cdata.reset();
									cdata.position(cdata.position() + size);
									cdata.mark();

									if (cryptoInfo != null && cryptoInfo.numSubSamples > 0)
									{
										if (cryptoInfo.numBytesOfClearData[round] > size + mNalUnitLengthSize)
										{
											cryptoInfo.numBytesOfClearData[round] -= size + mNalUnitLengthSize;
										}
										else
										{
											round++;
											continue;
										}
									}

									continue;
								}
							}
							else if (type == 8)
							{
								if (mIgnoreSPSInStream)
								{
									cdata.reset();
									cdata.position(cdata.position() + size);
									cdata.mark();

									if (cryptoInfo != null && cryptoInfo.numSubSamples > 0)
									{
										if (cryptoInfo.numBytesOfClearData[round] > size + mNalUnitLengthSize)
										{
											cryptoInfo.numBytesOfClearData[round] -= size + mNalUnitLengthSize;
										}
										else
										{
											round++;
											continue;
										}
									}

									continue;
								}
							}
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						finally {
							cdata.reset();
						}
					}
					else if (mIsHvcc)
					{
						mStarted = true;
					}

					// queue start sequence
					if (inputBuffer.capacity() - inputBuffer.position() >= 4)
					{
						inputBuffer.put((byte)0x00);
						inputBuffer.put((byte)0x00); inputBuffer.put((byte)0x01);
						delim_size = 3;

						if (cdata.position() + size <= cdata.capacity())
						{
							try {
								bufsize = inputBuffer.capacity() - inputBuffer.position();
								// A payload that does not fit is not copied: the limit is set to
								// the current position, the frame is marked dropped and the loop
								// stops.
								if (size > bufsize)
								{
									Log.e(TAG, "error when copying to buffer, avail is " + bufsize + " but need " + size);
									size = bufsize;
									dropped = true;
									cdata.limit(cdata.position());
								} else {
									cdata.limit(cdata.position() + size);
								}

							}
							catch (Exception e) {
								e.printStackTrace();

								Log.e(TAG, "error setting limit on input, position is " + cdata.position() + ", size to add is " + size + " and capacity is " + cdata.capacity());
							}
						} else {
							Log.e(TAG, "error of input size for this packet");
							dropped = true;
							cdata.limit(cdata.position());
						}
					} else {
						Log.e(TAG, "error when copying to buffer, need 4 bytes for NALU delimiter");
						dropped = true;
						cdata.limit(cdata.position());
					}

					// Copies up to the limit set above and advances the sample past this NAL unit.
					inputBuffer.put(cdata);

					num_subsamples++;

					// we have a single NALU, more than those, need to have a subsample
					if (cryptoInfo != null)
					{
						// add our delim which is apparently *not* in the crypto data
						cryptoInfo.numBytesOfClearData[round] += (delim_size) - mNalUnitLengthSize;

						// A NAL lying wholly inside the clear bytes becomes its own all-clear
						// subsample; otherwise it closes the subsample, e.g. clear 19, encrypted
						// 980 and a 996-byte NAL give the pair (19, 980), and the next subsample
						// is used.
						if (size+delim_size < cryptoInfo.numBytesOfClearData[round])
						{	
							// keep a single round because we have more to add for this round
							clear.add(size+delim_size);
							encrypted.add(0);

							cryptoInfo.numBytesOfClearData[round] -= (size + delim_size);

							HSSLog.d(TAG, "add a round, remaining clear bytes: " + cryptoInfo.numBytesOfClearData[round]);
						}
						else
						{
							if ((cryptoInfo.numBytesOfClearData[round] + cryptoInfo.numBytesOfEncryptedData[round]) != (size + delim_size))
							{
								Log.e(TAG, "inconsistent clear/encrypted data value, should have " + cryptoInfo.numBytesOfClearData[round] + "+" + cryptoInfo.numBytesOfEncryptedData[round] + "but got a total of " + (size + delim_size));
							}
							clear.add(cryptoInfo.numBytesOfClearData[round]);
							encrypted.add(cryptoInfo.numBytesOfEncryptedData[round]);
							round++;
						}
					}

					// The limit is restored so the next size prefix can be read.
					cdata.limit(cdata.capacity());
				}
			} else {
				// set Start/Stop info
				sps_start = -1;
				sps_end = -1;

				// if we have an audio codec, check format
				// for now only handle ADTS
				if (!mIsVideo)
				{
					// ADTS frames are checked for the 0xFFF sync word and zero layer bits; a bad
					// header makes an empty buffer and counts the packet as consumed.
					if (mIsADTS)
					{
						size = cdata.remaining();

						cdata.mark();

						try {
							// adts header is 9 bytes max
							cdata.get(tmp, 0, Math.min(size, 9));

							reader.reset();

							// check syncword
							int s = (int) (reader.readByte() & 0xff);

							if (s != 0xff) {
								Log.e(TAG, "wrong ADTS frame!");

								mCodec.queueInputBuffer(	buf,
										0,
										0,
										(dropped ? pts - mDtsOffset : 0),
										0);
								return true;
							}

							s = (int) (reader.readByte() & 0xff);

							if ((s >> 4) != 0xf || (s & 0x6) != 0) {
								Log.e(TAG, "wrong ADTS frame!");
								mCodec.queueInputBuffer(	buf,
										0,
										0,
										(dropped ? pts - mDtsOffset : 0),
										0);
								return true;
							}

							// The first ADTS frame sets up the decoder from its header and returns
							// false so the same frame is queued again into the reconfigured codec;
							// mStarted then stops this from repeating until flush.
							if (!mStarted)
							{

						int objectType;
						int freq_index;
						int chanCfg;
						int freq;

						s = (int) (reader.readByte() & 0xff);
						// Object type is the 2-bit profile plus one; e.g. third and fourth bytes
						// 0x50 0x80 give type 2, frequency index 4 (44100 Hz) and channel
						// configuration 2.
						objectType = ((s >> 6) & 0x3)+1;
						freq_index = (s>>2) & 0xf;

						chanCfg = (s & 0x1) << 2;
						chanCfg |= (((int) (reader.readByte() & 0xff) >> 6) & 0x3);

						switch (freq_index) {
							case 0x0:
								freq = 96000;
								break;
							case 0x1:
								freq = 88200;
								break;
							case 0x2:
								freq = 64000;
								break;
							case 0x3:
								freq = 48000;
								break;
							case 0x4:
								freq = 44100;
								break;
							case 0x5:
								freq = 32000;
								break;
							case 0x6:
								freq = 24000;
								break;
							case 0x7:
								freq = 22050;
								break;
							case 0x8:
								freq = 16000;
								break;
							case 0x9:
								freq = 12000;
								break;
							default:
								freq = 44100;
								break;
						}

						// decoder config, single byte must be recreated as MediaFormat cannot handle more
						ByteArrayOutputStream baos = new ByteArrayOutputStream(2);
						baos.write(((objectType & 0x1f) << 3) | (((freq_index >> 1) & 0x7)));

						if (objectType == 5)
						{
							// this is HE AAC, so write also samplerate
							int _freq = freq_index - 3;

							baos.write(((chanCfg & 0xf) << 3) |(((freq_index & 0x1) << 7)) |((_freq >> 1) & 0x7));

							baos.write(((_freq & 0x1) << 7) | 8);
							baos.write(0);
						}
						else
						{
							baos.write(((freq_index & 0x1) << 7) | (((chanCfg & 0xf) << 3)));
						}

						byte b_conf[] = baos.toByteArray();

						// re-set buffer format (will apply at next start)
						mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(b_conf));
							
						mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, freq);
						mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, chanCfg);

						if (sOldAPI)
						{
							// destroy and recreate the audio codec to apply the new format
							String name = mCodecName;
							mCodec.release();

							try {
								if (name != null)
								{
									mCodec = MediaCodec.createByCodecName(name);
								} else {
									mCodec = MediaCodec.createDecoderByType(mType);
								}
							}
							catch (Exception e) {
								Log.e(TAG, "error re-creating audio codec");
								return false;
							}
						}
						else
						{
							// From API 21 reset() returns the same decoder to the unconfigured
							// state, so it can be configured again without being released.
							mCodec.reset();
						}

						mCodec.configure(mFormat,
								null,
								mCrypto,
								0);

						// Left unstarted on purpose: the next call starts it with the new format,
						// and mOutputFormat is cleared so it is read again.
						mCodecStarted = false;
						mOutputFormat = null;

						mStarted = true;

							return false;
							}

							// The position returns to the start of the frame, and the whole frame,
							// header included, is copied below.
							cdata.reset();
							cdata.reset();

						}
						catch (Exception e) {
							cdata.reset();
						}
					}
				}
				else
				{
					// For Annex B H.264, when the profile is forced or parameter sets are missing,
					// the sample is scanned for an SPS; only start codes beginning with three zero
					// bytes are recognised.
					cdata.order(ByteOrder.BIG_ENDIAN);
					cdata.mark();

					// check if we have interesting PPS/SPS
					if (mForceHighProfile || !mSentPPS)
					{
						HSSLog.d(TAG, "H264: looking for SPS/PPS in frame");
						int nalType = 0;

						remove_previous_nal = false;

						while (cdata.remaining() > 0)
						{
							if (cdata.get() == 0x00 && cdata.get() == 0x00 && cdata.get() == 0x00)
							{
								// skip to the end of the start code
								while (cdata.get() != 0x01) {}

								nalType = cdata.get() & 0x1f;

								// The mark moves to the 4-byte start code before the current NAL,
								// so the copy below begins here; e.g. with no parameter sets yet,
								// a sample of delimiter, SPS and IDR is copied from the SPS on,
								// and one with delimiter, SEI and IDR only from the IDR.
								if (remove_previous_nal)
								{
									int real_pos = cdata.position();
									// -1 to go to next, -4 to go back 4 bytes
									cdata.position(real_pos - 5);
									cdata.mark();
									cdata.position(real_pos);

									remove_previous_nal = false;
								}

								// found an SPS
								if (nalType == 0x7)
								{
									HSSLog.d(TAG, "found SPS in stream");
									// sps_start points at the SPS header byte, just after its
									// start code.
									sps_start = cdata.position()-1;
									continue;
								}

								if (!mSentPPS && sps_start < 0)
								{
									remove_previous_nal = true;
								}
								
								if (sps_start >= 0)
								{
									HSSLog.d(TAG, "found SPS end");
									// Five bytes back from just after the next NAL header is its
									// start code, so the SPS bytes end before it.
									sps_end = cdata.position()-5;
									break;
								}
							}
						}
					}

					cdata.limit(cdata.capacity());
					// Back to the mark: either where the sample started or where the scan moved
					// it.
					cdata.reset();

					// The SPS is parsed and rewritten: profile raised to at least 100, colour and
					// chroma VUI fields dropped, buffering and reorder counts raised to the
					// reference frame count or set to the configured limit; a parse failure leaves
					// the SPS unchanged.
					if ((mForceHighProfile || mLimitRefFrameBuffering > 0) && sps_end > 0)
					{
						try {
							HSSLog.d(TAG, "H264: loading SPS for potential modification");
							new_sps = new SPS();

							// we have a valid SPS
							byte new_sps_tab[] = new byte[sps_end - sps_start];

							cdata.position(sps_start);
							cdata.get(new_sps_tab);
							cdata.reset();

							new_sps.load(new_sps_tab, 0, new_sps_tab.length);

							if (new_sps.profile_idc < 100)
							{
								new_sps.profile_idc = 100;
							}

							if (new_sps.vuiParams != null)
							{
								new_sps.vuiParams.video_signal_type_present_flag = false;
								new_sps.vuiParams.colour_description_present_flag = false;
								new_sps.vuiParams.chroma_loc_info_present_flag = false;

								if (new_sps.vuiParams.bitstreamRestriction != null)
								{
									if (new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering < new_sps.num_ref_frames)
									{
										new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = new_sps.num_ref_frames;
									}
									
									if (mLimitRefFrameBuffering > 0)
									{
										new_sps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = mLimitRefFrameBuffering;
									}
									
									if (new_sps.vuiParams.bitstreamRestriction.num_reorder_frames < new_sps.num_ref_frames)
									{
										new_sps.vuiParams.bitstreamRestriction.num_reorder_frames = new_sps.num_ref_frames;
									}
									
									if (mLimitRefFrameBuffering > 0)
									{
										new_sps.vuiParams.bitstreamRestriction.num_reorder_frames = mLimitRefFrameBuffering;
									}
								}
							}
						}
						catch (Exception e) {
							new_sps = null;
						}
					}
				}

				// Annex B and ADTS samples are queued with their own timestamps.
				mDtsOffset = 0;

				if (!mStarted)
				{
					mStarted = true;
				}

				// Copies the data up to and including the SPS start code, the rewritten SPS, then
				// everything from the following start code on.
				if (sps_end > 0 && new_sps != null)
				{
					// replace the SPS found in the frame by the modified one
					cdata.limit(sps_start);
					inputBuffer.put(cdata);
					inputBuffer.put(new_sps.write());
					cdata.limit(cdata.capacity());
					cdata.position(sps_end);
					inputBuffer.put(cdata);
				} else {
					inputBuffer.put(cdata);
				}
			}
			
			// Samples before the first decodable unit and dropped samples go to the empty-buffer
			// path below instead.
			if (mStarted && !dropped)
			{
				if (!mSentPPS)
				{
					mSentPPS = true;
				}

				try {
					if (mEncrypted && cryptoInfo != null)
					{
						// Without recorded subsamples, as on the Annex B and ADTS paths, the whole
						// copied length counts as one encrypted subsample.
						if (num_subsamples == 0)
						{
							num_subsamples = 1;

							clear.add(0);
							encrypted.add(cdata.position());
						}


						if (cryptoInfo != null)
						{
							// The caller's subsample arrays are replaced by the ones built while
							// copying; the key, IV and mode stay as given.
							cryptoInfo.numSubSamples = clear.size();

							cryptoInfo.numBytesOfClearData = new int[clear.size()];
							for (subsampleIndex=0; subsampleIndex<clear.size(); subsampleIndex++)
							{
								cryptoInfo.numBytesOfClearData[subsampleIndex] = clear.get(subsampleIndex);
							}

							cryptoInfo.numBytesOfEncryptedData = new int[clear.size()];
							for (subsampleIndex=0; subsampleIndex<clear.size(); subsampleIndex++)
							{
								cryptoInfo.numBytesOfEncryptedData[subsampleIndex] = encrypted.get(subsampleIndex);
							}
						}

						if (mIsBTV || mSynchronizeForSecureQueueBuffer)
						{
							synchronized(mSecureLock)
							{
								try {
									// For secure queueing the size comes from the subsample
									// counts, so they must add up to the bytes written.
									mCodec.queueSecureInputBuffer(	buf,
											0,
											cryptoInfo,
											pts - mDtsOffset,
											iflags);
								}
								catch (Exception e) {
									throw e;
								}
							}
						}
						else
						{
							try {
							mCodec.queueSecureInputBuffer(	buf,
									0,
									cryptoInfo,
									pts - mDtsOffset,
									iflags);
							}
							catch (Exception e) {
								throw e;
							}
						}
					} else {
						mCodec.queueInputBuffer(	buf,
								0,
								inputBuffer.position(),
								pts - mDtsOffset,
								iflags);

					}

					// Only non-empty inputs are counted, matching the decrement for each output in
					// dequeueBuffer.
					if (inputBuffer.position() > 0)
					{
						mEnqueued++;
					}
					
					return true;

				}
				catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "could not enqueue buffer (" + mType + "): " + e.getMessage());

					try {
						// The input buffer is returned empty so its index is not lost; crypto
						// errors are rethrown and other errors make the caller offer the packet
						// again.
						mCodec.queueInputBuffer(	buf,
								0,
								0,
								pts - mDtsOffset,
								0);
					}
					catch (Exception re) {
						
					}

					// if there is a crypto exception, pass it on
					if (e instanceof MediaCodec.CryptoException)
					{
						throw e;
					}
					return false;
				}
			}
			
			// The buffer is handed back empty with timestamp 0, or with the frame's own timestamp
			// when it was dropped.
			HSSLog.w(TAG, "ignoring frame, queuing empty buffer, dropped: " + dropped);
			
			try {
				mCodec.queueInputBuffer(	buf,
						0,
						0,
						(dropped ? pts - mDtsOffset : 0),
						0);
			}
			catch (Exception e) {
				e.printStackTrace();
				
				HSSLog.e(TAG, "Exception when queuing empty buffer");
			}

			if (dropped)
			{
				mDrop[0] = 1;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Takes at most one decoded buffer per call, looping only over format and buffer-set changes;
	 * outputs are queued in mOutputs and not released here, which is the caller's job via
	 * releaseBuffer.
	 */
	private void dequeueBuffer(int timeoutUs) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		if (!mCodecStarted)
		{
			return;
		}

		boolean recheckStatus = true;

		while (recheckStatus) {
			recheckStatus = false;

			int res = 0;
			try {
				 res = mCodec.dequeueOutputBuffer(info, timeoutUs);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				Log.e(TAG, "Illegal state exception when calling dequeue output (will restart codec=" + mType + "/" +mCodecName + "), enqueued=" + mEnqueued);
				// An illegal-state decoder is replaced and nothing is collected this time.
				recreateCodec();
				return;
			}

			if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				mOutputFormat = mCodec.getOutputFormat();
				if (mOutputFormat.containsKey("crop-left"))
				{
					mCropLeft = mOutputFormat.getInteger("crop-left");
				}
				if (mOutputFormat.containsKey("crop-top"))
				{
					mCropTop = mOutputFormat.getInteger("crop-top");
				}
				if (mOutputFormat.containsKey("crop-right"))
				{
					mCropRight = mOutputFormat.getInteger("crop-right");
				}
				if (mOutputFormat.containsKey("crop-bottom"))
				{
					mCropBottom = mOutputFormat.getInteger("crop-bottom");
				}
				recheckStatus = true;
			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			{
				mOutputFormatChanged = true;
				
				// Old-API pending entries hold references into the previous buffer array, so they
				// are dropped and the array is fetched again.
				if (sOldAPI)
				{
					if (mOutputs.size() > 0)
					{
						mOutputs.clear();
					}
					
					mOutputBuffers = mCodec.getOutputBuffers();
				}
				recheckStatus = true;
			}
			else if (res >= 0)
			{
				// there is already an output buffers
				if (sOldAPI)
				{
					if (mOutputBuffers == null)
					{
						mOutputBuffers = mCodec.getOutputBuffers();
					}
				}
				mGotOneFrame = true;

				ByteBuffer buffer = null;

				// The output format is read lazily; if it cannot be read, this output is released
				// unrendered and skipped.
				if (mOutputFormat == null)
				{
					try {
						mOutputFormat = mCodec.getOutputFormat();
						
						if (mOutputFormat.containsKey("crop-left"))
						{
							mCropLeft = mOutputFormat.getInteger("crop-left");
						}
						if (mOutputFormat.containsKey("crop-top"))
						{
							mCropTop = mOutputFormat.getInteger("crop-top");
						}
						if (mOutputFormat.containsKey("crop-right"))
						{
							mCropRight = mOutputFormat.getInteger("crop-right");
						}
						if (mOutputFormat.containsKey("crop-bottom"))
						{
							mCropBottom = mOutputFormat.getInteger("crop-bottom");
						}
					}
					catch (Exception e) {
						Log.e(TAG, "could not get output format for type " + mType);
						mEnqueued--;
						mLastOutput = System.currentTimeMillis();
						
						mCodec.releaseOutputBuffer(res, false);
						return;
					}
				}

				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
				{
					Log.e(TAG, "end of stream received");
					mEndOfStreamReceived = true;
					// While draining for recreation the end-of-stream buffer is released at once
					// and not delivered.
					if (mRecreateCodec) {
						mEnqueued--;
						mLastOutput = System.currentTimeMillis();
						
						releaseBuffer(res, false, 0);
						return;
					}
				}
				
				if (sOldAPI)
				{
					buffer = mOutputBuffers[res];
				}
				else
				{
					buffer = mCodec.getOutputBuffer(res);
				}

				Long timestamp = null;
				
				// The DTS offset is added back, e.g. an IDR with DTS 10000000 and PTS 10040000 is
				// queued at 40000 and comes out as 10040000.
				timestamp = info.presentationTimeUs + (mDtsOffset != -1 ? mDtsOffset : 0);

				if (timestamp != null)
				{
					mLastPts = timestamp;
					mGotPic = true;
				}
				
				Object out[] = new Object[10];
				out[0] = buffer;
				out[1] = info.offset;
				out[2] = info.size;
				out[3] = timestamp;
				out[4] = info.flags;
				// Width and height come from the crop edges when nonzero, e.g. crop-right 1919
				// gives 1920, otherwise from the "width" and "height" keys; audio entries carry
				// null.
				out[5] = (mIsVideo ? (mCropRight != 0 ? mCropRight+1 : mOutputFormat.getInteger("width")) : null);
				out[6] = (mIsVideo ? (mCropBottom != 0 ? mCropBottom+1 : mOutputFormat.getInteger("height")) : null);
				out[7] = this;
				out[8] = res;
				out[9] = mOutputFormat;
				
				mOutputs.add(out);
				mEnqueued--;
				mLastOutput = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Flush releases outstanding outputs first, then the decoder is stopped, released and created
	 * anew with per-stream state reset; returns 0 on success and -1 when creation fails, leaving
	 * mCodec null.
	 */
	private int recreateCodec() {
		
		try {
			flush();
		}
		catch (Exception e) {
			Log.e(TAG, "recreate: flush failed");
		}
		
		try {
			mCodec.stop();
		} catch (Exception es) {
			Log.e(TAG, "recreate: could not stop codec");
		}
		try {
			mCodec.release();
		} catch (Exception es) {
			Log.e(TAG, "recreate: could not release codec");
		}
		
		mOutputed.clear();

		mCodec = null;
		mCodecStarted = false;
		mDtsOffset = -1;
		mLastPts = -1;
		mSentPPS = false;
		mGotOneFrame = false;
		
		try {
			createCodec();
		}
		catch (Exception ect) {
			Log.e(TAG, "could not recreate codec");
			
			ect.printStackTrace();
			
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Returns 0 when the packet was taken, -103 when it was not and must be offered again, -104 on
	 * a dropped frame or unexpected error and -105 on a crypto error; when an output is ready it
	 * is copied into out, which must hold 10 entries.
	 */
	public int decodeFrame (ByteBuffer data, MediaCodec.CryptoInfo cryptoInfo, long dts, long pts, long timeout, int flags, int offset, Object out[]) {
		boolean queued = true;
		int res = 0;

		if (data != null)
		{
			// null this buffer as we won't use it like that until timeouts are fixed
			data.clear();

			// an output was received recently, keep waiting for the remaining ones
			boolean waitForOutput = !(mEndOfStreamReceived && mOutputed.size() <= 0) && System.currentTimeMillis() - mLastOutput < 200;

			// Recreation runs over several calls, each returning -103: drain outputs, send end of
			// stream once, hand out collected frames, wait while outputs keep coming, then
			// recreate.
			if (mRecreateCodec && waitForOutput && !mEndOfStreamReceived)
			{
				dequeueBuffer((int) timeout);
			}
			
			if (mRecreateCodec && !mEndOfStreamSignaled) {
				try {
					if (enqueueInputBuffer( null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop ))
					{
						mEndOfStreamSignaled = true;
					}
				}
				catch (Exception ex) {}
			}
			
			// deliver one frame if we have it
			if (mRecreateCodec && mOutputs.size() > 0)
			{
				Object o[] = mOutputs.remove(0);
				
				for (int io=0; io<o.length; io++)
				{
					out[io] = o[io];
				}
				
				mOutputed.put((Integer) o[8], true);
				
				mLastOutput = System.currentTimeMillis();
				
				return -103;
			}
			
			if (mRecreateCodec && waitForOutput)
			{
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				return -103;
			}
			
			// time to recreate
			if (mRecreateCodec)
			{
				mRecreateCodec = false;

				recreateCodec();
				
				return -103;
			}
			
			// Out-of-order DTS is only logged; the packet is still queued.
			if (mLastDts > 0 && dts < mLastDts)
			{
				Log.e(TAG, "invalid dts order for " + mType + ": " + dts + " < " + mLastDts);
			}

			mDrop[0] = 0;

			try {
				queued = enqueueInputBuffer(data, cryptoInfo, dts, pts, timeout, flags, 0, mDrop);

				if (!queued)
				{
					// With nothing in flight there is no output to collect, so the call waits 5 ms
					// and asks for the packet again.
					if (this.mEnqueued <= 0)
					{
						try {
							Thread.sleep(5);
						}
						catch (Exception et) {}
						return -103;
					}
					res = -103;
				}
			}
			catch (MediaCodec.CryptoException cce) {
				Log.e(TAG, "CryptoException: " + cce.getMessage());
				return -105;
			}
			catch (Exception e) {
				Log.e(TAG, "exception in enqueueInputBuffer: should not happend, please check, type " + mType);
				e.printStackTrace();
				return -104;
			}

			if (res == 0 && !mIsVideo)
			{
				dequeueBuffer((int) timeout * 2);
				
				// An audio decoder with more than 3 pending inputs and no buffers-changed signal
				// yet is recreated.
				if (!mOutputFormatChanged && (mEnqueued > 3)) {
					recreateCodec();
					return -103;
				}
			}
			else if (mIsVideo && res == -103)
			{
				// Video outputs are collected here only when the packet could not be queued.
				dequeueBuffer((int) timeout * 2);
			}
			
			mLastDts = dts;
		}
		else
		{
			// End-of-stream path: the flag is queued once, then up to 100 dequeues of 1 ms run
			// until an output appears or nothing is left pending.
			if (!mEndOfStreamSignaled)
			{
				try {
					if (enqueueInputBuffer( data, cryptoInfo, dts, pts, timeout, flags, 0, mDrop ))
					{
						mEndOfStreamSignaled = true;
					}
				}
				catch (MediaCodec.CryptoException cce) {
					return -105;
				}
				catch (Exception e) {
					return -103;
				}
			}

			int count = 0;
			
			while (mOutputs.size() == 0 && mEnqueued > 0 && count++ < 100)
			{
				// we should not loop many times here
				dequeueBuffer(1000);
			}
		}

		// report a dropped frame
		if (res == 0 && mDrop[0] > 0)
		{
			res = -104;
		}
		
			// At most one output is handed over per call, and its index is tracked in mOutputed
			// until releaseBuffer.
			if (mOutputs.size() > 0)
			{
				Object o[] = mOutputs.remove(0);
				
				for (int i=0; i<o.length; i++)
				{
					out[i] = o[i];
				}
				
				mOutputed.put((Integer) o[8], true);
			}

		return res;
	}

	
	/**
	 * Returns an output index to the decoder, rendering it to the surface when render is true,
	 * forgets the index and wakes threads waiting on this instance; errors are swallowed.
	 */
	public void releaseBuffer(int res, boolean render, long timestampNs) {
		try {
			if (mCodec != null)
			{
				mCodec.releaseOutputBuffer(res, render);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (mOutputed != null)
			{
				mOutputed.remove(res);
			}
		}
		catch (Exception e) {}
		
		try {
			synchronized (this)
			{
				notify();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Does nothing on an unstarted codec; otherwise resets the stream state so the next IDR
	 * re-sends parameter sets and sets a new DTS offset, and releases every output still held
	 * before flushing the decoder.
	 */
	public void flush() {

		if (!mCodecStarted )
		{
			return;
		}

		try {
			mEndOfStreamSignaled = false;
			mEndOfStreamReceived = false;

			mStarted = false;
			mLastDts = 0;
			mMaxInputSize = -1;
			mEnqueued = 0;
			mDtsOffset = -1;
			mLastPts = -1;
			mSentPPS = false;

			// The keys are copied first because releaseBuffer removes entries from mOutputed while
			// it is being walked.
			ArrayList<Integer> old = new ArrayList<Integer>(mOutputed.keySet());

			// reset codec immediately
			for (Integer k : old)
			{
				try {
					releaseBuffer(k, false, 0);
				} catch (Exception e) {}
			}

			while (mOutputs.size() > 0)
			{
				Object o[] = mOutputs.remove(0);
				if (o[8] != null)
				{
					try {
						releaseBuffer((Integer) o[8], false, 0);
					} catch (Exception e){}
				}

			}

			mOutputed.clear();
			mOutputs.clear();

			mCodec.flush();
		}
		catch (Exception e) {
			Log.e(TAG, "exception when flushing codec " + mType);
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void close() {
		HSSLog.d(TAG, "close called");
		
		synchronized (HardwareCodec.sCodecsLock)
		{
			try {
				if (!mIsVideo)
				{
					sAudioCreated = 0;
				}

				try {
					// audio codecs, video codecs not started and video codecs without output format are released
					if (!mIsVideo)
					{
						HSSLog.d(TAG, "close audio codec");

						try {
							mCodec.flush();
						} catch (Exception e) {}

						mCodec.release();
						mCodec = null;
					} else if (!mCodecStarted)  {
						HSSLog.d(TAG, "close video codec, not started yet");

						try  {
							mCodec.flush();
						}
						catch (Exception e) {}

						mCodec.release();
						mCodec = null;
					}
					else if (mOutputFormat == null)
					{
						try {
							mCodec.flush();
						} catch (Exception e) {

						}

						mCodec.release();
						mCodec = null;
						HSSLog.d(TAG, "close: release video codec without output format");
					}
				} catch (Exception e) {
					e.printStackTrace();
					HSSLog.e(TAG, "exception when calling close for type " + mType);
					// After an exception here the reference is dropped, so nothing is parked for
					// this type.
					mCodec = null;
				}
	            
				// release the codec kept by a previous instance
				MediaCodec currentCodec = HardwareCodec.sMediaCodecPerType.remove(mType);
				
				HardwareCodec.sDtsOffsetPerType.remove(mType);
				HardwareCodec.sEnqueuedPerType.remove(mType);
				HardwareCodec.sOuputsPerType.remove(mType);
				HardwareCodec.sLastDtsPerType.remove(mType);
	            
					if (currentCodec != null)
					{
						HSSLog.d(TAG, "close: release old codec for type " + mType);
						currentCodec.release();
					}
	            
				
				if (mCodec != null)
				{
					HSSLog.d(TAG, "close: keep codec for type " + mType);
	             
					HardwareCodec.sMediaCodecPerType.put(mType, mCodec);
					HardwareCodec.sDtsOffsetPerType.put(mType, mDtsOffset);
					HardwareCodec.sEnqueuedPerType.put(mType, mEnqueued);
					HardwareCodec.sLastDtsPerType.put(mType, mLastDts);
					HardwareCodec.sOuputsPerType.put(mType, mOutputed);

					if (mSurface != null)
					{
						HSSLog.d(TAG, "close: keep weak reference to surface");

						// Only a weak reference is kept, so a collected surface also makes the
						// next constructor release the parked codecs.
						HardwareCodec.sCurrentSurface = new java.lang.ref.WeakReference<Surface>(mSurface);
					}
				}
			}
			catch (Exception e) {
				HSSLog.e(TAG, "close: exception occurred: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static, so the serialisation applies across all instances in the process.
	 */
	private static final Object  mSecureLock = new Object();

	/**
	 * Maps a level constant to its largest frame in luma samples (macroblocks times 256); unlisted
	 * levels return -1.
	 */
	private static int avcLevelToMaxFrameSize(int level) {
		switch (level) {
			case 1:
				return 99 * 16 * 16;
			case 2:
				return 99 * 16 * 16;
			case 8:
				return 396 * 16 * 16;
			case 16:
				return 396 * 16 * 16;
			case 32:
				return 396 * 16 * 16;
			case 64:
				return 792 * 16 * 16;
			case 128:
				return 1620 * 16 * 16;
			case 256:
				return 1620 * 16 * 16;
			case 512:
				return 3600 * 16 * 16;
			case 1024:
				return 5120 * 16 * 16;
			case 2048:
				return 8192 * 16 * 16;
			case 4096:
				return 8192 * 16 * 16;
			case 8192:
				return 8704 * 16 * 16;
			case 16384:
				return 22080 * 16 * 16;
			case 32768:
				return 36864 * 16 * 16;
			default:
				return -1;
		}
	}

	private static native void lock_mutex();
	private static native void unlock_mutex();

	private static long sAudioCreated = 0;
	private static long sVideoCreated = 0;

	/**
	 * Decoder names skipped by both codec searches.
	 */
	private static ArrayList<String> mBlacklisted = new ArrayList<String>();

	/**
	 * Stream size; 0 means unknown, and SPS parsing in extractH264Info may fill it.
	 */
	private int mHeight;

	private int mWidth;
	
}
