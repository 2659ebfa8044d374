package com.cytavex.hss;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.key.LgyKeyTool;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.security.CryptoManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Main entry point to the HSS library. Used to manage DRM contents.<br>
 * This class is a singleton, and must be initialized before any other part of the library is used.
 * */
public class HSSAgent{
	
	/**
	 * No license key was found
	 */
	public static final int HSS_FAILED_NO_LICENSE_KEY = 1;
	
	/**
	 * No valid license was found
	 * */
	public static final int HSS_FAILED_NO_LICENSE = 2;

	/**
	 * Credentials for HSS is expired
	 */
	public static final int HSS_FAILED_EXPIRED = 3;
	
	/**
	 * Bad parameters were provided (HSSParams)
	 * */
	public static final int HSS_FAILED_WRONG_PARAMETERS = 4;
	
	/**
	 * The crypto manager could not be initialized
	 * */
	public static final int HSS_FAILED_CORRUPTED = 5;
	
	// security-specific error codes

	/**
	 * security: wrong apk signature
	 */	
	public static final int HSS_FAILED_WRONG_APK_SIGNATURE = 6;
	
	/**
	 * security: wrong process
	 */
	public static final int HSS_FAILED_WRONG_PROCESS = 7;
	
	/**
	 * PlayReady 1.2 agent: allowed by the license and its native library is present (bit 0)
	 */
	public static final int DRM_PLAYREADY_1_2 = 0x01;
	/**
	 * Marlin agent: allowed by the license and its native library is present (bit 1)
	 */
	public static final int DRM_MARLIN = 0x02;
	/**
	 * Verimatrix agent: allowed by the license and its native library is present (bit 2)
	 */
	public static final int DRM_VERIMATRIX = 0x04;
	/**
	 * Widevine Level 3 is available (bit 3)
	 */
	public static final int DRM_WIDEVINE_LEVEL_3 = 0x08;
	/**
	 * PlayReady 3.0 agent (bit 4)
	 */
	public static final int DRM_PLAYREADY_3_0 = 0x10;
	/**
	 * Widevine Level 2 is available and L3 is not forced (bit 5)
	 */
	public static final int DRM_WIDEVINE_LEVEL_2 = 0x20;
	/**
	 * Widevine Level 1 is available and L3 is not forced (bit 6)
	 */
	public static final int DRM_WIDEVINE_LEVEL_1 = 0x40;

	static {
		// The libraries are loaded in dependency order, shared C++ runtime first. Failures are
		// swallowed, so a missing library only surfaces later as an UnsatisfiedLinkError on the
		// first native call. That is an Error, not an Exception, and it is not caught here.
		try {
			System.loadLibrary("c++_shared");
			System.loadLibrary("lgykeytool");
			System.loadLibrary("lgys");
			System.loadLibrary("lgyhss");
		}
		catch (Exception e) {
		}
	}
		
	/**
	 * HSS immutable parameters must be set before initialization, and should not change afterwards
	 * 
	 * @see #initialize(Context, HSSParams, HSSSecurityHandler, byte[])
	 */
	protected HSSParams mParams;
	
	protected HSSSecurityHandler mSecurityHandler;
	
	// notified when initialize is called
	static Object sWaitLock = null;
	
	final HSSSecurityHandler getSecurityHandler() {
		return mSecurityHandler;
	}
	
	protected BaseDrmHandler mDrmHandler;
		
	/**
	 * Both flags are fixed by the literal "mspr_wdv", so with this string both are true.
	 */
	static final boolean hasMspr = "mspr_wdv".contains("mspr");
	static final boolean hasWdv = "mspr_wdv".contains("wdv");
	
	private boolean drmCheckDone;
		
	static boolean startupComplete = false;
	
	static HSSAgent instance = null;
	
	Context appContext;

	private static int failedReason = 0;
	
	private static Object instanceLock = new Object();
	private static ReentrantLock lock = new ReentrantLock();
	private static HSSLicenseAcquisitionDeledate licenseDelegate = null;
	private static int nextRequestId = 1;
	private static Object responseLock = new Object();
	private static HashMap<Integer, ParameterRunnable> pendingRequests = new HashMap<Integer, ParameterRunnable>();

	private long currentTimestamp;
	private HandlerThread handlerThread = null;
	private Handler handler = null;
	private int supportedDrmAgents = -1;

	private long lastTimestamp = System.nanoTime();

