/*
 * Provides one process-wide helper that checks for Widevine support and hands out MediaDrm
 * objects. getInstance creates the helper under a static lock. Its constructor opens a probe
 * MediaDrm and records whether the device reports L1 security. createMediaDrm builds objects
 * configured by the forcedL3 flag and may keep one in cachedMediaDrm, which releaseMediaDrm then
 * leaves open. Call forceWidevineL3 before createMediaDrm so the L3 setting reaches new objects.
 */
package com.cytavex.hss;

import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.UUID;

final class WidevineDrmHelper
{
    public static WidevineDrmHelper instance;
    static UUID widevineUuid;

    static
    {
        WidevineDrmHelper.widevineUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    }

    private static Object lock;
    /**
     * Set only by createMediaDrm, and only when HSSParams.cacheMediaDrm is true. forceWidevineL3
     * clears it so the next call builds a fresh object.
     */
    MediaDrm cachedMediaDrm;
    boolean forcedL3;
    private Handler handler;
    boolean isL1Security;
    /**
     * Probe object used for property reads. It stays null when creation fails; the getters then
     * catch the resulting exception and return null or false.
     */
    MediaDrm mediaDrm;
    boolean supported;

    static
    {
        WidevineDrmHelper.lock = new Object();
    }

    private WidevineDrmHelper() {
        super();
        this.supported = false;
        this.forcedL3 = false;
        this.mediaDrm = null;
        this.isL1Security = false;
        this.handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
            }
        };
        this.cachedMediaDrm = null;
        // supported is switched on only for API level 19 and up. The probe below can switch it off
        // again.
        if(Build.VERSION.SDK_INT >= 19) {
            this.supported = true;
        }

        if(this.supported) {
            Runnable createDrmRunnable = new Runnable() {
                public void run() {
                    // Holds the helper's monitor during the probe and ends with notifyAll, waking
                    // threads waiting on the helper once supported and isL1Security are settled.
                    synchronized(WidevineDrmHelper.this) {
                        try {
                            if(Build.VERSION.SDK_INT >= 18) {
                                HSSLog.d("WidevineDrmHelper", "creating MediaDRM object for widevine");
                                WidevineDrmHelper.this.mediaDrm = new MediaDrm(WidevineDrmHelper.widevineUuid);
                                HSSLog.d("WidevineDrmHelper", "creating MediaDRM object for widevine - created");
                                WidevineDrmHelper.this.isL1Security = WidevineDrmHelper.this.isSecurityLevelL1();
                                HSSLog.d("WidevineDrmHelper", "creating MediaDRM object for widevine - done");
                            }
                            else {
                                WidevineDrmHelper.this.supported = false;
                            }
                        }
                        catch(Exception e) {
                            // mediaDrm stays null when its constructor throws.
                            WidevineDrmHelper.this.supported = false;
                        }
                        WidevineDrmHelper.this.notifyAll();
                    }
                }
            };
            Looper.getMainLooper();
            Looper.myLooper();
            // run() is called directly, so the probe runs synchronously on the thread calling
            // getInstance.
            createDrmRunnable.run();
        }
    }

    public static WidevineDrmHelper getInstance() {
        synchronized(WidevineDrmHelper.lock) {
            if(WidevineDrmHelper.instance == null) {
                WidevineDrmHelper.instance = new WidevineDrmHelper();
            }
        }

        return WidevineDrmHelper.instance;
    }

    /**
     * isL1Security is cleared even when the probe object is null or the property change throws.
     */
    public void forceWidevineL3() {
        this.cachedMediaDrm = null;
        this.forcedL3 = true;
        this.isL1Security = false;
        if(this.mediaDrm == null) {
            return;
        }

        try {
            if(Build.VERSION.SDK_INT < 18) {
                return;
            }

            HSSLog.d("WidevineDrmHelper", "forcing Widevine L3");
            this.mediaDrm.setPropertyString("securityLevel", "L3");
        }
        catch(Exception e) {
        }
    }

    /**
     * Any exception, including a null probe object, yields null.
     */
    public byte[] getDeviceUniqueId() {
        byte[] uniqueId = null;
        if(Build.VERSION.SDK_INT < 18) {
            return uniqueId;
        }

        try {
            uniqueId = this.mediaDrm.getPropertyByteArray("deviceUniqueId");
        }
        catch(Exception e) {
        }

        return uniqueId;
    }

    public byte[] getProvisioningUniqueId() {
        byte[] uniqueId = null;
        if(Build.VERSION.SDK_INT < 18) {
            return uniqueId;
        }

        try {
            uniqueId = this.mediaDrm.getPropertyByteArray("provisioningUniqueId");
        }
        catch(Exception e) {
        }

        return uniqueId;
    }

    boolean isSecurityLevelL1() {
        if(Build.VERSION.SDK_INT >= 18) {
            try {
                // Upper-casing lets a lowercase reply count as L1. A null property value throws
                // inside the try and yields false.
                return "L1".equals(this.mediaDrm.getPropertyString("securityLevel").toUpperCase());
            }
            catch(Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the cached object if one exists. Otherwise it builds a new one, enabling session
     * sharing, disabling privacy mode and applying L3 after forceWidevineL3. Each property is set
     * in its own try so one rejected property does not block the rest. Returns null and clears
     * supported if construction fails.
     */
    public MediaDrm createMediaDrm() {
        try {
            if(Build.VERSION.SDK_INT >= 18) {
                if(this.cachedMediaDrm != null) {
                    return this.cachedMediaDrm;
                }

                HSSLog.d("WidevineDrmHelper", "creating new MediaDRM object for widevine, from main thread? "+(Looper.myLooper() == Looper.getMainLooper()));
                MediaDrm drm = new MediaDrm(WidevineDrmHelper.widevineUuid);
                HSSLog.d("WidevineDrmHelper", "creating new MediaDRM object for widevine - done");
                try {
                    drm.setPropertyString("sessionSharing", "enable");
                }
                catch(Exception e) {
                }

                try {
                    drm.setPropertyString("privacyMode", "disable");
                }
                catch(Exception e) {
                }

                if(this.forcedL3) {
                    try {
                        drm.setPropertyString("securityLevel", "L3");
                    }
                    catch(Exception e) {
                    }
                }

                if(HSSParams.cacheMediaDrm) {
                    this.cachedMediaDrm = drm;
                }

                return drm;
            }

            this.supported = false;
        }
        catch(Exception e) {
            this.supported = false;
        }

        return null;
    }

    public void releaseMediaDrm(MediaDrm drm) {
        try {
            if(Build.VERSION.SDK_INT >= 18) {
                HSSLog.d("WidevineDrmHelper", "widevine: releasing MediaDrm");
                // the cached instance is kept alive for reuse
                if(this.cachedMediaDrm == drm) {
                    return;
                }
                // Every object except the cached one is released. A null argument throws inside
                // the try and is ignored.
                drm.release();
            }
        }
        catch(Exception e) {
        }
    }
}
