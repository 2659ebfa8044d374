/*
 * Listens for wired and Bluetooth headset events while it runs. It registers a HeadSetReceiver for
 * eight broadcast actions and connects the receiver's proxy; destroying the service unregisters
 * and disconnects it. A static flag lets other components, such as FocusWizardService, check
 * whether it is running. It is started rather than bound, and it stops itself when the app's task
 * is removed.
 */
package de.briredex.ife.bc.service;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import de.briredex.ife.bc.HeadSetReceiver;
import de.briredex.ife.bc.logger.L;

public class HeadsetService extends Service {
    private static final String TAG = "HeadsetService";
    public static final String EXTRA_VALUE = "HeadsetService.extra";

    private HeadSetReceiver mReceiver;
    /**
     * Static, so it reflects the most recently created or destroyed instance within this process.
     */
    private static boolean isRunning = false;

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }

    @Override
    public void onCreate() {
        L.d(TAG, "headset service created");
        super.onCreate();

        // The null check keeps the receiver from being registered twice for the same instance.
        if(mReceiver == null) {
            mReceiver = new HeadSetReceiver();
            mReceiver.connectProxy(getApplicationContext());
            // One receiver is registered with several filters, and the single unregisterReceiver
            // in onDestroy removes all of these registrations.
            registerReceiver(mReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
            registerReceiver(mReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
            registerReceiver(mReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
            registerReceiver(mReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
            registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away from recent tasks ends headset monitoring.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "headset service destroyed");

        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver.disconnectProxy();
            mReceiver = null;
        }

        isRunning = false;
        super.onDestroy();
    }

}
