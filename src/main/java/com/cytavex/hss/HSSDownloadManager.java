/*
 * Keeps a persisted list of offline downloads, decides which may run, and fetches each one as a
 * single file through the shared RequestManager. checkDownloads is the scheduler: it first moves
 * running downloads back to WAITING when playback is on or their network constraints fail, then
 * starts waiting ones by priority and age up to the limit. setDownloadState is the one place where
 * state changes: leaving RUNNING cancels requests, every change is saved, and entering RUNNING
 * starts a thread with HSSDownloadManagerDelayTask. processDownload starts one request and records
 * it in mRunningRequests. The request callbacks take that entry out, mark the download COMPLETED
 * or FAILED, and schedule again.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import org.apache.http.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline download manager (singleton, created by HSSAgent).<br>
 * It keeps the downloads in a file of the HSS folder, runs at most HSSParams.maxSimultaneousDownloads
 * of them at once on the movie request category, when their network constraints are met and no
 * playback paused them (HSSParams.pauseDownloadsWhenPlaying).<br>
 * A download is fetched as one file from its stream url into its download folder (resumed after a
 * pause). Fragmented (HLS, Smooth, DASH) and protected downloads are not handled by this manager:
 * they fail with HSS_DOWNLOAD_ERROR_OTHER.
 */
public class HSSDownloadManager implements IRequestStateChangeListener {

	/**
	 * The whole list is written to this file as one serialized ArrayList.
	 */
	private static final String DOWNLOADS_FILE = "downloads.dat";

	/**
	 * Read and written only under the class lock, in initialize and getInstance.
	 */
	private static HSSDownloadManager instance = null;

	private final Context mContext;
	private final HSSAgent mAgent;
	private final File mFile;

	/**
	 * Guarded by its own monitor. Readers work on copies from getAllDownloads, so long loops and
	 * saves never hold this lock.
	 */
	private final ArrayList<HSSDownload> mDownloads = new ArrayList<HSSDownload>();
	/**
	 * Maps a RequestManager request id to its download, guarded by its own monitor. An entry
	 * exists only while a request is in flight, and processDownload checks it so a download never
	 * gets a second request.
	 */
	private final HashMap<Integer, HSSDownload> mRunningRequests = new HashMap<Integer, HSSDownload>();
	/**
	 * Changed only through setPlaying. While it is true, checkDownloads moves every running
	 * download back to WAITING and starts none.
	 */
	private boolean mPlaying = false;

