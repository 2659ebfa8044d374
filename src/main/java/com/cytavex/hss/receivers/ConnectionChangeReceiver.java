package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSConnectionManager;
import com.cytavex.hss.HSSLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receiver for Wifi and mobile connectivity change that will allow to know the current bearer. <br>
 * This connection change receiver stores the last bearer code for which it sent notification.
 * This enable to simply notify download manager, for instance, when a connection change event is received.<br>
 * This however require that the class is initialised asap so that no connection initial state event is 
 * missed. <br>
 * <b>Important:</b> Of course, the class should be declared as an android receiver in manifest !
 *
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	public static final String TAG = "ConnectionChangeReceiver";
	private static ConnectionChangeReceiver instance = null;
	
	int lastBearerCode = -1;
	
	
	/**
	 * This holds the ConnectionChangeListeners that will be notified of connection changes.
	 */
	private HashMap<ConnectionChangeListener, ConnectionChangeListener> listeners = new HashMap<ConnectionChangeReceiver.ConnectionChangeListener, ConnectionChangeReceiver.ConnectionChangeListener>();
	
	private Handler handler = null;
	private int deferredCheckCount = 0;
	
	public ConnectionChangeReceiver() {
		super();
		
		// Handler creation failure leaves handler null, which disables the delayed rechecks.
		try {
			handler = new Handler(Looper.getMainLooper()) {

				@Override
				public final void handleMessage(Message msg) {
					super.handleMessage(msg);
					if(msg.what==1) {
						// fake network change
						HSSLog.d(TAG, "will fake onReceive now");
						// A null context marks a replay from the handler, so onReceive keeps the
						// retry count instead of resetting it.
						onReceive(null, (Intent)msg.obj);
					}
				}
				
			};
		} catch (Exception e) {
			HSSLog.e(TAG, "could not create handler: " + e.getMessage());
		}
	}
	
	public void registerListener(ConnectionChangeListener ccl){
		listeners.put(ccl, ccl);
	}
	
	public void unregisterListener(ConnectionChangeListener ccl){
		listeners.remove(ccl);
	}
		
	
	@Override
	public void onReceive(Context context, Intent intent) {
		HSSLog.i(TAG, "onReceive connection change " + (context == null ? "from Handler" : "from OS, deferredCheck=" + deferredCheckCount));
		if(handler != null) {
			// Any newer event cancels a pending replay, so at most one delayed recheck is queued.
			handler.removeMessages(1);
		}
		if(context != null){
			deferredCheckCount = 0;
		}
	    try {
	    	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
	    		int bearerCode = HSSAgent.getConnectionManager().getBearerCode();
	    		// A bearer code of 0 right after the broadcast is rechecked up to 3 times, 2
	    		// seconds apart; only an OS broadcast resets the count, so the delayed replays
	    		// cannot extend it.
	    		if(bearerCode==HSSConnectionManager.CODE_CONNECTION_OFF && ++deferredCheckCount<=3 && handler!=null){
	    			HSSLog.d(TAG, "check connection again in 2 seconds");
	    			Message message = handler.obtainMessage(1, intent);
					handler.sendMessageDelayed(message, 2000);
	    		}
	    	    
	    		// Code 6 is reported on every event, even when unchanged; other codes are reported
	    		// only when they differ from the last one sent.
	    		if (bearerCode == HSSConnectionManager.CODE_CONNECTION_WIFI
	    				|| bearerCode != lastBearerCode){
	    			
	    			// Listeners are copied first so a callback may register or unregister without
	    			// disturbing the loop.
	    			ArrayList<ConnectionChangeListener> ccl = new ArrayList<ConnectionChangeReceiver.ConnectionChangeListener>(listeners.values());
	    			for (ConnectionChangeListener l : ccl) {
	    			    try{
	    			    	l.onNewBearerCode(bearerCode);
	    			    }catch(Exception e){
	    			    	e.printStackTrace();
	    			    }
	    			}
	    			HSSAgent.getDownloadManager().onConnectionChanged(bearerCode);
	    			// Updated only after every listener and the download manager were told, which
	    			// is what WifiStateReceiver checks through -1.
	    			lastBearerCode = bearerCode;
	    		}
	    	} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && intent.getAction().equals("android.os.action.DEVICE_IDLE_MODE_CHANGED")){
	    		int bearerCode = HSSAgent.getConnectionManager().getBearerCode();
	    		if(bearerCode==HSSConnectionManager.CODE_CONNECTION_OFF && ++deferredCheckCount<=3 && handler!=null){
	    			HSSLog.d(TAG, "doze mode changed, check connection again in 2 seconds");
	    			Message message = handler.obtainMessage(1, intent);
					handler.sendMessageDelayed(message, 2000);
	    		}
	    		
    			// Doze changes always reach the download manager, whatever the last bearer code,
    			// and leave lastBearerCode unchanged.
    			HSSAgent.getDownloadManager().onConnectionChanged(bearerCode);
    			
	    	}
	    	
	    }catch(Exception e){
	    }
	}
	
	
/**
 * Lazily created without synchronization; it is meant to be called from a single thread.
 */
public static ConnectionChangeReceiver getInstance(){
		
		if (instance==null)
			instance = new ConnectionChangeReceiver();
		return instance;
	}


public interface ConnectionChangeListener {
	public void onNewBearerCode(int bearerCode);
}

}
