/*
 * Keeps one process-wide instance that holds device-security state in an encrypted preference
 * store and a serialized map of system-file fingerprints; the constructor loads both, falling back
 * to a backup copy or an empty store. A daemon thread then saves that state, rebuilds the
 * fingerprints, sends them to the server when the policy or a change calls for it, and records the
 * /proc/cpuinfo timestamp. Root checks run on a worker thread under a shared lock, are cached for
 * ten seconds, and are also triggered by file events under /system/xbin. Server replies to
 * fingerprint and public-key requests arrive through the request-listener callbacks, which update
 * stored policy values, reschedule the next send on a Timer and notify the registered
 * KeyExchangeListeners. getInstance returns null until start has run.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.SystemClock;

import com.cytavex.hss.data.FingerKey;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives completions of its own service requests as an HSSRequestListener and network changes as
 * a ConnectionChangeListener; both callback paths share prefs with the startup thread and the
 * timer threads.
 */
final class SecurityManager implements HSSRequestListener, ConnectionChangeReceiver.ConnectionChangeListener {

	/**
	 * Holds the server policy (fp_* keys), the server public key and the generated secret key and
	 * IV; every failure path in the constructor ends by assigning a fresh PrefFile, so it is set
	 * once construction finishes.
	 */
	PrefFile prefs = null;

	/**
	 * Set once by start and left unchanged afterwards.
	 */
	private static SecurityManager instance = null;
	private Context context = null;
	boolean initialized = false;
	boolean starting = true;
	private int counter = 0;
	/**
	 * Guarded by synchronized(this): set when sendFingerprints commits to a request and cleared by
	 * the response or error callbacks, or by sendFingerprints' own failure path, so at most one
	 * fingerprint request is in flight.
	 */
	private boolean fingerprintRequestPending = false;
	private Thread helperThread = null;
	private Handler handler = null;
		
	/**
	 * -1 means no request yet; serverKeyRequestId returns to -1 when its reply or error arrives,
	 * while fingerprintRequestId keeps the last issued id.
	 */
	private int fingerprintRequestId = -1;
	private int serverKeyRequestId = -1;
	private HSSAgent agent = null;
	
	private boolean flag = false;
	private FileObserver fileObserver = null;
	private boolean rootDetected = false;

	/**
	 * fingerprints of the system files
	 */
	private HashMap<String, FingerKey> fingerKeys = new HashMap<String, FingerKey>();
	private boolean pendingFlag = false;
	private long timestampMark = -1;
	/**
	 * At most one pending send: each reschedule cancels the previous Timer before creating a new
	 * one.
	 */
	private Timer fingerprintTimer = null;

	/**
	 * Used as a set, with each listener mapped to itself, so registering one twice still yields a
	 * single notification; callbacks iterate over a copy of the values.
	 */
	HashMap<KeyExchangeListener, KeyExchangeListener> listeners = new HashMap<KeyExchangeListener, KeyExchangeListener>();
	
	/**
	 * Root-check cache, all read and written under lock: rooted is the last result, rootCheckTime
	 * the elapsedRealtime when it was produced (0 means no check has finished), rootCallbacks the
	 * callbacks waiting on the running worker, and rootCheckThread that worker, null when idle.
	 */
	private boolean rooted = false;
	private long rootCheckTime = 0;
	private ArrayList<ParameterRunnable> rootCallbacks;
	private Thread rootCheckThread = null;
	
	private Object lock = new Object();
	/**
	 * class handling the security of the playback
	 */
	private SecurityManager(Context context, HSSAgent agent){
		// The application context is stored rather than the caller's context, so the long-lived
		// singleton holds no Activity.
		this.context = context.getApplicationContext();
		this.agent = agent;
		
		long time0 = System.nanoTime();
		
		starting = true;
		// load preferences file
		try{
			// No preferences file means a first run, so the store starts empty; otherwise the main
			// copy is tried, then the backup copy (loadFile with true), and finally an empty store
			// with security event 3.
			if (!CryptoManager.getInstance().hasEncryptedFile("HSSSecurityPreferences")){
				prefs = new PrefFile();
			}
			else{
				// Load from file
				try{
					byte[] tmp_prefs = CryptoManager.getInstance().loadFile("HSSSecurityPreferences", false);
					if(tmp_prefs==null || tmp_prefs.length==0){
						// Empty data is treated like a read failure, so the backup copy still gets
						// a chance.
						throw new Exception("try backup exception");
					}
						prefs=new PrefFile(tmp_prefs);				
				}catch(Exception e){ // fall back to the backup file
					try{
						byte[] tmp_prefs = CryptoManager.getInstance().loadFile("HSSSecurityPreferences", true);
						prefs=new PrefFile(tmp_prefs);
					}catch(Exception e2){
						try{
							e2.printStackTrace();
							prefs = new PrefFile();
							reportSecurityEvent(3, "Security preference file corrupted !");
						}catch(Exception e3){
							prefs = new PrefFile();
							reportSecurityEvent(3, "Crypto Manager was not initialized properly");
						}
					}				
				}				
			}
		}catch(Exception e){	
			prefs = new PrefFile();
			reportSecurityEvent(3, "Crypto Manager was not initialized properly");
		}

		// Fingerprints from a previous run; any read or cast failure leaves the empty map from the
		// field initializer, which computeFingerprints then sees as a count change whenever at
		// least one system file is readable.
		try {
			if(CryptoManager.getInstance().hasEncryptedFile("HSSFingerprints")) {
				byte[] tmpData=CryptoManager.getInstance().loadFile("HSSFingerprints", false);
				ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(tmpData));
				fingerKeys=(HashMap<String, FingerKey>)ois.readObject();
			}
		}catch(Exception e) {
		}
		long time1 = System.nanoTime();
		HSSLog.d(TAG, "time to load preferences: "+((time1-time0)/1000000)+"ms");

