/*
 * Forwards any broadcast matching INTENT_FILTER to a single HdmiListener and ignores which action
 * arrived. The filter adds several vendor-specific display and dock actions to the standard HDMI
 * plug ones. Events that arrive before setListener is called are dropped.
 */
package com.cytavex.hss.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/***
 * Use this to determine that another display is plugged in 
 *
 */
public class HDMIPlugReceiver extends BroadcastReceiver {

	
	public static IntentFilter INTENT_FILTER = null;
	
	static{
		 INTENT_FILTER = new IntentFilter("android.intent.action.HDMI_PLUG");
		 INTENT_FILTER.addAction("android.intent.action.HDMI_PLUGGED"); 
		 INTENT_FILTER.addAction("android.intent.action.HDMI_AUDIO_PLUG"); 
		 INTENT_FILTER.addAction("android.mot.PortalService.action.ExtDispService"); 
		 INTENT_FILTER.addAction("com.motorola.dock.action.WebtopAppStart"); 
		 INTENT_FILTER.addAction("com.motorola.dock.action.DockAppStart"); 
		 INTENT_FILTER.addAction("com.sonyericsson.intent.action.VIDEO_OUT_EVENT"); 
		 INTENT_FILTER.addAction("archos.intent.action.TVOUT_CHANGED");

	} 
	

	public interface HdmiListener {
		public void onHdmiEvent();
	}
	
	
	private HdmiListener hdmiListener = null;
	
	
	public void setListener(HdmiListener listener){
		hdmiListener = listener;
	}
	

	/**
	 * The context and intent are not read, so every matching action produces the same callback.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(hdmiListener!=null)
			hdmiListener.onHdmiEvent();
	   
	}
	
}
