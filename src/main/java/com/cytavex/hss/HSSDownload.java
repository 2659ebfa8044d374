package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Represents a content to be downloaded
 */
public class HSSDownload implements Serializable
{
	
	
	/**
	 * Success play code
	 */
	public static final int PLAY_CODE_SUCCESS = 0;
	/**
	 * Unknown device play code
	 */
	public static final int PLAY_CODE_ERROR_UNKNOWN_DEVICE = 8;
	/**
	 * For live only, device is not allowed because of role
	 */
	public static final int PLAY_CODE_ERROR_LIVE_DEVICE_NOT_ALLOWED = 101;
	/**
	 * For live only, country is not allowed perimeter
	 */
	public static final int PLAY_CODE_ERROR_LIVE_COUNTRY_NOT_ALLOWED = 102;
	/**
	 * For live only, parental control is not allowed because of parental level
	 */
	public static final int PLAY_CODE_ERROR_LIVE_PARENTAL_NOT_ALLOWED = 103;
	/**
	 * Redline only : Device is linked to an account with the "limit streaming" option but does not have access to the service
	 */
	public static final int PLAY_CODE_ERROR_REDLINE_DEVICE_NEED_RIGHT_ACCESS_SERVICE = 110;

	/**
	 * Redline only : Device is linked to an account with the "limit streaming" option but does not have a quota for this content and is blocked
	 */
	public static final int PLAY_CODE_ERROR_REDLINE_DEVICE_NEED_RIGHT_LIVE_STREAM = 111;
	
	
	
	/**
	 * Default video quality for the download
	 */
	public static final int HSSDOWNLOAD_QUALITY_DEFAULT = 0;
	/**
	 * Low video quality for the download
	 */
	public static final int HSSDOWNLOAD_QUALITY_LOW = 1;
	/**
	 * Medium video quality for the download
	 */
	public static final int HSSDOWNLOAD_QUALITY_MEDIUM = 2;
	/**
	 * High video quality for the download
	 */
	public static final int HSSDOWNLOAD_QUALITY_HIGH = 3;
	
	
	/**
	 * HSSDownload is not fragmented
	 */
	public static final int FRAGMENTATION_TYPE_NONE = 0;
	/**
	 * HSSDownload is fragmented and is hls
	 */
	public static final int FRAGMENTATION_TYPE_HLS = 1;
	/**
	 * HSSDownload is fragmented and is ssm
	 */
	public static final int FRAGMENTATION_TYPE_SSM = 2;
	/**
	 * HSSDownload is fragmented and is manually assembled
	 */
	public static final int FRAGMENTATION_TYPE_MANUAL = 3;
	/**
	 * HSSDownload is fragmented using DASH fragmentation / segmentation
	 */
	public static final int FRAGMENTATION_TYPE_DASH = 4;
	
	/**
	 * Download has no protection (not encrypted)
	 */
	public static final int PROTECTION_NONE = 1;
	public static final int PROTECTION_PR = 2;
	/**
	 * Download is protected/encrypted with AES128
	 */
	public static final int PROTECTION_AES = 3;
	/**
	 * Download is protected/encrypted with Marlin (DRM)
	 */
	public static final int PROTECTION_MARLIN = 4;
	/**
	 * Download is protected/encrypted with Widevine (DRM)
	 */
	public static final int PROTECTION_WIDEVINE = 5;
	
	
	/**
	 * Bit values for the transient currentFlags mask, marking which step is in progress right now.
	 * Values can be combined, and hasCurrent is true if any given bit is set.
	 */
	static final long HSSDOWNLOAD_CURRENT_INIT = 0x01;
	static final long HSSDOWNLOAD_CURRENT_SLICE = 0x02;
	static final long HSSDOWNLOAD_CURRENT_MAIN = 0x04;
	static final long HSSDOWNLOAD_CURRENT_PROTECTION_CHECK = 0x08;
	/**
	 * Shares the 0x40 bit with HSSDOWNLOAD_CURRENT_EXTRA_FILE, so hasCurrent cannot tell the two
	 * steps apart and clearing one also clears the other.
	 */
	static final long HSSDOWNLOAD_CURRENT_PROTECTION = 0x40;
	static final long HSSDOWNLOAD_CURRENT_FRAGMENT_LIST = 0x10;
	static final long HSSDOWNLOAD_CURRENT_FRAGMENTS = 0x20;
	static final long HSSDOWNLOAD_CURRENT_EXTRA_FILE = 0x40;
	
	
	/**
	 * Single-bit failure markers. The per-step retry counts use the FAILED_ shifts below instead.
	 */
	static final long HSSDOWNLOAD_FAILED_SLICE = 0x01;
	static final long HSSDOWNLOAD_FAILED_MAIN = 0x02;
	
	

