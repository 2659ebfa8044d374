/*
 * Tracks whether the app is in the foreground through a bound service. Creating the service marks
 * focus as gained, and the client unbinding marks focus as lost and stops the service. Both
 * changes write a HAS_FOCUS flag to the default shared preferences and broadcast it on
 * FOCUS_CHANGED_ACTION. Static flags in FE decide whether volume is muted or restored and whether
 * the music and headset services are stopped.
 */
package de.briredex.ife.bc.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.Scm;

public class FocusWizardService extends Service {

  private static final String TAG = "FocusWizardService";

  private final IBinder mBinder = new LocalBinder();

  protected Intent mFocusIntent;
  protected SharedPreferences mPref;
  protected SharedPreferences.Editor mPrefEditor;

  /**
   * Class for clients to access.
   */
  public class LocalBinder extends Binder {
    /**
     * Package-private, so only callers in the same package can get the service instance from this
     * binder.
     */
    FocusWizardService getService() {
      return FocusWizardService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    L.i(TAG, TAG + " created()");
    // A single intent instance is reused, and each broadcast overwrites its HAS_FOCUS extra.
    mFocusIntent = new Intent("your.namespace.FOCUS_CHANGED_ACTION");
    mPref = PreferenceManager.getDefaultSharedPreferences(this);
    mPrefEditor = mPref.edit();

    onFocus();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    L.i(TAG, TAG + " onUnbind() is noisy[" + FE.noisy() + "] only orientation change[" + !FE.justOrientationChange + "]");

    // An unbind that is not caused by an orientation change is treated as the app going to the
    // background.
    if (!FE.justOrientationChange) {
      FE.applicationOnBackground = true;
    }

    if (FE.applicationOnBackground) {
      // reset volume level only if background is noisy
      if (FE.noisy()) {
        FE.unmuteVolume(FocusWizardService.this);

        if (MusicService.isRunning()) {
          // stop music service when on background
          Intent stopIntent = new Intent(this, MusicService.class);
          stopIntent.setAction(MusicService.ACTION_STOP);
          startService(stopIntent);
        }
      }

      if (Scm.volumeControlEnabled) {
        // The headset service is kept alive while music is still running.
        if (!MusicService.isRunning() && HeadsetService.isRunning()) {
          // stop headset receiver service when on background
          stopService(new Intent(getApplicationContext(), HeadsetService.class));
        }
      }
    }

    onUnfocus();
    stopSelf();

    // Returning false means onRebind will not be called for later binds.
    return false;
  }

  private void onFocus() {
    L.i(TAG, TAG + " onFocus()");

    // Coming back from the background sends a local headset-disconnected broadcast before focus is
    // recorded.
    if (FE.applicationOnBackground) {
      L.d(TAG, "onFocus checkBluetoothHeadsetState will send ACTION_HEADSET_CONNECTION_STATE_CHANGED");
      Intent headsetIntent = new Intent("de.briredex.ifeaction.headset.connection.state.changed");
      headsetIntent.putExtra("de.briredex.ifeextra.headset.connection.state.changed", false);
      LocalBroadcastManager.getInstance(this).sendBroadcast(headsetIntent);
    }

    FE.applicationOnBackground = false;

    // Muting waits until the URLs are loaded, so focus gained before then leaves the volume
    // unchanged.
    if (UrlManager.didUrlsLoaded && FE.noisy()) {
      FE.muteVolume(FocusWizardService.this);
    }

    mPrefEditor.putBoolean("de.briredex.ife.bc.service.HAS_FOCUS", true);
    // commit writes synchronously, so the flag is stored before the broadcast goes out.
    mPrefEditor.commit();

    mFocusIntent.putExtra("de.briredex.ife.bc.service.EXTRA_KEY_HAS_FOCUS", true);
    sendBroadcast(mFocusIntent);
  }

  private void onUnfocus() {
    L.i(TAG, TAG + " onUnFocus()");

    mPrefEditor.putBoolean("de.briredex.ife.bc.service.HAS_FOCUS", false);
    mPrefEditor.commit();

    mFocusIntent.putExtra("de.briredex.ife.bc.service.EXTRA_KEY_HAS_FOCUS", false);
    sendBroadcast(mFocusIntent);
  }

}