		// One-time step guarded by check_fp_sent: when neither priv.dat nor priv.encr exists, the
		// last-success time is removed, which keeps computeFingerprints from sending or scheduling
		// until a reply with a status records a success again.
		if(!prefs.hasKey("check_fp_sent")){
			if(CryptoManager.getInstance() != null && !CryptoManager.getInstance().hasEncryptedFile("priv.dat") && !CryptoManager.getInstance().hasEncryptedFile("priv.encr"))
				prefs.removeValue("fp_last_sent_success");
			prefs.putBoolean("check_fp_sent", true);
		}
		
		// in bg thread
		Thread helperThread = new Thread(){
			public void run(){
				// save preferences
				savePreferences();
				// compute fingerprint and send if needed
				computeFingerprints();
				checkCpuInfoTimestamp();
			}
		};
		helperThread.setDaemon(true);
		helperThread.start();
		
		// Set right after the helper thread is launched, so these flags do not mean the
		// fingerprints are computed or saved yet.
		initialized = true; // init OK
		starting = false;

		// watch file system for "su" addition
		fileObserver = new FileObserver("/system/xbin",FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.ATTRIB | FileObserver.MODIFY){

			@Override
			public void onEvent(int arg0, String arg1) {
				checkRootAsync(null);
				
			}
			
		};
		fileObserver.startWatching();
		
		long time2 = System.nanoTime();
		HSSLog.d(TAG, "time to create file observer: "+((time2-time1)/1000000)+"ms");
		
