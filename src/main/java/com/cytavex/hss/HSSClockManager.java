package com.cytavex.hss;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;

/**
 * Maintient une horloge de confiance : l'heure systeme plus un offset sauvegarde, resynchronise
 * periodiquement avec l'entete Date d'un serveur de temps, et controle par rapport au temps ecoule
 * depuis le boot pour detecter les changements d'heure.
 */

final class HSSClockManager implements ConnectionChangeReceiver.ConnectionChangeListener, IRequestStateChangeListener {

	private static HSSClockManager sInstance = null;
	private PrefFile prefs = null;
	private ClockState clockState = ClockState.STATE_MUST_VALIDATE;
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private long lastValidatedTime = -1;
	private long lastCheckTime = -1;
	private boolean hasRunOnce = false;
	private long lastElapsedRealtime = 0;
	
	enum ClockState
	{
		STATE_OK,
		STATE_MUST_VALIDATE,
		STATE_HACKED
	}
	
	private HSSClockManager()
	{
		try
		{
			if(!CryptoManager.getInstance().hasEncryptedFile("HSSClockPrefs"))
			{
				prefs = new PrefFile();
			}
			else
			{
				try
				{
					prefs = new PrefFile(CryptoManager.getInstance().loadFile("HSSClockPrefs", false));
				}
				catch(Exception e)
				{
					try
					{
						prefs = new PrefFile(CryptoManager.getInstance().loadFile("HSSClockPrefs", true));
					}
					catch(Exception e2)
					{
						prefs = new PrefFile();
					}
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			prefs = new PrefFile();
		}
		// The stored ordinal indexes ClockState directly, so reordering or removing enum constants
		// changes what saved state means; an out-of-range value throws here.
		clockState = ClockState.values()[prefs.getValueInt("clock_state", 0)];
		
		// A URL saved by configure() wins over the agent default; an empty or null result from
		// both keeps the field initializer.
		String newTimeServerUrl = prefs.getValueString("url");
		if(newTimeServerUrl == null || newTimeServerUrl.isEmpty())
			newTimeServerUrl = HSSAgent.time_server_url();
		if(newTimeServerUrl != null && !newTimeServerUrl.isEmpty())
			timeServerUrl = newTimeServerUrl;
		HSSLog.d("HSSClockManager", "time server url: "+timeServerUrl);
		
		// Periods are stored in seconds and kept in milliseconds; a stored 0 or negative falls
		// back to the agent value, and a non-positive agent value keeps the one-week default.
		// Example: 86400 gives 86400000 ms.
		int r = prefs.getValueInt("resync_period", 0);
		if(r <= 0)
        {
            r = HSSAgent.time_update_frequency();
        }
		if(r > 0)
			resyncPeriod = r * 1000L;
		r = prefs.getValueInt("resync_failed_period", 0);
		if(r > 0)
			resyncFailedPeriod = r * 1000L;
		updateClockState();
		
		// First periodic check after 30 s; it reposts itself, so this runs for the life of the
		// process.
		mainHandler.postDelayed(periodicCheck, 30000);
	}
	
	static HSSClockManager getInstance()
	{
		return sInstance;
	}
	
	/**
	 * Not synchronized: two threads calling this at once could each build an instance.
	 */
	static void initialize()
	{
		if(sInstance != null)
			return;
		sInstance = new HSSClockManager();
	}
	
	private synchronized void savePrefs()
	{
		try
		{
            CryptoManager.getInstance().saveFile(prefs.getData(), "HSSClockPrefs");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Trusted time is the system clock shifted by the saved offset; with no offset saved it equals
	 * the system clock.
	 */
	private long getTrustedTimeMillis()
	{
		long offset = prefs.getValueLong("Offset", 0);
		long t = System.currentTimeMillis() + offset;
		return t;
	}
	
	/**
	 * Compares how far the system clock moved against how far elapsedRealtime moved since the last
	 * check; elapsedRealtime cannot be changed by the user but resets on reboot.
	 */
	private synchronized void updateClockState()
	{
		long currentSystemTime = System.currentTimeMillis();
		long currentTime = getTrustedTimeMillis();
		long currentRuntime = SystemClock.elapsedRealtime();
		
		long lastTrustedTime = prefs.getValueLong("last_trusted_system_time", 0);
		long lastSystemTime = prefs.getValueLong("last_system_time", currentSystemTime);
		long lastRuntime = prefs.getValueLong("last_runtime", 0);
		
		// delta between current time and last time
		long deltaSystem = currentTime - lastSystemTime;
		// A lastRuntime not below the current value, or a zero one, means a reboot or a first run,
		// so the runtime delta cannot be used.
		if(currentRuntime <= lastRuntime || lastRuntime == 0)
		{
			HSSLog.d("HSSClockManager", "non increasing runtime, probably after a reboot");
			// no way to know for sure if the clock has been moved back or forth until it is validated again
			if(lastTrustedTime <= 0)
			{
				// first check ever
				HSSLog.d("HSSClockManager", "first check ever, try to validate clock and use system clock at the moment");
				clockState = ClockState.STATE_MUST_VALIDATE;
				lastTrustedTime = currentSystemTime;
				prefs.putLong("last_trusted_system_time", lastTrustedTime);
				prefs.putLong("Offset", 0);
				currentTime = currentSystemTime;
			}
			else if(deltaSystem < 0)
			{
				//System time has been turned back
				HSSLog.w("HSSClockManager", "detected clock rollback change, can't know how much");
				// can't guess the clock, will have to use the last trusted date
				currentTime = lastTrustedTime;
				clockState = ClockState.STATE_MUST_VALIDATE;
			}
			else
			{
				// System time has been maybe turned forward (or has just been moved forward)
				// we can't guess the time and we know it must be forward, so we use which is the most credible, the current system time
				// or the old clock
				clockState = ClockState.STATE_MUST_VALIDATE;
				if(currentTime <= lastTrustedTime)
				{
					currentTime = lastTrustedTime;
				}
			}
		}
		else
		{
			HSSLog.d("HSSClockManager", "increasing runtime");
			// since previous check, the device stayed turned on, so the runtime delta tells how much time has really passed
			long deltaRuntime = currentRuntime - lastRuntime;
			// The 60000 ms slack absorbs drift and small clock adjustments. Example: deltaRuntime
			// 3600000 against deltaSystem 0 means the clock went back about an hour.
			if(deltaRuntime > (deltaSystem+60000))
			{
				// Time has been manually turned back and the device stayed on
				HSSLog.w("HSSClockManager", "detected clock rollback change, delta_runtime = "+deltaRuntime+" > delta_system = "+deltaSystem);
				// but as this device has stayed on, it means that all differences between the current system time and the runtime are
				// the same as deltaRuntime vs deltaSystem...don't trust the current timer obviously
				if(hasRunOnce)
				{
					// the user changed the clock, but at least we can guess the date
					HSSLog.d("HSSClockManager", "hacked, can guess clock, but will revalidate when possible");
					if(clockState != ClockState.STATE_MUST_VALIDATE) // keep the state to must validate
						clockState = ClockState.STATE_HACKED;
					// take care of this offset, that will be applied to calculate the trusted time
					long offset = (lastTrustedTime + deltaRuntime) - currentSystemTime;
					prefs.putLong("Offset", offset);
					currentTime = getTrustedTimeMillis();
					try
					{
						CryptoManager.getInstance().deleteEncryptedFile("lgy_drm_touch");
					}
					catch(Exception e)
					{
					}
				}
				else
				{
					// first check since this manager started, we can't properly guess the clock
					// but we still know that the last clock is credible, so take that one
					HSSLog.d("HSSClockManager", "can not properly guess clock, must validate");
					clockState = ClockState.STATE_MUST_VALIDATE;
					// Without a reliable delta, time is never allowed to go below the last trusted
					// value; the offset is raised so later reads stay at least there.
					if(currentTime < lastTrustedTime)
					{
						// take care of this offset, that will be applied to calculate the trusted time
						long offset = prefs.getValueLong("Offset", 0) + (lastTrustedTime - currentTime);
						prefs.putLong("Offset", offset);
						currentTime = lastTrustedTime;
					}
					else
					{
						currentTime = lastTrustedTime;
					}
				}
			}
			else if(Math.abs(deltaRuntime - deltaSystem) > 60000)
			{
				if(hasRunOnce)
				{
					// Time has been manually changed in the future
					HSSLog.d("HSSClockManager", "detected clock change to the future, delta_runtime = "+deltaRuntime+" != delta_system = "+deltaSystem);
					// but as this device has stayed on, it means that all differences between the current system time and the runtime are
					// the same as deltaRuntime vs deltaSystem...don't trust the current timer obviously
					if(clockState != ClockState.STATE_MUST_VALIDATE) // keep the state to must validate
						clockState = ClockState.STATE_HACKED;
					// take care of this offset, that will be applied to calculate the trusted time
					long offset = (lastTrustedTime + deltaRuntime) - currentSystemTime;
					prefs.putLong("Offset", offset);
					try
					{
						CryptoManager.getInstance().deleteEncryptedFile("lgy_drm_touch");
					}
					catch(Exception e)
					{
					}
					currentTime = getTrustedTimeMillis();
				}
				else
				{
					HSSLog.d("HSSClockManager", "cannot properly guess clock, must validate");
					clockState = ClockState.STATE_MUST_VALIDATE;
					if(currentTime < lastTrustedTime)
					{
						// take care of this offset, that will be applied to calculate the trusted time
						long offset = prefs.getValueLong("Offset", 0) + (lastTrustedTime - currentTime);
						prefs.putLong("Offset", offset);
						currentTime = lastTrustedTime;
					}
					else
					{
						currentTime = lastTrustedTime;
					}
				}
			}
			else
			{
				// Runtime and system clock agree, but trusted time still must not fall below the
				// last trusted value.
				if(currentTime < lastTrustedTime)
				{
					// System time has been turned back
					HSSLog.d("HSSClockManager", "hacked, cannot guess clock, will revalidate when possible");
					clockState = ClockState.STATE_MUST_VALIDATE;
					// take care of this offset, that will be applied to calculate the trusted time
					long offset = prefs.getValueLong("Offset", 0) + (lastTrustedTime - currentTime);
					prefs.putLong("Offset", offset);
					currentTime = lastTrustedTime;
				}
					
			}
		}
		// These three values are the baseline the next call compares against, so they must be
		// written every pass.
		prefs.putLong("last_trusted_system_time", currentTime);
		prefs.putLong("last_runtime", currentRuntime);
		prefs.putLong("last_system_time", currentSystemTime);
		prefs.putInt("clock_state", clockState.ordinal());
		hasRunOnce = true;
		lastElapsedRealtime = currentRuntime;
		HSSLog.d("HSSClockManager", "current date: "+this.getCurrentDate());
		if(clockState == ClockState.STATE_MUST_VALIDATE || clockState == ClockState.STATE_HACKED)
		{
			HSSLog.d("HSSClockManager", "should revalidate now, cannot trust time");
			long delta = SystemClock.elapsedRealtime() - this.requestStartTime;
			// requestStartTime 0 means no sync was ever attempted; otherwise a retry waits at
			// least resyncFailedPeriod after the last attempt.
			if(requestStartTime == 0 || delta > resyncFailedPeriod)
			{
				HSSLog.d("HSSClockManager", "will revalidate now, cannot trust time");
				requestTimeSync();
			}
			else
			{
				HSSLog.d("HSSClockManager", "will revalidate in "+((resyncFailedPeriod-delta)/1000)+" seconds");
			}
			
		}
		else
		{
		
			// Both branches below do the same resync check against last_clock_check, in trusted
			// time.
			if(clockState == ClockState.STATE_HACKED)
			{
				long time = getTrustedTimeMillis();
				long delta = time - prefs.getValueLong("last_clock_check", 0);
				if(delta > resyncPeriod)
				{
					requestTimeSync();
				}
				else
				{
					HSSLog.d("HSSClockManager", "will revalidate in "+((resyncPeriod-delta)/1000)+" seconds");
				}
			}
			else
			{
				long time = getTrustedTimeMillis();
				long delta = time - prefs.getValueLong("last_clock_check", 0);
				if(delta > resyncPeriod)
				{
					requestTimeSync();
				}
				else
				{
					HSSLog.d("HSSClockManager", "will revalidate in "+((resyncPeriod-delta)/1000)+" seconds");
				}
			}
		}
		try
		{
			// Saving runs on a daemon thread so callers on the main thread do not wait on
			// encrypted file I/O; failures to start it are ignored and the prefs stay in memory.
			Thread thread = new Thread()
			{
				public void run()
				{
					savePrefs();
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
		catch(Exception e)
		{
		}
		catch(OutOfMemoryError e)
		{
		}
		
	}
	
	/*
	 * Runnable qui verifie regulierement si l'horloge doit etre mise a jour
	 */
	private Runnable periodicCheck = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized(this)
			{
				// Skips the update when one ran less than 2 s ago, for example through
				// getSecureTimeMillis.
				long r = SystemClock.elapsedRealtime() - lastElapsedRealtime;
				if(r > 2000)
				{
					updateClockState();
				}
				mainHandler.postDelayed(periodicCheck, 30000);
			}
		}
		
	};
	
	private long requestStartTime = 0;
	
	private Runnable syncRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			requestTimeSync();
		}
	};
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	
	private long resyncFailedPeriod = 60*60*1000; // en cas d'echec, 1 heure
	final void requestTimeSync()
	{
		try
		{
			if(HSSConnectionManager.getInstance().isConnected())
			{
				// requestId -1 means no time request is in flight, so at most one runs at a time.
				if(requestId == -1)
				{
					HSSLog.d("HSSClockManager", "launchTimeRequest");
					requestStartTime = SystemClock.elapsedRealtime();
					RequestManager.getInstance().registerStateChangeListener(this);
					requestId = RequestManager.getInstance().addRequest("time", timeServerUrl, 2, null);
				}
			}
			else
			{
				// When offline, sync is retried from onNewBearerCode once a connection appears.
				ConnectionChangeReceiver.getInstance().registerListener(this);
			}
		}
		catch(Exception e)
		{
			mainHandler.postDelayed(syncRunnable, resyncFailedPeriod);
		}
	}
	
	synchronized final void setSecureDate(String date)
	{
		try
		{
			HSSLog.d("HSSClockManager", "setSecureDate: "+date);
			long currentSystemTime = System.currentTimeMillis();
			long currentRuntime = SystemClock.elapsedRealtime();
			// Expects an HTTP Date header form in English; a parse failure leaves the state
			// untouched and returns early.
			Date realDate = dateFormat.parse(date);
			long realDateTime = realDate.getTime();
			
			clockState = ClockState.STATE_OK;
			// The offset makes getTrustedTimeMillis return server time from now on. Example:
			// server 1000 ms ahead gives offset 1000.
			prefs.putLong("Offset", realDateTime - currentSystemTime);
			prefs.putLong("last_trusted_system_time", realDateTime);
			prefs.putLong("last_runtime", currentRuntime);
			prefs.putInt("clock_state", clockState.ordinal());
			prefs.putLong("last_clock_check", realDateTime);

			lastElapsedRealtime = currentRuntime;
			savePrefs();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
        try
        {
			CryptoManager.getInstance().deleteEncryptedFile("lgy_drm_touch");
        }
        catch(Exception e)
        {
        	
        }
	}
	
	synchronized final void setSecureDateIfUnverified(String date)
	{
		if(clockState != ClockState.STATE_OK)
		{
			HSSLog.d("HSSClockManager", "setSecureDateFromHSS: "+date);
			setSecureDate(date);
		}
	}
	
	final Date getCurrentDate()
	{
		return new Date(getSecureTimeMillis());
	}
	
	/**
	 * Refreshes the clock state at most once per 2 s of elapsed realtime before reading trusted
	 * time.
	 */
	synchronized final long getSecureTimeMillis()
	{
		long r = SystemClock.elapsedRealtime() - lastElapsedRealtime;
		if(r > 2000)
		{
			updateClockState();
		}
		return this.getTrustedTimeMillis();
	}
	
	private int requestId = -1;
	private String timeServerUrl = "https://www.google.com";
	private long resyncPeriod = 7 * 24 * 60 * 60 * 1000; // Une semaine
	/**
	 * Only positive or non-empty arguments replace settings; seconds are stored as given and used
	 * as milliseconds.
	 */
	synchronized final void configure(String url, int resyncSeconds, int resyncFailedSeconds)
	{
		if(url != null && !url.isEmpty())
		{
			timeServerUrl = url;
			prefs.putString("url", url);
		}
		if(resyncSeconds > 0)
		{
			resyncPeriod = resyncSeconds * 1000L;
			prefs.putInt("resync_period", resyncSeconds);
		}
		if(resyncFailedSeconds > 0)
		{
			resyncFailedPeriod = resyncFailedSeconds * 1000L;
			prefs.putInt("resync_failed_period", resyncFailedSeconds);
		}
		savePrefs();
	}
	
	/**
	 * Returns true only if a Date header was found; the first one is applied even if it fails to
	 * parse.
	 */
	private boolean applyDateHeader(Header[] headers)
	{
        if (headers == null) {
            return false;
        }
        for(Header h : headers)
        {
        	if(h != null && "Date".equals(h.getName()))
        	{
        		setSecureDate(h.getValue());
        		return true;
        	}
        }
        return false;
	}
	
	
	@Override
	public void onRequestStarted(int id, String category)
	{
		
	}


	@Override
	public void onRequestComplete(int id, byte[] data, String category, Header[] headers)
	{
		// Ignores completions of unrelated requests shared through the same RequestManager.
		if(requestId != id)
		{
			return;
		}
		boolean ok = applyDateHeader(headers);
		requestId = -1;
		if(!ok)
		{
			mainHandler.postDelayed(syncRunnable, resyncFailedPeriod);
		}
	}


	@Override
	public void onRequestError(int id, RequestErrors error, String category, byte[] data, Header[] headers)
	{
		if(requestId != id)
		{
			return;
		}
		// An error response may still carry a usable Date header, so it is tried before scheduling
		// a retry.
		boolean ok = applyDateHeader(headers);
		requestId = -1;
		if(!ok)
		{
			mainHandler.postDelayed(syncRunnable, resyncFailedPeriod);
		}
	}


	@Override
	public void onNewBearerCode(int bearerCode)
	{
		// Code 0 is CODE_CONNECTION_OFF; any other code counts as connected.
		if(bearerCode != 0)
		{
			// maintenant ya une connectivite
			ConnectionChangeReceiver.getInstance().unregisterListener(this);
			this.requestTimeSync();
		}
	}
}
