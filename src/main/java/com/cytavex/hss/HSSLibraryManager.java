/*
 * Singleton that obtains, verifies and loads the native libraries and DRM certificate files the
 * SDK needs. It first asks the service for the list of libs. Then, for each unretrieved lib, it
 * requests a URL if needed, downloads the lib, checks its md5, marks it retrieved and chains
 * through downloadNextLib until none remain. The list and its flags are saved as encrypted files
 * through CryptoManager and reloaded at construction. Listeners receive a numeric status on each
 * change, with 4 on every failure, and the running flag keeps only one chain active at a time.
 */
package com.cytavex.hss;

import android.content.Context;
import android.text.TextUtils;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Lib;
import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.URLHandler;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;

class HSSLibraryManager implements HSSRequestListener, IRequestStateChangeListener {
	private static HSSLibraryManager instance = null;
	private List<Lib> libs = new ArrayList<Lib>();
	private Context context = null;
	private PrefFile prefs = null;
	private HSSRequestManager requestManager = null;
	private RequestManager downloadManager = null;
	private HSSAgent agent = null;
	private int status = 0;
	private int libListRequestId = -1;
	private int libUrlRequestId = -1;
	private int libDownloadRequestId = -1;
	private Set<LibraryStatusListener> listeners = new HashSet<LibraryStatusListener>();
	private boolean running = false;
	private XmlRequestBuilder requestBuilder = null;
	private SecurityManager errorReporter = null;
	private Lib currentLib = null;
	private LibRequestSettingsHandler libRequestSettings = null;
	/**
	 * Set only after loadState has finished in the constructor; until then savePreferences refuses
	 * to write and hasAllLibs returns false unless local certificates exist.
	 */
	private boolean loaded = false;
	/**
	 * When set before init, the constructor wipes the stored libs instead of making the usual
	 * launch check.
	 */
	static boolean redownloadPending = false;

	/**
	 * Only the first call creates the instance; later calls are ignored even with different
	 * params, and getInstance returns null before init.
	 */
	static void init(HSSAgent agent, HSSParams params) {
		if (instance != null)
			return;
		instance = new HSSLibraryManager(agent, params);
	}

	static HSSLibraryManager getInstance() {
		return instance;
	}

	private HSSLibraryManager(HSSAgent agent, HSSParams params) {
		this.agent = agent;
		requestBuilder = new XmlRequestBuilder();
		requestManager = HSSRequestManager.getInstance();
		downloadManager = RequestManager.getInstance();
		errorReporter = SecurityManager.getInstance();
		loadState();
		this.context = this.agent.appContext;
		libRequestSettings = new LibRequestSettingsHandler(context, params.certStoreResource);
		synchronized (this) {
			loaded = true;
		}
		// A pending redownload takes priority over downloadLibsRightAway: the libs are reset and
		// nothing is launched.
		if (redownloadPending) {
			HSSLog.e("HSSLibraryManager", "asked to delete libs on load");
			redownloadPending = false;
			redownloadLibs();
			return;
		}
		if (this.agent.getParams().downloadLibsRightAway && !hasAllLibs()) {
			launchLibs();
		}
	}

