package com.cytavex.hss;

import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @ingroup HSSAGENT
 * @brief This class hosts various variables which are used to change the HSS Agent behaviour
 */
public class HSSParams implements Serializable {

    /**
     * Static, so it is shared by every HSSParams instance and is not written out when an instance
     * is serialized.
     */
    public static boolean allowProxy;

    /**
     * Static like allowProxy: one value for the whole process, not part of an instance's
     * serialized state.
     */
    public static boolean cacheMediaDrm;

    /**
     * Fixed so that serialized HSSParams objects stay readable while the class shape is
     * compatible; change it only when old serialized data must be rejected.
     */
    private static final long serialVersionUID = -7044597415078512928L;

    /**
     * @brief Flag that indicates whether the downloads should be deleted automatically, when expired.
     * The default value is false.
     */
    public boolean autoDeleteExpired = false;

    /**
     * @brief Flag that indicates whether the downloads should be paused when a video is being played.
     * The default value is true.
     */
    public boolean pauseDownloadsWhenPlaying = true;

    /**
     * @brief Indicates the maximum number of simultaneously active downloads.
     * The default value is 1.
     */
    public int maxSimultaneousDownloads = 1;

    /**
     * @brief Indicates the resource containing the certificate store used for initializing the HSS Agent.
     * The default value is 0.
     */
    public int certStoreResource = 0;

    /**
     * @brief If true HSS will try to download needed native libs when starting up
     */
    public boolean downloadLibsRightAway = false;


    /**
     * @brief This value is a flag that allows to specify that the API
     * should automatically select where downloads are stored.
     *
     * The default value is false.
     */
    public boolean autoSelectSaveLocation = false;

    /**
     * An optional forced location where you want to store your contents.
     * <p>
     * The default value is  <code>null</code>.
     **/
    public String forcedSaveLocation = null;

    /**
     * @brief This value tells the HSS agent the default network constraints for new downloads.

     * The default value is 8.<br />
     */

    public int defaultNetworkConstraints = HSSConstraintsChecker.CONSTRAINT_ALLOW_ALL;

    /**
     * @brief Specify if the HSS native logs should be activated.
     * The default value is false.
     */
    public boolean hssLogsEnabled = false;

    /**
     * @brief Specify if the player native logs should be activated.
     * The default value is false.
     */
    public boolean playerLogsEnabled = false;


    /**
     * @brief Specify if verimatrix keys should be stored for downloads.
     * The default value is false.
     */
    public boolean storeVerimatrixKeysForDownloads = false;

    /**
     * @brief An optional address to set a forced Verimatrix address.
     * The default value is null (will not be taken into account).
     * @see verimatrixCompany
     */
    public String verimatrixAddress = null;

    /**
     * @brief An optional VCAS company to set a forced Verimatrix company.
     * The default value is null (will not be taken into account).
     * @see verimatrixAddress
     */
    public String verimatrixCompany = null;


    /**
     * @brief This variable indicates whether the key ID should be appended to the Marlin MS3 url.
     * The default value is false.
     */
    public boolean appendKIDToMarlinMS3Url = false;

    /**
     * @brief This variable indicates the maximum byte size for the analytics payload.
     * <p>
     * Default value is 300 bytes
     */
    public int maxPayloadSizeForStats = 300;

    /**
     * @brief This variable forces the library to use widevine L3 even if the device reports L1.
     * <p>
     * The default value is false.
     */
    public boolean forceWidevineL3 = false;

    /**
     * @brief List of device models for which the library will force widevine L3 even if the device reports L1
     * <p>
     * The default value contains "LG-H850" on devices running an API level below 26, and is empty otherwise.
     */
    public ArrayList<String> modelsForcedWidevineL3 = new ArrayList<String>();

    /**
     * @brief Overall number of HTTP threads to be used for download purpose.
     * <p>
     * The default value is 8.
     */
    public int downloadThreads = 8;


    /**
     * Flag that indicates whether to check for free space at startup.
     */
    public boolean checkFreeSpaceAtStartup = false;

    /**
     * Tolerance for network errors during downloads.
     */
    public long networkErrorTolerance = 1000 * 5;

    /**
     * Fills the per-instance L3 model list; every new instance gets its own list, so editing one
     * does not affect another.
     */
    public HSSParams() {
        // Only below API 26 (Android O) is the model added; on newer devices the list starts
        // empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            modelsForcedWidevineL3.add("LG-H850");
        }
    }

}