		// connection changes listener
		ConnectionChangeReceiver.getInstance().registerListener(this);
	}

	/**
	 * Later calls are ignored, including their context and agent.
	 */
	static void start(Context context, HSSAgent agent){
		if (instance != null) return;

		instance = new SecurityManager(context, agent);		
	}

	static SecurityManager getInstance(){
		return instance;
	}

	
	
	/**
	 * check if the phone is rooted, maybe synchronously if not yet initialized
	 * @return true if the phone is detected as rooted
	 */
	public boolean isRooted(ParameterRunnable cb) {
		// Answers from the cache when a check finished within the last 10000 ms, running cb at
		// once. Otherwise it starts a worker if none is running, or queues cb on the running one.
		// Only a call with no callback, made before any check has finished and with no worker
		// running, blocks until the result is ready. Every other call returns the previous cached
		// value (false before any check) and delivers the fresh result through cb.
		HSSLog.d(TAG, "isPhoneRooted");
		synchronized (lock) {
			// Example: a check that finished 4000 ms ago is reused; once 10001 ms have passed, a
			// new worker is started.
			if(rootCheckTime!=0 && (SystemClock.elapsedRealtime() - rootCheckTime) <= 10000) {
				if(cb!=null)
					cb.run(rooted);
				return rooted;
			}else if(rootCheckThread==null){
				final long startTime=SystemClock.elapsedRealtime();
				rootCheckThread = new Thread() {
					@Override
					public void run() {
						// Runs outside the lock so slow detection does not block other callers;
						// the device counts as rooted if either detector reports it.
						boolean result = RootChecker.isDeviceRooted(context) || CUtils.nCR();
						synchronized (lock) {
							rooted=result;
							HSSLog.d(TAG, "time to check root: "+(SystemClock.elapsedRealtime() - startTime)+"ms");
							rootCheckTime=SystemClock.elapsedRealtime();
							// Callbacks run while lock is held; Java monitors are reentrant, so a
							// callback calling back into isRooted does not deadlock and sees the
							// fresh cache.
							if(rootCallbacks!=null) {
								for (ParameterRunnable runnable : rootCallbacks) {
									runnable.run(rooted);
								}
							}
							// Clearing the field before notifyAll lets the next call made after
							// the cache expires start a new worker.
							rootCheckThread=null;
							lock.notifyAll();
						}
					}
				};
				if(cb==null && rootCheckTime==0){
					HSSLog.d(TAG, "blocking root check");
					rootCallbacks=new ArrayList<ParameterRunnable>();
					rootCheckThread.start();
					try {
						// wait releases lock, which lets the worker take it to store its result;
						// the worker's notifyAll then wakes this caller.
						lock.wait();
					} catch (InterruptedException e) {
						
					}
				}else{
					// Non-blocking path: the callback is queued while lock is still held, so the
					// worker cannot publish its result before the callback is in the list.
					rootCheckThread.setDaemon(true);
					rootCallbacks=new ArrayList<ParameterRunnable>();
					if(cb!=null) {
						rootCallbacks.add(cb);
					}
					rootCheckThread.start();
				}
		
			}else{
				// A worker is already running, so cb joins its queue; with a null cb, the call
				// just returns the previous value.
				if(cb!=null)
					rootCallbacks.add(cb);
			}
			
			return rooted;
		}
	}


	/**
	 * notify the agent's security handler of a security event
	 */
	protected void reportSecurityEvent(int reason, String detail){
		// Any exception from the agent or its security handler is swallowed, so reporting never
		// disturbs the caller.
		HSSLog.w(TAG, "Security event : "+reason+", details : "+detail);
		
		try {
			agent.getSecurityHandler().securityEventReceived(new SecurityEvent(reason), detail);
			return;
		} catch (Exception e) {
		}		
	}
	
	
	/**
	 * Writes the preference bytes to HSSSecurityPreferences and the serialized fingerprint map to
	 * HSSFingerprints. An empty preference store returns before either is written. A failed
	 * preference save raises security event 3, but the fingerprint map is still saved afterwards.
	 */
	private void savePreferences(){
		// save the preferences
		try{
			if (prefs == null || prefs.getData().length == 0){
				return;
			}
			if(!CryptoManager.getInstance().saveFile(prefs.getData(), "HSSSecurityPreferences"))
			{
				HSSLog.e(TAG, "could not save preferences");
				reportSecurityEvent(3, "could not save preferences");
			}
		}catch(Exception e){
			e.printStackTrace();			
		}
		
		ObjectOutputStream os=null;
		ByteArrayOutputStream baos=null;
		try {
			if(fingerKeys!=null) {
				baos=new ByteArrayOutputStream();
				os = new ObjectOutputStream(baos);
				os.writeObject(fingerKeys);
				CryptoManager.getInstance().saveFile(baos.toByteArray(), "HSSFingerprints");
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			try{if(os!=null) os.close();}catch (IOException e){e.printStackTrace();}
			try{if(baos!=null) baos.close();}catch (IOException e){e.printStackTrace();}
		}			
	}

	/**
	 * send a request to get the server public key
	 */
	final void requestServerCredential(){
		// a request is already pending
		if(serverKeyRequestId>=0)
			return;
		
		// prepare request to ask for the server credential key of HSS server
		HSSRequestManager.getInstance().registerListener(this);
		// Sends m=get-credential and e=hss, plus s when the agent has a service id.
		HashMap<String, String> tParams = new HashMap<String, String>();
		tParams.put("m", "get-credential");
		tParams.put("e", "hss");
		if(HSSAgent.getHssServiceId()!=null){
			tParams.put("s", HSSAgent.getHssServiceId());
		}

		// The stored id matches the reply in the listener callbacks and blocks duplicate requests
		// until a callback resets it to -1.
		serverKeyRequestId = HSSRequestManager.getInstance().addServiceRequest("public_key", "hss-lite/device", null, tParams, null, null, 0);
	}

	
	/**
	 * add a listener to get key exchange feedback
	 */
	public void addListener(KeyExchangeListener listener){
		listeners.put(listener, listener);
	}
	
	/**
	 * A server-sent value in prefs wins; until a fingerprint reply has set fp_root_allowed, the
	 * agent's native default applies. getFrequency, isFingerprintMandatory and getTolerance follow
	 * the same rule.
	 */
	public boolean isRootAllowed(){
		if(prefs.hasKey("fp_root_allowed")) {
			return prefs.getValueBool("fp_root_allowed", false);
		}else{
			return HSSAgent.checkRootAllowedNative();
		}
	}
	
	/**
	 * The value is in seconds, since callers multiply it by 1000 to compare with millisecond
	 * times; 0 or less turns periodic sending off and makes isFingerprintValid return true.
	 */
	private int getFrequency(){
		if(prefs.hasKey("fp_frequency")) {
			return prefs.getValueInt("fp_frequency", 86400);
		}else{
			return HSSAgent.getFingerprintFrequency();
		}
	}
	
	private boolean isFingerprintMandatory(){
		if(prefs.hasKey("fp_mandatory")) {
			return prefs.getValueBool("fp_mandatory", false);
		}else{
			return HSSAgent.isFingerprintMandatory();
		}
	}
	
	/**
	 * Counts frequency periods: isFingerprintValid allows frequency × tolerance seconds since the
	 * last successful send.
	 */
	private int getTolerance(){
		if(prefs.hasKey("fp_tolerance")) {
			return prefs.getValueInt("fp_tolerance", 0);
		}else{
			return HSSAgent.getFingerprintTolerance();
		}
	}
	
	/**
	 * A send is due when the frequency is positive and either a full period has passed since
	 * fp_last_sent on the secure clock or the file fingerprints changed. Example: frequency 86400
	 * with the last send 90000 s ago gives 90000000 > 86400000, so a send is due. With frequency
	 * 0, nothing is ever due, even after a change.
	 */
	public boolean shouldSendFingerprints(){
		return getFrequency()>0 && ((HSSClockManager.getInstance().getSecureTimeMillis() -
				prefs.getValueLong("fp_last_sent", 0)) > getFrequency() * 1000L
				|| prefs.getValueBool("fp_changed", false));
	}

	/**
	 * Only ever set to true in this class, when a reply's status is not ok.
	 */
	public boolean isBlocked(){
		return prefs.getValueBool("fp_blocked", false);
	}
	
	public boolean isFingerprintValid(){
		// The window is frequency × tolerance seconds, or 0 (no limit) when fingerprinting is not
		// mandatory. Example: frequency 3600, tolerance 3 and mandatory give 10800000 ms, so a
		// success 2 h ago is valid and one 4 h ago is not. Without fp_last_sent_success, the
		// elapsed time is the whole secure clock value.
		long timeAllowed = getFrequency() * getTolerance() * (isFingerprintMandatory()?1:0) * 1000L;
		long lastValidFingerprint = HSSClockManager.getInstance().getSecureTimeMillis() - prefs.getValueLong("fp_last_sent_success", 0);
		// A disabled frequency makes the device valid even when it is blocked.
		return (getFrequency()<=0) || ((timeAllowed==0 || (lastValidFingerprint<=timeAllowed)) && !isBlocked());
	}
	
	public void sendFingerprints(){
		
		// Returns silently while offline. Otherwise the pending flag, checked and set under this
		// monitor, lets only one request through.
		if(!HSSConnectionManager.getInstance().isConnected()){
			return;
		}
		synchronized(this){
			if(fingerprintRequestPending)
				return;
			
			fingerprintRequestPending = true;
		}
	    // send the fingerprints of the system
		try{			
			HSSRequestManager.getInstance().registerListener(this);
			// The reply comes back to onHSSRequestComplete or onHSSRequestError, matched by
			// fingerprintRequestId.
			String json = buildFingerprintJson();
			HashMap<String, String> extraParams = new HashMap<String, String>();
			HashMap<String, String> tParams = new HashMap<String, String>();
			tParams.put("e", "hss");
			tParams.put("m", "securityheartbeat");

			fingerprintRequestId = HSSRequestManager.getInstance().addServiceRequest("fingerprint", "hss-lite/device", json.getBytes(), tParams, extraParams, null);
		} catch (Exception e) {
			// If building or queueing fails, the flag is cleared and listeners hear false at once.
			synchronized(this){
				fingerprintRequestPending = false;
			}
			ArrayList<KeyExchangeListener> arr = new ArrayList<KeyExchangeListener>(listeners.values());
			for (KeyExchangeListener listener : arr) {
				listener.onFingerprintCompleted(false);
			}
			return;
		}
	}
	
	/**
	 * Sends the agent's built-in defaults, not the fp_* values the server returned, with booleans
	 * as 1/0 and one entry per current FingerKey.
	 */
	private String buildFingerprintJson(){
		JSONObject json = new JSONObject();
		try{
			json.put("root_allowed", HSSAgent.checkRootAllowedNative()?1:0);
			json.put("tv_allowed", HSSAgent.isTvOutputAllowedNative()?1:0);
			json.put("frequency", HSSAgent.getFingerprintFrequency());
			json.put("mandatory", HSSAgent.isFingerprintMandatory()?1:0);
			json.put("tolerance", HSSAgent.getFingerprintTolerance());
			JSONArray array = new JSONArray();
			for(FingerKey defKey : fingerKeys.values()) {
				array.put(defKey.toJSON());
			}
			json.put("fingerprints", array);
			
		}catch(JSONException e){
			// Should never happen
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * Returns null for a missing or unreadable file or on any error, so such files drop out of the
	 * map. Otherwise the key holds the path, the result of CUtils.nMS and the file length.
	 */
	private static FingerKey createFingerKey(String filePath) { 
		try {
			File f = new File(filePath);
			return f.exists() && f.canRead() ? new FingerKey(filePath, CUtils.nMS(filePath), f.length()) : null;
		}catch(Exception e) { }
		return null;
	}
	
	final void computeFingerprints() {
		HashMap<String, FingerKey> nf = new HashMap<String, FingerKey>();
		FingerKey h = null;
		// #1 Framework
		h = createFingerKey("/system/framework/framework.jar");
		if(h!=null) nf.put(h.getKey(), h);
		// #2 libsurfaceflinger
		h = createFingerKey("/system/lib/libsurfaceflinger.so");
		if(h!=null) nf.put(h.getKey(), h);
		// #3 crypto
		h = createFingerKey("/system/lib/libcrypto.so");
		if(h!=null) nf.put(h.getKey(), h);
		// #4 libmedia
		h = createFingerKey("/system/lib/libmedia.so");
		if(h!=null) nf.put(h.getKey(), h);
		// #5 media_jni
		h = createFingerKey("/system/lib/libmedia_jni.so");
		if(h!=null) nf.put(h.getKey(), h);
		// #6 libmediaplayerservice
		h = createFingerKey("/system/lib/libmediaplayerservice.so");
		if(h!=null) nf.put(h.getKey(), h);
		// #7 linker
		h = createFingerKey("/system/bin/linker");
		if(h!=null) nf.put(h.getKey(), h);
		// #8 netd
		h = createFingerKey("/system/bin/netd");
		if(h!=null) nf.put(h.getKey(), h);
		// #9 toolbox
		h = createFingerKey("/system/bin/toolbox");
		if(h!=null) nf.put(h.getKey(), h);
		// #10 screenshot
		h = createFingerKey("/system/bin/screenshot");
		if(h!=null) nf.put(h.getKey(), h);
		// #11 screenshot ICS
		h = createFingerKey("/system/bin/screencap");
		if(h!=null) nf.put(h.getKey(), h);
		// save unless the stored fingerprints are all unchanged
		boolean rootedChanged = true;
		if(fingerKeys!=null) {
			if(fingerKeys.size()!=nf.size()){
				prefs.putBoolean("fp_changed", true);
			}else{
				rootedChanged = false;
				for (String key : nf.keySet()) {
					FingerKey defKey = fingerKeys.get(key);
					FingerKey defObj = nf.get(key);
					if(defKey==null || !defKey.getValue().toUpperCase().equals(defObj.getValue().toUpperCase()) || defKey.getSize()!=defObj.getSize()) {
						rootedChanged = true;
						prefs.putBoolean("fp_changed", true);
						break;
					}
				}
			}
		}
		// Replaced even when unchanged; savePreferences serializes this new map.
		fingerKeys = nf;
		
		if(rootedChanged)
			savePreferences();
		
		// Sending is only considered once a successful send has been recorded; then it either
		// sends now or schedules the send for the end of the period.
		if(prefs.hasKey("fp_last_sent_success")) {
			if(shouldSendFingerprints())
				sendFingerprints();
			else if(getFrequency()>0)
				scheduleFingerprintSend();
		}
	}	
	
	/**
	 * Each call cancels the previous Timer, so only one scheduled send remains.
	 */
	private void scheduleFingerprintSend() {		
		if(fingerprintTimer!=null) fingerprintTimer.cancel();
		fingerprintTimer = new Timer();
		fingerprintTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendFingerprints();
			}
		}, Math.max(TIME_BETWEEN_FINGERPRINTS_MS, getFrequency() * 1000L - (HSSClockManager.getInstance().getSecureTimeMillis() - prefs.getValueLong("fp_last_sent", 0))));
	}
	
	/**
	 * Stores /proc/cpuinfo's last-modified time only when it is newer than the stored value, and
	 * saves only in that case.
	 */
	final void checkCpuInfoTimestamp() {		
		// check cpu info file timestamp
		File f = new File("/proc/cpuinfo");
		if(f.exists()) {
			long lastUpdate = f.lastModified();
			long currentTimestamp = prefs.getValueLong("timestamp", 0);
			if(lastUpdate>currentTimestamp){
				prefs.putLong("timestamp", lastUpdate);
				savePreferences();
			}
		}
	}
	
	/**
	 * A null key removes the stored key; either way, the store is saved immediately.
	 */
	final void storeServerPublicKey(String key){
		if(key==null)
			prefs.removeValue("servPubKey");
		else
			prefs.putString("servPubKey", key);
		savePreferences();
	}
	
	/**
	 * Generates a 32-byte secret key and a 16-byte IV on first use and persists them. It then
	 * encrypts each with the server's RSA public key and returns both Base64-encoded inside key
	 * and IV tags, one per line. It returns null when no server key is stored or when decoding or
	 * encryption fails; the generated key and IV stay stored after such failures.
	 */
	final String getEncryptedKeyPayload(){
		if(prefs==null)
			return null;
		
		if(!prefs.hasKey("secretKey") || !prefs.hasKey("initVector")){
			prefs.putString("secretKey", Base64.encodeBytes(Generator.generateSecretKeyBytes(32)));
			prefs.putString("initVector", Base64.encodeBytes(Generator.generateSecretKeyBytes(16)));
			savePreferences();
		}
	
		if(!prefs.hasKey("servPubKey")){	
			HSSLog.e(TAG, "can't get private key (public server key missing)");
			return null;
		}		
	
		String pubKeyString = prefs.getValueString("servPubKey");
	
		// recreate the public key from the certificate
		KeyFactory keyFactory;
		try {
		keyFactory = KeyFactory.getInstance("RSA");
		// The stored key is decoded from Base64 and read as an X.509-encoded public key.
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decode(pubKeyString.getBytes()));
		PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
		// decode the raw key and IV
		byte[] rawSecretKey = Base64.decode(prefs.getValueString("secretKey").getBytes());
		byte[] rawInitVector = Base64.decode(prefs.getValueString("initVector").getBytes());
	
		// do the asymmetric encryption
		byte[] secretKeyEncrypted = CryptoManager.getInstance().encodeBytesAsymetric(rawSecretKey, pubKey);
		byte[] initVectorEncrypted = CryptoManager.getInstance().encodeBytesAsymetric(rawInitVector, pubKey);
	
		// encode to saved format
		String secretKeyEncodedBase64 = Base64.encodeBytes(secretKeyEncrypted);
		String initVectorEncodedBase64 = Base64.encodeBytes(initVectorEncrypted);
	
		// gets the string to send
	
		StringBuffer ret = new StringBuffer();
	
		// A null encoding becomes an exception, which the catch below turns into a null result.
		if ((secretKeyEncodedBase64 == null) || (initVectorEncodedBase64 == null)){
			InvalidParameterException ex = new InvalidParameterException("wrong server certificate");
			throw ex;
		}
	
		// write and return the encoded key
		ret.append("<key>" + secretKeyEncodedBase64 + "</key>\n");
		ret.append("<IV>"+initVectorEncodedBase64+"</IV>\n");
	
		return ret.toString();
		} catch (Exception e) {
		e.printStackTrace();
		}
		return null;		
	}	
	
	/**
	 * Returns the raw bytes created by getEncryptedKeyPayload; before that has run, it reports
	 * event 3 and returns null. getInitVector does the same for the IV.
	 */
	final byte[] getSecretKey(){
		byte[] rawSecretKey = null;
		if(prefs == null){
			HSSLog.e(TAG, "don't have private key parameters (preferences missing)");
			reportSecurityEvent(3, "Missing data");
			return null;
		}		
	
		if(!prefs.hasKey("secretKey")){
			HSSLog.e(TAG, "don't have private key parameters (key missing)");
			reportSecurityEvent(3, "Missing data");
			return null;
		}	
	
		try {
			rawSecretKey = Base64.decode(prefs.getValueString("secretKey").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	
		return rawSecretKey;
	}
	
	final byte[] getInitVector(){
		byte[] rawIV = null;
		if(prefs == null){
			HSSLog.e(TAG, "don't have private key parameters (preferences missing)");
			reportSecurityEvent(3, "Missing data");
			return null;
		}		
	
		if(!prefs.hasKey("initVector")){
			HSSLog.e(TAG, "don't have private key parameters (iv missing)");
			reportSecurityEvent(3, "Missing data");
			return null;
		}	
	
		try {
			rawIV = Base64.decode(prefs.getValueString("initVector").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	
		return rawIV;
	}

	/**
	 * Package-level entry point to reportSecurityEvent.
	 */
	final void reportEvent(int action, String message){
		reportSecurityEvent(action, message);
	}

	// check root, asynchronously if possible; returns false if the phone is rooted and root is not allowed
	final public boolean checkRootAsync(final ParameterRunnable cb){
		// Runs once the root result is known, whether fresh or cached. The rootDetected flag
		// limits the stats line and event 8 to once per instance, whichever path gets there first.
		ParameterRunnable onRootChecked = new ParameterRunnable() {
			
			@Override
			public void run(Object value) {
				boolean rooted = (Boolean) value;
				if(rooted){
					// When root is not allowed, the libraries are redownloaded, or flagged for
					// redownload if the library manager is not up yet. Every protected download is
					// deleted, and errors from the download manager are ignored.
					if(!isRootAllowed()){
						// root not allowed: force a redownload of the libraries
						if(HSSLibraryManager.getInstance()!=null){
							HSSLibraryManager.getInstance().redownloadLibs();
						} else {
							HSSLibraryManager.redownloadPending = true;
						}
						
						// delete protected downloads
						try {					
							for (HSSDownload download : HSSDownloadManager.getInstance().getAllDownloads()) {
								if(download.isProtected()){
									HSSDownloadManager.getInstance().deleteDownload(download.getId());
								}
							}
						}catch(Exception e){}
					
					}
					HSSLog.d(TAG, "rooted phone detected, asynchronously");
			
					// generate some report
					if(!rootDetected){
						rootDetected = true;
						// The rooted_found marker file limits the stats line to once for as long
						// as that file exists, while event 8 is limited to once per instance.
						if(CryptoManager.getInstance()!=null && !CryptoManager.getInstance().hasEncryptedFile("rooted_found"))
						{
							CryptoManager.getInstance().saveFile(new byte[3], "rooted_found");
							HashMap<String, String> tParams = new HashMap<String, String>();
							tParams.put("e", "hsssdk");
							tParams.put("m", "rooted");
							HSSStatsManager.getInstance().addLineToStats(1, tParams);
						}

						
						reportSecurityEvent(8, "The phone is rooted !");
					}
				}
				// The caller's callback gets true only for a rooted device where root is
				// disallowed, the opposite sense of this method's return value.
				if(cb!=null) 
					cb.run(rooted && !isRootAllowed());
			}
		};
		// A check that is still running returns the previous cached value here, so the method
		// returns true and the callback later delivers the real answer.
		if(isRooted(onRootChecked)){
			if(!isRootAllowed()){
				// root not allowed: force a redownload of the libraries
				if(HSSLibraryManager.getInstance()!=null){
					HSSLibraryManager.getInstance().redownloadLibs();
				} else {
					HSSLibraryManager.redownloadPending = true;
				}
				
				// delete protected downloads
				try {					
					for (HSSDownload download : HSSDownloadManager.getInstance().getAllDownloads()) {
						if(download.isProtected()){
							HSSDownloadManager.getInstance().deleteDownload(download.getId());
						}
					}
				}catch(Exception e){}
			
			}
			HSSLog.d(TAG, "rooted phone detected");
	
			// generate some report
			if(!rootDetected){
				rootDetected = true;
				if(CryptoManager.getInstance()!=null && !CryptoManager.getInstance().hasEncryptedFile("rooted_found"))
				{
					CryptoManager.getInstance().saveFile(new byte[3], "rooted_found");
					HashMap<String, String> tParams = new HashMap<String, String>();
					tParams.put("e", "hsssdk");
					tParams.put("m", "rooted");
					HSSStatsManager.getInstance().addLineToStats(1, tParams);
				}

				
				reportSecurityEvent(8, "The phone is rooted !");
			}
			
			// Returns false only when the device is rooted and root is disallowed.
			return isRootAllowed();
		}
		return true;		
	}

	private static final String TAG = "HSSSecurityManager";
	/**
	 * Minimum delay before any scheduled or bearer-triggered send.
	 */
	private static final int TIME_BETWEEN_FINGERPRINTS_MS = 2000; // 2 seconds
	/**
	 * listener for the responses to the fingerprint and server key requests
	 */
	@Override
	public void onHSSRequestComplete(int requestId, byte[] body, String url) {
		// check which request completed
		if(requestId==fingerprintRequestId) {
			// Each policy field present in the reply overwrites its fp_* preference, with booleans
			// sent as non-zero ints.
			try{
				JSONObject json = new JSONObject(new String(body));
				if(!json.isNull("root_allowed")) {
					prefs.putBoolean("fp_root_allowed", json.optInt("root_allowed")!=0);
				}
				if(!json.isNull("tv_allowed")) {
					prefs.putBoolean("fp_tv_allowed", json.optInt("tv_allowed")!=0);
				}
				if(!json.isNull("frequency")){
					prefs.putInt("fp_frequency", json.optInt("frequency", 864000));
				}
				if(!json.isNull("mandatory")){
					prefs.putBoolean("fp_mandatory", json.optInt("mandatory")!=0);
				}
				if(!json.isNull("tolerance")){
					prefs.putInt("fp_tolerance", json.optInt("tolerance"));
				}
				
				if(!json.isNull("status")) {
					// Any status other than ok (ignoring case) blocks the device and forces a
					// library redownload.
					boolean blocked = !json.optString("status", "ko").toLowerCase().equals("ok");
					if(blocked) {
						prefs.putBoolean("fp_blocked", true);
						
						if(HSSLibraryManager.getInstance()!=null){
							HSSLibraryManager.getInstance().redownloadLibs();
						} else {
							HSSLibraryManager.redownloadPending = true;
						}
					}
						
				}
				
				// Every parsable reply restarts the period and clears fp_changed, but only a reply
				// carrying a status records a success time.
				prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
				prefs.putBoolean("fp_changed", false);
				
				if(!json.isNull("status")) {
					prefs.putLong("fp_last_sent_success", HSSClockManager.getInstance().getSecureTimeMillis());
				}
				savePreferences();
				
				if(getFrequency()>0) {
					scheduleFingerprintSend();
				}
				
				// The flag is cleared before listeners run, so a listener can start the next send.
				synchronized(this){
					fingerprintRequestPending = false;
				}
				ArrayList<KeyExchangeListener> arr = new ArrayList<KeyExchangeListener>(listeners.values());
				for (KeyExchangeListener listener : arr) {
					listener.onFingerprintCompleted(isFingerprintValid());
				}
				return;
			}catch(Exception e){
				// An unparsable reply is treated like a sent attempt with no success time, so
				// isFingerprintValid can turn false once the grace window passes.
				prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
				prefs.putBoolean("fp_changed", false);
				savePreferences();
				
				if(getFrequency()>0) {
					scheduleFingerprintSend();
				}
				
				synchronized(this){
					fingerprintRequestPending = false;
				}
				HSSLog.e(TAG, "error sending fingerprints, valid? "+isFingerprintValid()+", should resend? "+shouldSendFingerprints()+", changed="+prefs.getValueBool("fp_changed", false));
				ArrayList<KeyExchangeListener> arr = new ArrayList<KeyExchangeListener>(listeners.values());
				for (KeyExchangeListener listener : arr) {
					listener.onFingerprintCompleted(isFingerprintValid());
				}
				return;
			}
		}else if (requestId == serverKeyRequestId){
			// Reset first, so a new credential request is possible whatever the outcome.
			serverKeyRequestId = -1;
			try {
				String response = new String(body);
				String[] responseArray = response.split("\n");
				// The first line must be ok (any case) and at least one more line must follow. The
				// key is everything after the first three characters, e.g. "ok\nABC" gives "ABC".
				if (responseArray == null || responseArray.length < 2 || !responseArray[0].equalsIgnoreCase("ok")) {
					
					ArrayList<KeyExchangeListener> arr = new ArrayList<KeyExchangeListener>(listeners.values());
					for (KeyExchangeListener listener : arr) {
						listener.onServerPublicKeyCompleted(false);
					}
					return;
					
				} 
				
				storeServerPublicKey(response.substring(3));
				// Building the payload checks the stored key; on failure the catch removes the key
				// and listeners hear false.
				if (getEncryptedKeyPayload() == null) {
					InvalidParameterException ex = new InvalidParameterException("wrong format for public key");
					throw ex;
				} 
				ArrayList<KeyExchangeListener> arr = new ArrayList<KeyExchangeListener>(listeners.values());
				for (KeyExchangeListener listener : arr) {
					listener.onServerPublicKeyCompleted(true);
				}
				
			} catch (Exception e) {
				storeServerPublicKey(null);
				ArrayList<KeyExchangeListener> arr = new ArrayList<KeyExchangeListener>(listeners.values());
				for (KeyExchangeListener listener : arr) {
					listener.onServerPublicKeyCompleted(false);
				}
				return;
			}
		}
	}

	@Override
	public void onHSSRequestError(int requestId, HSSError error) {
		if(requestId==fingerprintRequestId) {
			// A transport error is handled like an attempt without success: the period restarts
			// and fp_changed is cleared, so a changed file set is not resent before the next
			// period.
			prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getSecureTimeMillis());
			prefs.putBoolean("fp_changed", false);
			savePreferences();				
			synchronized(this){
				fingerprintRequestPending = false;
			}
			if(getFrequency()>0) {
				scheduleFingerprintSend();
			}
			ArrayList<KeyExchangeListener> arr = new ArrayList<KeyExchangeListener>(listeners.values());
			for (KeyExchangeListener listener : arr) {
				listener.onFingerprintCompleted(isFingerprintValid());
			}
			return;
		}else if (requestId == serverKeyRequestId){
			serverKeyRequestId = -1;
			ArrayList<KeyExchangeListener> arr = new ArrayList<KeyExchangeListener>(listeners.values());
			for (KeyExchangeListener listener : arr) {
				listener.onServerPublicKeyCompleted(false);
			}
		}
	}

	@Override
	public void onNewBearerCode(int bearerCode) {
		// On any non-zero bearer code with a send due, a send is scheduled after 2 seconds,
		// replacing any pending timer.
		if(bearerCode !=0 && shouldSendFingerprints()) {
			if(fingerprintTimer!=null) fingerprintTimer.cancel();
			fingerprintTimer = new Timer();
			fingerprintTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendFingerprints();
				}
			}, TIME_BETWEEN_FINGERPRINTS_MS);
		}
	}
}
