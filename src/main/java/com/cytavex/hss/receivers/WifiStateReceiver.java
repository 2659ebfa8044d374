package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSConnectionManager;
import com.cytavex.hss.HSSLog;

/***
 * Use this to determine the connection state; a change alerts the download manager<br>
 * have to set receiver in your manifest 
 *
 */
public class WifiStateReceiver extends BroadcastReceiver {

	public static final String TAG = "WifiStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		HSSLog.i(TAG, "onReceive connection change");
	    try {
	    	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
	    		int bearerCode = HSSAgent.getConnectionManager().getBearerCode();    	    
	    		// This receiver keeps its own lastBearerCode, separate from the one kept by
	    		// ConnectionChangeReceiver.
	    		if (bearerCode == HSSConnectionManager.CODE_CONNECTION_WIFI
	    				|| bearerCode != lastBearerCode){
	    			
	    			// A value of -1 means ConnectionChangeReceiver has not yet reported anything,
	    			// so this receiver stands in for it.
	    			boolean first = ConnectionChangeReceiver.getInstance().lastBearerCode == -1;
	    			
	    			if (first){
	    				/* report only if ConnectionChangeReceiver has not handled a change yet */
	    				HSSAgent.getDownloadManager().onConnectionChanged(bearerCode);
	    			}
	    			
	    			lastBearerCode = bearerCode;
	    		}
	    	}	
	    }catch(Exception e){
	    }
	}
	
	private int lastBearerCode = -1;

}