	/**
	 * Bit values for mPropertyFlags. Each must stay a distinct single bit because hasProperty
	 * tests any overlap with a plain AND.
	 */
	static final long HSSDOWNLOAD_FLAG_INIT_DONE = 0x01;
	static final long HSSDOWNLOAD_FLAG_SLICED = 0x02;
	static final long HSSDOWNLOAD_FLAG_SLICE_DONE = 0x04;
	static final long HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED = 0x20;
	static final long HSSDOWNLOAD_FLAG_SLICE_URL_CONSUMMED = 0x08;
	static final long HSSDOWNLOAD_FLAG_MAIN_REQUIRED = 0x10;
	static final long HSSDOWNLOAD_FLAG_MAIN_DONE = 0x40;
	static final long HSSDOWNLOAD_FLAG_PROTECTED = 0x0800;
	static final long HSSDOWNLOAD_FLAG_PROTECTION_CHECKED = 0x0400;
	static final long HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED = 0x1000;
	static final long HSSDOWNLOAD_FLAG_PROTECTION_DONE = 0x2000;
	static final long HSSDOWNLOAD_FLAG_EXTRA_FILE_DONE = 0x4000;
	static final long HSSDOWNLOAD_FLAG_FRAGMENTED = 0x80;
	static final long HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED = 0x0100;
	static final long HSSDOWNLOAD_FLAG_FRAGMENTS_DOWNLOADED = 0x0200;
	

	
	// bit shifts of the 4-bit failure counters
	static final long FAILED_SLICE = 0;
	static final long FAILED_MAIN = 4;
	static final long FAILED_LICENSE = 8;
	static final long FAILED_PLAY = 12;
	static final long FAILED_FRAG_LIST = 16;
    static final long FAILED_SEGMENT = 20;
    static final long FAILED_EXTRA_FILE = 24;

	/**
	 * Changing this value or the types of non-transient fields breaks deserialization of downloads
	 * saved earlier.
	 */
	private static final long serialVersionUID = 9116411756489592082L;
	private long mId = -1;
	private HSSDownloadStatus mStatus = HSSDownloadStatus.STATUS_PREPARING;
	private HSSDownloadError mDownloadError = null;
	private HSSDownloadState mState = HSSDownloadState.WAITING;
	private String mMainUrl = null, mSliceUrl = null, mLicenseUrl = null, mLicenseCustomData = null, mWidevineCustomData = null, mToken = null, mTokenMode = null;
    private String mCID = null;
    private String mFID = null;
	/**
	 * Persistent bitmask of HSSDOWNLOAD_FLAG_ values. setProperty and clearProperty save all
	 * downloads immediately, so each milestone survives a restart.
	 */
	private long mPropertyFlags = 0; 
	/**
	 * The step flags, failure counters and runtime scheduling state are transient: after
	 * deserialization they all restart at 0/false/null, so every running step and retry count is
	 * reset on reload. Only mPropertyFlags persists completed milestones.
	 */
	private transient long currentFlags = 0;
	private transient long failedBits = 0;
	transient int mCurrentKey = 0;
	/**
	 * -1000 is the initial value until setRemainingTime is first called.
	 */
	transient long mRemainingTime = -1000;
	private long mSize = 0;
    private long mDownloaded = 0;
    private int mProtectionType = PROTECTION_NONE;
    private HSSDownloadRights mRights = null;
    private String mExtra1 = null, mExtra2 = null, mExtra3 = null;
    private Serializable mSerializableExtra = null;
    private int mNetworkConstraints = 0;
	private long mAddedDate = System.currentTimeMillis();
	transient long mLastETAUpdate = System.currentTimeMillis();
	private int mFragmentationType = FRAGMENTATION_TYPE_NONE;
	private double mPercentComplete = 0;
	private transient List<byte[]> drmHeaders = null;
	private transient List<HSSDownloadPlaylist> playlists = null;
	/**
	 * Long.MAX_VALUE means no bitrate cap until setMaxVideoBitrate is called.
	 */
	private long mMaxVideoBitrate = Long.MAX_VALUE;
	private int mForcedVideoLevel = 0;
	private transient int curSegment = -1, curPlaylist = -1, maxSegmentsPerPlaylist = 1;
	transient int curProtectionIndex = 0;
	private int mTotalSegments = 0;
	private int mDownloadedSegments = 0;
	transient boolean launchingStep = false, launchingPendingSegment = false, launchSegmentScheduled = false;
	transient long lastProgressUpdate = 0l;
	private byte[] keyData = null;
	private boolean mRetrieveLicenseLater = false;
	private String mPlayreadyLicenseUrl = null, mPlayreadyCustomData = null;
	private String mWidevineLicenseUrl = null;
	private String mMarlinToken = null;
	private int mPriority = 0;
	private String mUserAgent = null;
	private HashMap<String, String> mCustomHeaders = null;
	private int mQualityPreset = HSSDOWNLOAD_QUALITY_DEFAULT;
	/**
	 * The HD limits and permissions are captured from HSSAgent when the object is created and
	 * persisted with it, so later agent changes do not affect existing downloads.
	 */
	private long mHDBitrateLimit = HSSAgent.get_hd_root_max_bitrate();
	private long mHDPixelsLimit = HSSAgent.get_hd_root_max_pixels();
	private boolean mHDRootAllowed = HSSAgent.is_hd_root_allowed();
	private boolean mHDSWDRMAllowed = HSSAgent.is_hd_sw_drm_allowed();
	transient int running_requests = 0;
	transient int launch_segment_start_index = 0;
	transient HSSDownloadError previousDrmError = null;
	private boolean mSizeFromPlaylist = false;
	/**
	 * Ordered list of DRM types this content can use. When it is non-empty it overrides
	 * mProtectionType for index lookups, and sortProtectionTypes can reorder it.
	 */
	private ArrayList<Integer> mProtectionTypes = new ArrayList<Integer>();