	/**
	 * Restores prefs and the lib list from CryptoManager files, trying each load with false and
	 * then with true as the second argument. If the prefs cannot be read, an empty PrefFile is
	 * used and a corruption event is reported. Every path that reaches the CryptoManager leaves
	 * prefs non-null.
	 */
	private void loadState() {
		CryptoManager cmgr = CryptoManager.getInstance();
		if (cmgr == null) {
			HSSLog.w("HSSLibraryManager", "could not get crypto manager !");
			return;
		}
		try {
			if (cmgr.hasEncryptedFile("HSSLibraryPrefs")) {
				HSSLog.d("HSSLibraryManager", "preferences exist");
				try {
					prefs = new PrefFile(cmgr.loadFile("HSSLibraryPrefs", false));
				} catch (Exception e1) {
					try {
						prefs = new PrefFile(cmgr.loadFile("HSSLibraryPrefs", true));
					} catch (Exception e) {
						prefs = new PrefFile();
						if (SecurityManager.getInstance() != null) {
							SecurityManager
									.getInstance()
									.reportEvent(
											SecurityEvent.REASON_CORRUPTED,
											"HSSLibraryManager could not load its preferences");
						}
					}
				}
				if (prefs.getValueBool("hasLibList", false)) {
					HSSLog.d("HSSLibraryManager", "we have the list of libs");
					// preferences exist, we already have a list of libs, let's load it !
					byte[] data = cmgr.loadFile("HSSLibsList", false);
					if (data == null)
						data = cmgr.loadFile("HSSLibsList", true);
					if (data != null) {
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						try {
							ObjectInputStream ois = new ObjectInputStream(bais);
							libs = (List<Lib>) ois.readObject();
							// loaded is still false during construction, so this yields status 0
							// unless local certificates exist.
							if (hasAllLibs()) {
								status = 3;
							} else {
								status = 0;
							}
						} catch (StreamCorruptedException e) {
							e.printStackTrace();
							prefs.putBoolean("hasLibList", false);
						} catch (IOException e) {
							e.printStackTrace();
							prefs.putBoolean("hasLibList", false);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							prefs.putBoolean("hasLibList", false);
						}
					}
				}
			} else {
				// no preference file yet
				prefs = new PrefFile();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			prefs = new PrefFile();
		}
	}

	/**
	 * Writes prefs first and then the serialized lib list. A null or empty list leaves the
	 * previously saved HSSLibsList file untouched.
	 */
	private void savePreferences() {
		synchronized (this) {
			if (!loaded) {
				HSSLog.e("HSSLibraryManager", "not saving preferences, not loaded yet");
				return;
			}
		}
		try {
			CryptoManager cmgr;
			synchronized (prefs) {
				cmgr = CryptoManager.getInstance();
				cmgr.saveFile(prefs.getData(), "HSSLibraryPrefs");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (libs != null && libs.size() > 0) {
			synchronized (libs) {
				// encrypt the list
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos;
				try {
					oos = new ObjectOutputStream(bos);
					oos.writeObject(libs);
					if (!CryptoManager.getInstance().saveFile(bos.toByteArray(), "HSSLibsList")) {
						HSSLog.e("HSSLibraryManager", "Could not save lib list");
						if (SecurityManager.getInstance() != null) {
							SecurityManager.getInstance().reportEvent(SecurityEvent.REASON_CORRUPTED,
									"could not save data");
						}
					}
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Local certificates short-circuit to true. Otherwise every lib must be retrieved, the stored
	 * hasAllLibs flag must be set and the list must be non-empty, so an empty list gives false
	 * even when the flag is set.
	 */
	final boolean hasAllLibs() {
		if (HSSAgent.hasLocalCertificates())
			return true;
		if (libs != null && loaded) {
			synchronized (libs) {
				for (Lib l : libs) {
					if (!l.isRetrieved())
						return false;
				}
			}
			HSSLog.d("HSSLibraryManager", "hasAllLibs() ? "
					+ (prefs.getValueBool("hasAllLibs", false) && libs.size() > 0) + " count: " + libs.size());
			return prefs.getValueBool("hasAllLibs", false) && libs.size() > 0;
		}
		return false;
	}

	private boolean hasLibList() {
		if (libs != null && loaded) {
			return prefs.getValueBool("hasLibList", false);
		}
		return false;

	}

	final void addListener(LibraryStatusListener listener) {
		listeners.add(listener);
	}

	final void removeListener(LibraryStatusListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners are called from a copy, so a callback may add or remove listeners, and an
	 * exception from one listener does not stop the others.
	 */
	private void broadcastStatus(int newStatus) {
		this.status = newStatus;
		ArrayList<LibraryStatusListener> copy = new ArrayList<LibraryStatusListener>(listeners);
		HSSLog.d("HSSLibraryManager", "broadcast library status change to " + copy.size() + " listeners");
		for (LibraryStatusListener l : copy) {
			try {
				l.onLibraryStatusChanged(newStatus, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Entry point of the chain, ignored while a chain is running. A blocked SecurityManager
	 * broadcasts 4 without setting running. With no stored list it sends the getLibs request and
	 * continues in onHSSRequestComplete; otherwise it broadcasts 2 and moves to the first
	 * unretrieved lib.
	 */
	final synchronized void launchLibs() {
		HSSLog.d("HSSLibraryManager", "launchLibs");
		if (running) {
			HSSLog.w("HSSLibraryManager", "already running");
			return;
		}
		if (SecurityManager.getInstance().isBlocked()) {
			HSSLog.e("HSSLibraryManager", "cannot launch download of libs");
			broadcastStatus(4);
			return;
		}
		running = true;
		if (!hasLibList()) {
			HSSLog.d("HSSLibraryManager", "will retrieve lib list");
			HashMap<String, String> headers = new HashMap<String, String>();
			requestManager.registerListener(this);
			libListRequestId = requestManager.addServiceRequest("libsReq", "hss-lite/device",
					XmlRequestBuilder.buildRequestXml("getLibs", null, null), headers);
		} else {
			broadcastStatus(2);
			downloadNextLib();
		}
	}

	/**
	 * Matches the exact lib name, or for TYPE_SOB libs any of their sob names. If the flags say
	 * all libs are present but the list is empty, the list is reloaded first. A null list may be
	 * reloaded, but this call still returns null.
	 */
	private Lib findLib(String name) {
		if (libs == null) {
			if (hasAllLibs()) {
				// we should have it here !
				loadState();
			}
			return null;
		}
		if (hasAllLibs() && libs.isEmpty()) {
			loadState();
		}
		synchronized (libs) {
			for (Lib l : libs) {
				if (l.getName().equals(name))
					return l;
				else {
					if (l.getType() == Lib.TYPE_SOB && l.getSobNames() != null) {
						String[] sobNames = l.getSobNames();
						for (String s : sobNames) {
							if (s.equals(name))
								return l;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns 1 only if all libs are present, the lib is found and is neither TYPE_SOB nor
	 * encrypted, the CUtils.nMS value of its path equals its stored md5, and System.load succeeds.
	 * An md5 mismatch or a load failure reports event 3; the other refusals only return 0.
	 */
	public int loadLibrary(String name) {
		// find the matching lib
		if (!hasAllLibs())
			return 0;
		Lib l = findLib(name);
		if (l == null)
			return 0;
		if (l.getType() == Lib.TYPE_SOB) {
			HSSLog.e("HSSLibraryManager", "SOB no longer supported!");
			return 0;
		}
		if (l.isEncrypted()) {
			//encrypted libs no more supported
			HSSLog.e("HSSLibraryManager", "encrypted libs are no longer supported!");
			return 0;
		} else {
			try {
				String md5 = CUtils.nMS(l.getPath());
				if (md5 == null || !md5.equals(l.getMd5())) {
					errorReporter.reportEvent(3, "wrong md5 for lib " + l.getName());
					return 0;
				}
				//load lib normally
				try {
					System.load(l.getPath());
					return 1;
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (UnsatisfiedLinkError ex) {
					ex.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		errorReporter.reportEvent(3, "could not load " + l.getName());
		return 0;
	}

	/**
	 * Stops a running chain by clearing the list and URL request ids, broadcasting 0 and
	 * cancelling the lib download when a list exists. It then records a stats line, deletes each
	 * lib file that has a path, empties the list, clears both flags and saves.
	 */
	final void resetLibs() {
		if (running) {
			if (running) {
				libUrlRequestId = -1;
				libListRequestId = -1;
				running = false;
				broadcastStatus(0);
				if (hasLibList()) {
					downloadManager.cancelRequest(libDownloadRequestId, false, true);
				}
			}
		}
		if (libs == null)
			return;
		synchronized (libs) {
			if (libs != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("e", "hsssdk");
				params.put("m", "drm-certicates-removed");
				HSSStatsManager.getInstance().addLineToStats(1, params);
				for (Lib l : libs) {
					try {
						if (l.getPath() != null)
							new File(l.getPath()).delete();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				libs.clear();
			}
		}
		prefs.putBoolean("hasAllLibs", false);
		prefs.putBoolean("hasLibList", false);
		savePreferences();
	}

	String getLibPath(String name) {
		Lib l = findLib(name);
		if (l != null)
			return l.getPath();
		return null;
	}

	boolean isLibInSob(String name) {
		Lib l = findLib(name);
		if (l != null)
			return l.getType() == Lib.TYPE_SOB;
		return false;
	}

	/**
	 * Takes the first unretrieved lib as currentLib. If none is left, it sets hasAllLibs, saves,
	 * broadcasts 3 and ends the chain. A lib whose URL never changes is downloaded at once; any
	 * other lib first gets its URL through a getLibUrl request carrying its id, its name and the
	 * encrypted key payload.
	 */
	private void downloadNextLib() {
		currentLib = null;
		synchronized (libs) {
			for (Lib l : libs) {
				if (!l.isRetrieved()) {
					currentLib = l;
					break;
				}
			}
		}
		if (currentLib == null) {
			// all libs retrieved !
			prefs.putBoolean("hasAllLibs", true);
			savePreferences();
			HSSLog.i("HSSLibraryManager", "download next lib : has all libs now : " + libs.size());
			broadcastStatus(3);
			running = false;
		} else {
			HashMap<String, String> headers;
			if (currentLib.hasAlwaysSameUrl()) {
				// launch download directly
				launchLibDownload();
			} else {
				currentLib.setStartTime(System.currentTimeMillis());
				// first getting the url
				headers = new HashMap<String, String>();
				requestManager.registerListener(this);
				int id = currentLib.getId();
				String name = currentLib.getName();
				String key = errorReporter.getEncryptedKeyPayload();
				HashMap<String, String> arguments = new HashMap<String, String>();
				HashMap<String, String> params = new HashMap<String, String>();
				arguments.put("id", String.valueOf(id));
				arguments.put("name", name);
				params.put("key", key);
				libUrlRequestId = requestManager.addServiceRequest("libUrlReq", "hss-lite/device",
						XmlRequestBuilder.buildRequestXml("getLibUrl", arguments, params), headers);
			}
		}
	}

	final void redownloadLibs() {
		HSSLog.w("HSSLibraryManager", "will download libs again !");
		resetLibs();
		savePreferences();
	}
	
	/**
	 * Starts an HTTP GET for currentLib under a random 16-hex-character name, sending the device
	 * uuid and device id headers. DRM certificates are requested without libRequestSettings and
	 * are later verified from their bytes; other libs use libRequestSettings and are verified
	 * through their file path. Any exception ends the chain with status 4.
	 */
	private void launchLibDownload() {
		// then downloading it directly
		try {
			HSSLog.d("HSSLibraryManager", "launch download of current lib with name " + currentLib.getName());
			String tmpFileName = Generator.getRandomHexString(16);
			// Saves the URL and md5 just set on currentLib before the download begins.
			savePreferences();

			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("X-Lgy-Hss-A", HSSAuthentManager.getInstance().getStoredDeviceUuid());
			headers.put("X-Lgy-Hss-Device-Id", HSSAuthentManager.getInstance().getDeviceId());
			currentLib.setStartTime(System.currentTimeMillis());
			if (currentLib.getType() == Lib.TYPE_DRM_CERT) {
				downloadManager.registerStateChangeListener(this);
				libDownloadRequestId = downloadManager.addRequest(tmpFileName, currentLib.getUrl(), Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_DEFAULT, headers);
				HSSLog.d("HSSLibraryManager", "launched download of current lib with name " + currentLib.getName() + ", reqId : "
						+ libDownloadRequestId);
			} else {
				downloadManager.registerStateChangeListener(this);
				libDownloadRequestId = downloadManager.addRequest(tmpFileName, currentLib.getUrl(), Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_DEFAULT, libRequestSettings, true, headers);
				HSSLog.d("HSSLibraryManager", "launched download of current lib with name " + currentLib.getName() + ", reqId : "
						+ libDownloadRequestId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			running = false;
			broadcastStatus(4);
		}
	}

	/**
	 * Handles XML service replies. A getLibUrl reply with status 0 stores the URL and md5 on
	 * currentLib and starts its download. A getLibs reply is merged into libs. A reply whose id
	 * matches the lib download is md5-checked and stored through CryptoManager.
	 */
	@Override
	public void onHSSRequestComplete(int id, byte[] data, String alternateName) {
		if (id == libListRequestId || id == libUrlRequestId) {
			// we got the response xml string
			// parse
			final SAXParserFactory factory = SaxParserProvider.getFactory();
			if (id == libUrlRequestId) {
				try {
					SAXParser parser = factory.newSAXParser();
					URLHandler h = new URLHandler();
					parser.parse(new ByteArrayInputStream(data), h);
					if (h.getResponseStatus() == 0) {
						currentLib.setUrl(h.getUrl());
						currentLib.setMd5(h.getMD5());
						if (currentLib.getUrl() == null || TextUtils.isEmpty(currentLib.getUrl()))
							throw new Exception("url is empty");
						launchLibDownload();
					} else {
						throw new Exception("wrong response status");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					running = false;
					broadcastStatus(4);
				}
			} else {
				try {
					SAXParser parser = factory.newSAXParser();
					GetLibsHandler h = new GetLibsHandler();
					parser.parse(new ByteArrayInputStream(data), h);
					if (h.getResponseStatus() == 0) {
						// got the list of libs !
						// save it in prefs and launch download of libs
						// save lib list
						List<Lib> dllibs = h.getLibs();
						// for each lib in the new list, allow retrieved flag and url only if md5 is the same
						// as the one before
						HSSLog.d("HSSLibraryManager", "got " + dllibs.size()
								+ " libs in the response, looking at how many we need to keep");
						// An existing entry (found with indexOf, so Lib.equals decides) is kept
						// only if it has the same non-null md5 and is already retrieved; otherwise
						// the new entry replaces it. Unknown libs are appended, and old libs
						// missing from the reply stay. Example: old A(x, retrieved) and B(y),
						// reply A(x), B(z), C: A is kept, B is replaced and C is added.
						for (Lib l : dllibs) {
							int ix = -1;
							synchronized (libs) {
								ix = libs.indexOf(l);
							}
							if (ix >= 0) {
								Lib l2;
								synchronized (libs) {
									l2 = libs.get(ix);
								}
								if (l2.getMd5() != null && l2.getMd5().equals(l.getMd5())) {
									if (l2.isRetrieved()) {
										// we can keep this one, no modifications to change !
										continue; // to the next lib in the list !
									}
								}
								// we will download this new version
								synchronized (libs) {
									libs.set(ix, l);
								}
							} else {
								synchronized (libs) {
									libs.add(l);
								}
							}
						}
						// Tests the merged list rather than the reply, so an empty reply still
						// continues when older libs exist.
						if (this.libs != null && !this.libs.isEmpty()) {
							HSSLog.d("HSSLibraryManager", "got " + this.libs.size() + " libs");
							prefs.putBoolean("hasLibList", true);
							savePreferences();
							broadcastStatus(2);
							downloadNextLib();
						} else {
							running = false;
							HSSLog.e("HSSLibraryManager", "No libs to download -> error");
							prefs.putBoolean("hasLibList", false);
							broadcastStatus(4);
						}
					} else {
						throw new Exception("wrong response status");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					running = false;
					prefs.putBoolean("hasLibList", false);
					broadcastStatus(4);
				}
			}
		} else {
			if (id == libDownloadRequestId) {
				// check md5 and save it, if possible
				if (!CUtils.hash(data, "MD5").equals(currentLib.getMd5())) {
					running = false;
					prefs.putBoolean("hasLibList", false);
					broadcastStatus(4);
				} else {
					CryptoManager cmgr = CryptoManager.getInstance();
					cmgr.saveFile(data, currentLib.getName());
					currentLib.setRetrieved(true);
					savePreferences();
					downloadNextLib();
				}
			}
		}
	}

	@Override
	public void onHSSRequestError(int id, HSSError error) {
		// Any of the three requests failing clears hasLibList in memory only; the flag is not
		// saved here.
		if (id == libListRequestId || id == libUrlRequestId || id == libDownloadRequestId) {
			prefs.putBoolean("hasLibList", false);
			running = false;
			broadcastStatus(4);
		}
	}

	@Override
	public void onRequestStarted(int requestId, String currentFilePath) {
		// NO-OP
	}

	/**
	 * For a DRM certificate, the md5 check uses the returned bytes and the bytes are then stored
	 * in CryptoManager under the lib name. For other libs the check uses CUtils.nMS on the file,
	 * and the path is kept for loadLibrary. A match marks the lib retrieved, saves and continues
	 * the chain; a mismatch deletes the file and broadcasts 4.
	 */
	@Override
	public void onRequestComplete(int requestId, byte[] bytes, String filePath, Header[] headers) {
		if (requestId == libDownloadRequestId) {
			HSSLog.d("HSSLibraryManager", "download of lib " + currentLib.getName() + " completed");
			String md5 = null;
			if (currentLib.getType() == Lib.TYPE_DRM_CERT) {
				md5 = CUtils.hash(bytes, "MD5");
			} else {
				try {
					md5 = CUtils.nMS(filePath);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (md5 == null || !md5.equals(currentLib.getMd5())) {
				HSSLog.e("HSSLibraryManager", "wront md5 for lib " + currentLib.getName());
				prefs.putBoolean("hasLibList", false);
				FileUtils.deleteFile(filePath);
				running = false;
				broadcastStatus(4);
			} else {
				if (currentLib.getType() == Lib.TYPE_DRM_CERT) {
					// save file into crypto manager
					CryptoManager cmgr = CryptoManager.getInstance();
					HSSLog.d("HSSLibraryManager", "saving lib " + currentLib.getName() + " into crypto manager");
					cmgr.saveFile(bytes, currentLib.getName());
				} else {
					currentLib.setPath(filePath);
				}
				currentLib.getType();
				currentLib.setRetrieved(true);
				savePreferences();
				downloadManager.unregisterStateChangeListener(this);
				downloadNextLib();
			}
		}
	}

	/**
	 * Unlike the other failure paths, this one also clears hasAllLibs and saves both flags, so the
	 * cleared state survives a restart.
	 */
	@Override
	public void onRequestError(int requestId, RequestErrors error, String errorMessage, byte[] bytes, Header[] headers) {
		if (requestId == libDownloadRequestId) {
			HSSLog.e("HSSLibraryManager",
					"error downloading lib " + currentLib.getName() + " because of error " + error.name() + " : " + errorMessage);
			if (bytes != null) {
				try {
					HSSLog.e("HSSLibraryManager", "response from server: " + new String(bytes));
				} catch (Exception ex) {
				}
			}
			prefs.putBoolean("hasLibList", false);
			prefs.putBoolean("hasAllLibs", false);
			savePreferences();
			running = false;
			broadcastStatus(4);
		}
	}

}
