/*
 * Queues service requests and sends them one at a time through the shared RequestManager, first
 * running a CONNECT handshake with the HSS server whenever no nonce or host name is held. Callers
 * enqueue with addServiceRequest, and a main-looper Handler then runs launchRequestQueue. That
 * method checks the security manager, the device id and any mandatory update, then either starts
 * authentication or sends the head of the queue with an encrypted, signed body and params. Only
 * one request is in flight at a time, tracked by currentRequestToken, and the salt set while
 * building its headers is reused to decrypt its reply. RequestManager callbacks decode the reply
 * and act on the status header, then either dequeue and notify listeners or count a failure;
 * repeated failures cancel the whole queue. Host name, customs, first-time flag and HSS URL
 * persist in an encrypted file, so a restart can skip reconnecting unless the HSS URL changed.
 */
package com.cytavex.hss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cytavex.hss.data.HSSRequest;
import com.cytavex.hss.data.HSSUpdate;
import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.listeners.HSSRequestListener2;
import com.cytavex.hss.utils.HSSUtils;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener2;
import com.cytavex.tools.security.CryptoManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;

/**
 * HSSRequestManager 
 *
 *  this class will handle all underlying HSS logic and take care
 *  of the communication with the HSS server.
 *  
 */
public class HSSRequestManager implements IRequestStateChangeListener2 {

	// custom headers
	protected final static String HEADER_ROM_ID = "X-Lgy-Hss-Rom-Id"; // Identifier of the rom.
	public final static String HEADER_I = "X-Lgy-Hss-I"; // Identifier of a User. 
	protected final static String HEADER_SIGNATURE = "X-Lgy-Hss-Signature";
	/**
	 * HEADER_STATUS, HEADER_NONCE, HEADER_DATE and HEADER_I are only read, from response headers
	 * in processHeaders, where names are compared case-insensitively; the others are written on
	 * outgoing requests or into the CONNECT body.
	 */
	protected final static String HEADER_STATUS = "X-Lgy-Hss-Status";
	protected final static String HEADER_NONCE = "X-Lgy-Hss-Nonce";
	protected final static String HEADER_INITIAL = "X-Lgy-Hss-Initial";
	protected final static String HEADER_APP_HF = "X-Lgy-Hss-App-HF";
	protected final static String HEADER_REQUEST_NAME = "X-Lgy-Hss-Request";
	protected final static String HEADER_PASSWORD = "X-Lgy-Hss-Password";
	protected final static String HEADER_REQUEST_SIG = "X-Lgy-Hss-Request-Signature";
	protected final static String HEADER_LANG = "X-Lgy-Hss-Lang";
	protected final static String HEADER_ROM_HF = "X-Lgy-Hss-Rom-HF";
	protected final static String HEADER_AID = "X-Lgy-Hss-Aid";
	protected final static String HEADER_DATE = "Date";
	public final static String HEADER_SERVICE_ACTION = "X-Lgy-HSS-Service-Action";
	protected final static String HEADER_ROAMING = "X-Lgy-Hss-Roaming";
	protected final static String HEADER_SALT = "X-Lgy-Hss-Salt";
	protected final static String HEADER_SERVICE_ID = "X-Lgy-Hss-Service-Id";
	protected final static String HEADER_VERSION = "X-Lgy-Hss-Version";
	
	protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	
	/**
	 * Sent as the Accept-Encoding value on every request by addCommonHeaders.
	 */
	protected static final String ENCODING_GZIP = "gzip;q=1.0, identity; q=0.5, *;q=0.2";
	
	// value for hss status 
	protected final static int STATUS_ERROR_UNKNOWN = 1;
	/**
	 * Matched against the low 16 bits of the status header in processResponseStatus;
	 * STATUS_APP_SIGNATURE_ERROR is also compared with ErrorInfo.code in onRequestComplete, where
	 * it lines up with the code 8 that processHeaders uses for a missing status.
	 */
	protected final static int STATUS_AUTHENTICATION_UNKNOWN = 2;
	protected final static int STATUS_AUTHENTICATION_FAILED = 3;
	protected final static int STATUS_IDENTIFICATION_UNKNOWN = 4;
	protected final static int STATUS_IDENTIFICATION_FAILED = 5;
	protected final static int STATUS_GEOLOC_ERROR = 6;
	protected final static int STATUS_REQ_SIGNATURE_ERROR = 7;
	protected final static int STATUS_APP_SIGNATURE_ERROR = 8;

	// encryption modes of service requests
	public static final int MODE_ENCRYPT_ALL = 0;
	/**
	 * Only MODE_ENCRYPT_NONE changes behaviour in this class: it sends params and body in clear,
	 * skips the signature and marks the reply as not encrypted. MODE_ENCRYPT_REQUEST is handled
	 * exactly like MODE_ENCRYPT_ALL.
	 */
	public static final int MODE_ENCRYPT_REQUEST = 1;
	public static final int MODE_ENCRYPT_NONE = 2;

	/**
	 * Once hssErrorCount reaches this value, the next launchAuthenticationProcedure or
	 * processNextServiceRequest cancels every queued request with lastError. processResponseStatus
	 * pushes the count past it for errors that should not be retried.
	 */
	protected static final int MAX_HSS_ERRORS = 3;
	/**
	 * With the 500 ms delay of postLaunchDelayed, launchRequestQueue waits for about 5 seconds (10
	 * retries) for the security manager to finish starting before failing the queue.
	 */
	protected static final int MAX_DELAY_LAUNCH = 10;
	
	/**
	 * Set once by createInstance; getInstance returns null until then.
	 */
	protected static HSSRequestManager sInstance = null; // Singleton
	
	/**
	 * Next id handed out by addServiceRequest. Ids start at 0 and are returned to callers, so they
	 * can match listener callbacks to their requests.
	 */
	private int requestIdCounter = 0;

	/**
	 * The single request in flight, or -1 when idle. Bit 0x2000000000000000 marks an HSS request,
	 * 0x1000000000000000 a service request, and 0x0800000000000000 a service request whose reply
	 * is not encrypted. The low bits hold the id returned by RequestManager.addRequest.
	 */
	private long currentRequestToken = -1;
	
	/**
	 * The head of the queue is the request being sent or retried. It is removed only on success or
	 * by cancellRequestsWithError.
	 */
	private LinkedBlockingQueue<ServiceRequest> serviceRequestQueue = null;

	/**
	 * Keyed by the listener itself, so registering the same listener twice keeps one entry.
	 * Callbacks iterate over a copy of the values, so a listener may unregister from inside a
	 * callback.
	 */
	private HashMap<HSSRequestListener, HSSRequestListener> requestListeners = 
		new HashMap<HSSRequestListener, HSSRequestListener>();
	private HashMap<HSSRequestListener2, HSSRequestListener2> requestListeners2 = 
			new HashMap<HSSRequestListener2, HSSRequestListener2>();