	private String mDownloadFolder = null;
	@Deprecated
	private String mMainPath = null;
	@Deprecated
	private String mExternalId = "";
	@Deprecated
	private String mExternalObjectId = "";
	/**
	 * Starts as an empty string, not null, so callers cannot use a null check alone to detect that
	 * no extra file is set.
	 */
	private String mExtraFileUrl = "";
	private boolean mOptionalExtraFile;
	int mDownloadedTracks = 0;
	double mSegmentMaxDuration = 0;
	transient BooleanRunnable licenseCompletionHandler = null;

	String getDownloadFolder() {
		return mDownloadFolder;
	}

	/**
	 * Stored as given, with no check.
	 */
	void setDownloadFolder(String folder) {
		mDownloadFolder = folder;
	}
	
	/**
	 * Get the content ID for this download
	 * @return the id of the download
	 */
	public long getId()
	{
		return mId;
	}

	/* package */ void setId(long id) {
		mId = id;
	}


	/**
	 * Get external id (without object external id)
	 * @return external id
	 */
	public String getExternalId() {
		return mExternalId;
	}

	/**
	 * Joins the two ids with '_' and then also turns every ':' into '_', for example "a:b" and "c"
	 * give "a_b_c". Different id pairs can therefore map to the same name.
	 */
	String getBigFileName() {
		return (mExternalId + "_" + mExternalObjectId).replace(':', '_');
	}
	boolean hasCurrent(long flag) {
		return ((flag & currentFlags) != 0);
	}
	
	void setCurrent(long flag) {
		currentFlags |= flag;
	}
	
	void clearCurrent(long flag) {
		currentFlags &= ~flag;
	}
	
	/**
	 * Also drops the launching flags so that a new step or pending segment can be launched after
	 * the reset.
	 */
	void clearCurrents() {
		currentFlags = 0;
		launchingStep = false;
		launchingPendingSegment = false;
	}
	
	boolean hasProperty(long flag) {
		return ((flag & mPropertyFlags) != 0);
	}
	
