/*
 * Reports the device's current network as an integer bearer code or a short label, and tracks
 * whether a server has confirmed that network. Callers must call initialize once; before that,
 * getInstance returns null. confirmCurrentNetwork records the bearer and, on Wi-Fi, the access
 * point's BSSID, then sends an isAuthorizedNetwork request through HSSRequestManager. The reply
 * arrives in onHSSRequestComplete or onHSSRequestError, which store the result and notify the
 * registered listeners. Results are kept in memory per bearer code, or per BSSID for Wi-Fi, and
 * only one confirmation request runs at a time.
 */
package com.cytavex.hss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.IsAuthorizedNetworkHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class HSSConnectionManager implements HSSRequestListener
{
	/**
	 * Codes returned by detectBearerCode; getBearer maps each one to the label with the same
	 * suffix below, and HSSConstraintsChecker switches on them.
	 */
	public static final int CODE_CONNECTION_OFF = 0;
	public static final int CODE_CONNECTION_GPRS = 1;
	public static final int CODE_CONNECTION_EDGE = 2;
	public static final int CODE_CONNECTION_3G = 3;
	public static final int CODE_CONNECTION_LTE = 4;
	public static final int CODE_CONNECTION_CDMA = 5;
	public static final int CODE_CONNECTION_WIFI = 6;
	public static final int CODE_CONNECTION_WIMAX = 7;
	public static final int CODE_CONNECTION_ETHERNET = 8;
    public static final int CODE_CONNECTION_BLUETOOTH = 9;
    public static final int CODE_CONNECTION_OTHER = 10;
    
    /**
     * Labels returned by getBearer; isConnectedInWifi compares against CONNECTION_WIFI.
     */
    public static final String CONNECTION_OFF = "OFF";
	public static final String CONNECTION_GPRS = "GPRS";
	public static final String CONNECTION_EDGE = "EDGE";
	public static final String CONNECTION_3G = "3G";
	public static final String CONNECTION_LTE = "LTE";
	public static final String CONNECTION_CDMA = "CDMA";
	public static final String CONNECTION_WIFI = "WIFI";
	public static final String CONNECTION_WIMAX = "WIMAX";
	public static final String CONNECTION_ETHERNET = "ETH";
    public static final String CONNECTION_BLUETOOTH = "BTH";
    public static final String CONNECTION_OTHER = "OTH";
	
    /**
     * Confirmation results stored in the maps and passed to listeners; NETWORK_UNKNOWN is also
     * returned whenever no result is stored for a key.
     */
    public static final int NETWORK_CONFIRMED = 0;
    public static final int NETWORK_UNKNOWN = 1;
    public static final int NETWORK_FORBIDDEN = 2;
    
    Context context = null;
	private ConnectivityManager connectivityManager = null;
	WifiManager wifiManager = null;
	private TelephonyManager telephonyManager = null;
    PowerManager powerManager = null;
	WifiManager.WifiLock wifiLock = null;
    PowerManager.WakeLock wakeLock = null;
    
    public static HSSConnectionManager sInstance;
    
    /**
     * Keyed by bearer code for every network except Wi-Fi, which uses wifiApConfirmations keyed by
     * BSSID; entries are only put, so a newer answer overwrites an older one for the same key.
     */
    private HashMap<Integer, Integer> bearerConfirmations = new HashMap<Integer, Integer>();
    private HashMap<String, Integer> wifiApConfirmations = new HashMap<String, Integer>();
    private XmlRequestBuilder requestBuilder = null;
    
    /**
     * Keeps the application context, so the long-lived singleton does not hold on to the caller's
     * context.
     */
    private HSSConnectionManager(Context c)
    {
    	context = c.getApplicationContext();
    	connectivityManager = (ConnectivityManager)context.getSystemService(c.CONNECTIVITY_SERVICE);
    	telephonyManager = (TelephonyManager)context.getSystemService(c.TELEPHONY_SERVICE);
    	powerManager = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
    	wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	
    	requestBuilder = new XmlRequestBuilder();
    }
    
    static synchronized HSSConnectionManager getInstance()
    {
		return sInstance;
    }
    
    /**
     * Only the first call builds the instance; later calls ignore their context.
     */
    static void initialize(Context c)
    {
    	if(sInstance != null)
    	{
    		return;
    	}
    	sInstance = new HSSConnectionManager(c);
    }
	
	public int getBearerCode()
	{
		return detectBearerCode();
	}
	
	/**
	 * On API 23 and above this reports OFF while the device is dozing and the app is not exempt
	 * from battery optimisation, even if a network is up. Otherwise the active network's type
	 * decides the code, and mobile networks are refined by the telephony subtype. For example,
	 * HSPAP gives 3G (3), while a subtype not listed, or a network type not listed, gives OTHER
	 * (10).
	 */
	final int detectBearerCode()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (pm.isDeviceIdleMode() && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                HSSLog.d("HSSConnectionManager", "Fake connection OFF as device is in doze mode and we are not whitelisted");
                return CODE_CONNECTION_OFF;
            }
        }

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		
		if(null == info || !info.isConnected())
			return CODE_CONNECTION_OFF;
		
        if(info.getType() == ConnectivityManager.TYPE_WIFI)
        {
        	return CODE_CONNECTION_WIFI;
        }
        
        if (info.getType() == ConnectivityManager.TYPE_WIMAX)
        {
            return CODE_CONNECTION_WIMAX;
        }
        
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET)
        {
            return CODE_CONNECTION_ETHERNET;
        }
        
        if(info.getType() == ConnectivityManager.TYPE_BLUETOOTH)
        {
        	return CODE_CONNECTION_BLUETOOTH;
        }
        
        
		if(info.getType() == ConnectivityManager.TYPE_MOBILE)
		{
		    int type = telephonyManager.getNetworkType();
		
		    switch (type)
		    {
			    case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return CODE_CONNECTION_3G ;
				
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return CODE_CONNECTION_EDGE;
				
				case TelephonyManager.NETWORK_TYPE_LTE:
					return CODE_CONNECTION_LTE;
				
				case TelephonyManager.NETWORK_TYPE_CDMA:
					return CODE_CONNECTION_CDMA;
				
				case TelephonyManager.NETWORK_TYPE_GPRS:
					return CODE_CONNECTION_GPRS;
				
				default:
					return CODE_CONNECTION_OTHER;
		   }
		}
		return CODE_CONNECTION_OTHER;
	}
	
	/**
	 * Goes through getBearer, so a dozing, non-exempt device reports false even on Wi-Fi.
	 */
	public boolean isConnectedInWifi()
	{
		return getBearer().equals(CONNECTION_WIFI);
	}
	
	/**
	 * Looks only at the active network, with no doze check, so this can be true while
	 * detectBearerCode reports OFF.
	 */
	public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info!=null && info.isConnected();
    }
	
	/**
	 * Any connected network other than Wi-Fi passes on to the telephony subtype check; IDEN counts
	 * as mobile here, although detectBearerCode maps it to OTHER.
	 */
	public boolean isConnectedInMobile()
	{
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if(null == info || false == info.isConnected())
			return false;
		
		if(info.getType() == ConnectivityManager.TYPE_WIFI)
			return false;
		
		int type = telephonyManager.getNetworkType();
		
        switch (type)
        {
	        case TelephonyManager.NETWORK_TYPE_GPRS:
	        case TelephonyManager.NETWORK_TYPE_EDGE:
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	        case TelephonyManager.NETWORK_TYPE_LTE:
	        case TelephonyManager.NETWORK_TYPE_HSDPA:
	        case TelephonyManager.NETWORK_TYPE_HSUPA:
	        case TelephonyManager.NETWORK_TYPE_HSPA:
	        case TelephonyManager.NETWORK_TYPE_IDEN:
	        case TelephonyManager.NETWORK_TYPE_HSPAP:
				return true;
			default:
				return false;
	   }
	}

    /**
     * Returns null when there is no connection info or no BSSID; the returned string is the key
     * for wifiApConfirmations.
     */
    private String getCurrentBssid() {
        if (wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getBSSID() == null) {
            return null;
        }
        return String.valueOf(wifiManager.getConnectionInfo().getBSSID());
    }
	
	/**
	 * Each lock is released in a loop until it is no longer held, so several acquires are all
	 * undone; the reference is then dropped.
	 */
	final void releaseWakeLocks()
	{
        if(wifiLock != null)
        {
        	while(wifiLock.isHeld())
        	{
        		wifiLock.release();
        	}
        	wifiLock = null;
        }
        if(wakeLock != null)
        {
        	while(wakeLock.isHeld())
        	{
        		wakeLock.release();
        	}
            wakeLock = null;
        }
	}
	
    /**
     * Called with the bearer and BSSID captured when the request started (BSSID is null unless on
     * Wi-Fi) and one of the NETWORK_ results.
     */
    public interface ConnectionManagerListener {
    	public void onNetworkConfirmationUpdate(int bearer, String bssid, int confirmation);
    }

    public int isCurrentNetworkConfirmed() {
        return isNetworkConfirmed(getBearerCode());
    }

    /**
     * For Wi-Fi, the lookup uses the BSSID currently connected. Other bearers are looked up by
     * code; for example, an LTE network (4) that was never confirmed gives NETWORK_UNKNOWN (1).
     */
    public int isNetworkConfirmed(int bearer)
    {
        if (bearer == CODE_CONNECTION_WIFI) {
            return isCurrentWifiAPConfirmed();
        }
    	Integer b = bearerConfirmations.get(bearer);
    	if(b == null)
    		return NETWORK_UNKNOWN;
    	return b.intValue();
    }
    
    public int isCurrentWifiAPConfirmed() {
        String bssid = getCurrentBssid();
        if (bssid == null) {
            return NETWORK_UNKNOWN;
        }
        Integer b = wifiApConfirmations.get(bssid);
        if (b == null) {
            return NETWORK_UNKNOWN;
        }
        return b.intValue();
    }

    /**
     * A HashSet is used, so registering the same listener twice keeps one entry.
     */
    public void registerListener(ConnectionManagerListener listener)
    {
    	synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ConnectionManagerListener listener)
    {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    
    /**
     * confirmationRequestId is -1 when no request is pending. confirmingBearer and confirmingBssid
     * record the network at request time; they key the stored result and are compared with the
     * live network when the answer arrives.
     */
    private Set<ConnectionManagerListener> listeners = new HashSet<HSSConnectionManager.ConnectionManagerListener>();
	private int confirmationRequestId = -1;
    private int confirmingBearer = -1;
    private String confirmingBssid = null;
    /**
     * Does nothing while a request is pending. On Wi-Fi with no readable BSSID, listeners get
     * NETWORK_UNKNOWN at once and no request is sent. Otherwise this registers for HSS results
     * before adding the request, and keeps its id so only the matching answer is used.
     */
    public synchronized void confirmCurrentNetwork()
    {
    	if(confirmationRequestId >= 0)
    	{
    		return;
    	}
    	
    	confirmingBearer = getBearerCode();
        if (confirmingBearer == CODE_CONNECTION_WIFI) {
            confirmingBssid = getCurrentBssid();
            if (confirmingBssid == null) {
                notifyListeners(NETWORK_UNKNOWN);
                return;
            }
        } else {
            confirmingBssid = null;
        }

        HSSRequestManager requestManager = HSSRequestManager.getInstance();
        requestManager.registerListener(this);
        confirmationRequestId = requestManager.addServiceRequest("IsNetworkConfirmed", null, XmlRequestBuilder.buildRequestXml("isAuthorizedNetwork", null, null), null);
    }
    
    /**
     * Listeners are copied under the lock and called outside it, so a callback may register or
     * unregister without changing the set during the loop.
     */
    private void notifyListeners(int confirmation)
    {
    	ArrayList<ConnectionManagerListener> l;
    	synchronized (listeners)
    	{
            l = new ArrayList<HSSConnectionManager.ConnectionManagerListener>(listeners);
        }
    	for(ConnectionManagerListener listener : l)
    	{
    		listener.onNetworkConfirmationUpdate(confirmingBearer, confirmingBssid, confirmation);
    	}
    }

	@Override
	public void onHSSRequestComplete(int id, byte[] data, String alternateName) 
	{
		// Answers whose id is not the pending confirmation are ignored.
		if(confirmationRequestId != id)
			return;
		
		// Drops the answer if the network changed since the request, since it would describe the
		// wrong network; the request id is cleared.
		if(confirmingBearer != getBearerCode() || (confirmingBearer == CODE_CONNECTION_WIFI && !confirmingBssid.equals(getCurrentBssid()))) {
			// network has changed, so this response is not taken into account
			confirmationRequestId = -1;
			// In this branch listeners are not notified and nothing is stored.
			HSSRequestManager.getInstance().unregisterListener(this);
			return;
		}
		
		// The handler gives null when the reply holds no answer (notified as unknown), true for
		// NETWORK_CONFIRMED (0) and false for NETWORK_FORBIDDEN (2).
		SAXParserFactory spf = SaxParserProvider.createFactory();
		SAXParser sp;
		

		try
		{	
			sp = spf.newSAXParser();
			IsAuthorizedNetworkHandler h = new IsAuthorizedNetworkHandler();
			sp.parse(new ByteArrayInputStream(data), h);
			Boolean confirmed = h.isConfirmed();
			if(confirmed == null)
			{
				// no response, still unknown
				HSSRequestManager.getInstance().unregisterListener(this);
				confirmationRequestId = -1;
				notifyListeners(NETWORK_UNKNOWN);
				return;
			}

            // The result is stored under the BSSID or the bearer code before notifying, so
            // isNetworkConfirmed already sees it inside the callbacks.
            if (confirmingBearer == CODE_CONNECTION_WIFI) {
                wifiApConfirmations.put(confirmingBssid, confirmed ? NETWORK_CONFIRMED : NETWORK_FORBIDDEN);
            } else {
                bearerConfirmations.put(confirmingBearer, confirmed ? NETWORK_CONFIRMED : NETWORK_FORBIDDEN);
            }
            HSSRequestManager.getInstance().unregisterListener(this);
            confirmationRequestId = -1;
            notifyListeners(confirmed ? NETWORK_CONFIRMED : NETWORK_FORBIDDEN);
		}
		catch(Exception e)
		{
			// A parse failure clears the pending request and reports unknown without storing
			// anything, so any earlier stored result for this network remains.
			e.printStackTrace();
			confirmationRequestId = -1;
			HSSRequestManager.getInstance().unregisterListener(this);
			notifyListeners(NETWORK_UNKNOWN);
		}
		
	}

	/**
	 * On error nothing is stored; the pending id is cleared so a new confirmation can start, and
	 * listeners get NETWORK_UNKNOWN.
	 */
	@Override
	public void onHSSRequestError(int id, HSSError error)
	{
		if(confirmationRequestId != id)
			return;
        confirmationRequestId = -1;
		HSSRequestManager.getInstance().unregisterListener(this);
		notifyListeners(NETWORK_UNKNOWN);
	}


    /**
     * Falls back to the OTHER label for any code not in the switch.
     */
    public String getBearer() {
        switch (detectBearerCode()) {
            case CODE_CONNECTION_OFF:
                return CONNECTION_OFF;
            case CODE_CONNECTION_GPRS:
                return CONNECTION_GPRS;
            case CODE_CONNECTION_EDGE:
                return CONNECTION_EDGE;
            case CODE_CONNECTION_3G:
                return CONNECTION_3G;
            case CODE_CONNECTION_LTE:
                return CONNECTION_LTE;
            case CODE_CONNECTION_CDMA:
                return CONNECTION_CDMA;
            case CODE_CONNECTION_WIFI:
                return CONNECTION_WIFI;
            case CODE_CONNECTION_WIMAX:
                return CONNECTION_WIMAX;
            case CODE_CONNECTION_ETHERNET:
                return CONNECTION_ETHERNET;
            case CODE_CONNECTION_BLUETOOTH:
                return CONNECTION_BLUETOOTH;
            case CODE_CONNECTION_OTHER:
                return CONNECTION_OTHER;
        }
        return CONNECTION_OTHER;
    }

}