	// references to the managers
	protected HSSAuthentManager mAuthentManager = null;
	private RequestManager requestManager = null;
	private XmlRequestBuilder requestBuilder = null;
	private HSSAgent agent;
	/**
	 * Counts failures since the last reset; lastError is what the queue is cancelled with once the
	 * count reaches MAX_HSS_ERRORS.
	 */
	private int hssErrorCount = 0;
	private ErrorInfo lastError = null;
	
	private boolean updateScheduled = false;
	private boolean securityScheduled = false;
	private boolean activationScheduled = false;
	
	
	/**
	 * Sent as HEADER_INITIAL in the CONNECT body. It is cleared after the first successful CONNECT
	 * and persisted, so only the first handshake reports true.
	 */
	private boolean firstTime = true;
	
	
	private int spareCounter = 0;
	private String spareText = null;
	
	private List<Device> devices = null;
	
	protected HashMap<String, String> mCustoms = null;
	/**
	 * Host taken from the CONNECT reply; service URLs are built from it. A null value, or an empty
	 * one for getNextAuthentRequest, forces a new CONNECT.
	 */
	protected String mCUHostName = null;
	
	/**
	 * While this holds a mandatory update, launchRequestQueue sends nothing and fails the queued
	 * requests.
	 */
	private HSSUpdate pendingUpdate = null;
	
	// integrity check
	private String salt = null;
	
	
	private SecurityManager securityManager = null;
	
	private HSSClockManager clockManager = HSSClockManager.getInstance();


	private HSSDefaultRequestSettings requestSettings = null;
	
	/**
	 * Counts 500 ms retries while the security manager is starting; it is reset when the wait ends
	 * either way.
	 */
	private int launchDelayCount = 0;
	private boolean pendingFlag = true;

	/**
	 * Details of the latest reply or error seen, passed to HSSRequestListener2 callbacks together
	 * with the result or error.
	 */
	private byte[] responseBody = null;
	private int responseStatusCode = 0;
	private Map<String, String> responseHeaders = null;
	
	private Request lastRequest = null;
	private String lastUrl = null;

	/**
	 * default constructor
	 * called by HSSAgent
	 * @param agent
	 */
	protected HSSRequestManager (HSSAgent agent)
	{
	
		mAuthentManager = HSSAuthentManager.getInstance();
		securityManager = SecurityManager.getInstance();
		requestManager = RequestManager.getInstance();
		// Registering with the shared RequestManager delivers callbacks for every request it runs,
		// which is why the callbacks compare ids with currentRequestToken.
		requestManager.registerStateChangeListener(this);
		requestBuilder = new XmlRequestBuilder();
		serviceRequestQueue = new LinkedBlockingQueue<ServiceRequest>();
		
		requestSettings = new HSSDefaultRequestSettings(agent.appContext, agent.getParams().certStoreResource);
		
		
		this.agent = agent;
		
		// Runs last because a stale or missing stored HSS URL makes it call
		// mAuthentManager.clearNonce, so mAuthentManager must already be set.
		loadPreferences();
		
	}
	
	
	
	
	/**
	 * create the unique instance of the request manager.
	 * @param agent
	 */
	static void createInstance(HSSAgent agent) {
		// A second call is ignored, so the agent passed first stays in use.
		if(sInstance != null)
			return;
		sInstance = new HSSRequestManager (agent); 
	}
	
	/**
	 * get the unique instance of this singleton
	 * @return
	 */
	static HSSRequestManager getInstance()
	{
		return sInstance;
	}
	
	
	/**
	 * register a listener to be notified of the results of this manager.
	 * @param listener	
	 */
	public void registerListener (HSSRequestListener listener)
	{
		requestListeners.put(listener, listener);
	}

	/**
	 * unregister a listener to be notified of the results of this manager.
	 * @param listener	
	 */
	public void unregisterListener (HSSRequestListener listener)
	{
		requestListeners.remove(listener);
	}

	
	/**
	 * register a listener to be notified of the results of this manager.
	 * @param listener	
	 */
	public void registerListener (HSSRequestListener2 listener)
	{
		requestListeners2.put(listener, listener);
	}

	/**
	 * unregister a listener to be notified of the results of this manager.
	 * @param listener	
	 */
	public void unregisterListener (HSSRequestListener2 listener)
	{
		requestListeners2.remove(listener);
	}
	

