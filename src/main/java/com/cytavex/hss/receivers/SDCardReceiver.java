package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSLog;

/**
 * Receiver that will re-check download file errors of the download manager. <br>
 * <b>Important:</b> Of course, the class should be declared as an android receiver in manifest !
 *
 */
public class SDCardReceiver extends BroadcastReceiver {
	public static final String TAG = "SdCardReceiverHSS";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			HSSLog.d(TAG, "onReceive, will check download errors");
			// Any broadcast received here, whatever its action, triggers a recheck of download
			// file errors.
			HSSAgent.getDownloadManager().recheckFileErrors();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
