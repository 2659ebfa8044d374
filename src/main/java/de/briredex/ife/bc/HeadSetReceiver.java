/*
 * Tracks whether a wired or Bluetooth headset is connected and broadcasts each change locally.
 * connectProxy asks the adapter for A2DP and headset profile proxies; once they arrive, the
 * listener stores them and reads their connected devices. onReceive updates the same per-profile
 * flags from system broadcasts. updateBluetooth merges the two flags into
 * FE.bluetoothHeadsetConnected, while setWired writes FE.headsetConnected. Both send a broadcast
 * only when the stored value actually flips. That broadcast needs mContext, which comes from
 * connectProxy or from the first onReceive, whichever runs first.
 */
package de.briredex.ife.bc;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import de.briredex.ife.bc.logger.L;

/**
 * Keeps FE.headsetConnected (wired) and FE.bluetoothHeadsetConnected up to date from the
 * headset and Bluetooth broadcasts that HeadsetService registers it for, and tells the screens
 * through FE.ACTION_HEADSET_CONNECTION_STATE_CHANGED whenever one of them changes. The extra
 * FE.EXTRA_HEADSET_CONNECTION_STATE_CHANGED is true when a headset was just removed.
 */
public class HeadSetReceiver extends BroadcastReceiver {

	private static final String TAG = "HeadSetReceiver";

	/**
	 * Application context used to send local broadcasts; while it is null, changes are stored but
	 * not announced.
	 */
	private Context mContext;
	private BluetoothAdapter mAdapter;
	private BluetoothA2dp mA2dp;
	private BluetoothHeadset mHeadset;

	// Connection state of each Bluetooth profile; either one counts as a Bluetooth headset.
	private boolean mA2dpConnected = false;
	private boolean mHeadsetProfileConnected = false;

	/**
	 * Each profile answers on its own, so refreshFromProxies may first run with only one proxy set
	 * and read only that profile.
	 */
	private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.A2DP) {
				mA2dp = (BluetoothA2dp) proxy;
			} else if (profile == BluetoothProfile.HEADSET) {
				mHeadset = (BluetoothHeadset) proxy;
			}
			refreshFromProxies();
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.A2DP) {
				mA2dp = null;
			} else if (profile == BluetoothProfile.HEADSET) {
				mHeadset = null;
			}
		}
	};

	/**
	 * Public no-argument constructor, as the framework needs to create a BroadcastReceiver.
	 */
	public HeadSetReceiver() {
	}

	/**
	 * Connects to the A2DP and headset profiles, to learn which Bluetooth headsets are already
	 * connected. Without a Bluetooth adapter only the broadcasts are used.
	 */
	public void connectProxy(Context context) {
		mContext = context.getApplicationContext();
		// Starts from the state FE sampled at start-up, until the profiles answer.
		mA2dpConnected = FE.bluetoothHeadsetConnected;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null) {
			L.i(TAG, "no bluetooth adapter");
			return;
		}
		try {
			mAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
			mAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
		} catch (SecurityException e) {
			// Without the Bluetooth permission only the broadcasts are used.
			L.w(TAG, "bluetooth profiles not readable: " + e.getMessage());
		}
	}

	public void disconnectProxy() {
		if (mAdapter != null) {
			if (mA2dp != null) {
				mAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
			}
			if (mHeadset != null) {
				mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
			}
		}
		// Cleared even without an adapter, so later ACL broadcasts make refreshFromProxies return
		// early instead of using closed proxies.
		mA2dp = null;
		mHeadset = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mContext == null) {
			mContext = context.getApplicationContext();
		}
		String action = intent.getAction();
		L.d(TAG, "received " + action);

		if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
			// A missing "state" extra defaults to 0 and counts as unplugged; only a value of 1
			// means plugged in.
			setWired(intent.getIntExtra("state", 0) == 1);
		} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			// With A2DP reporting STATE_CONNECTING and the flag false, the flag stays false until
			// STATE_CONNECTED arrives.
			mA2dpConnected = connectionState(intent, mA2dpConnected);
			updateBluetooth();
		} else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			mHeadsetProfileConnected = connectionState(intent, mHeadsetProfileConnected);
			updateBluetooth();
		} else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
			// Audio on the headset profile means the headset is connected; audio ending alone
			// does not disconnect it.
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
			if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
				mHeadsetProfileConnected = true;
				updateBluetooth();
			}
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
				|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
				|| BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
			// A device came or went: the profiles tell whether it was a headset.
			refreshFromProxies();
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			// A missing extra defaults to STATE_OFF, so it also clears both flags. Reacting
			// already at STATE_TURNING_OFF reports the removal before the adapter is fully off.
			if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
				mA2dpConnected = false;
				mHeadsetProfileConnected = false;
				updateBluetooth();
			}
		}
	}

	/**
	 * The profile connection state a state-changed broadcast reports; current while it is still
	 * connecting or disconnecting.
	 */
	private static boolean connectionState(Intent intent, boolean current) {
		// A broadcast without the extra is read as disconnected, so the profile flag turns false.
		int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
		if (state == BluetoothProfile.STATE_CONNECTED) {
			return true;
		} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
			return false;
		}
		return current;
	}

	/**
	 * Reads the connected devices of both profiles, where their proxies are connected.
	 */
	private void refreshFromProxies() {
		// Until a proxy has connected, the broadcast-derived flags are kept and nothing is
		// announced.
		if (mA2dp == null && mHeadset == null) {
			return;
		}
		try {
			if (mA2dp != null) {
				mA2dpConnected = !mA2dp.getConnectedDevices().isEmpty();
			}
			if (mHeadset != null) {
				mHeadsetProfileConnected = !mHeadset.getConnectedDevices().isEmpty();
			}
		} catch (SecurityException e) {
			// Without the Bluetooth permission only the broadcasts are used.
			L.w(TAG, "bluetooth devices not readable: " + e.getMessage());
			// Skips updateBluetooth, so FE keeps its previous value and no change is broadcast for
			// this refresh.
			return;
		}
		updateBluetooth();
	}

	private void setWired(boolean connected) {
		boolean was = FE.headsetConnected;
		FE.headsetConnected = connected;
		L.i(TAG, "wired headset connected: " + connected);
		if (was != connected) {
			// removed is true only for a connected-to-disconnected change. For example, was=true
			// and connected=false sends true, while false to true sends false.
			notifyChange(was && !connected);
		}
	}

	private void updateBluetooth() {
		// Either profile is enough: A2DP false with the headset profile true still counts as
		// connected.
		boolean connected = mA2dpConnected || mHeadsetProfileConnected;
		boolean was = FE.bluetoothHeadsetConnected;
		FE.bluetoothHeadsetConnected = connected;
		L.i(TAG, "bluetooth headset connected: " + connected);
		if (was != connected) {
			notifyChange(was && !connected);
		}
	}

	private void notifyChange(boolean removed) {
		if (mContext == null) {
			return;
		}
		Intent intent = new Intent(FE.ACTION_HEADSET_CONNECTION_STATE_CHANGED);
		intent.putExtra(FE.EXTRA_HEADSET_CONNECTION_STATE_CHANGED, removed);
		// Sent through LocalBroadcastManager, so only receivers inside this app's process get it.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
