/*
 * Lazily loads a native PlayReady stack into one shared wrapper and uses it to build license
 * challenges, install licenses, check rights and delete licenses. Challenge, install and rights
 * check open the wrapper on a content manifest and make one call; all methods run under the
 * instance lock, so calls are serialized. Challenge and install call ensureAgentReady themselves
 * and report failure as null or an error code.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.drm.Constraints;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.tools.security.utils.CUtils;

import java.io.File;

class PK12DRMHandler extends BaseDrmHandler {

    static {
        System.loadLibrary("lgyhss");
    }

    private static PK12DRMHandler instance = null;

    private Context context = null;
    private String contentId = null;
    private long timestamp = 0;

    private PK12Wrapper wrapper = null;

    private PK12DRMHandler(Context context) {
        this.context = context;
    }


    /**
     * Only the first call creates the handler; later contexts are ignored, and getInstance returns
     * null before it.
     */
    public static void initialize(Context context) {
        if (instance != null) {
            return;
        }
        instance = new PK12DRMHandler(context);
    }

    public static PK12DRMHandler getInstance() {
        return instance;
    }

    /**
     * Returns true at once when the wrapper already exists, so loading happens at most once after
     * success. Loading requires the agent to allow PlayReady and liblgymsdrm.so to be present in
     * the app's native library directory.
     */
    public final boolean ensureAgentReady() {

        synchronized (this) {
            HSSLog.d("PK12DRMHandler ", "ensureAgentReady start for handler " + this);

            if (wrapper != null) {
                HSSLog.d("PK12DRMHandler ", "ensure agent ready : already loaded");
                return true;

            }

            if (HSSAgent.getInstance() != null && HSSAgent.getInstance().isPlayreadyAllowed()) {


                String dir = context.getApplicationInfo().nativeLibraryDir;
                if (!(new File(dir + "/" + "liblgymsdrm.so").exists())) {
                    HSSLog.d("PK12DRMHandler ", "ensure agent ready : Playready not supported");
                    return false;
                }
            } else {
                HSSLog.d("PK12DRMHandler ", "ensure agent ready : Playready not supported");
                return false;
            }

            HSSLog.d("PK12DRMHandler ", "ensure agent ready : will load wrapper");

            // Only DeviceIdUnavailableException is caught; a library that fails to load throws an
            // Error that reaches the caller.
            try {
                new File(context.getFilesDir().toString() + "/drm").mkdirs();
                System.loadLibrary("openssl");


                // These go through NativeLibraryLoader, while openssl and lgysplayer use
                // System.loadLibrary; all load before the wrapper is built.
                NativeLibraryLoader.loadLibrary(context, "avutil");
                NativeLibraryLoader.loadLibrary(context, "avcodec");
                NativeLibraryLoader.loadLibrary(context, "avformat");
                NativeLibraryLoader.loadLibrary(context, "swscale");
                NativeLibraryLoader.loadLibrary(context, "swresample");
                NativeLibraryLoader.loadLibrary(context, "avfilter");
                NativeLibraryLoader.loadLibrary(context, "avdevice");

                System.loadLibrary("lgysplayer");

                wrapper = new PK12Wrapper(context);
                HSSLog.d("PK12DRMHandler ", "Calling createStandaloneSDRMContext, deviceID length " + CUtils.hssHashRaw(HSSAuthentManager.getInstance().getDeviceId()).length);

            } catch (DeviceIdUnavailableException e) {
                e.printStackTrace();
                return false;
            }

            HSSLog.d("PK12DRMHandler ", "ensureAgentReady end for handler " + this + ", success = " + (wrapper != null));

            return (wrapper != null);

        }
    }


    public final String generateChallenge(byte[] manifest, byte[] afterCheckData, StringBuffer urlOut) {

        synchronized (this) {
            ensureAgentReady();

            if (wrapper == null) {
                return null;
            }

            int val = wrapper.open(manifest);
            if (val != 0) {
                HSSLog.w("PK12DRMHandler ", "open header failed: " + String.valueOf(val));
                return null;
            }
            // An empty custom-data array is passed as null, the same as no custom data.
            if (afterCheckData != null && afterCheckData.length == 0) {
                HSSLog.w("PK12DRMHandler ", "fixing bug with empty custom data");
                afterCheckData = null;
            }

            StringBuffer challengeData = new StringBuffer();
            StringBuffer pssh = new StringBuffer();

            // The wrapper fills challengeData and the caller's urlOut; the pssh output is not used
            // here.
            int errcode = wrapper.generateChallenge(afterCheckData, challengeData, urlOut, pssh);

            // Closed before the error check, so the wrapper is closed whether generation succeeded
            // or not.
            wrapper.close();

            if (errcode != 0) {
                HSSLog.w("PK12DRMHandler ", "generate challenge failed: " + String.valueOf(errcode));
                return null;
            }
            return challengeData.toString();
        }
    }

    /**
     * Returns 7 when the wrapper cannot be loaded, 14 when the manifest cannot be opened, and
     * otherwise the wrapper's own install result.
     */
    public final int installLicense(byte[] data, byte[] manifest) {

        synchronized (this) {
            ensureAgentReady();

            if (wrapper == null) {
                return 7; // failed
            }

            int val = wrapper.open(manifest);

            if (val != 0) {
                HSSLog.w("PK12DRMHandler ", "installDrmDataIntResult: open header failed: " + String.valueOf(val));
                return 14;
            }

            int result = wrapper.installLicense(data, new StringBuffer());
            wrapper.close();
            return result;
        }
    }

    private native int jni_get_lib_callback();

    /**
     * Does not load the wrapper: before a successful ensureAgentReady it does nothing, as it does
     * for a null key id.
     */
    public final void deleteLicenses(String keyId) {
        synchronized (this) {
            if (keyId != null && wrapper != null) {
                int delCount = wrapper.deleteLicenses(keyId);
                HSSLog.d("PK12DRMHandler ", "deleted " + delCount + " licenses for content " + keyId);
            }
        }
    }

    /**
     * Expects the wrapper to be loaded already, since it does not call ensureAgentReady. A nonzero
     * check result gives null; otherwise the constraints' count, start, end and
     * change-after-first-play flag are combined with the wrapper's key id.
     */
    public final synchronized HSSDownloadRights checkRights(byte[] manifest) {
        wrapper.open(manifest);
        Constraints constraints = new Constraints();
        int ret = wrapper.checkRights(constraints);
        if (ret != 0) {
            return null;
        }
        return new HSSDownloadRights(constraints.getCount(), constraints.getStart(), constraints.getEnd(),
                wrapper.getKID(), constraints.isChangeAfterFirstPlay());
    }

}
