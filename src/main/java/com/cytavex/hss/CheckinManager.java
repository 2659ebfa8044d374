package com.cytavex.hss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener2;
import com.cytavex.tools.security.CryptoManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periodically sends checkin requests and keeps track of the blocked status.
 */
final class CheckinManager implements ConnectionChangeReceiver.ConnectionChangeListener, IRequestStateChangeListener2
{
	// the single instance
	private static CheckinManager instance;
	private Context context;
	private HSSAgent agent;
	// listeners
	private CopyOnWriteArraySet<Object> listeners;
	private String checkinUrl;
	/**
	 * True when the last stored or received status was "blocked"; it selects blockedFrequency
	 * instead of frequency.
	 */
	boolean blocked;
	// prefs
	private PrefFile prefs = null;
	// frequency in millis
	private long frequency = 7 * 24 * 60 * 60 * 1000;
	// blocked frequency in millis
	private long blockedFrequency = 24 * 60 * 60 * 1000;
	// last checkin
	private long lastCheckin;
	// pending request id
	private int pendingRequestId = -1;
	/**
	 * Set by sendCheckin and cleared in the request callbacks, or at once in sendCheckin when the
	 * device is offline; while it is true no new checkin is started or scheduled.
	 */
	private boolean checkinInProgress = false;

	private boolean firstRun = true;

	/**
	 * Held by the init thread while prefs load; checkinIfDue takes and releases it to wait until
	 * loading has finished.
	 */
	private ReentrantLock lock = new ReentrantLock();

