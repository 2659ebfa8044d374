/*
 * Keeps a persistent device identity and related hashed values for the agent. initInstance builds
 * one instance. Its constructor loads a preference store through CryptoManager, resolves the
 * device ID from the Android ID and a Wi-Fi MAC address, records the screen size and starts a
 * background root check. The store holds the device ID, Android ID, nonce and identifier, and each
 * change is written back through savePreferences, which does nothing unless stored preferences
 * loaded. Static helpers turn hex constants from native methods into text through decryptConstant,
 * and use the results as keys, IVs and hash prefixes.
 */
package com.cytavex.hss;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.utils.CpuInfo;
import com.cytavex.hss.utils.HSSUtils;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * This class is responsible for managing user authentication
 * 
 */
class HSSAuthentManager {

	private final static String TAG = "HSSAuthentManager";

	/**
	 * decryptConstant hashes both strings and uses only the first 16 bytes of each hash, so
	 * changing either one changes every value it decodes.
	 */
	private static final String HASH_CONSTANT_KEY = "A75F32BBCD08275928305024EA1272478249283848285091092849831502073019753";
	private static final String HASH_CONSTANT_IV = "BCDE183712304ADE26019185A6A6A7B7E6DCEF3204274";
	/**
	 * Keys of the entries kept in preferences.
	 */
	private static final String HASH_LABEL_IDENTIFIER = "I";
	private static final String HASH_LABEL_DEVICE_ID = "deviceId";
	private static final String HASH_LABEL_ANDROID_ID = "ANDROID_ID";
	private static final String HASH_LABEL_NONCE = "Nonce";

	protected static HSSAuthentManager instance;

	protected HSSAgent agent;
	private Context context = null;

	// 0: device ID available, 1: device ID available but MAC changed, 3: not resolved yet
	private int deviceIdStatus = 3;
	protected PrefFile preferences = null;
	protected HSSStatsManager statsManager = null;
	private WifiManager wifiManager = null;

	private int maxScreenPixels;
	private int minScreenPixels;

	/**
	 * Stays null until the background thread or getRomId fills it; it is written under this
	 * object's monitor.
	 */
	private Boolean rootCheckResult = null;

	private Handler handler = new Handler(Looper.getMainLooper());
	private CpuInfo cpuInfo = new CpuInfo();
	/**
	 * Becomes true only when the stored file was read or no file existed. It gates
	 * savePreferences, resolveDeviceId, getStoredIdentifier, hasNonce and the clear methods.
	 */
	private boolean preferencesLoaded = false;

	 

	private HSSAuthentManager(Context context, HSSAgent agent) {
		this.context = context.getApplicationContext();

		CryptoManager cryptoManager = CryptoManager.getInstance();

		this.agent = agent;

		// Without a CryptoManager an empty store is used and preferencesLoaded stays false.
		// Nothing is then saved, resolveDeviceId returns at once, the status stays 3 and
		// getDeviceId throws.
		if (cryptoManager == null) {
			this.preferences = new PrefFile();
		}
		else {
			try {
				// stays true unless both attempts to load the stored preferences fail
				boolean loaded = true;
				if (cryptoManager.hasEncryptedFile("HSSAuthenticationPreferences")) {
					try {
						// The load is retried with the second argument set to true only when the
						// first call throws.
						this.preferences = new PrefFile(cryptoManager.loadFile(
								"HSSAuthenticationPreferences", false));
					} catch (Exception e) {
						// first try, with no fallback, failed
						e.printStackTrace();
						try {
							// fallback
							this.preferences = new PrefFile(cryptoManager
									.loadFile("HSSAuthenticationPreferences",
											true));
						} catch (Exception e1) {
							e1.printStackTrace();
							// report this
							if (SecurityManager.getInstance() != null)
								SecurityManager
										.getInstance()
										.reportEvent(
												3,
												"Preferences of HSSAuthentManager have been corrupted");

							// we have to reset the device ID if we can't load
							// it from storage !
							this.preferences = new PrefFile();
							// If both loads fail, the empty store is never marked loaded, so it
							// cannot be saved over the stored file.
							loaded = false;
						}
					}
				} else {
					// With no stored file, the empty store still counts as loaded, so the first
					// save creates the file.
					this.preferences = new PrefFile();
				}
				if (loaded) {
					synchronized (HSSAuthentManager.this) {
						preferencesLoaded = true;
					}
				}
				
			} catch (Exception e) {
				// Any other failure also leaves preferencesLoaded false.
				this.preferences = new PrefFile();

				// report this
				if (SecurityManager.getInstance() != null)
					SecurityManager
							.getInstance()
							.reportEvent(3,
									"Preferences of HSSAuthentManager have been corrupted");
			}
		}

		this.statsManager = HSSStatsManager.getInstance();

		this.wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);