	/**
	 * Returns true only when the entry for the current pid has the package name as its process
	 * name. A null or empty process list is treated as the main process. A non-empty list without
	 * the current pid returns false.
	 */
	private static boolean isMainProcess(Context context){
		HSSLog.d("HSSAgent", "checking process.... package name is " + context.getPackageName());
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
	    if(infos != null && infos.size() > 0){

			HSSLog.d("HSSAgent", "checking process... " + infos.size() + " running processes");
	    	for (ActivityManager.RunningAppProcessInfo i : infos) {
	    		if (i.pid == Process.myPid()) { //current pid
					if (i.processName.equals(context.getPackageName())){
						HSSLog.d("HSSAgent", "checking process... we are in main process");
						return true;
					}
					HSSLog.d("HSSAgent", "checking process... current process is not main: " + i.processName);
	    			return false;
	    		}
	    	}
	    	return false;
	    }

		HSSLog.d("HSSAgent", "checking process... could not get processes, assume main");
	    // in case we don't get info, assume we are right
	    return true;
	}
	
	/**
	 * Any failure throws after setting failedReason. initialize() catches it, so the instance is
	 * never assigned.
	 */
	private HSSAgent(Context context, HSSParams params, HSSSecurityHandler securityHandler) {
		mParams = params;
		mSecurityHandler = securityHandler;
				
		// check the arguments and the current process
		if (context == null){
			failedReason = HSS_FAILED_WRONG_PARAMETERS;

			throw new IllegalArgumentException("Context must not be null");
		}
				
		if (!isMainProcess(context)) {
			failedReason = HSS_FAILED_WRONG_PROCESS;

			throw new IllegalStateException("HSS cannot be initialized from a secondary process");
		}

		if (mParams == null){
			failedReason = HSS_FAILED_WRONG_PARAMETERS;

			throw new IllegalArgumentException("A HSSParams instance must be provided");
		}
		
		HSSAgent.startupComplete = false;

		if (mSecurityHandler == null){
			failedReason = HSS_FAILED_WRONG_PARAMETERS;

			throw new IllegalArgumentException("A HSSSecurityHandler instance must be provided");
		}
		
		// The application context is kept so the singleton does not hold an Activity.
		appContext = context.getApplicationContext();

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time before initializeManagers: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		HSSLog.d("HSSAgent", "files dir: " + appContext.getFilesDir().toString());
		// check we have HSS right to use this
		int check = check_context(appContext.getPackageName(), Build.MODEL, appContext.getFilesDir().toString());
		// This releases the reentrant lock acquired in initialize() before the license result is
		// examined. The second unlock in initialize()'s finally then has no hold to release, and
		// the IllegalMonitorStateException it throws is swallowed there.
		lock.unlock();
		// check_context returns 0 on success. Any other value is kept as failedReason, so it may
		// be a code outside the HSS_FAILED_* constants.
		if (check != 0){
			failedReason = check;

			throw new IllegalStateException("No valid license found");
		}

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to check context: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		String path = appContext.getFilesDir().getAbsolutePath() + File.separator + "hss";
		try {
			CryptoManager.initialize(appContext, path);
		}
		catch (Exception e) {
			// A crypto initialization failure does not abort construction. failedReason is set,
			// but the constructor continues and initialize() still returns true. An
			// IllegalStateException mentioning "DataLib" is reported as a wrong APK signature;
			// anything else is reported as corrupted.
			if (e instanceof IllegalStateException && e.getMessage() != null && e.getMessage().contains("DataLib")) {
				failedReason = HSSAgent.HSS_FAILED_WRONG_APK_SIGNATURE;
			}
			else {
				failedReason = HSSAgent.HSS_FAILED_CORRUPTED;
			}
			e.printStackTrace();
			Log.e("HSSAgent", "Could not initialize CryptoManager");
		}

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize crypto manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		// initialize network manager
		RequestManager.initialize(appContext, mParams.certStoreResource);
		RequestManager.getInstance().setCategoryHandler(new HSSRequestCategoryHandler(mParams.downloadThreads));

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize request manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		HSSClockManager.initialize();

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize clock manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		HSSConnectionManager.initialize(appContext);

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize connection manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		HSSStatsManager.createInstance(appContext, this);

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize stats manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		HSSAuthentManager.initInstance(appContext, this);

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize authent manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		// add the security manager to check right of the app
		SecurityManager.start(appContext, this);

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize security manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		HSSRequestManager.createInstance(this);

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize hss request manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		HSSLibraryManager.init(this, mParams);

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize library manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		PK12DRMHandler.initialize(appContext);
		// set this as default DRM handler
		mDrmHandler = PK12DRMHandler.getInstance();

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize PK12 handler: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		HSSDownloadManager.initialize(appContext, this);

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize download manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		CheckinManager.initialize(appContext, this);

		currentTimestamp = System.nanoTime();
		HSSLog.d("HSSAgent", "time to initialize checkin manager: "
				+ (currentTimestamp - lastTimestamp) / 1000000 + "ms");
		lastTimestamp = currentTimestamp;

		// Registration failures are only logged. The agent still initializes without connectivity
		// or idle-mode notifications.
		try {
			appContext.registerReceiver(ConnectionChangeReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch (Exception ex) {
			HSSLog.e("HSSAgent", "could not register ConnectionChangeReceiver: " + ex.getMessage());
			ex.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				appContext.registerReceiver(ConnectionChangeReceiver.getInstance(), new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
			}
			catch (Exception ex) {
				HSSLog.e("HSSAgent", "could not register ConnectionChangeReceiver for idle mode change: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		// The daemon handler thread runs the DRM agent check. It must exist before
		// getSupportedDrmAgents is called, because that method posts to the handler
		// unconditionally.
		handlerThread = new HandlerThread("HSSAgentHandler");
		handlerThread.setDaemon(true);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
	
	/**
	 * Failure reason of the last initialization attempt
	 * @return one of the HSS_FAILED_* values, -1 for another failure, or 0
	 */
	public static int getInitializeFailedReason() {
		// Static and never cleared, so it reflects the most recent failure across attempts, not
		// only the last call.
		return failedReason;
	}
	
	/**
	 * always call this method in order to get ready to use HSS. Installs the license key, checks its validity and
	 * initializes the internal managers. Calling getter methods before this may lead to errors.
	 *  
	 * @param context used in initialization of internal managers
	 * @param params the HSS startup parameters
	 * @param securityHandler the security interface
	 * @param keyBytes the content of the raw license key file
	 * @return true if the agent is initialized
	 */
	public static boolean initialize(Context context, HSSParams params, HSSSecurityHandler securityHandler, byte[] keyBytes) {
		// A second call after success returns true immediately without installing a new key. A
		// failed call leaves instance null, so it can be retried.
		try {
			lock.lock();
			synchronized (instanceLock) {
				// Threads parked on sWaitLock are woken on every call, whether or not
				// initialization succeeds.
				if (sWaitLock != null) {
					synchronized (sWaitLock) {
						sWaitLock.notifyAll();
					}
				}
				if (instance != null) {
					return true;
				}
				try {
					// A null or empty key is logged; a null key is recorded as HSS_FAILED_NO_LICENSE_KEY.
					// A null array makes the ByteArrayInputStream constructor throw, which is caught
					// below as a failure.
					if (keyBytes == null) {
						HSSLog.e("HSSAgent", "no application.key was found/provided to HSSAgent");
						failedReason = HSS_FAILED_NO_LICENSE_KEY;
					} else if (keyBytes.length == 0) {
						HSSLog.e("HSSAgent", "empty application.key was found/provided to HSSAgent");
					}
					LgyKeyTool.installFromStream(context, new ByteArrayInputStream(keyBytes));
					instance = new HSSAgent(context, params, securityHandler);
					return true;
				} catch(Exception e) {
					// failedReason is set to -1 only if no specific code was recorded. It is never
					// reset, so after a success it may still hold an earlier value.
					if (failedReason == 0) {
						failedReason = -1;
					}
					e.printStackTrace();
					return false;
				}
			}
		} finally {
			try {
				lock.unlock();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Retrieve current download manager
	 * @return the ready to use download manager
	 * @throws IllegalStateException
	 */
	public static HSSDownloadManager getDownloadManager() throws IllegalStateException {
		synchronized(instanceLock) {
			if (instance == null || HSSConnectionManager.getInstance() == null)
				throw new IllegalStateException();
			
			return HSSDownloadManager.getInstance();
		}
	}
	
	/**
	 * Retrieves current request manager to perform HSS requests
	 * @return the ready to use request manager
	 * @throws IllegalStateException
	 */
	public static HSSRequestManager getRequestManager() throws IllegalStateException {
		// Unlike the sibling getters, this one does not synchronize on instanceLock.
		if (instance == null || HSSConnectionManager.getInstance() == null)
			throw new IllegalStateException();
		
		return HSSRequestManager.getInstance();
	}
	
	/**
	 * Retrieves the current connection manager
	 * @return the ready to use connection manager
	 * @throws IllegalStateException
	 */
	public static HSSConnectionManager getConnectionManager() {
		synchronized (instanceLock) {
			if (instance == null || HSSConnectionManager.getInstance() == null)
				throw new IllegalStateException();
			
			return HSSConnectionManager.getInstance();
		}
	}

	/**
	 * Retrieves the current account manager
	 * @return the ready to use account manager
	 * @throws IllegalStateException
	 */
	public static HSSAccountManager getAccountManager() {
		synchronized (instanceLock) {
			if (instance == null || HSSAccountManager.getInstance() == null)
				throw new IllegalStateException();
			
			return HSSAccountManager.getInstance();
		}
	}

	/**
	 * Gets a date containing current time
	 * @return a date object set to trustable time
	 * @throws IllegalStateException if no valid HSSAgent instance is initialized, or no network connection manager is available
	 */
	public static Date getDate() {
		synchronized (instanceLock) {
			if (instance == null || HSSConnectionManager.getInstance() == null)
				throw new IllegalStateException();
			
			return HSSClockManager.getInstance().getCurrentDate();
		}
	}

	/**
	 * Gets the secured current time. It is not the current system time, as this may be wrong.
	 * @return the current secured time (timestamp value)
	 * */
	public static long getTime() {
		synchronized (instanceLock) {
			if (instance == null || HSSConnectionManager.getInstance() == null)
				throw new IllegalStateException();
			
			return HSSClockManager.getInstance().getSecureTimeMillis();
		}
	}
	
	/**
	 * This method asks for time synchronization to the server.
	 * */
	public static void forceTimeResync() {
		synchronized (instanceLock) {
			if (instance == null || HSSConnectionManager.getInstance() == null)
				throw new IllegalStateException();
			
			HSSClockManager.getInstance().requestTimeSync();
		}
	}
	
	/**
	 * Attempts to retrieve the initialized instance of HSSAgent
	 * @return a HSSAgent singleton, or null if called before library initialization
	 * */
	public static HSSAgent getInstance() {
		synchronized (instanceLock) {
			return instance;
		}
	}
	
	/**
	 * Gives the initialization status
	 * @return true if the agent has been initialized.
	 * */
	public static boolean isInitialized() {
		synchronized (instanceLock){
			return (instance != null);
		}
	}
	
	/**
	 * get A (device uuid)
	 * @return A as String
	 * @throws IllegalStateException HSS not initialized
	 */
	
	public static String getA() {
		synchronized(instanceLock) {
			if (instance == null || HSSAuthentManager.getInstance() == null)
				throw new IllegalStateException();
			
			return HSSAuthentManager.getInstance().getStoredDeviceUuid();
		}
	}

	/**
	 * Gets the ROM id
	 * @return the ROM id
	 */
	public static String getRomId() {
		synchronized(instanceLock) {
			if (instance == null || HSSAuthentManager.getInstance() == null)
				throw new IllegalStateException();

			return HSSAuthentManager.getInstance().getRomId();
		}
	}

	/**
	 * Gets the device id
	 * @return the device id, or null if it is unavailable
	 */
	public static String getDeviceId() {
		synchronized(instanceLock) {
			if (instance == null || HSSAuthentManager.getInstance() == null)
				throw new IllegalStateException();

			try {
				return HSSAuthentManager.getInstance().getDeviceId();
			}
			catch (DeviceIdUnavailableException e) {
				return null;
			}
		}
	}
	
	/**
	 * retrieve HSS client
	 * @return the client
	 */
	public static String getClient() {
		synchronized(instanceLock) {
			if (instance == null)
				throw new IllegalStateException();
			
			return client();
		}
	}
	
	/**
	 * @return the device id in upper case without colons, or null on failure
	 */
	public static String getVerimatrixUniqueId() {
		// Not synchronized. The device id is upper-cased with colons removed, for example
		// "ab:cd:01" becomes "ABCD01". Any exception, including an unavailable id, returns null.
		if (instance == null || HSSAuthentManager.getInstance() == null)
			throw new IllegalStateException();
		
		try {
			return HSSAuthentManager.getInstance().getDeviceId().toUpperCase().replace(":", "");
		}
		catch (Exception ex) {
			return null;
		}
	}
	

	/**
	 * Passes a license request to the delegate, if one is set
	 * @return true if HSS should send the request itself
	 */
	static boolean sendLicenseRequest(int method, byte[] default_data, byte[] renewal_data, String request_url, String mps_privdata, Map<String, String> mps_params, ParameterRunnable callback) {
		// Each callback is stored under a fresh id before the delegate is asked. The delegate
		// returning true means it will send the request itself, so this returns false. The entry
		// stays pending until processLicenseResponse is called with that id.
		synchronized (responseLock) {
			if (licenseDelegate != null) {
				// Ids start at 1 and increase by one per delegated request. Both the id and the
				// map are guarded by responseLock.
				pendingRequests.put(nextRequestId, callback);
				return !licenseDelegate.onHSSShouldSendLicenseRequest(nextRequestId++, method, default_data, renewal_data, request_url, mps_privdata, mps_params);
			}
			return true;
		}
	}
	
	/**
	 * The callback is removed under the lock but run outside it, so a slow callback does not block
	 * new requests. An unknown or already-used id is only logged. Exceptions from the callback are
	 * logged and not rethrown.
	 */
	public static void processLicenseResponse(int requestId, byte[] data) {
		ParameterRunnable runnable;
		synchronized (responseLock) {
			runnable = pendingRequests.remove(requestId);
		}
		if (runnable != null) {
			try {
				runnable.run(data);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				HSSLog.e("HSSAgent", "processLicenseResponse: exception when trying to process response with id " + requestId);
			}
		}
		else {
			HSSLog.e("HSSAgent", "processLicenseResponse: could not find request id " + requestId);
		}
	}
	
	/**
	 * Sets the delegate that is asked about each DRM license request
	 * @param delegate
	 */
	public static void setLicenseAcquisitionDelegate(HSSLicenseAcquisitionDeledate delegate) {
		// The delegate is read under responseLock in sendLicenseRequest, but it is written here
		// without that lock.
		licenseDelegate = delegate;
	}
	
	/**
	 * Gets the parameters specified on HSS init
	 * @return a non modified version of the params
	 */
	public HSSParams getParams() {
		return mParams;
	}

	/**
	 * check whether the device is rooted
	 * @return true if the device is rooted
	 */
	public static boolean isRooted() {
		synchronized (instanceLock) {
			if (instance == null) {
				throw new IllegalStateException();
			}
			return SecurityManager.getInstance().isRooted((ParameterRunnable) null);
		}
	}
		
	/**
	 * check whether root is allowed
	 * @return true is root is allowed
	 */
	public boolean isRootAllowed() {
		// A running security manager decides. Without it, the native configuration value is used.
		synchronized (instanceLock) {
			SecurityManager securityManager = SecurityManager.getInstance();
			if (securityManager != null) {
				return securityManager.isRootAllowed();
			}
			return is_root_allowed();
		}
	}
	
	/**
	 * root allowance from the native configuration only
	 */
	static boolean checkRootAllowedNative() {
		return is_root_allowed();
	}
	
	/**
	 * check whether TV out is allowed
	 * @return true if TV out is allowed
	 */
	public boolean isTVOutputAllowed() {
		synchronized (instanceLock) {
			SecurityManager securityManager = SecurityManager.getInstance();
			if (securityManager != null) {
				// A stored "fp_tv_allowed" preference overrides the native configuration. Without
				// that key, or without a security manager, the native value is used.
				if (securityManager.prefs.hasKey("fp_tv_allowed")) {
					return securityManager.prefs.getValueBool("fp_tv_allowed", false);
				}
				return is_tv_output_allowed();
			}
			return is_tv_output_allowed();
		}
	}
	
	static int getFingerprintFrequency() {
		return fingerprint_frequency();
	}

	static int getFingerprintTolerance() {
		return fingerprint_tolerance();
	}

	static boolean isFingerprintMandatory() {
		return fingerprint_mandatory();
	}

	static int getStatsLevel() {
		return stats_level();
	}

	static boolean hasLocalCertificates() {
		return local_certificates();
	}

	/**
	 * get HSS web service url
	 * @return HSS url
	 */
	static String getHssUrl() {
		return hss_url();
	}
	
	/**
	 * get HSS service id
	 * @return HSS service id
	 */
	static String getHssServiceId() {
		return hss_service_id();
	}
		
	/**
	 * check tv output allowed
	 * @return true if tv output is allowed
	 */
	static boolean isTvOutputAllowedNative() {
		return is_tv_output_allowed();
	}
	
	static boolean areStatsAfterPremiumContentNative() {
		return are_stats_after_premium_content();
	}

	static boolean areStatsDrmOnlyNative() {
		return are_stats_drm_only();
	}

	/**
	 * check Marlin allowed
	 * @return true if marlin is allowed
	 */
	public boolean isMarlinAllowed() {
		synchronized (instanceLock) {
			return is_marlin_allowed();
		}
	}
	
	/**
	 * check Playready allowed
	 * @return true if Playready is allowed
	 */
	public boolean isPlayreadyAllowed() {
		synchronized (instanceLock) {
			return is_playready_allowed();
		}
	}
	
	/**
	 * check Verimatrix allowed
	 * @return true if Verimatrix is allowed
	 */
	public boolean isVerimatrixAllowed() {
		synchronized (instanceLock) {
			return is_verimatrix_allowed();
		}
	}
	
	/**
	 * Retrieve HSSAgent instance (singleton)
	 * @return HSSAgent instance
	 */
	public static HSSAgent instance() {
		synchronized (instanceLock) {
			return instance;
		}
	}

	//only for supportedDrmAgents calculation
	private static Class<?> loadSystemPropertiesClass()
	{
		Class<?> clazz = null;
		try {
			clazz = Class.forName("android.os.SystemProperties");
		} catch (ClassNotFoundException e) {
		}
		return clazz;
	}
	private final static Class<?> systemPropertiesClass = HSSAgent.loadSystemPropertiesClass();
	/**
	 * Returns null on any failure, including when the SystemProperties class could not be loaded.
	 * Callers treat null as "property absent".
	 */
	private static String getSystemProperty(String prop)
	{
		try {
			Method get = systemPropertiesClass.getMethod("get", new Class[] {String.class});
			return (String) get.invoke(null, new Object[]{prop});
		}
		catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Retrieve supported DRM agents flag
	 * @return combination of DRM_* flag 
	 */
	@TargetApi(18)
	@SuppressWarnings("deprecation")
	public int getSupportedDrmAgents() {	
		// Holding the reentrant lock here serializes callers, so the check is posted at most once
		// while the cached value is still -1. Every path below reaches the unlock before
		// returning.
		lock.lock();
		if (supportedDrmAgents == -1) {
			HSSLog.d("HSSAgent", "getSupportedDrmAgents: check");
			// run the check on the handler thread and wait for it at most 3 seconds
			handler.post(new Runnable() {
				@Override
				public void run() {
					// assume that the drm agent is "available" if the player library is present in the native library dir
					boolean forcedMarlin = HSSAgent.this.isMarlinAllowed();
					boolean hasMarlin = forcedMarlin && (new File(appContext.getApplicationInfo().nativeLibraryDir + "/libWasabiJni.so").exists());

					boolean forcedPlayready = HSSAgent.this.isPlayreadyAllowed();
					boolean hasPlayready = forcedPlayready && (new File(appContext.getApplicationInfo().nativeLibraryDir + "/liblgymsdrm.so").exists());

					int _supportedDrmAgents = 0;
					
					// check the supported Widevine DRM levels only on API 19+
					if (Build.VERSION.SDK_INT >= 19) {
						try {
							if (hasWdv){
								HSSLog.d("HSSAgent", "getSupportedDrmAgents: this SDK supports Widevine, check device now");
							}
							boolean hasWV = hasWdv && WidevineDrmHelper.getInstance().supported;

							if (hasWdv && hasWV)
								HSSLog.d("HSSAgent", "getSupportedDrmAgents: this device supports Widevine");

							// check for max DRM level if has Widevine
							if (hasWV) {
								// This throws if the property is missing. The outer catch then
								// leaves only the non-Widevine bits in the result.
								String securityLevelStr = WidevineDrmHelper.getInstance().mediaDrm.getPropertyString("securityLevel").toUpperCase();
								if (hasWV)
									HSSLog.d("HSSAgent", "getSupportedDrmAgents: maximum widevine level: " + securityLevelStr);
								
								// force L3 check
								boolean forceWLevel3 = HSSAgent.this.mParams.forceWidevineL3 || HSSAgent.this.mParams.modelsForcedWidevineL3.contains(Build.MODEL);
								HSSLog.d("HSSAgent", "getSupportedDrmAgents: androidboot_locked=" + getSystemProperty("androidboot.flash.locked"));
								try{
									Class<?> classPdbm = Class.forName("PersistentDataBlockManager");
									if (classPdbm != null) {
										HSSLog.d("HSSAgent", "getSupportedDrmAgents: PersistentDataBlockManager found");
										if (Build.VERSION.SDK_INT >= 23) {
											appContext.getSystemService(classPdbm);
											HSSLog.d("HSSAgent", "getSupportedDrmAgents: we have the PersistentDataBlockManager instance");
										}
									}
								}
								catch(Exception e){
								}
								// A null ro.bootloader also forces level 3. This includes the case
								// where the SystemProperties class could not be loaded, because
								// getSystemProperty returns null on any reflection failure.
								String bootloader = getSystemProperty("ro.bootloader");
								if (bootloader == null){
									HSSLog.d("HSSAgent", "getSupportedDrmAgents: this is not a release build (bootloader null), forcing widevine L3");
									forceWLevel3 = true;
								}								
								// Exactly one Widevine bit is set. L1 or L2 are used only when
								// reported by the device and not forced; any other level string,
								// or a forced L3, yields DRM_WIDEVINE_LEVEL_3.
								if (securityLevelStr != null && securityLevelStr.equals("L1") && !forceWLevel3) {
									// L1 and no forced L3
									_supportedDrmAgents |= DRM_WIDEVINE_LEVEL_1;
								} else if (securityLevelStr != null && securityLevelStr.equals("L2") && !forceWLevel3) {
									// L2 and no forced L3
									_supportedDrmAgents |= DRM_WIDEVINE_LEVEL_2;
								}
								else {
									// otherwise only L3 can be used
									_supportedDrmAgents |= DRM_WIDEVINE_LEVEL_3;
								}
								// When L3 is forced, the helper is switched to L3 as well, so the
								// reported bit matches the level actually used. A failure here is
								// logged, and the bit already set is kept.
								if (forceWLevel3) {
									try {
										WidevineDrmHelper.getInstance().forceWidevineL3();
									}
									catch (Exception ex) {
										HSSLog.e("HSSAgent", "getSupportedDrmAgents: exception when checking widevine support: " + ex.getMessage());
									}
								}
							}
						} catch (Exception e) {
							HSSLog.e("HSSAgent", "getSupportedDrmAgents: exception when checking widevine support: " + e.getMessage());
						}
					}

					boolean forcedVerimatrix = HSSAgent.this.isVerimatrixAllowed();
					boolean hasVerimatrix = forcedVerimatrix && (new File(appContext.getApplicationInfo().nativeLibraryDir + "/libViewRightWebClient.so").exists());

					if (hasMarlin) {
						_supportedDrmAgents |= DRM_MARLIN;
					}

					if (hasPlayready) {
						_supportedDrmAgents |= DRM_PLAYREADY_1_2;
					}

					if (hasVerimatrix) {
						_supportedDrmAgents |= DRM_VERIMATRIX;
					}

					// The result is stored before drmCheckDone is set, so a waiter woken by
					// notifyAll sees the final bitmask.
					HSSAgent.this.supportedDrmAgents = _supportedDrmAgents;
					// This uses the monitor of the lock object, not its lock()/unlock() methods.
					// The calling thread still holds the reentrant lock while waiting, so it does
					// not block this notify.
					synchronized (lock) {
						HSSAgent.this.drmCheckDone = true;
						lock.notifyAll();
					}
				}
			});
			// wait for the check only if not already done
			try {
				synchronized (lock) {
					// drmCheckDone guards against a lost wakeup: if the handler thread finished
					// before this block, no wait is started.
					if (!drmCheckDone) {
						lock.wait(3000);
					}
				}
				HSSLog.d("HSSAgent", "getSupportedDrmAgents: check done");
				// -1 means "not computed yet". Forcing it to 0 after a timeout, or after an
				// exception, makes later calls return the cached 0 instead of starting a new
				// check.
				if (supportedDrmAgents == -1) {
					supportedDrmAgents = 0;
				}
			}
			catch (Exception ex) {
				supportedDrmAgents = 0;
			}
		}
		lock.unlock();
		return this.supportedDrmAgents;
	}

	@TargetApi(18)
	public boolean isSecureVideoPathAvailable(int supportedDrmAgents) {
		// True when the DRM_WIDEVINE_LEVEL_1 bit is set. Other bits in the mask,
		// for example 0x40 | 0x02 = 0x42, do not change the result.
		return (supportedDrmAgents & DRM_WIDEVINE_LEVEL_1) != 0;
	}

	public static void addLineOfStats(int type, Map<String, String> params){
		synchronized(instanceLock){
			if (instance == null || HSSStatsManager.getInstance() == null) {
				throw new IllegalStateException();
			}
			HSSStatsManager.getInstance().addLineToStats(type, params);
		}
	}

	/**
	 * check whether HD content is allowed on rooted devices
	 * @return true if allowed
	 */
	public boolean isHDRootAllowed() {
		synchronized (instanceLock) {
			return is_hd_root_allowed();
		}
	}

	public boolean isHDSWDRMAllowed() {
		synchronized (instanceLock) {
			return is_hd_sw_drm_allowed();
		}
	}
	
	public boolean isHDOverridable() {
		synchronized (instanceLock) {
			return is_hd_root_overridable();
		}
	}
	
	public long getHDMaxPixels() {
		synchronized (instanceLock) {
			return get_hd_root_max_pixels();
		}
	}
	
	public long getHDMaxBitrate() {
		synchronized (instanceLock) {
			return get_hd_root_max_bitrate();
		}
	}
	
	/**
	 * get HSS version formatted as string
	 * @return HSS version string
	 */
	public static String getVersion() {
		// Falls back to the hard-coded build version when the native version is null or empty.
		// Example: a native value "5.1" gives "HSS 5.1 for " followed by the client.
		String version = client_version();
		return (!TextUtils.isEmpty(version) ? "HSS " + version + " for " + client() : getBuildVersion() + " for " + client());
	}
	
	public static String getBuildVersion() {
		return "HSS 5.0.20";
	}
	
	
	//native functions
	
	/**
	 * native license check
	 * @param packageName - app package name
	 * @param deviceModel - device model
	 * @param filesDir - app files dir (getFilesDir)
	 * @return 0 on successful startup
	 */
	private static native int check_context(String packageName, String deviceModel, String filesDir);
			
	/**
	 * check stats after premium content
	 * @return true if stats are sent only after premium content
	 */
	private static native boolean are_stats_after_premium_content();

	/**
	 * Get statistics level
	 * @return Statistics level
	 */
	private static native int stats_level();

	/**
	 * check stats for drm operations only or not
	 * @return true if stats are sent only for drm operations
	 */
	private static native boolean are_stats_drm_only();
	
	/**
	 * check root
	 * @return true if root allowed
	 */
	private static native boolean is_root_allowed();
	
	/**
	 * get HSS service id
	 * @return HSS service id
	 */
	private static native String hss_service_id();
	
	/**
	 * get HSS web service url
	 * @return HSS url
	 */
	private static native String hss_url();
	
	/**
	 * get client id
	 * @return client id
	 */
	static native String client();
	
	/**
	 * get checkin frequency
	 * @return checkin frequency
	 */
	static native int checkin_frequency();
		
	/**
	 * get checkin url
	 * @return checkin url
	 */
	static native String checkin_url();
	
	/**
	 * get time server url
	 * @return time server url
	 */
	static native String time_server_url();
	
	/**
	 * get time update frequency
	 * @return time update frequency
	 */
	static native int time_update_frequency();
	
	/**
	 * get client version
	 * @return client version
	 */
	private static native String client_version();
	
	/**
	 * check tv output allowed
	 * @return true if tv output is allowed
	 */
	private static native boolean is_tv_output_allowed();
	
		
	/**
	 * check Marlin allowed
	 * @return true if marlin is allowed
	 */
	private static native boolean is_marlin_allowed();

	/**
	 * check Verimatrix allowed
	 * @return true if Verimatrix allowed
	 */
	private static native boolean is_verimatrix_allowed();

	/**
	 * check Playready allowed
	 * @return true if Playready is allowed
	 */
	private static native boolean is_playready_allowed();

	/**
	 * check HD root overridable
	 * @return true if the HD root settings can be overridden
	 */
	static native boolean is_hd_root_overridable();
	
	/**
	 * check HD root allowed
	 * @return true if root can allow premium content
	 */
	static native boolean is_hd_root_allowed();

	/**
	 * check HD sw drm allowed
	 * @return true if software drm can allow premium content
	 */
	static native boolean is_hd_sw_drm_allowed();
	
	/**
	 * get HD root max pixels
	 * @return max pixels allowed for video output
	 */
	static native long get_hd_root_max_pixels();
	
	/**
	 * get HD root max bitrate
	 * @return max bitrate (bps) allowed for video output
	 */
	static native long get_hd_root_max_bitrate();
	
	/**
	 * get fingerprinting frequency
	 * @return fingerprinting frequency
	 */
	private static native int fingerprint_frequency();
	
	/**
	 * get fingerprinting tolerance
	 * @return fingerprinting tolerance
	 */
	private static native int fingerprint_tolerance();
	
	/**
	 * check fingerprinting mandatory
	 * @return true if fingerprinting is mandatory
	 */
	private static native boolean fingerprint_mandatory();
	
	private static native boolean local_certificates();

}