	// handler

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Message 1 is the scheduled checkin; cancelScheduled and scheduleNextCheckin use
				// the same code.
				case 1:
					sendCheckin();
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Private constructor
	 * @param context
	 * @param agent
	 */
	private CheckinManager(Context context, HSSAgent agent)
	{
		this.context = context.getApplicationContext();
		this.agent = agent;

		// create listener list
		listeners = new CopyOnWriteArraySet<Object>();

		// Loads the encrypted prefs off the calling thread. It takes the lock first and then
		// notifies the constructor, so the constructor does not block for the load.
		Thread t = new Thread() {
			@Override
			@SuppressWarnings("deprecation")
			public void run()
			{
				// Taken before the prefs are read, so any checkinIfDue call waits on it until all
				// the fields below are set.
				lock.lock();

				// release the waiting constructor
				synchronized(CheckinManager.this)
				{
					CheckinManager.this.notifyAll();
				}

				// load prefs
				try
				{
					if (!CryptoManager.getInstance().hasEncryptedFile("HSSCheckinManagerPrefs"))
					{
						prefs = new PrefFile();
					}
					else
					{
						try
						{
							prefs = new PrefFile(CryptoManager.getInstance().loadFile("HSSCheckinManagerPrefs", false));
						}
						catch (Exception e)
						{
							try
							{
								// The unflagged load is tried first and the flagged load as a
								// fallback; if both fail the state starts empty.
								prefs = new PrefFile(CryptoManager.getInstance().loadFile("HSSCheckinManagerPrefs", true));
							}
							catch (Exception e1)
							{
								// create empty
								prefs = new PrefFile();
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					prefs = new PrefFile();
				}

				// URL
				String fromPrefs = prefs.getValueString("url");
				String checkinUrl = (fromPrefs != null && !fromPrefs.isEmpty()) ? fromPrefs : HSSAgent.checkin_url();
				// The url is taken from the saved server value, then the agent setting, then the
				// built-in default, skipping null or empty values.
				CheckinManager.this.checkinUrl = (checkinUrl != null && !checkinUrl.isEmpty()) ? checkinUrl : "https://checkin.service.example/checkin";
				HSSLog.d("HSSCheckinManager", "checkin server url: " + CheckinManager.this.checkinUrl);

				// frequency
				Integer freq = prefs.getValueInt("frequency", 0);
				if (freq <= 0)
				{
					freq = HSSAgent.checkin_frequency();
				}
				if (freq > 0) // ensure the value is valid
				{
					// Values are stored in seconds and kept here in millis, with a long cast so
					// large values do not overflow int; 86400 gives 86 400 000 ms.
					CheckinManager.this.frequency = (long) freq * 1000;

				}
				// blocked frequency
				freq = prefs.getValueInt("blocked_frequency", 0);
				if (freq > 0)
				{
					CheckinManager.this.blockedFrequency = (long) freq * 1000;
				}
				// last status
				String status = prefs.getValueString("last_checkin_status");
				CheckinManager.this.blocked = (status != null && status.equalsIgnoreCase("blocked"));

				// last scheduled checkin
				CheckinManager.this.lastCheckin = prefs.getValueLong("last_checkin", 0);

				lock.unlock();

				// check and schedule
				checkinIfDue();
			}
		};

		// register state change listener
		RequestManager.getInstance().registerStateChangeListener(this);
		ConnectionChangeReceiver.getInstance().registerListener(this);

		// launch thread
		t.setDaemon(true);
		// The thread is started inside the monitor so its notifyAll cannot come before wait(), and
		// the constructor returns once the thread is running.
		synchronized(this)
		{
			t.start();
			try
			{
				wait();
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}

	/**
	 * initialize
	 */
	static void initialize(Context context, HSSAgent agent)
	{
		// There is no synchronisation here, so initialize must not be called from two threads at
		// once.
		if (instance == null)
		{
			instance = new CheckinManager(context, agent);
		}
	}

	/**
	 * get the single instance
	 */
	static CheckinManager getInstance()
	{
		return instance;
	}

	/**
	 * save current state
	 */
	private synchronized void savePrefs()
	{
		try
		{
			CryptoManager.getInstance().saveFile(prefs.getData(), "HSSCheckinManagerPrefs");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Check to see if a checkin is due and makes it if so.
	 */
	synchronized void checkinIfDue()
	{
		// don't check if a checkin is in progress
		if (checkinInProgress)
		{
			return;
		}

		// prevent checking while init in progress
		lock.lock();
		lock.unlock();

		// cancel scheduled checkin
		cancelScheduled();

		// notify listeners on first run
		if (firstRun)
		{
			firstRun = false;
			notifyListeners();
		}

		boolean proceed = false;
		long deltaTime = (HSSClockManager.getInstance().getSecureTimeMillis() - lastCheckin);
		// A negative delta means the clock is before the stored checkin time, so a checkin is
		// forced instead of waiting.
		if (deltaTime < 0)
		{
			proceed = true;
			HSSLog.w("HSSCheckinManager", "invalid checkin schedule, will force check");
		}
		else
		{
			proceed = ((blocked && deltaTime > blockedFrequency) ||
					(!blocked) && deltaTime > frequency);
		}
		if (proceed)
		{
			HSSLog.w("HSSCheckinManager", "we are " + (blocked ? "blocked" : "not blocked") + ", time to checkin again, last time was " + lastCheckin + ", it's now " + HSSClockManager.getInstance().getSecureTimeMillis());
			sendCheckin();
		}
		else
		{
			scheduleNextCheckin();
		}
	}

	/**
	 * cancel schedule
	 */
	private synchronized void cancelScheduled()
	{
		handler.removeMessages(1);
	}

	/**
	 * Schedule the next checkin according to last checkin timestamp.
	 */
	private void scheduleNextCheckin()
	{
		synchronized(this)
		{
			cancelScheduled();
			long deltaTime = (HSSClockManager.getInstance().getSecureTimeMillis() - lastCheckin);
			// The delay is at least 100 ms. For example, a 7-day frequency with 6 days elapsed
			// gives 1 day, and an overdue checkin gives 100 ms.
			long delay = (deltaTime < 0) ? 100L : (blocked ? Math.max(100L, blockedFrequency - deltaTime) : Math.max(100L, frequency - deltaTime));

			Message msg = handler.obtainMessage(1);
			handler.sendMessageDelayed(msg, delay);

			HSSLog.d("HSSCheckinManager", "next checkin will be sent in " + String.format("%.3f", ((double) delay / (24d * 60d * 60d * 1000d))) + " days");
		}
	}

	/**
	 * Send checkin request.
	 */
	private synchronized void sendCheckin()
	{
		// One checkin at a time. If the device is offline no request is added, and the flag is
		// cleared again so a later connection change can retry.
		if (checkinInProgress)
		{
			return;
		}
		checkinInProgress = true;

		HSSLog.d("HSSCheckinManager", "sending checkin");

		String deviceId = "unknown";
		try
		{
			deviceId = HSSAuthentManager.getInstance().getDeviceId();
		}
		catch (Exception e)
		{
		}
		String romId = HSSAuthentManager.getInstance().getRomId();
		String serviceId = HSSAgent.client();

		StringBuilder sb = new StringBuilder();
		sb.append(checkinUrl);

		sb.append("?e=checkin");

		if (deviceId != null)
		{
			sb.append(String.format("&device-id=%s", urlEncode(deviceId)));
		}
		if (romId != null)
		{
			sb.append(String.format("&rom-id=%s", urlEncode(romId)));
		}
		if (serviceId != null)
		{
			sb.append(String.format("&service-id=%s", urlEncode(serviceId)));
		}
		sb.append(String.format("&product=%s", urlEncode("hss")));
		sb.append(String.format("&version=%s", urlEncode("5.0.20")));
		sb.append(String.format("&build=%s", urlEncode("5b59f8d")));
		// The stamp is the secure clock in whole seconds.
		sb.append(String.format("&stamp=%d", HSSClockManager.getInstance().getSecureTimeMillis() / 1000));

		// send request
		if (HSSConnectionManager.getInstance().isConnected())
		{
			pendingRequestId = RequestManager.getInstance().addRequest("checkin", sb.toString(), 0, null);
		}
		else
		{
			checkinInProgress = false;
		}
	}

	/**
	 * Parses request result.
	 *
	 * @param content
	 * @param headers
	 * @return the status (blocked or not blocked)
	 * @throws JSONException
	 */
	private boolean parseResponse(String content, Header[] headers) throws JSONException
	{
		// A missing status, or any value other than "blocked", counts as not blocked. The raw
		// status is still stored, and may be null.
		boolean blocked = false;

		// content to json
		JSONObject json = new JSONObject(content);
		String status = json.optString("status", null);
		blocked = (status != null && status.equalsIgnoreCase("blocked"));
		prefs.putString("last_checkin_status", status);

		// checkin
		JSONObject checkin = json.optJSONObject("checkin");
		if (checkin != null)
		{
			String url = checkin.optString("url");
			// The server can move the checkin url and change either frequency; the new values
			// persist once savePrefs runs.
			if (url != null && !url.isEmpty())
			{
				checkinUrl = url;
				prefs.putString("url", url);
			}

			int freq = checkin.optInt("frequency", 0);
			if (freq > 0)
			{
				frequency = (long) freq * 1000;
				prefs.putInt("frequency", freq);
			}

			freq = checkin.optInt("blocked-frequency", 0);
			if (freq > 0)
			{
				blockedFrequency = (long) freq * 1000;
				prefs.putInt("blocked_frequency", freq);
			}
		}

		JSONObject time = json.optJSONObject("time");
		if (time != null)
		{
			HSSClockManager cm = HSSClockManager.getInstance();

			// Resyncing uses the HTTP Date header of this response; if it is missing, only a
			// warning is logged.
			cm.configure(time.optString("url", null), time.optInt("resync-period", 0), time.optInt("failed-resync-period", 0));

			if (time.optBoolean("resync", false))
			{
				String dateHeader = null;

				if (headers != null)
				{
					for (Header header : headers)
					{
						if (header != null && "Date".equals(header.getName()))
						{
							dateHeader = header.getValue();
							break;
						}
					}
				}

				if (dateHeader != null)
				{
					HSSLog.d("HSSCheckinManager", "checkin: resync clock");
					cm.setSecureDate(dateHeader);
				}
				else
				{
					HSSLog.w("HSSCheckinManager", "checkin: resync clock failed, no Date header");
				}
			}
		}

		return blocked;
	}

	/**
	 * Notify listeners.
	 */
	private void notifyListeners()
	{
		for(Object listener : listeners)
		{
		}
	}

	/* helpers */

	private static String urlEncode(String s)
	{
		String encoded = "";

		try
		{
			// A failed encoding gives an empty value, so the parameter is still sent but empty.
			encoded = URLEncoder.encode(s, "US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			HSSLog.w("HSSCheckinManager", "unsupported encoding US-ASCII");
		}

		return encoded;
	}

	/**
	 * Falls back to the configured or default url and drops the saved override.
	 */
	private void resetCheckinUrl()
	{
		String checkinUrl = HSSAgent.checkin_url();
		this.checkinUrl = (checkinUrl != null && !checkinUrl.isEmpty()) ? checkinUrl : "https://checkin.service.example/checkin";
		prefs.removeValue("url");
	}

	/* IRequestStateChangeListener2 */

	@Override
	public void onRequestStarted(int requestId, String module)
	{
	}

	@Override
	public void onRequestComplete(int requestId, byte[] content, String requestUrl, Header[] headers, Request request)
	{
		// check that this is me
		if (pendingRequestId != requestId)
		{
			return;
		}

		String s = new String(content);
		HSSLog.d("HSSCheckinManager", "checkin successful: " + s);
		boolean blockedNow = false;
		boolean besurchanged = false;
		try
		{
			blockedNow = parseResponse(s, headers);
			// check if status has changed
			besurchanged = (blocked != blockedNow);
			blocked = blockedNow;

			HSSLog.d("HSSCheckinManager", "checkin, blocked= " + (blockedNow ? "YES" : "NO"));

			if (blockedNow)
			{
				// Entering the blocked state resets the libraries on every blocked response, not
				// only when the status changes.
				HSSLibraryManager.getInstance().resetLibs();
			}

			// notify
			if (besurchanged)
			{
				notifyListeners();
			}
		}
		catch (JSONException e)
		{
			// An unparsable body discards a server-provided url, but it still counts as a checkin
			// for timing.
			resetCheckinUrl();
			HSSLog.d("HSSCheckinManager", "checkin: response invalid, go back to default url: " + checkinUrl);
		}

		// save last checkin
		lastCheckin = HSSClockManager.getInstance().getSecureTimeMillis();
		prefs.putLong("last_checkin", lastCheckin);
		savePrefs();

		// schedule next checkin
		scheduleNextCheckin();
		// The flags are cleared after scheduling, so the scheduled message cannot start a checkin
		// too early. The delay is at least 100 ms.
		pendingRequestId = -1;
		checkinInProgress = false;
	}

	@Override
	public void onRequestError(int requestId, RequestErrors error, String message, byte[] content, Header[] headers, Request request)
	{
		// check that this is me
		if (pendingRequestId != requestId)
		{
			return;
		}

		// Only an unknown host, an HTTP 404 or a malformed URI resets the url; other errors keep
		// it and retry after the normal period.
		boolean unkownCheckinServer = (error == RequestErrors.UNKNOWN_HOST_ERROR) ||
				(error == RequestErrors.HTTP_ERROR_CODE && request != null && request.getStatusCode() == 404) ||
				(error == RequestErrors.URI_SYNTAX_ERROR);
		if (unkownCheckinServer)
		{
			resetCheckinUrl();
			HSSLog.d("HSSCheckinManager", "checkin: request failed, go back to default url: " + checkinUrl);
		}
		else
		{
			HSSLog.d("HSSCheckinManager", "checkin: request failed, will reschedule");
		}

		// save last checkin
		lastCheckin = HSSClockManager.getInstance().getSecureTimeMillis();
		prefs.putLong("last_checkin", lastCheckin);
		savePrefs();

		// schedule next checkin
		scheduleNextCheckin();
		pendingRequestId = -1;
		checkinInProgress = false;
	}

	/* ConnectionChangeListener */

	@Override
	public void onNewBearerCode(int type)
	{
		// Bearer type 0 is treated as no connection: the pending checkin is cancelled, and any
		// other type re-evaluates it.
		if (type != 0)
		{
			checkinIfDue();
		}
		else
		{
			cancelScheduled();
		}
	}

}