		// This needs preferences and wifiManager to be set first, and it returns early when
		// preferences did not load.
		resolveDeviceId();

		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

		// If the metrics are null, both counts stay 0. A 1080 by 1920 screen gives max 1920 and
		// min 1080, so getRomId writes "1920x1080" whatever the orientation.
		if (displayMetrics != null) {
			maxScreenPixels = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
			minScreenPixels = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		}

		// resolve root in background
		Thread thread = new Thread() {
			// The result is written under the monitor, so getRomId either sees it or computes it
			// itself.
			public void run() {
				synchronized (HSSAuthentManager.this) {
					rootCheckResult = RootDetector.isRooted(HSSAuthentManager.this.context) || CUtils.nCR();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * This method creates the instance of this class.
	 * 
	 * @param context context used to reach system services and settings.
	 * @param agent the agent owning this manager.
	 */
	static void initInstance(Context context, HSSAgent agent) {
		// A second call keeps the first instance and ignores its arguments.
		if (instance != null)
			return;

		instance = new HSSAuthentManager(context, agent);
	}

	static HSSAuthentManager getInstance() {
		return instance;
	}

	private void savePreferences() {
		synchronized (this) {
			if (!preferencesLoaded)
				return;
		}

		if (CryptoManager.getInstance() != null) {
			// A failed save is only logged; the change stays in the in-memory store.
			if (!CryptoManager.getInstance().saveFile(
					this.preferences.getData(),
					"HSSAuthenticationPreferences")) {
				HSSLog.e(TAG, "Could not save preferences");
			}
		}
	}

	/**
	 * Reads the hardware address of the interface named wlan0 and writes each byte as "%02X:",
	 * then drops the trailing colon; bytes 0x0A and 0x1B give "0A:1B". It returns null for a null
	 * address, for 02:00:00:00:00:00, when no wlan0 exists, or on any exception.
	 */
	private static String getWlanMacAddress(){
		try {
			HSSLog.d(TAG,"get MAC address, BTV way");
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if(intf.getName().equalsIgnoreCase("wlan0")){
					byte[] mac = intf.getHardwareAddress();
					if (mac == null){
						return null;
					}
					StringBuilder buf = new StringBuilder();
					for (byte aMac : mac) {
						buf.append(String.format("%02X:", aMac));
					}
					if (buf.length() > 0)
						buf.deleteCharAt(buf.length() - 1);

					String result = buf.toString();
					if(result.equalsIgnoreCase("02:00:00:00:00:00")){
						return null;
					}
					return result.toUpperCase();
				}
			}
		} catch (Exception ex) { }
		return null;
	}

	/**
	 * Tries four sources in order: the connection info, the sysfs address file, a second read of
	 * that file after switching Wi-Fi on, and finally getWlanMacAddress. The placeholder
	 * 02:00:00:00:00:00 counts as no address at each step.
	 */
	private String getMacAddress() {
		WifiInfo wInfo = null;

		try {
			wInfo = wifiManager.getConnectionInfo();
		} catch (Exception e) {
			// just to be safe
		}

		boolean isWifiEnabled = wifiManager.isWifiEnabled();
		boolean isBtv = "bouygues.btv".equalsIgnoreCase(HSSAgent.getHssServiceId());

		if (wInfo != null && wInfo.getMacAddress() != null
				&& !wInfo.getMacAddress().toLowerCase().equals("02:00:00:00:00:00")) {
			HSSLog.d(TAG, "got MAC address from connectionInfo");

			return wInfo.getMacAddress().toUpperCase();
		}

		// step 0 : read /sys/class/net/
		try {
			byte[] addr = FileUtils.getFile("/sys/class/net/wlan0/address");
			String sysMacAddress = new String(addr).trim();
			if (sysMacAddress.toLowerCase().equals("02:00:00:00:00:00")) {
				throw new IOException("fake mac address detected");
			}

			HSSLog.d(TAG, "got MAC address from /sys/");
			return sysMacAddress.toUpperCase();
		} catch (Exception e) {
			HSSLog.d(TAG, "/sys/class/net/wlan0/address unavailable, step1");

		}

		// step2 : try activating network (only up to android 6.0)
		if (!isWifiEnabled && !isBtv && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			// read file again
			HSSLog.d(TAG, "try to enable wifi");

			try {
				wifiManager.setWifiEnabled(true);
				// Polls up to 50 times with a 100 ms sleep, about 5 seconds, then reads the file
				// whether or not the enabled state was reached.
				int lock = 50;
				while (lock-- > 0) {
					if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						break;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e){
						e.printStackTrace();
					}
				}

				byte[] addr = FileUtils.getFile("/sys/class/net/wlan0/address");
				String sysMacAddress = new String(addr).trim();
				if (sysMacAddress.toLowerCase().equals("02:00:00:00:00:00")) {
					throw new IOException("fake mac address detected");
				}

				// This branch runs only when Wi-Fi was off, so Wi-Fi is switched back off both on
				// success and in the catch.
				wifiManager.setWifiEnabled(false);

				return sysMacAddress.toUpperCase();
			} catch (Exception e) {
				try{
					wifiManager.setWifiEnabled(false);
				}catch(Exception ex){
					//just in case
				}
				HSSLog.d(TAG, "/sys/class/net/wlan0/address unavailable step2");
			}
		}

		return getWlanMacAddress();
	}

	/**
	 * Fills in the stored device ID. With no MAC and no stored ID, the Android ID is stored; with
	 * a MAC and no stored ID, the MAC is stored. With a stored ID, that ID is kept. The status
	 * becomes 1 when there is no MAC or when the MAC differs and both values contain a colon.
	 * Otherwise the status is 0, including when the indexOf product is not positive. For example,
	 * MAC "0A:1B" gives 2, and a colon-free stored Android ID gives -1, so the product is -2.
	 */
	final synchronized void resolveDeviceId() {
		synchronized (this) {
			if (!preferencesLoaded)
				return;
		}

		this.deviceIdStatus = 0;

		String oldDeviceId = preferences.getValueString(HASH_LABEL_DEVICE_ID);
		String oldAndroidId = preferences.getValueString(HASH_LABEL_ANDROID_ID);

		String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		if (androidId == null)
			androidId = android.provider.Settings.System.getString(context.getContentResolver(),
					android.provider.Settings.System.ANDROID_ID);

		HSSLog.d(TAG, "Android ID is: " + androidId);

		// check that android id has not changed or that we do not have saved
		// android id
		if (oldAndroidId != null && !androidId.equals(oldAndroidId)) {
			HSSLog.w(TAG, "Android ID changed since last run");
		} else {
			this.preferences.putString(HASH_LABEL_ANDROID_ID, androidId);
		}

		// now resolve deviceId based on mac address if available (not available
		// without wifi)
		String deviceId = null;

		// The local deviceId only feeds the log line. getDeviceId returns the stored value, which
		// changes only in the first two branches.
		String macId = getMacAddress();

		HSSLog.d(TAG, "MAC address is: " + macId);

		if (macId == null && oldDeviceId == null) {
			// use android ID instead
			deviceId = androidId;
			this.preferences.putString(HASH_LABEL_DEVICE_ID, deviceId);
		} else if (macId != null && oldDeviceId == null) {
			// no matter what is androidId or deviceId, just create the device
			// with MAC
			deviceId = macId;
			this.preferences.putString(HASH_LABEL_DEVICE_ID, deviceId);
		} else if (macId == null && oldDeviceId != null) {
			// just use deviceId
			this.deviceIdStatus = 1;
			deviceId = oldDeviceId;
		} else if ((macId.equals(oldDeviceId) || (macId.indexOf(':') * oldDeviceId.indexOf(':') <= 0))) {
			// we have MAC but it has not changed
			deviceId = macId;
		} else {
			// MAC has changed: fallback with previous device ID
			this.deviceIdStatus = 1;
			deviceId = oldDeviceId;
		}

		HSSLog.d(TAG, "using device ID: " + deviceId);

		if (this.deviceIdStatus == 5) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int statsCpt = 3;
					SecurityManager.getInstance().reportEvent(statsCpt, "A changed event");
				}
			}, 2 * 1000);

		}

		// save potential modifications (android id or deviceId)
		savePreferences();
	}

	/**
	 * Throws unless the status is 0 or 1. It hashes the decoded signature constant joined with the
	 * stored device ID, then formats the hash with HSSUtils.formatEUUID.
	 */
	final synchronized String getDeviceUuid() throws DeviceIdUnavailableException {
		if ((this.deviceIdStatus != 0)
				&& (this.deviceIdStatus != 1))
			throw new DeviceIdUnavailableException();

		return HSSUtils.formatEUUID(CUtils.hssHash(HSSAuthentManager.decryptConstant(HSSAuthentManager.sig_crypted())
				+ getDeviceId()));
	}

	/**
	 * Skips the status and loaded checks. A missing device ID is appended as the text "null" by
	 * string concatenation.
	 */
	final synchronized String getStoredDeviceUuid() {
		return HSSUtils.formatEUUID(CUtils.hssHash(HSSAuthentManager.decryptConstant(HSSAuthentManager.sig_crypted())
				+ preferences.getValueString(HASH_LABEL_DEVICE_ID)));
	}

	final synchronized String getStoredIdentifier() {
		synchronized (this) {
			if (!preferencesLoaded)
				return null;
		}

		return preferences.getValueString(HASH_LABEL_IDENTIFIER);
	}

	/**
	 * The key comes from a hex constant. The IV is the first 16 bytes of the hash of the IV
	 * constant joined with indexAdapt, so each indexAdapt gives its own IV under the same key. The
	 * raw hash must be at least 16 bytes long.
	 */
	static byte[] cipherCtr(byte[] input, String indexAdapt) {
		// create the key from the decrypted constant (it is provided in hex
		// notation)
		byte[] key = HSSUtils.parseHexString(HSSAuthentManager.decryptConstant(HSSAuthentManager.key_crypted()));
		String aes_index = HSSAuthentManager.decryptConstant(HSSAuthentManager.iv_crypted()) + indexAdapt;
		// hash index (as we need an array of 16 bytes we'll take only
		// first 16 bytes)
		byte[] iv_hash = CUtils.hssHashRaw(aes_index);
		// compute the new IV
		byte[] iv = new byte[16];
		System.arraycopy(iv_hash, 0, iv, 0, 16);

		return CUtils.nDBCTR(key, iv, input);
	}

	/**
	 * Hashes the bytes of the signature prefix plus input, in the platform default charset,
	 * followed by additionalMaterial when it is not null. An IOException returns an empty string.
	 */
	static String hashWithSignature(String input, byte[] additionalMaterial) {
		String textToHash = HSSAuthentManager.decryptConstant(
				HSSAuthentManager.sig_crypted()) + input;
		ByteArrayOutputStream dataToHash = new ByteArrayOutputStream(
				(additionalMaterial == null ? 0 : additionalMaterial.length) + textToHash.length());
		try {
			dataToHash.write(textToHash.getBytes());
			if (additionalMaterial != null)
				dataToHash.write(additionalMaterial);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return CUtils.hssHash(dataToHash.toByteArray());
	}

	/**
	 * Parses input as hex and passes it through CUtils.nDBCTR, with the truncated IV-constant hash
	 * as the first argument and the key-constant hash as the second. The result is decoded with
	 * the default charset.
	 */
	static String decryptConstant(String input) {

		byte[] keyHash = CUtils.hssHashRaw(HASH_CONSTANT_KEY);
		byte[] ivHash = CUtils.hssHashRaw(HASH_CONSTANT_IV);

		byte[] preKey = new byte[16];
		System.arraycopy(keyHash, 0, preKey, 0, 16);

		byte[] preIv = new byte[16];
		System.arraycopy(ivHash, 0, preIv, 0, 16);

		byte[] realEpicParameter = HSSUtils.parseHexString(input);

		byte[] hashConstant = CUtils.nDBCTR(preIv, preKey, realEpicParameter);

		return new String(hashConstant);
	}

	final synchronized boolean isDeviceIdValid() {
		return this.deviceIdStatus == 0
				|| this.deviceIdStatus == 1;
	}

	/**
	 * Integer division drops the milliseconds, so 12345 ms gives "12". The secure clock is used
	 * when HSSClockManager exists.
	 */
	static String getTimestampSeconds() {
		if (HSSClockManager.getInstance() == null)
			return String.valueOf(System.currentTimeMillis() / 1000);
		else
			return String.valueOf(HSSClockManager.getInstance()
					.getSecureTimeMillis() / 1000);
	}

	/**
	 * Hashes, in this order, the decoded IV constant, the stored nonce, the password and the
	 * device ID. A missing nonce becomes "null" through %s. It returns null when the device ID is
	 * unavailable.
	 */
	final synchronized String hashWithNonce(String password) {

		try {
			return CUtils.hssHash(String.format("%s%s%s%s",
					HSSAuthentManager.decryptConstant(HSSAuthentManager
							.iv_crypted()), preferences
							.getValueString(HASH_LABEL_NONCE), password, getDeviceId()));
		} catch (DeviceIdUnavailableException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * No loaded check here; savePreferences skips the write when preferences did not load, leaving
	 * the nonce only in memory.
	 */
	final void setNonce(String nonce) {

		preferences.putString(HASH_LABEL_NONCE, nonce);
		savePreferences();
	}

	final void setIdentifier(String identifier) {

		preferences.putString(HASH_LABEL_IDENTIFIER, identifier);
		savePreferences();
	}

	final void clearNonce() {
		synchronized (this) {
			if (!preferencesLoaded)
				return;
		}

		preferences.removeValue(HASH_LABEL_NONCE);
		savePreferences();
	}

	final void clearIdentifier() {
		synchronized (this) {
			if (!preferencesLoaded)
				return;
		}

		preferences.removeValue(HASH_LABEL_IDENTIFIER);
		savePreferences();
	}

	final boolean hasNonce() {
		synchronized (this) {
			if (!preferencesLoaded)
				return false;
		}

		return preferences.hasKey(HASH_LABEL_NONCE);
	}

	/**
	 * Unlike getDeviceUuid, this is not synchronized; it uses the same status rule.
	 */
	final String getDeviceId() throws DeviceIdUnavailableException {
		// this way we ensure that device ID is available
		if ((this.deviceIdStatus != 0)
				&& (this.deviceIdStatus != 1))
			throw new DeviceIdUnavailableException();

		return preferences.getValueString(HASH_LABEL_DEVICE_ID);
	}

	/**
	 * Keeps each field from adding extra separators to the ROM ID: "A/B" becomes "A%2FB" and null
	 * becomes "".
	 */
	private static String escapeSlash(String input) {
		return input == null ? "" : input.replace("/", "%2F");
	}

	/**
	 * Runs the root check synchronously if the background thread has not finished. It returns
	 * manufacturer/model/Android/release/incremental/cpu/MAXxMIN/rootFlag.
	 */
	final String getRomId() {
		if (rootCheckResult == null) {
			HSSLog.e(TAG, "blocking root check for ROMID");
		}

		synchronized (this) {
			if (rootCheckResult == null) {
				rootCheckResult = RootDetector.isRooted(context) || CUtils.nCR();
			}
		}

		String cpuName = cpuInfo.toString();

		return "" + escapeSlash(android.os.Build.MANUFACTURER) + "/"
				+ escapeSlash(android.os.Build.MODEL) + "/" + "Android" + "/"
				+ escapeSlash(android.os.Build.VERSION.RELEASE) + "/"
				+ escapeSlash(android.os.Build.VERSION.INCREMENTAL) + "/"
				+ escapeSlash(cpuName) + "/" + maxScreenPixels + "x"
				+ minScreenPixels + "/" + rootCheckResult;
	}

	/**
	 * Each of these getters returns a hex string that decryptConstant turns into text.
	 */
	static native String aid_crypted();

	private static native String iv_crypted();

	private static native String key_crypted();

	private static native String sig_crypted();
}