	private HSSDownloadManager(Context context, HSSAgent agent) {
		mContext = context;
		mAgent = agent;
		// The same hss folder under the app files directory is also the parent of the default
		// download folders that processDownload creates.
		mFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "hss", DOWNLOADS_FILE);
		// The list is loaded before the constructor returns, so getInstance never hands out a
		// manager with an unloaded list.
		loadDownloads();
	}

	/**
	 * Creates the manager; later calls keep the first one.
	 */
	static void initialize(Context context, HSSAgent agent) {
		synchronized (HSSDownloadManager.class) {
			if (instance == null) {
				instance = new HSSDownloadManager(context, agent);
			}
		}
	}

	/**
	 * @return the manager, or null before HSSAgent initialization
	 */
	static HSSDownloadManager getInstance() {
		synchronized (HSSDownloadManager.class) {
			return instance;
		}
	}

	private HSSParams getParams() {
		return mAgent.getParams();
	}

	@SuppressWarnings("unchecked")
	private void loadDownloads() {
		// On a first run there is no file, and the list simply stays empty.
		if (!mFile.exists()) {
			return;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(mFile));
			// If readObject or the cast to List throws, the catch below only logs it and
			// mDownloads keeps its empty state.
			List<HSSDownload> list = (List<HSSDownload>) in.readObject();
			synchronized (mDownloads) {
				mDownloads.clear();
				for (HSSDownload download : list) {
					// nothing runs after a restart
					if (download.getState() == HSSDownloadState.RUNNING) {
						// After a restart no request is mapped, and checkDownloads only starts
						// WAITING downloads, so a stored RUNNING download would never run again.
						// setState is called directly, so nothing is cancelled, saved or started
						// during construction.
						download.setState(HSSDownloadState.WAITING);
					}
					mDownloads.add(download);
				}
			}
			HSSLog.d("HSSDownloadManager", "loaded " + list.size() + " downloads");
		}
		catch (Exception e) {
			HSSLog.e("HSSDownloadManager", "could not load the downloads: " + e.getMessage());
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the download list to its file.
	 */
	void saveDownloads() {
		ArrayList<HSSDownload> copy;
		synchronized (mDownloads) {
			// The copy is taken under the list lock so that serialization, which is slow file I/O,
			// runs without blocking other users of mDownloads.
			copy = new ArrayList<HSSDownload>(mDownloads);
		}
		// Writers are serialized on the file object so that two saves never write into the same
		// stream at once.
		synchronized (mFile) {
			ObjectOutputStream out = null;
			try {
				// Creates the hss folder on the first save; the result is ignored because a
				// failure shows up when the stream is opened.
				mFile.getParentFile().mkdirs();
				out = new ObjectOutputStream(new FileOutputStream(mFile));
				// The HSSDownload objects are serialized now, so any state, error or path set on
				// them before this call is stored.
				out.writeObject(copy);
			}
			catch (Exception e) {
				HSSLog.e("HSSDownloadManager", "could not save the downloads: " + e.getMessage());
			}
			finally {
				try {
					if (out != null) {
						out.close();
					}
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * @return a copy of the download list
	 */
	public List<HSSDownload> getAllDownloads() {
		synchronized (mDownloads) {
			return new ArrayList<HSSDownload>(mDownloads);
		}
	}

	/**
	 * Stops a download, deletes its files and licenses and removes it from the list.
	 * @param id the download id
	 */
	public void deleteDownload(long id) {
		HSSDownload download = null;
		synchronized (mDownloads) {
			for (HSSDownload d : mDownloads) {
				if (d.getId() == id) {
					download = d;
					break;
				}
			}
			// An unknown id returns here, without cancelling, saving or rescheduling anything.
			if (download == null) {
				return;
			}
			mDownloads.remove(download);
		}
		// The download is already out of the list, so a later checkDownloads cannot restart it.
		// Its in-flight request is cancelled before the folder it writes into is deleted.
		cancelRequests(download);
		if (download.getDownloadFolder() != null) {
			deleteRecursively(new File(download.getDownloadFolder()));
		}
		HSSDownloadRights rights = download.getRights();
		PK12DRMHandler drmHandler = PK12DRMHandler.getInstance();
		// Licences are removed by the content id of the stored rights. This step is skipped when
		// no rights were stored or when the DRM handler does not exist.
		if (rights != null && drmHandler != null) {
			drmHandler.deleteLicenses(rights.getContentId());
		}
		HSSLog.d("HSSDownloadManager", "deleted download " + id);
		saveDownloads();
		// The slot this download freed may let a waiting download start.
		checkDownloads();
	}

	private static void deleteRecursively(File file) {
		// listFiles returns null for a plain file, which ends the recursion. Children are deleted
		// first because File.delete only removes empty directories. Failures are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * @return the network constraints of the download, or the default ones of HSSParams if it has none
	 */
	int getDownloadConstraints(HSSDownload download) {
		int constraints = download.getNetworkConstraints();
		// A download cannot opt out of the defaults. For example, a download that asks for
		// CONSTRAINT_NONE runs under HSSParams.defaultNetworkConstraints.
		if (constraints == HSSConstraintsChecker.CONSTRAINT_NONE) {
			constraints = getParams().defaultNetworkConstraints;
		}
		return constraints;
	}

	/**
	 * Changes the run state of a download: leaving RUNNING stops its requests, entering it
	 * starts its processing.
	 */
	void setDownloadState(HSSDownload download, HSSDownloadState state) {
		HSSDownloadState previous = download.getState();
		if (previous == state) {
			// Setting the current state again does nothing, so asking for RUNNING on a running
			// download never starts a second task.
			return;
		}
		HSSLog.d("HSSDownloadManager", "download " + download.getId() + ": " + previous + " -> " + state);
		download.setState(state);
		// Requests are cancelled on any exit from RUNNING, including FAILED and COMPLETED. After a
		// request callback the entry is already taken out, so nothing is left to cancel.
		if (previous == HSSDownloadState.RUNNING) {
			cancelRequests(download);
		}
		// Every change is saved before any new processing starts.
		saveDownloads();
		if (state == HSSDownloadState.RUNNING) {
			// The task runs on its own thread, so callers such as request callbacks or the player
			// are not blocked by the work that starts the download.
			new Thread(new HSSDownloadManagerDelayTask(this, download)).start();
		}
	}

	/**
	 * Starts the waiting downloads that may run, and puts back to WAITING the running ones whose
	 * constraints are no longer met or that a playback paused.
	 */
	void checkDownloads() {
		ArrayList<HSSDownload> downloads = new ArrayList<HSSDownload>(getAllDownloads());
		int running = 0;
		// The first pass counts only downloads that may keep running. For example, with a limit of
		// 2 and three running downloads, one of which lost its network, that one goes back to
		// WAITING, running becomes 2 and nothing new starts.
		for (HSSDownload download : downloads) {
			if (download.getState() == HSSDownloadState.RUNNING) {
				if (mPlaying || !HSSConstraintsChecker.checkConstraints(getDownloadConstraints(download))) {
					setDownloadState(download, HSSDownloadState.WAITING);
				} else {
					running++;
				}
			}
		}
		// While playing, the first pass has already sent every running download back to WAITING,
		// and nothing starts.
		if (mPlaying) {
			return;
		}
		// higher priority first, then the oldest
		java.util.Collections.sort(downloads, new java.util.Comparator<HSSDownload>() {
			@Override
			public int compare(HSSDownload a, HSSDownload b) {
				if (a.getPriority() != b.getPriority()) {
					// Higher priority sorts first: for priorities 5 and 1, b - a gives -4 when a
					// has 5, so a comes first.
					return b.getPriority() - a.getPriority();
				}
				// Equal priorities are ordered by added date, oldest first.
				return a.getAddedDate() < b.getAddedDate() ? -1 : (a.getAddedDate() == b.getAddedDate() ? 0 : 1);
			}
		});
		for (HSSDownload download : downloads) {
			// The limit counts the downloads kept by the first pass. A limit of 0 or less starts
			// nothing.
			if (running >= getParams().maxSimultaneousDownloads) {
				break;
			}
			// Only WAITING downloads are candidates. One whose constraints fail is skipped without
			// using a slot.
			if (download.getState() == HSSDownloadState.WAITING
					&& HSSConstraintsChecker.checkConstraints(getDownloadConstraints(download))) {
				setDownloadState(download, HSSDownloadState.RUNNING);
				running++;
			}
		}
	}

	/**
	 * Called by the player when playback starts or stops; with
	 * HSSParams.pauseDownloadsWhenPlaying the downloads wait while playing.
	 */
	void setPlaying(boolean playing) {
		// A repeated value does not trigger a recheck.
		if (mPlaying == playing) {
			return;
		}
		mPlaying = playing;
		checkDownloads();
	}

	/**
	 * The bearer changed: re-check which downloads may run.
	 */
	public void onConnectionChanged(int bearerCode) {
		HSSLog.d("HSSDownloadManager", "connection changed, bearer " + bearerCode);
		checkDownloads();
	}

	/**
	 * Failed downloads whose error was a file error (storage removed, missing file) wait again.
	 */
	public void recheckFileErrors() {
		for (HSSDownload download : getAllDownloads()) {
			HSSDownloadError error = download.getError();
			// Only file errors are retried. Network and other errors stay FAILED until the
			// download is deleted.
			if (download.getState() == HSSDownloadState.FAILED && error != null
					&& (error.type == HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_ACCESS
							|| error.type == HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_MISSING)) {
				// The error is cleared before the change to WAITING, so the saved record no longer
				// carries it.
				download.setError(null);
				setDownloadState(download, HSSDownloadState.WAITING);
			}
		}
		checkDownloads();
	}

	/**
	 * Runs the next step of a RUNNING download: launches the download of its file.
	 */
	void processDownload(HSSDownload download) {
		// The thread may run after the download has already left RUNNING, for example after a
		// pause or a failure; in that case nothing starts.
		if (download.getState() != HSSDownloadState.RUNNING) {
			return;
		}
		synchronized (mRunningRequests) {
			if (mRunningRequests.containsValue(download)) {
				return;
			}
		}
		// fail marks the download FAILED and reschedules, so its slot goes to another download.
		if (download.getFragmentationType() != HSSDownload.FRAGMENTATION_TYPE_NONE || download.isProtected()) {
			fail(download, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_OTHER, "fragmented or protected downloads are not supported"));
			return;
		}
		String url = download.getMainUrl();
		if (url == null || url.length() == 0) {
			fail(download, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_WRONG_PARAMETERS, "no stream url"));
			return;
		}
		if (download.getDownloadFolder() == null) {
			// The default folder is hss/downloads/<id>. It is stored on the download, so resumes
			// and deleteDownload use the same path later.
			download.setDownloadFolder(mContext.getFilesDir().getAbsolutePath() + File.separator + "hss"
					+ File.separator + "downloads" + File.separator + download.getId());
		}
		File folder = new File(download.getDownloadFolder());
		// An existing directory is accepted. A plain file at that path makes mkdirs fail, and the
		// resulting FILE_ACCESS error can be retried by recheckFileErrors.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			fail(download, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_ACCESS, "cannot create " + folder));
			return;
		}
		String fileName = download.getBigFileName();
		// onRequestComplete checks this stored path, not the filePath the callback reports.
		download.setMainPath(new File(folder, fileName).getAbsolutePath());
		download.setStatus(HSSDownloadStatus.STATUS_DOWNLOADING);

		HashMap<String, String> headers = new HashMap<String, String>();
		if (download.getCustomHTTPHeaders() != null) {
			headers.putAll(download.getCustomHTTPHeaders());
		}
		if (download.getUserAgent() != null) {
			// The User-Agent is set after the custom headers, so it replaces any User-Agent entry
			// given among them.
			headers.put("User-Agent", download.getUserAgent());
		}
		RequestManager requestManager = RequestManager.getInstance();
		// This listener hears every request of the RequestManager; takeRequest returns null for
		// ids it never mapped, and the callbacks ignore those.
		requestManager.registerStateChangeListener(this);
		// an existing partial file is resumed
		HSSDownloadRequestSettings settings = new HSSDownloadRequestSettings(mContext, 3, folder.getAbsolutePath(), false, false, false);
		synchronized (mRunningRequests) {
			// The request is added and mapped under one lock. A callback on another thread calling
			// takeRequest waits until the id is mapped, so an early completion is not dropped.
			int requestId = requestManager.addRequest(fileName, url, Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_MOVIE, settings, false, headers);
			mRunningRequests.put(requestId, download);
			HSSLog.d("HSSDownloadManager", "download " + download.getId() + " started, request " + requestId);
		}
		// Saves the folder, main path and downloading status just set.
		saveDownloads();
	}

	private void cancelRequests(HSSDownload download) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Ids are collected and removed under the lock, so later callbacks for them are ignored.
		// cancelRequest is then called outside the lock, so the lock is not held while calling
		// into RequestManager.
		synchronized (mRunningRequests) {
			for (Map.Entry<Integer, HSSDownload> entry : mRunningRequests.entrySet()) {
				if (entry.getValue().equals(download)) {
					ids.add(entry.getKey());
				}
			}
			for (Integer id : ids) {
				mRunningRequests.remove(id);
			}
		}
		for (Integer id : ids) {
			RequestManager.getInstance().cancelRequest(id, false, true);
		}
	}

	private void fail(HSSDownload download, HSSDownloadError error) {
		HSSLog.e("HSSDownloadManager", "download " + download.getId() + " failed: " + error);
		// The error and status are set before the state change, because setDownloadState saves and
		// the stored record must include them.
		download.setError(error);
		download.setStatus(HSSDownloadStatus.STATUS_ERROR);
		setDownloadState(download, HSSDownloadState.FAILED);
		checkDownloads();
	}

	private HSSDownload takeRequest(int requestId) {
		synchronized (mRunningRequests) {
			// Removing the entry means each request id is handled by at most one terminal
			// callback.
			return mRunningRequests.remove(requestId);
		}
	}

	@Override
	public void onRequestStarted(int requestId, String filePath) {
	}

	@Override
	public void onRequestError(int requestId, RequestErrors error, String errorMessage, byte[] messageData, Header[] headers) {
		HSSDownload download = takeRequest(requestId);
		if (download == null) {
			return;
		}
		HSSDownloadError downloadError = new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_NETWORK, String.valueOf(error));
		// The error text is the RequestErrors value, and the server body is kept as its payload.
		downloadError.addPayload(messageData);
		fail(download, downloadError);
	}

	@Override
	public void onRequestComplete(int requestId, byte[] messageData, String filePath, Header[] headers) {
		HSSDownload download = takeRequest(requestId);
		if (download == null) {
			return;
		}
		File file = new File(download.getMainPath());
		// A missing file becomes FILE_MISSING, which recheckFileErrors can put back to WAITING.
		if (!file.exists()) {
			fail(download, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_MISSING, file.getAbsolutePath()));
			return;
		}
		// Downloaded and total size are both taken from the file on disk; no expected size is
		// compared.
		download.setDownloaded(file.length());
		download.setSize(file.length());
		download.setPercentComplete(100);
		download.setStatus(HSSDownloadStatus.STATUS_READY);
		HSSLog.d("HSSDownloadManager", "download " + download.getId() + " complete");
		// The request entry is already gone, so leaving RUNNING cancels nothing here.
		setDownloadState(download, HSSDownloadState.COMPLETED);
		checkDownloads();
	}
}