	/**
	 * this function is used to save to an encrypted file the content 
	 * of this object necessary for later connection
	 * 
	 * data saved :
	 *  
	 * current host name
	 * custom parameters array
	 *  
	 */
	protected void savePreferences() {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		try {
			// custom is a one-entry placeholder written when mCustoms is null, so the customs slot
			// in the file is never null.
			HashMap<String, String> custom = new HashMap<String, String>();
			custom.put("empty","empty");
			ObjectOutputStream oos = new ObjectOutputStream(bas);
			// Fields are written in the order loadPreferences reads them: version 5, host name (an
			// empty string when null), customs, first-time flag, then the current HSS URL.
			oos.writeInt(5); // format version
			oos.writeObject(mCUHostName != null ? mCUHostName : new String());
			oos.writeObject(mCustoms != null && custom.size() != 0 ? mCustoms : custom);
			oos.writeBoolean(firstTime);
			oos.writeObject(HSSAgent.getHssUrl() != null? HSSAgent.getHssUrl(): "");
			// store the url with which the CUName is linked

			oos.flush();
			// The flush above is needed before toByteArray so buffered object data reaches bas.
			// Any exception, including a failed save, is only printed.
			CryptoManager.getInstance().saveFile(bas.toByteArray(), "hssReqManData");
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * this function is used to load from an encrypted file the content 
	 * of this object necessary for later connection
	 * 
	 * data loaded :
	 *  
	 * current host name
	 * custom parameters array
	 * 
	 * 
	 */
	protected void loadPreferences() {

		CryptoManager manager = CryptoManager.getInstance();
		
		if(manager == null)
			return;
		
		try {
			// Without a stored file the defaults remain. If the existence check itself throws,
			// loading is still attempted.
			if(!manager.hasEncryptedFile("hssReqManData"))
				return;
		} catch(Exception e) {
			e.printStackTrace();
		}		
		
		try {
			// If the normal load returns null, loadFile is retried with true, and a corruption
			// event is reported when that also returns null. In that case the stream constructor
			// below throws on null data, and the catch only logs, so the defaults stay in place.
			byte[] data = manager.loadFile("hssReqManData", false);
			
			if(data == null) {
				data = manager.loadFile("hssReqManData", true);
				if(data == null && SecurityManager.getInstance() != null) {
					SecurityManager.getInstance().reportEvent(SecurityEvent.REASON_CORRUPTED, "HSSRequestManager could not load its preferences");
				}
			}
			
			HashMap<String, String> customs;

			ByteArrayInputStream bas = new ByteArrayInputStream(data);
			
			ObjectInputStream ois = new ObjectInputStream(bas);
			// Files older than version 4 carry no fields, and version 4 lacks the URL. Both end in
			// the else branch below, which drops host and nonce so a new CONNECT is made.
			int version = ois.readInt();
			// version 4 and later hold the host name, the customs and the first time flag
			if(version >= 4) {
				mCUHostName = (String) ois.readObject();
				HSSLog.d("HSSRequestManager", "loaded cu name");
				
				try {
					// A failed read here or of the flag below keeps the previous mCustoms or
					// firstTime value.
					customs = (HashMap<String, String>) ois.readObject();
					mCustoms = customs;
				} catch(Exception e) {
					HSSLog.e("HSSRequestManager", "could not load customs");
				}
				
				try {
					firstTime = ois.readBoolean();	
				} catch(Exception e) {
					HSSLog.e("HSSRequestManager", "could not load first time");
				}
				
			}
			
			
			if(version >= 5)
			{
				String hssUrl = null;
				try {
					hssUrl = (String) ois.readObject();
				} catch(Exception e) {
					HSSLog.e("HSSRequestManager", "could not load old hss url");
				}
				
				if(hssUrl == null || !hssUrl.equalsIgnoreCase(HSSAgent.getHssUrl())) {
					HSSLog.d("HSSRequestManager", "new HSS url, will need to do connect again");
					mCUHostName = null;
					mAuthentManager.clearNonce();
				}
			}
			else {
				HSSLog.d("HSSRequestManager", "old version, will need to do connect again");
				mCUHostName = null;
				mAuthentManager.clearNonce();
			}
			ois.close();

		} catch (Exception e) {
			HSSLog.e("HSSRequestManager", "error loading preferences");
		}
	}
	

	/**
	 * Start the request queue processing if necessary.
	 * 
	 * check if the queue is not already running
	 * check if the security manager is ready
	 * check if we have an initialized device id
	 * check if an update is pending
	 * 
	 * if an authentication is necessary, launch an authentication request.
	 * if not, send the first service request queued.
	 * 
	 */
	protected void launchRequestQueue() {
		
		// do not launch the queue if already running
		if(isRequestPending())
			return;

		// While the security manager is starting, the launch is retried every 500 ms. On the 11th
		// call (launchDelayCount already at 10) the whole queue is failed and the counter starts
		// over.
		if(securityManager.starting) {

			if(launchDelayCount++ < MAX_DELAY_LAUNCH) {
				postLaunchDelayed();
			}
			else {
			
				HSSLog.e("HSSRequestManager", "Security action pending");
				launchDelayCount = 0;
				cancellRequestsWithError(false, new ErrorInfo(2, 0, null));
			}
			
			return;
		}
		
		launchDelayCount = 0;
		
		// handle the case where the security manager is not initialized.
		if(!securityManager.initialized) {

			// An uninitialised security manager fails every queued request at once instead of
			// retrying.
			HSSLog.e("HSSRequestManager", "Security manager not initialized");
			cancellRequestsWithError(false, new ErrorInfo(2, 0, null));
			return;
		}
		
		
		// handle the case where we do not have a valid device id
		if(!mAuthentManager.isDeviceIdValid()) {

			// resolveDeviceId is started, but the current queue is still failed; a request added
			// later posts a new launch.
			HSSLog.e("HSSRequestManager", "no A available");
			HSSAuthentManager.getInstance().resolveDeviceId();

			cancellRequestsWithError(false, new ErrorInfo(7, 0, null));
			return;
		}

		
		// if an update is pending, do not send service requests
		if(pendingUpdate != null && pendingUpdate.getStatusCode() == HSSUpdate.STATUS_UPDATE_MANDATORY) {
			
			// Only a mandatory update blocks sending. Nothing is sent until pendingUpdate changes.
			HSSLog.e("HSSRequestManager", "update pending");			
			// if there are requests pending : cancel
			if(serviceRequestQueue.size() > 0) {
				cancellRequestsWithError(false, new ErrorInfo(1, 0, null));
			}
			
			return;
		}
		
		// Without a nonce, ensureAuthenticated starts a CONNECT instead. Its completion posts
		// another launch message, which comes back here and then sends the queue head.
		if (ensureAuthenticated()) {
			// send next service request.
			processNextServiceRequest();
		}
	}
	
	/**
	 * Handler to start the request queue from another thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		/**
		 * handle message processing
		 */
		@Override
		public final void handleMessage(Message msg) {

			// The handler is bound to the main looper, so launches triggered by these messages
			// always run on the main thread, whichever thread posted them.
			switch(msg.what) {
					
			case LAUNCH_REQUEST_QUEUE:
				launchRequestQueue();
				break;
				
			case LAUNCH_AUTHENTICATION_QUEUE:
				launchAuthenticationProcedure();
				break;
				
			}
			
		}
	};

	private static final int LAUNCH_REQUEST_QUEUE = 228400;
	private static final int LAUNCH_AUTHENTICATION_QUEUE = 229401;
	
	
	/**
	 * Send an empty message to the handler to launch the request queue.
	 */
	private void postLaunchMessage() {
		// Earlier launch messages are not removed, so several may queue up. Each one returns early
		// while a request is pending.
		handler.sendEmptyMessage(LAUNCH_REQUEST_QUEUE);
	}

	private void postLaunchDelayed() {
		// Removing pending launch messages first keeps only one delayed retry queued. It also
		// drops any immediate launch already waiting.
		handler.removeMessages(LAUNCH_REQUEST_QUEUE);
		handler.sendEmptyMessageDelayed(LAUNCH_REQUEST_QUEUE, 500);
	}
	
	/**
	 * is an HSS or service request pending.
	 * @return
	 */
	synchronized private boolean isRequestPending() {
		return currentRequestToken != -1;
	}
	
	/**
	 * is a service request waiting to be sent
	 * @return
	 */
	synchronized private boolean hasQueuedRequests() {
		return !serviceRequestQueue.isEmpty();
	}


	/**
	 * increase the HSS error count.
	 */
	protected void increaseHSSErrorCount()
	{
		hssErrorCount++;
	}
	
	
	/**
	 * reset the HSS error count.
	 */
	protected void resetHSSErrorCount()
	{
		hssErrorCount = 0;
	}
	
	

	/**
	 * add the request to the service request queue.
	 * @param requestName
	 * @param url
	 * @param content
	 * @param getParams
	 * @param customHeaders
	 * @param alternateName
	 * @param mode
	 */
	synchronized public int addServiceRequest(String requestName, String url,
			byte[] content, HashMap<String, String> getParams,
			HashMap<String, String> customHeaders, String alternateName, int mode) {
		ServiceRequest serviceRequest = new ServiceRequest(requestIdCounter, requestName, 
				url, content, customHeaders, alternateName, getParams, mode);
		
		try {
			// put on this unbounded queue does not block; the catch only prints.
			serviceRequestQueue.put(serviceRequest);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// reset the HSSErrorCount if no more requests are pending
		if(!isRequestPending())
			resetHSSErrorCount();
		
		// The launch runs later on the main looper, so this method returns before anything is
		// sent.
		postLaunchMessage();
		
		// The request was built with the current counter value, which is returned and then
		// incremented, so the first request gets 0.
		return requestIdCounter++;
	}

	/**
	 * add the request to the service request queue.
	 * @param requestName
	 * @param url
	 * @param content
	 * @param getParams
	 * @param customHeaders
	 * @param alternateName
	 */
	synchronized public int addServiceRequest(String requestName, String url,
			byte[] content, HashMap<String, String> getParams,
			HashMap<String, String> customHeaders, String alternateName) {
		
		// Without a mode, body and params are encrypted and signed, and the reply is decrypted.
		return addServiceRequest(requestName, url, content, getParams, customHeaders, alternateName, MODE_ENCRYPT_ALL);
	}
	
	/**
	 * add the request to the service request queue.
	 * @param requestName
	 * @param url
	 * @param content
	 * @param getParams
	 */
	synchronized public int addServiceRequest(String requestName, String url,
			byte[] content, HashMap<String, String> getParams) {
		
		// No extra headers and no alternate name, so the request is sent under its own name and
		// its reply is kept in memory.
		return addServiceRequest(requestName, url, content, getParams, null, null);
	}
	

	/**
	 * ensure that the HSS is authenticated, launching an authentication thread.
	 */
	protected boolean ensureAuthenticated() {
		
		// Returns true only when a nonce is held. Without one, authentication starts only if
		// requests are queued, so an empty queue stays idle.
		if(mAuthentManager.hasNonce()) {
			return true;
		} else {
			if(hasQueuedRequests()) {
				launchAuthenticationProcedure();
				
				return false;
			}
		}
		
		return false;
	}
	

	protected synchronized void launchAuthenticationProcedure() {

		// do not send authentication requests if another request is pending.
		if(isRequestPending())
			return;
		
		// no need to launch an authentication request if the device id is not valid.
		if(!mAuthentManager.isDeviceIdValid()) {
			return;
		}
		
		// cancel the request queue if too many errors occur.
		if(hssErrorCount >= MAX_HSS_ERRORS) {
			// After MAX_HSS_ERRORS failures the nonce is dropped, so the next attempt starts from
			// a fresh CONNECT, and the queue fails with lastError.
			mAuthentManager.clearNonce();
			cancellRequestsWithError(false, lastError);
			resetHSSErrorCount();
			return;
		}
		
		HSSRequest request = this.getNextAuthentRequest();
		
		// the method above will return null if no authentication request is necessary.
		// in this case, launch the request queue.
		if(request == null) {
			// No CONNECT is needed when both nonce and host name are held. launchRequestQueue then
			// reaches processNextServiceRequest through ensureAuthenticated.
			launchRequestQueue();
			return;
		}
			
		launchHSSRequest(request);
		
	}
	
	
	// methods to schedule certain HSS requests
	protected void scheduleUpdateRequest() {
		updateScheduled = true;
		
		// Only an update schedule posts a launch; the security and activation schedules below just
		// set their flag.
		postLaunchMessage();
	}
	
	protected void scheduleSecurityRequest() {
		securityScheduled = true;
	}
	
	protected void scheduleActivationRequest() {
		activationScheduled = true;
	}
	
	
	/**
	 * launch an HSS request
	 */
	protected synchronized void launchHSSRequest(HSSRequest request) {
		
		if(isRequestPending())
			return;
		
		HashMap<String, String> headers = new HashMap<String, String>();
		try {
			// Headers must be built first, because addCommonHeaders sets the salt used below to
			// encrypt and sign the body.
			headers = addHSSHeaders(request, headers);
		} catch (DeviceIdUnavailableException e) {
			HSSLog.e("HSSRequestManager", "device id unavailable");
			cancellRequestsWithError(false, new ErrorInfo(7, 0, null));
			return;
		}
		
		try {
			
			
			// getContentForHSSRequest never returns null, so HSS requests always go out as POST.
			byte[] content =  getContentForHSSRequest(request);
			String url = getUrlForHSSRequest(request);
			
			HSSLog.i("HSSRequestManager", "Sending request " + request.getName() + " to url " + url);
			
			HSSLog.i("HSSRequestManager", "content : ");
			if(content != null) {
				HSSLog.i("HSSRequestManager", new String(content));
			}
			
			// The body is encrypted with the fresh salt and hex-encoded. The signature is computed
			// over that hex text, which is also what is sent.
			byte[] finalContent = HSSAuthentManager.cipherCtr(content, salt);
			
			finalContent = HSSUtils.getHexString(finalContent).getBytes();
			
			headers.put(HEADER_SIGNATURE, HSSAuthentManager.hashWithSignature(salt, finalContent));
			

			HSSLog.i("HSSRequestManager", "headers are : ");
			for(String key : headers.keySet()) {
				HSSLog.i("HSSRequestManager", key + " : " + headers.get(key));
			}
			
			// Marks the token as an HSS request; the type bits let the callbacks rebuild the
			// HSSRequest from the token alone.
			long reqId = 0x2000000000000000L;

			// the request type is kept in bits 32 to 39 of the token
			reqId |= ((long)request.type) << 32;
			// keepInMemory lives on the shared requestSettings and service requests change it, so
			// it is set again before every send.
			requestSettings.setKeepInMemory(true);
			reqId |= requestManager.addRequest(request.getName(), url, content == null ? Request.HTTP_GET_REQUEST : Request.HTTP_POST_REQUEST, 
					finalContent, HSSRequestCategoryHandler.CATEGORY_DEFAULT, requestSettings, true, headers);

			// isRequestPending stays true from here until a callback resets the token to -1.
			currentRequestToken = reqId;
		
		} catch (DeviceIdUnavailableException e) {

			e.printStackTrace();
			HSSLog.e("HSSRequestManager", "device id unavailable");
			cancellRequestsWithError(false, new ErrorInfo(7, 0, null));
		}
	}
	
	

	/**
	 * process the next request in the queue.
	 * if no requests are pending, send it to RequestManager to process.
	 * 
	 * check the errors, update if necessary, etc... 
	 */
	protected void processNextServiceRequest() {
		
		if(isRequestPending())
			return;
		
		
		
		if(serviceRequestQueue.isEmpty())
			return;

		// peek, not poll: the request stays at the head until it succeeds, so a retry resends the
		// same request.
		ServiceRequest nextRequest = serviceRequestQueue.peek();
		

		String url = nextRequest.url;
		
		
		if(mCUHostName == null)
			url = null;
		else if(mCUHostName.startsWith("192.168")) {
			if(url == null || !url.startsWith("http")) {
				if(mCUHostName.endsWith("/"))
					url = String.format("http://%s%s", mCUHostName, TextUtils.isEmpty(url) ? "device" : url);
				else
					url = String.format("http://%s/%s", mCUHostName, TextUtils.isEmpty(url) ? "device" : url);
			}
		}
		else {
			if(url == null || !url.startsWith("http")) {
				if(mCUHostName.endsWith("/"))
					url = String.format("https://%s%s", mCUHostName, TextUtils.isEmpty(url) ? "device" : url);
				else
					url = String.format("https://%s/%s", mCUHostName, TextUtils.isEmpty(url) ? "device" : url);
			}
		}
		
		// With no host name the URL ends up empty, even for an absolute request URL.
		if(url == null)
			url = "";
		

		if(hssErrorCount >= MAX_HSS_ERRORS) {

			HSSLog.e("HSSRequestManager", "too many HSS errors");
			cancellRequestsWithError(false, lastError);
			resetHSSErrorCount();
			return;
		}
		
		// add the headers
		HashMap<String, String> headers = new HashMap<String, String>();

		try {
			// Headers come before any encryption because addCommonHeaders sets the salt, and
			// addServiceHeaders hashes the nonce with it.
			addServiceHeaders(headers);
		} catch (DeviceIdUnavailableException e) {
			cancellRequestsWithError(false, new ErrorInfo(7, 0, null));
			return;
		}

		// Caller headers are merged after the generated ones and replace same-named entries,
		// except HEADER_SIGNATURE, which is put afterwards.
		if(nextRequest.extraHeaders != null) {
			headers.putAll(nextRequest.extraHeaders);	
		}
		
		// A request with an alternate name is sent under that name with keepInMemory false;
		// otherwise it uses its own name and keeps the reply in memory.
		if(nextRequest.alternateName == null)
			requestSettings.setKeepInMemory(true);
		else
			requestSettings.setKeepInMemory(false);
		
		
		HSSLog.i("HSSRequestManager", "Sending request " + nextRequest.name + " to url " + url);
		
		HSSLog.i("HSSRequestManager", "content : ");
		if(nextRequest.body != null) {
			HSSLog.i("HSSRequestManager", new String(nextRequest.body));
		}
		
		// add the get params to the url
		String params = "";
		// Pairs are joined as key=value with URL-encoded parts, and a null value writes no pair.
		// In encrypted modes the whole string is encrypted and hex-encoded, so {a=1} becomes "?"
		// followed by the hex of encrypted "a=1"; with MODE_ENCRYPT_NONE, "?a=1" is appended.
		if (nextRequest.queryParams != null) {
			StringBuilder builder = new StringBuilder();
			String value;
			for (String key : nextRequest.queryParams.keySet()) {
				if (builder.length() > 0) {
					builder.append("&");
				}
				value = nextRequest.queryParams.get(key);
				if (value != null) {
					builder.append(String.format("%s=%s",
							URLEncoder.encode(key), URLEncoder.encode(value)));
				}
			}
			
			if(nextRequest.mode != MODE_ENCRYPT_NONE) {
				byte[] p = HSSAuthentManager.cipherCtr(builder.toString().getBytes(), salt);
				HSSLog.i("HSSRequestManager", "added get params : " + builder.toString());
				params = HSSUtils.getHexString(p);
				url += "?" + params;
			}
			else {
				url += "?" + builder.toString();
			}
			
			HSSLog.i("HSSRequestManager", "url will be : " + url);
		}

		byte[] finalContent = null;
		
		// The signature covers the hex params followed by the hex body. With no body only the
		// params are signed, and with no query params an empty string is signed.
		if(nextRequest.mode != MODE_ENCRYPT_NONE && nextRequest.body != null) {
			finalContent = HSSAuthentManager.cipherCtr(nextRequest.body, salt);
			
			finalContent = HSSUtils.getHexString(finalContent).getBytes();
			
			ByteArrayOutputStream bas = new ByteArrayOutputStream(params.length() + finalContent.length);
			try {
				
				bas.write(params.getBytes());
				bas.write(finalContent);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			headers.put(HEADER_SIGNATURE, HSSAuthentManager.hashWithSignature(salt, bas.toByteArray()));
			
		}
		else if(nextRequest.mode != MODE_ENCRYPT_NONE) {
			headers.put(HEADER_SIGNATURE, HSSAuthentManager.hashWithSignature(salt, params.getBytes()));
		}
		HSSLog.i("HSSRequestManager", "headers are : ");
		for(String key : headers.keySet()) {
			HSSLog.i("HSSRequestManager", key + " : " + headers.get(key));
		}
		
		// Service token. The request goes out as GET without a body and as POST with one; with
		// MODE_ENCRYPT_NONE the raw body is sent.
		long reqId = 0x1000000000000000L;
		
		// marks a response that is not encrypted
		if(nextRequest.mode == MODE_ENCRYPT_NONE) {
			// Tells onRequestComplete to skip decrypting the reply.
			reqId |= 0x800000000000000L;
		}
		
		// send the request
		reqId |= requestManager.addRequest(nextRequest.alternateName == null ? nextRequest.name
				: nextRequest.alternateName, url, nextRequest.body == null ? Request.HTTP_GET_REQUEST : Request.HTTP_POST_REQUEST,
				nextRequest.mode != MODE_ENCRYPT_NONE ? finalContent : nextRequest.body, HSSRequestCategoryHandler.CATEGORY_DEFAULT, requestSettings, true,
				headers);

		currentRequestToken = reqId;
	}
	
	
	
	/**
	 * cancel the request queue in error.
	 * @param singleRequest
	 * @param error
	 */
	protected void cancellRequestsWithError(boolean singleRequest, ErrorInfo error)
	{
		// singleRequest removes and reports only the head. Otherwise every queued request is
		// reported and the queue is then cleared. Listeners2 also receive the details of the last
		// reply or error recorded.
		if(singleRequest)
		{

			ServiceRequest req = serviceRequestQueue.poll();
			
			if(req == null)
				return;
			
			ArrayList<HSSRequestListener> callbacks = new ArrayList<HSSRequestListener>(requestListeners.values());
			for(HSSRequestListener callback : callbacks) {
				
				callback.onHSSRequestError(req.requestId, ErrorInfo.toError(error));
			}
			
			ArrayList<HSSRequestListener2> callbacks2 = new ArrayList<HSSRequestListener2>(requestListeners2.values());
			for(HSSRequestListener2 callback : callbacks2) {
				
				callback.onHSSRequestError(req.requestId, ErrorInfo.toError(error), responseBody, lastUrl, responseStatusCode, responseHeaders, lastRequest);
			}
		}
		else
		{
			// loop through all callbacks
			ArrayList<HSSRequestListener> callbacks = new ArrayList<HSSRequestListener>(requestListeners.values());
			ArrayList<HSSRequestListener2> callbacks2 = new ArrayList<HSSRequestListener2>(requestListeners2.values());
			
			// loop through all requests
			for(ServiceRequest r : serviceRequestQueue)
			{
				for(HSSRequestListener callback : callbacks) {
					
					callback.onHSSRequestError(r.requestId, ErrorInfo.toError(error));
				}	
				for(HSSRequestListener2 callback : callbacks2) {
					
					callback.onHSSRequestError(r.requestId, ErrorInfo.toError(error), responseBody, lastUrl, responseStatusCode, responseHeaders, lastRequest);
				}	
			}

			serviceRequestQueue.clear();
		}
	}   
	
	/**
	 * get the url for a given hss request
	 * @param request
	 * @return
	 */
	synchronized protected String getUrlForHSSRequest(HSSRequest request) {

		// Only CONNECT has a URL: the HSS base URL plus "/device". Any other type yields null.
		if (request.type == HSSRequest.CONNECT) {
			return HSSAgent.getHssUrl() + "/device";
		}
		return null;
	}

	   
	/**
	 * get the content to send for a given hss request 
	 * @param request
	 * @return
	 */
	synchronized protected byte[] getContentForHSSRequest(HSSRequest request) throws DeviceIdUnavailableException {

		
		// Other types get an empty, non-null body.
		if(request.type != HSSRequest.CONNECT)
			return "".getBytes();
		
		// The CONNECT body is newline-separated "Name: value" lines. An exception from the id
		// lookups propagates to launchHSSRequest, which fails the queue.
		StringBuffer content = new  StringBuffer(); 
		content.append("X-Lgy-Hss-Device-Id: " + mAuthentManager.getDeviceId()).append('\n');
		content.append(HEADER_INITIAL + ": " + this.firstTime).append('\n');
		content.append(HEADER_ROM_ID + ": " + mAuthentManager.getRomId()).append('\n');
		
		content.append(HEADER_VERSION + ": 4").append('\n');
		content.append("X-Lgy-Hss-Sdk-Version: 5.0.20(5b59f8d)");
		
		return content.toString().getBytes();
	}
	

	/**
	 * Adds the headers shared by HSS and service requests. Language is sent as language_country,
	 * e.g. "en_US".
	 */
	private void addCommonHeaders(HashMap<String, String> headers) throws DeviceIdUnavailableException{

		// add other headers ie. language, etc...
		headers.put(HEADER_LANG, Locale.getDefault().getLanguage()
						+ "_" +
						Locale.getDefault().getCountry());

		
		headers.put(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
		
		
		headers.put("X-Lgy-Hss-A", mAuthentManager.getDeviceUuid());
		headers.put(HEADER_AID, HSSAuthentManager.decryptConstant(HSSAuthentManager.aid_crypted()));
		headers.put(HEADER_SERVICE_ID, HSSAgent.getHssServiceId());
		headers.put("X-Lgy-Hss-Sdk-Version", "5.0.20(5b59f8d)");
		
		
		// check integrity, adding salt
		salt = HSSAuthentManager.getTimestampSeconds();
		// A fresh timestamp salt for each outgoing request. It keys the body and params encryption
		// and, in the callbacks, the reply decryption, which matches because only one request is
		// in flight at a time.
		headers.put(HEADER_SALT,salt);
	
	}
	
	
	   /**
	    * add required client headers to the request
	    * @param request
	    * @param headers
	    * @return
	    * @throws DeviceIdUnavailableException
	    */
		synchronized protected HashMap<String, String> addHSSHeaders(
				HSSRequest request, HashMap<String, String> headers) throws DeviceIdUnavailableException {
			
			// add the common structures
			addCommonHeaders(headers);

			// add specific structures
			if (request.type == HSSRequest.CONNECT) { // add the request type

				// Only CONNECT carries a request name header.
				headers.put(HEADER_REQUEST_NAME, request.getName());
			}
			
			return headers;
		}
		
		
		
		/**
		 * Service requests also get HEADER_PASSWORD, the nonce hashed with the salt just set by
		 * addCommonHeaders, so that call has to come first.
		 */
		protected void addServiceHeaders(HashMap<String, String> headers) throws DeviceIdUnavailableException {

			// add the common structures
			addCommonHeaders(headers);
			 
			
			// add specific structures
			// create the password field

			headers.put(HEADER_PASSWORD, this.mAuthentManager.hashWithNonce(salt));
		}
	   
		/**
		 * get the next authent request required to connect with the HSS server
		 * @return
		 */
		protected HSSRequest getNextAuthentRequest() {

			//  if authenticated and we have the hostname, no need to connect anymore.
			if(mAuthentManager.hasNonce() && !TextUtils.isEmpty(mCUHostName))
				return null;

			// A CONNECT is returned whenever either the nonce or the host name is missing, for
			// example after a failed service request cleared the host.
			return new HSSRequest(HSSRequest.CONNECT);
		}
		
		
		/**
		 * Process the hss return headers
		 * @param headers
		 * @param bytes
		 * @return
		 */
		protected ErrorInfo processHeaders(Header[] headers, byte[] bytes) {
			
			// per default, no error
			boolean statusFound = false;
			// A reply without HEADER_STATUS yields ErrorInfo(8, -1, ...). onRequestComplete does
			// not count that code as a service failure.
			ErrorInfo error = null;
			
			if(headers != null) {
				try {

					// loop throug the response headers to get the status.
					for(int i = 0, n = headers.length; i < n; i++)
					{
						Header h = headers[i];
                        if (h.getName().equalsIgnoreCase(HEADER_NONCE)) {
                            // store the nonce
                            mAuthentManager.setNonce(h.getValue());
                        } else if (h.getName().equalsIgnoreCase(HEADER_STATUS)) {
                            // A non-numeric status throws and ends the loop early, so later
                            // headers are skipped. If no status was read before that, the
                            // missing-status error is returned.
                            long status = Long.valueOf(h.getValue());
                            error = processResponseStatus(status);
                            statusFound = true;
                        } else if (h.getName().equalsIgnoreCase(HEADER_DATE)) {
                            // The server Date header is passed to the clock manager, which uses it
                            // only while the date is still unverified.
                            clockManager.setSecureDateIfUnverified(h.getValue());
                        } else if (h.getName().equalsIgnoreCase(HEADER_I)) {
                            mAuthentManager.setIdentifier(h.getValue());
                        }
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if(!statusFound)
				error = new ErrorInfo(8, -1, "No response status");
			
			return error;
		}

		
		/**
		 * react to the response status of the response
		 * @param status
		 * @return
		 */
		protected ErrorInfo processResponseStatus(long status) {

			// check if an error is reported
			if(((status >>> 31) & 0x1L) == 1)  {

				// Bit 31 set means failure. Bit 30 then asks for an update, otherwise bit 29 for a
				// security action, otherwise bits 0 to 15 carry the code; each branch fails the
				// whole queue. For example, 0x80000005 gives ErrorInfo(4, 5).
				boolean updateRequired = ((status >>> 30) & 0x1L) == 1;
				ErrorInfo errorInfo = null;
				
				if(updateRequired) { // an update is required

					
					errorInfo = new ErrorInfo(1, 0, null);
					cancellRequestsWithError(false, errorInfo);
					
					scheduleUpdateRequest();
				}
				// a security action is required
				else if(((status >>> 29) & 0x1L) == 1) {
					errorInfo = new ErrorInfo(2, 0, null);
					cancellRequestsWithError(false, errorInfo);
					
					scheduleSecurityRequest();
				}
				// otherwise, report the error code to the client.
				else {


					errorInfo = new ErrorInfo(4, (int) (status & 0xFFFF), null);
					cancellRequestsWithError(false, errorInfo);
				}
			 
				return errorInfo;
			} else { // else continue but handle result

				// Without bit 31, the flags only schedule follow-up work, and bit 28 also makes
				// the result an activation error.
				if(((status >>> 30) & 0x1L) == 1) {
				
					scheduleUpdateRequest();
				}
				
				if(((status >>> 29) & 0x1L) == 1) {
				
					scheduleSecurityRequest();
				}
				
				ErrorInfo errorInfo = null;
				
				if(((status >>> 28) & 0x1L) == 1) {
					// terminate the request then request re-activation
					scheduleActivationRequest();
					errorInfo = new ErrorInfo(5, 0, "activation required");
					
				}
				

				// Only the low 16 bits are the code. Codes 2 and 3 drop the nonce so the next
				// launch reconnects. Every nonzero code left without an ErrorInfo, including 1, 2
				// and 3, becomes ErrorInfo(4, code) below, so 0x00000003 clears the nonce and
				// returns ErrorInfo(4, 3).
				int errorCode = (int) (status & 0xFFFF);
				switch(errorCode) {
				
				case 0:
					break;
				case 1:
					break;
				case STATUS_AUTHENTICATION_UNKNOWN: // unknown auth 
					mAuthentManager.clearNonce();
					break;
				case STATUS_AUTHENTICATION_FAILED: // auth failed 
					mAuthentManager.clearNonce();
					break;
				case STATUS_IDENTIFICATION_UNKNOWN: // identification unknwon
					errorInfo = new ErrorInfo(12, 0, null);
					break;
				case STATUS_IDENTIFICATION_FAILED: //identification failed
					errorInfo = new ErrorInfo(12, 1, null);
					break;
				case STATUS_GEOLOC_ERROR: // geoloc error could not get location
					errorInfo = new ErrorInfo(3, 0, null); 
					// Pushing the count past MAX_HSS_ERRORS makes the next launch cancel the queue
					// instead of retrying; the application signature case below does the same.
					hssErrorCount = MAX_HSS_ERRORS + 1;
					break;
				case STATUS_REQ_SIGNATURE_ERROR: // request signature error
					errorInfo = new ErrorInfo(10, 0, null);
					break;
				case 8: // application signature error
					errorInfo = new ErrorInfo(11, 0, null);
					hssErrorCount = MAX_HSS_ERRORS + 1;
					securityManager.reportEvent(12, "Server refused the app");
					break;
				}
				
				if(errorCode != 0 && errorInfo == null) { // if the error was not handled above
					errorInfo = new ErrorInfo(4, errorCode, null);
					
				}
				
				return errorInfo;
			}
			
		}
		
		protected ErrorInfo processHSSRequest(HSSRequest request, byte[] result, Header[] headers, Request requestObject) {
			
			
			ErrorInfo error = null;
			SaxParserProvider.prepare();

			
			try {
				
				// case of connect request
				if(request.type == HSSRequest.CONNECT) {

					// The reply must carry a Hostname line; otherwise an error is returned and
					// firstTime stays set.
					if(!parseHostnameFromResponse(result))
					{
						error = new ErrorInfo(4, 0, "No Hostname received from proxy");
						return error;
					}

					
					
					if(this.firstTime) {
						this.firstTime = false;
					}

					// Persisting keeps the new host and cleared first-time flag across restarts.
					savePreferences();
				}
			}
			catch(Exception e) {
				e.printStackTrace();

				error = new ErrorInfo(6, 0, e.getMessage());
				// Any exception while handling a CONNECT reply drops host and nonce, so the next
				// attempt starts with a fresh CONNECT.
				if(request.type == HSSRequest.CONNECT) {
					mCUHostName = null;
					mAuthentManager.clearNonce();
				}
				
			}

			return error;
		}

		private boolean parseHostnameFromResponse(byte[] result) {
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result)));
				
				String line = null;
				// Lines are read until the first empty line or the end of data. The key is matched
				// case-insensitively, and the value starts two characters after the colon:
				// "Hostname: h1" gives "h1", while "Hostname:x" is skipped. Any exception,
				// including null input, returns false.
				while(!TextUtils.isEmpty(line = reader.readLine()))
				{
					int idx = line.indexOf(':');
					if(idx < 0)
						continue;
					if(idx+2 >= line.length())
						continue;
					String key = line.substring(0,idx);
					String value = line.substring(idx+2);
					
					if( !key.equalsIgnoreCase("Hostname") || value == null || value.length() <= 0 )
						continue;
					

					mCUHostName = value;
					return true;
				}
			}
			catch(Exception e)
			{
				
			}
			
			return false;
		}
		
		
		public void clearCookies() {
			// saveCookies then writes the now empty store.
			requestSettings.getCookieStore().clear();
			requestSettings.saveCookies();
		}

		private static HashMap<String, String> headersToMap(Header[] headers)
		{
			// Duplicate header names keep the last value, and null input gives an empty map.
			HashMap<String, String> map = new HashMap<String, String>();
			if(headers != null) {
				for(Header h : headers) {
					map.put(h.getName(), h.getValue());
				}
			}
			return map;
		}
		
		
		@Override
		public void onRequestStarted(int id, String filePath) {
			
			
		}



		@Override
		public void onRequestComplete(int id, byte[] bytes, String filePath,
				Header[] headers, Request requestObject) {

            // RequestManager reports every request, so only the id matching the low 32 bits of the
            // token is handled. The int id is widened to long, so an idle token of -1 leaves
            // 0xFFFFFFFF, which no id equals.
            if ((currentRequestToken & 0xFFFFFFFFL) != id) {
                return;
            }

			HSSLog.d("HSSRequestManager", "new hss request received with content :\n");	

			responseBody = bytes;
			responseHeaders = headersToMap(headers);
			lastRequest = requestObject;
			lastUrl = requestObject.getUrl();
            lastError = null;
            responseStatusCode = 200;
			
			// decrypt hss response
			if(bytes != null && (currentRequestToken & 0x800000000000000L) == 0) {
				// Replies are hex text, decoded and decrypted with the salt of the request that
				// produced them. Only a service token carrying the unencrypted bit skips this, so
				// HSS replies are always decrypted.
				bytes = HSSAuthentManager.cipherCtr(HSSUtils.parseHexString(new String(bytes)), salt);

				if(bytes != null) {
					try
					{
						HSSLog.d("HSSRequestManager", new String(bytes));
					}
					catch(Exception e) {}
				}
				
				responseBody = bytes;
			}
			
			if(headers != null) {
				HSSLog.i("HSSRequestManager", "headers for this request were :");

				for(Header h : headers) {
					HSSLog.i("HSSRequestManager", "nname : " + h.getName() + " : " + h.getValue());
				}
			}
			
			// Headers are processed for both kinds of request: this stores any new nonce,
			// identifier and date before the result is judged.
			ErrorInfo error = processHeaders(headers, bytes);
			
			boolean isHss = (currentRequestToken & 0x2000000000000000L) == 0x2000000000000000L;
			
			if(isHss) {
				
				HSSLog.i("HSSRequestManager", "this was a HSS request");
				
				// Rebuilds the request type from bits 32 to 39 stored by launchHSSRequest.
				int requestType = (int)((currentRequestToken & 0xFF00000000L) >>> 32);
				HSSRequest r = new HSSRequest(requestType);
				
				// if no error at header processing time, process HSS request.
				if(error == null) {
					error = processHSSRequest(r, bytes, headers, requestObject);
				}
				
				// increase count if error
				if(error != null) {
					lastError = error;
					increaseHSSErrorCount();
				}
				
				// The token is cleared before posting, so the relaunch is not blocked. The next
				// launch either sends the queue head or retries authentication, and repeated
				// failures hit the MAX_HSS_ERRORS cap.
				currentRequestToken = -1;
				
				postLaunchMessage();
				
			}
			else {
				
				HSSLog.i("HSSRequestManager", "this was a service request");
				
				// in case it was a service request and one update needs to be done, always check...
				if(updateScheduled && pendingUpdate == null) {
					// The request stays at the head and is resent after 500 ms, and no listener is
					// told yet.
					currentRequestToken = -1;
					HSSLog.i("HSSRequestManager", "should send update, try again");
					postLaunchDelayed();
					return;
				}
				
				ArrayList<HSSRequestListener> listeners = new ArrayList<HSSRequestListener>(requestListeners.values());
				ArrayList<HSSRequestListener2> listeners2 = new ArrayList<HSSRequestListener2>(requestListeners2.values());

				
				// an error of code 8 (no response status) does not fail the request
				if(error != null &&  error.code != STATUS_APP_SIGNATURE_ERROR) { 
					// A failed service request stays queued; the relaunch below resends it until
					// the error cap cancels the queue.
					HSSLog.i("HSSRequestManager", "service request failed: " + error);
					
					lastError = error;
					increaseHSSErrorCount();
				}
				// now normally, we have not encountered any trouble
				else {
					HSSLog.i("HSSRequestManager", "service request succeeded");
					
					// Only success resets the error count and dequeues. Each listener call is
					// wrapped, so one throwing listener does not stop the others.
					resetHSSErrorCount();
					

					// dequeue now and notify the clients
						ServiceRequest request = serviceRequestQueue.poll();
						
						if(request == null)
							return;
						
						// successful request, get the id and callback
						for(HSSRequestListener listener : listeners) {

							try
							{
								listener.onHSSRequestComplete(request.requestId, bytes, request.alternateName);
							}
							catch(Exception e) {}
						}
						
						// successful request, get the id and callback
						for(HSSRequestListener2 listener : listeners2) {

							try
							{
								listener.onHSSRequestComplete(request.requestId, bytes, request.alternateName, 
										lastUrl, responseHeaders, lastRequest);
							}
							catch(Exception e) {}
						}
				}

				
				// reset current and launch remaining
				currentRequestToken = -1;
				
				postLaunchMessage();
			}
		}

		@Override
		public void onRequestError(int id, RequestErrors errorType, String message,
			byte[] bytes, Header[] headers, Request requestObject) {

			this.responseBody = bytes;
			this.responseHeaders = headersToMap(headers);
			this.lastRequest = requestObject;
			this.lastUrl = requestObject.getUrl();
            lastError = null;
			this.responseStatusCode = requestObject.getStatusCode();
			
            // Same id filter as in onRequestComplete.
            if ((currentRequestToken & 0xFFFFFFFFL) != id) {
                return;
            }

			HSSLog.w("HSSRequestManager", "new hss request received, but in error :\n");
			
			if (bytes != null) {
				String data = new String(bytes);
				HSSLog.w("HSSRequestManager", "data as is: " + data);

				// Error bodies are always decoded as encrypted hex, whatever the unencrypted bit
				// says. responseBody is replaced only when decoding yields data.
				bytes = HSSAuthentManager.cipherCtr(HSSUtils.parseHexString(data), salt);

				if (bytes != null) {
					try {
						HSSLog.d("HSSRequestManager", new String(bytes));
						responseBody = bytes;
						HSSLog.w("HSSRequestManager",
								"decoded data: " + bytes);
					} catch (Exception e) {
					}
				}
			}

			if (headers != null) {
				HSSLog.i("HSSRequestManager",
						"headers for this request were :");

				for (Header h : headers) {
					HSSLog.i("HSSRequestManager", "nname : " + h.getName()
							+ " : " + h.getValue());
				}

				// The returned error is discarded, but side effects still apply, such as storing a
				// nonce or cancelling the queue on an error status.
				processHeaders(headers, bytes);
			}
			
			boolean isHss = (currentRequestToken & 0x2000000000000000L) == 0x2000000000000000L;
			
			int requestType = -1;
			
			if(isHss) {
				
				HSSLog.i("HSSRequestManager", "this was a HSS request - error");
				
				requestType = (int)((currentRequestToken & 0xFF00000000L) >>> 32);
				HSSRequest r = new HSSRequest(requestType);
				
				increaseHSSErrorCount();

				// HSS failures post LAUNCH_AUTHENTICATION_QUEUE, so the retry re-enters
				// launchAuthenticationProcedure, where the error cap is checked. The transport
				// error type is kept as its ordinal.
				lastError = new ErrorInfo(0, errorType.ordinal(), message);
				currentRequestToken = -1;
				
				handler.sendEmptyMessage(LAUNCH_AUTHENTICATION_QUEUE);
			}
			else {
				ServiceRequest request = serviceRequestQueue.peek();

                currentRequestToken = -1;
				
				
				HSSLog.i("HSSRequestManager", "this was a service request in error");
				// if the response does not carry a hostname, force a new connection at next request attempt
				if(bytes != null) {
					// A hostname found in the error body replaces mCUHostName, so the retry goes
					// to that host with the current nonce.
					if(!parseHostnameFromResponse(bytes))
					{
						mCUHostName = null;
						mAuthentManager.clearNonce();
					}
				}
				else {

					mCUHostName = null;
					mAuthentManager.clearNonce();
				}

				lastError = new ErrorInfo(0, errorType.ordinal(), message);
				// The request stays at the head and the relaunch retries it. After MAX_HSS_ERRORS,
				// processNextServiceRequest or launchAuthenticationProcedure fails the queue with
				// this lastError.
				increaseHSSErrorCount();
				
				postLaunchMessage();
			}
			
		}

}