	/**
	 * Every change persists the whole download list, which can be costly if many flags are set in
	 * a row.
	 */
	void setProperty(long flag) {
		mPropertyFlags |= flag;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	void clearProperty(long flag) {
		mPropertyFlags &= ~flag;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	int failedCount(long shift) {
		return (int)((failedBits>>(int)shift)&0xf);
	}
	
	void clearFail(long shift) {
		// The mask 0xf is an int shifted by an int, so a shift of 28 or more would overflow into
		// the sign bit before widening to long. All FAILED_ shifts stay at or below 24, so each
		// 4-bit field fits in the low 32 bits.
		failedBits = failedBits & ~(0xf<<((int)shift));
	}

	void clearFails() {
		failedBits = 0;
	}
	
	/**
	 * Increments the 4-bit counter at the given shift. There is no saturation: a 16th failure
	 * gives 16, whose low nibble is 0, and its fifth bit spills into the next counter's field.
	 * Callers are expected to stop retrying well before 15.
	 */
	void addFail(long shift) {
		int cnt = failedCount(shift);
		cnt++;
		clearFail(shift);
		// cnt is an int shifted by a long, which Java narrows to an int shift. Values up to 15 at
		// shift 24 still fit in an int, so the result widens into failedBits without loss.
		failedBits |= (cnt << shift);
	}

	/**
	 * Any type other than NONE also sets the persistent FRAGMENTED property. Setting NONE
	 * afterwards changes the type but leaves the property set.
	 */
	void setFragmentationType(int type) {
		mFragmentationType = type;
		if (type != FRAGMENTATION_TYPE_NONE) {
			setProperty(HSSDOWNLOAD_FLAG_FRAGMENTED);
		}
	}
	/**
	 * Returns the current existing or expected fragmentation type
	 * @return the protocol as one of the FRAGMENTATION_TYPE_ values
	 */
	public int getFragmentationType() {
		return mFragmentationType;
	}

	/**
	 * get external asset
	 * @return external object id
	 */
	public String getExternalObjectId() {
		return mExternalObjectId;
	}

	/* package */ void setExternalId(String id) {
		mExternalId = id;
	}

	/* package */ void setExternalObjectId(String id) {
		mExternalObjectId = id;
	}
	
	
	/**
	 * Returns the current existing or expected current status
	 * @return the status
	 */
	public HSSDownloadStatus getStatus() {
		return mStatus;
	}

	/**
	 * Returns the current state of the download
	 * @return the state
	 */
	public HSSDownloadState getState() {
		return mState;
	}
	/**
	 * Returns the current error
	 * @return the error
	 */
	public HSSDownloadError getError() {
		return mDownloadError;
	}
	
	
	/**
	 * Set the current content status
	 * @param status the status
	 */
	void setStatus(HSSDownloadStatus status) {
		mStatus = status;
	}
	
	/**
	 * Set the current content state
	 * @param state the state
	 */
	void setState(HSSDownloadState state) {
		mState = state;
	}
	
	/**
	 * Set the current content error
	 * @param error the error to set
	 */
	void setError(HSSDownloadError error) {
		mDownloadError = error;
	}
	
	/**
	 * Get the current downloaded length in bytes
	 * @return the current downloaded length
	 */
	public long getBytesDownloaded() {
		return mDownloaded;
	}

	/**
	 * Set the current downloaded length in bytes
	 * @param length the amount of downloaded data
	 */
	void setDownloaded(long length) {
		mDownloaded = length;
	}

	List<byte[]> getDRMHeaders() {
		return drmHeaders;
	}


	/**
	 * contains() relies on array identity, so two arrays with identical bytes are both kept. Only
	 * the same array instance is deduplicated.
	 */
	void addDRMHeader(byte[] header) {
		if (drmHeaders == null) {
			drmHeaders = new ArrayList<byte[]>();
		}
		if (!drmHeaders.contains(header)) {
			drmHeaders.add(header);
		}
	}

	void setDRMHeaders(List<byte[]> headers) {
		drmHeaders = headers;
	}

	List<HSSDownloadPlaylist> getPlaylists() {
		return playlists;
	}
	void setPlaylists(List<HSSDownloadPlaylist> list) {
		playlists = list;
	}

	/**
	 * Deduplication depends on HSSDownloadPlaylist.equals. The list is transient and is lost on
	 * reload.
	 */
	public void addPlaylist(HSSDownloadPlaylist toAdd) {
		if (playlists == null) {
			playlists = new ArrayList<HSSDownloadPlaylist>();
		}
		if (!playlists.contains(toAdd)) {
			playlists.add(toAdd);
			
		}
	}
	
	@Deprecated
	String getMainPath() {
		return mMainPath;
	}
	
	@Deprecated
	synchronized void setMainPath(String mainPath) {
		mMainPath = mainPath;
	}

	String getMainUrl() {
		return mMainUrl;
	}

	/**
	 * Unlike setStreamUrl, this package setter does not save the download list.
	 */
	void setMainUrl(String mainUrl) {
		HSSLog.d("HSSDownload", "download " + mId + " has a new stream url: " + mainUrl);
		mMainUrl = mainUrl;
	}
	
	/**
	 * Set a new stream url for this download
	 * @param streamingUrl the new stream url
	 */
	public void setStreamUrl(String streamingUrl) {
		mMainUrl = streamingUrl;
		HSSLog.d("HSSDownload", "download " + mId + " has a new stream url: " + mMainUrl);
		HSSDownloadManager.getInstance().saveDownloads();
	}


	/**
	 * Set a new url for an optional extra file download
	 * @param streamingUrl the new extra url
	 */
	public void setExtraFileUrl(String streamingUrl) {
		mExtraFileUrl = streamingUrl;
		HSSLog.d("HSSDownload", "download " + mId + " has a new extra file url: " + mExtraFileUrl);
		HSSDownloadManager.getInstance().saveDownloads();
	}

	/**
	 * Check whether the extra file is optional or not
	 * @return true if the extra file is optional
	 */
	public boolean isOptionalExtraFile() {
		return mOptionalExtraFile;
	}

	/**
	 * set whether extra file is optional or not
	 * @param optional true if the extra file is optional
	 */
	public void setOptionalExtraFile(boolean optional) {
		mOptionalExtraFile = optional;
	}

	/**
	 * Get the stream url for this download
	 * @return the stream url
	 */
	public String getStreamUrl() {
		return mMainUrl;
	}

	/**
	 * Check if download is allowed to run with hd profiles
	 * @return true if hd allowed
	 */
	public boolean isHDRootAllowed() {
		return mHDRootAllowed;
	}

	/**
	 * Check if download is allowed to run with SW drm profiles
	 * @return true if SW hd allowed
	 */
	public boolean isHDSWDRMAllowed() {
		return mHDSWDRMAllowed;
	}


	/**
	 * sets if download is allowed to run with hd profiles
	 * @param allowed true to allow hd profiles
	 */
	public void setHDRootAllowed(boolean allowed) {
		mHDRootAllowed = allowed;
	}

	/**
	 * set if download is allowed to run with SW drm profiles
	 * @param allowed true to allow SW drm profiles
	 */
	public void setHDSWDRMAllowed(boolean allowed) {
		mHDSWDRMAllowed = allowed;
	}

	/**
	 * allow HD bitrate limitation for HD allowed.<br/>
	 * bitrate is the max authorized bandwidth
	 * @param max_bitrate value in bit/sec
	 */
	public void setHDBitrateLimit(long max_bitrate) {
		mHDBitrateLimit = max_bitrate;
	}

	/**
	 * allow HD bitrate limitation for HD allowed<br/>
	 * returns max authorized bandwidth in bit/sec
	 */
	public long getHDBitrateLimit() {
		return mHDBitrateLimit;
	}

	/**
	 * allow HD pixels limitation for HD allowed<br/>
	 * Pixels is the max authorized number of pixels in video resolution
	 * @param max_pixels max number of pixels
	 */
	public void setHDPixelsLimit(long max_pixels) {
		mHDPixelsLimit = max_pixels;
	}

	/**
	 * allow HD pixels limitation for HD allowed<br/>
	 * returns max authorized number of pixels in video resolution
	 */
	public long getHDPixelsLimit() {
		return mHDPixelsLimit;
	}

		
	/**
	 * Get current video quality level
	 */
	public int getQualityPreset() {
		return mQualityPreset;
	}
		
	/**
	 * Change video quality preset (default, high, medium, low playback)
	 * @param newQuality
	 */
	public void setQualityPreset(int newQuality) {
		mQualityPreset = newQuality;
	}
	
	
	/**
	 * Change the user agent for the streaming http request
	 * @param useragent the new user agent
	 */
	public void setUserAgent(String useragent) {
		mUserAgent = useragent;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * Get the user agent used for the streaming http request
	 * @return the user agent used
	 */
	public String getUserAgent() {
		return mUserAgent;
	}
	
	/**
	 * Set some custom HTTP headers for ALL http/https requests on this download
	 * The key is the header name while the value should be the header value
	 * @param headers the header name and values
	 */
	public void setCustomHTTPHeaders(HashMap<String, String> headers) {
		mCustomHeaders = headers;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * Retrieves the list of actually set custom HTTP headers
	 * Definition can be found in setCustomHTTPHeaders
	 * @return the previously set custom headers for this download
	 */
	public HashMap<String, String> getCustomHTTPHeaders() {
		return mCustomHeaders;
	}

	public String extraFileUrl() {
		return mExtraFileUrl;
	}
	
	String getSliceUrl() {
		return mSliceUrl;
	}
	
	void setSliceUrl(String sliceUrl) {
		mSliceUrl = sliceUrl;
	}
	



	int getForcedVideoLevel() {
		return mForcedVideoLevel;
	}
	
	void setForcedVideoLevel(int streamNum) {
		
		mForcedVideoLevel = streamNum;
	}
	
	int getCurSegment() {
		return curSegment;
	}
	
	void setCurSegment(int seg) {
		curSegment = seg;
		
	}
	
	int getCurPlaylist() {
		return curPlaylist;
	}
	
	void setCurPlaylist(int pl) {
		curPlaylist = pl;
	}

	void setMaxSegmentsPerPlaylist(int max) {
		maxSegmentsPerPlaylist = max;
	}
	
	int getMaxSegmentsPerPlaylist() {
		return maxSegmentsPerPlaylist;
	}

	void setTotalSegments(int max) {
		mTotalSegments = max;
	}
	
	int getTotalSegments() {
		return mTotalSegments;
	}
	
	void setDownloadedSegments(int nb) {
		mDownloadedSegments = nb;
	}
	

	int getDownloadedSegments() {
		return mDownloadedSegments;
	}
	/**
	 * Get the max video bitrate for this content. If the content is a hls stream and
	 * defines multiple streams, only streams below this
	 * maximum bitrate will be used for the download.
	 * @return the max allowed video bitrate for this download
	 */
	public long getMaxVideoBitrate() {
		return mMaxVideoBitrate;
	}
	
	/**
	 * Set the max allowed video bitrate for this download content.
	 * If applicable, only video streams below this
	 * bitrate will be downloaded.
	 * @param bitrate the new max allowed bitrate for this content
	 */
	public void setMaxVideoBitrate(long bitrate) {
		mMaxVideoBitrate = bitrate;
	}
	
	/**
	 * Get the total size in bytes of this download. Can be undefined (0)
	 * @return the total size of the download (downloaded||to be downloaded), or 0 if undefined
	 */
	public long getSize() {
		return mSize;
	}
	
	/**
	 * Always returns 0. Speed is not tracked by this class.
	 */
	public float getSpeed() {
		return 0f;
	}
	
	
	/**
	 * Get the % of this download
	 */
	public double getPercentComplete() {
		return mPercentComplete;
	}

	void setPercentComplete(double val) {
		mPercentComplete = val;
	}
	
	/**
	 * Check if this content is protected (encrypted, drm, etc)
	 * @return true if there is any protection defined
	 */
    public boolean isProtected()
    {        
        // Protected if a single installed type other than NONE is set, or if any candidate type is
        // listed, even one whose value is PROTECTION_NONE.
        return mProtectionType != HSSDownload.PROTECTION_NONE || (mProtectionTypes != null && mProtectionTypes.size() > 0);
    }

	/**
	 * If this download is protected by any DRM system,
	 * this method will return all rights set for this download.
	 * @return the rights of this download
	 */
    public HSSDownloadRights getRights()
    {
        return mRights;
    }

    void setRights(HSSDownloadRights rights)
    {
        mRights = rights;
    }

    /**
     * Get the current network constraint for this content
     * @return the current network constraint for this content
     */
    public int getNetworkConstraints() {
        return mNetworkConstraints;
    }

    /**
     * Get the first user extra parameter, application related
     * @return the current extra1
     */
    public String getExtra1() {
    	return mExtra1;
    }
    
    /**
     * Set an extra parameter, user application related
     * @param extra the extra
     */
    public void setExtra1(String extra) {
    	mExtra1 = extra;
    	HSSDownloadManager.getInstance().saveDownloads();
    }
    
    /**
     * Get the second user extra parameter, application related
     * @return the current extra2
     */
    public String getExtra2() {
    	return mExtra2;
    }
    
    /**
     * Set an extra parameter, user application related
     * @param extra the extra
     */
    public void setExtra2(String extra) {
    	mExtra2 = extra;
    	HSSDownloadManager.getInstance().saveDownloads();
    }

    /**
     * Get the third user extra parameter, application related
     * @return the current extra3
     */
    public String getExtra3() {
    	return mExtra3;
    }
    
    /**
     * Set an extra parameter, user application related
     * @param extra the extra
     */
    public void setExtra3(String extra) {
    	mExtra3 = extra;
    	HSSDownloadManager.getInstance().saveDownloads();
    }

    /**
     * Set serializable extra parameter, user application related
     * @param extra Extra content (can be null)
     */
    public void setSerializableExtra(Serializable extra) {
    	mSerializableExtra = extra;
    	HSSDownloadManager.getInstance().saveDownloads();
    }

	/**
	 * Get serializable extra parameter, user application related
	 * @return Extra content (can be null)
	 */
    public Serializable getSerializableExtra(){
    	return mSerializableExtra;
    }
    
    /**
     * Set the network constraints required for this content to be downloaded
     * @param constraint the new constraint setting
     */
	void setNetworkConstraints(int constraint) {
		// Changing constraints re-evaluates them at once. A running download that no longer fits
		// moves back to WAITING, and when they are satisfied the manager is asked to check for
		// downloads to start. A download that is not running is left as it is on failure.
		mNetworkConstraints = constraint;
		HSSDownloadManager mgr = HSSDownloadManager.getInstance();
		if (!HSSConstraintsChecker.checkConstraints(mgr.getDownloadConstraints(this))) {
			if ((getState() == HSSDownloadState.RUNNING)) {
				mgr.setDownloadState(this, HSSDownloadState.WAITING);
			}
		}
		else {
			mgr.checkDownloads();
		}
	}

	/**
	 * Keeps the list free of duplicates. Returns false if the type was already present.
	 */
	boolean addProtectionType(int protectionType) {
		if (!mProtectionTypes.contains(protectionType)) {
			mProtectionTypes.add(protectionType);
			return true;
		}
		return false;
		
	}

	int getInstalledProtectionType() {
		return mProtectionType;
	}

	void setInstalledProtectionType(int type) {
		mProtectionType = type;
		HSSDownloadManager.getInstance().saveDownloads();
	}

	int getProtectionCount() {
		// With an empty list, a single installed type other than NONE still counts as one. For
		// example, an empty list with PROTECTION_AES gives 1.
		return Math.max(mProtectionTypes.size(),  mProtectionType == PROTECTION_NONE ? 0 : 1);
	}

	/**
	 * Orders the types by their position in the given order. Types missing from the order go last
	 * and keep their relative order, because Collections.sort is stable. A null order leaves the
	 * list untouched.
	 */
	void sortProtectionTypes(final ArrayList<Integer> order) {
		if (order == null) {
			return;
		}
		if (mProtectionTypes != null) {
			Collections.sort(mProtectionTypes, new Comparator<Integer>() {
			  @Override
			public int compare(final Integer i1, Integer i2) {
					int ord1 = order.indexOf(i1);
					int ord2 = order.indexOf(i2);
					// Missing entries, with indexOf returning -1, rank after any listed type. When
					// both are missing, ord1 == ord2 and they compare as equal.
					if ((ord1 == -1) && (ord2 >= 0)) {
						return 1;
					}
					else if ((ord2 == -1) && (ord1 >= 0)) {
						return -1;
					}
					else if (ord1 == ord2) {
						return 0;
					}
					return ord1 - ord2;
			  }
			});
		}
	}

    /**
     * Check if this download has a defined license url
     * @return true if at least one license url, custom data or token is set
     */
	boolean hasValidLicenseUrl() {
		// mWidevineCustomData and mPlayreadyCustomData are not checked here, so setting only one
		// of them does not count as a license source.
		return mLicenseUrl != null || mPlayreadyLicenseUrl != null || mLicenseCustomData != null
				|| mWidevineLicenseUrl != null
				|| mMarlinToken != null;
	}

	/**
	 * With an empty list, index 0 falls back to the installed single type. Any other index out of
	 * range throws IndexOutOfBoundsException from the list.
	 */
	int getProtectionType(int protectionIndex) {
		HSSLog.d("HSSDownload", "getProtectionType, index "  + protectionIndex + "/" + mProtectionTypes.size());
		if ((protectionIndex == 0) && (mProtectionTypes.size() == 0)) {
			return mProtectionType;
		}
		Integer next = mProtectionTypes.get(protectionIndex);
		// A null element can only appear if null was added to the list; -1 matches no PROTECTION_
		// value.
		if (next == null) {
			HSSLog.e("HSSDownload", "getProtectionType at index " + protectionIndex + ", value is null");
			return -1;
		}
		return next.intValue();
	}

	/**
	 * Searches the ordered candidates through getProtectionType, so the single-type fallback is
	 * covered as well.
	 */
	boolean supportsProtection(int protectionType) {
		for (int i = 0; i < getProtectionCount(); i++) {
			if (getProtectionType(i) == protectionType) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the position in the current order, which can change after sortProtectionTypes, or -1
	 * if the type is absent.
	 */
	int protectionIndex(int protectionType) {
		for (int i = 0; i < getProtectionCount(); i++) {
			if (getProtectionType(i) == protectionType) {
				return i;
			}
		}
		return -1;
	}
    void setSize(long size)
    {
        mSize = size;
    }

	void setAddedDate(long add_date) {
		mAddedDate = add_date;
	}

	/**
	 * Sets the priority when starting/running downloads
	 * @param priority the priority of this download
	 */
	public void setPriority(int priority) {
		mPriority = priority;
	}

	/**
	 * returns the priority set by calling setPriority()
	 * if setPriority was never called, returns 0
	 * @return the priority of this download
	 */
	public int getPriority() {
		return mPriority;
	}

	void setRemainingTime(long remaining_time_in_seconds) {
		mRemainingTime = remaining_time_in_seconds;
	}
	
	/**
	 * Returns the estimated remaining time before this download is done
	 * @return the remaining time in seconds
	 */
	public long getRemainingTime() {
		return mRemainingTime;
	}

	public long getAddedDate() {
		return mAddedDate;
	}

	/**
	 * change the license url
	 * @param url the new license url
	 */
	public void setLicenseUrl(String url) {
		mLicenseUrl = url;
		HSSLog.d("HSSDownload", "download " + mId + " has a new license url: " + mLicenseUrl);
		HSSDownloadManager.getInstance().saveDownloads();		
	}

	
	/**
	 * get the license url
	 */
	public String getLicenseUrl() {
		return mLicenseUrl;
	}

	/**
	 * change the custom data used for the license acquisition request
	 * @param customdata the custom data string
	 */
	public void setLicenseCustomData(String customdata) {
		mLicenseCustomData = customdata;
		HSSDownloadManager.getInstance().saveDownloads();		
	}
	/**
	 * get the custom data used for the license acquisition request
	 * @return the custom data string
	 */
	public String getLicenseCustomData() {
		return mLicenseCustomData;
	}
	
	/**
	 * get the token for this download
	 * @return the token
	 */
	String getToken() {
		return mToken;
	}
	
	void setToken(String token) {
		mToken = token;
	}
	
	
	/**
	 * get the fid for this download
	 * @return the fid
	 */
	public String getFID() {
		return mFID;
	}
	
	void setFID(String fid) {
		mFID = fid;
	}
	
	/**
     * get the cid for this download
	 * @return the cid
	 */
	public String getCID() {
		return mCID;
	}
	
    void setCID(String cid) {
        mCID = cid;
    }
    
	
	/**
	 * get the token mode for this download
	 * @return the token mode
	 */
	public String getTokenMode() {
		return mTokenMode;
	}
	
	void setTokenMode(String tokenmode) {
		mTokenMode = tokenmode;
	}


	/**
	 * Equality depends only on mId. Two unsaved downloads both have id -1 and compare as equal.
	 * hashCode is not overridden, so hash-based collections will not treat equal downloads as the
	 * same key.
	 */
	@Override
	public boolean equals(Object o) {
		return ((o instanceof HSSDownload) && (((HSSDownload)o).getId() == mId));
	}
	
	byte[] getKeyData() {
		return keyData;
	}
	
	void setKeyData(byte[] data) {
		keyData = data;
	}

	

	/**
	 * make the download wait before getting a license
	 * @param enabled true if you want to wait, false if you want the download to get the license automatically
	 */
	public void setRetrieveLicenseLater(boolean enabled) {
		// Not saved immediately; it is persisted only with the next save triggered elsewhere.
		mRetrieveLicenseLater = enabled;
	}
	
	/**
	 * true if the license retrieval is left to the user
	 * @return true if the download waits, false if it gets the license automatically
	 */
	public boolean retrieveLicenseLater() {
		return mRetrieveLicenseLater;
	}



	/**
	 * get the widevine license url
	 * @return the license url
	 */
	public String getWidevineLicenseUrl() {
		return mWidevineLicenseUrl;
	}
	/**
	 * change the widevine license url
	 * @param widevineUrl the new license url
	 */
	public void setWidevineLicenseUrl(String widevineUrl) {
		mWidevineLicenseUrl = widevineUrl;
		HSSLog.d("HSSDownload", "download " + mId + " has a new widevine license url: " + mWidevineLicenseUrl);
		HSSDownloadManager.getInstance().saveDownloads();		
	}
	/**
	 * change the custom data used for the widevine license acquisition request
	 * @param widevineCustomData the custom data string
	 */
	public void setWidevineCustomData(String widevineCustomData) {
		mWidevineCustomData = widevineCustomData;
		HSSDownloadManager.getInstance().saveDownloads();		
	}
	
	/**
	 * get the custom data used for the widevine license acquisition request
	 * @return the custom data string
	 */
	public String getWidevineCustomData() {
		return mWidevineCustomData;
	}

	/**
	 * change the custom data used for the playready license acquisition request
	 * @param playreadyCustomData the custom data string
	 */
	public void setPlayreadyCustomData(String playreadyCustomData) {
		// Unlike the other license setters, this one does not save the download list.
		mPlayreadyCustomData = playreadyCustomData;
	}

	/**
	 * get the license url used for the playready license acquisition request
	 * @return the url
	 */
	public String getPlayreadyLicenseUrl() {
		return mPlayreadyLicenseUrl;
	}

	/**
	 * get the custom data used for the playready license acquisition request
	 * @return the custom data string
	 */
	public String getPlayreadyCustomData() {
		return mPlayreadyCustomData;
	}
	
	/**
	 * set the url for the playready license acquisition request
	 * @param url the url to retrieve license on
	 */
	public void setPlayreadyLicenseUrl(String url) {
		mPlayreadyLicenseUrl = url;
		HSSLog.d("HSSDownload", "download " + mId + " has a new playready license url: " + mPlayreadyLicenseUrl);
		HSSDownloadManager.getInstance().saveDownloads();		
	}

	public String getMarlinLicenseToken() {
		return mMarlinToken;
	}

	public void setMarlinLicenseToken(String token) {
		mMarlinToken = token;
		HSSDownloadManager.getInstance().saveDownloads();		

	}

	public boolean isSizeFromPlaylist() {
		return mSizeFromPlaylist;
	}

	/**
	 * Defines whether this download has a size defined only by parsing the playlist
	 * @param sizeFromPlaylist is size defined by playlist or not
	 */
	void setSizeFromPlaylist(boolean sizeFromPlaylist) {
		mSizeFromPlaylist = sizeFromPlaylist;
	}
}
