/*
 * Collects statistic lines as URL-encoded query strings, keeps them in a memory buffer mirrored to
 * the hss_logs file, and posts them in batches to a stats endpoint built from the HSS URL. A
 * private looper thread runs the sends, triggered by new lines, connectivity changes and 2-second
 * retries. While a POST is in flight, new lines go to inFlightBuffer; an "ok" reply makes that
 * buffer the new logBuffer, any other outcome appends it back, so unacknowledged lines are kept.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

public class HSSStatsManager implements ConnectionChangeReceiver.ConnectionChangeListener, IRequestStateChangeListener {

    /**
     * Set once by createInstance; getInstance returns null until then.
     */
    protected static HSSStatsManager sInstance = null;
    /**
     * Pending lines separated by '\n'; while a request is in flight it holds exactly the payload
     * that was posted.
     */
    private StringBuffer logBuffer = null;
    /*
     non null if fetching
     */
    private StringBuffer inFlightBuffer = null;
    HSSConnectionManager connectionManager = null;
    private RequestManager requestManager = null;
    private Thread statsThread = null;
    /**
     * Created on statsThread, so messages 432 and 434 run there; it is null only until the
     * constructor's wait returns.
     */
    private Handler handler = null;
    private long lastSaveTime = 0;
    private long lastSuccessTime = 0;
    /**
     * Id of the POST in flight, or -1 when none; request callbacks for other ids are ignored.
     */
    private int requestId = -1;
    private HSSAgent agent = null;
    private Context context = null;
    private int minLevel = HSSAgent.getStatsLevel();
    private int overrideLevel = -1;
    private String statsUrl = null;
    /**
     * Mirrors whether the encrypted "drmEventReceived" file exists; it is written the first time a
     * license line arrives.
     */
    private boolean licenseEventSeen = false;

    protected HSSStatsManager(Context c, HSSAgent agent) {
        connectionManager = HSSConnectionManager.getInstance();
        requestManager = RequestManager.getInstance();
        requestId = -1;
        this.context = c;
        this.agent = agent;
        statsThread = new Thread("HSSStatsThread") {

            @Override
            public final void run() {

                Looper.prepare();

                handler = new Handler(Looper.myLooper()) {

                    @Override
                    public final void handleMessage(Message msg) {
                        switch (msg.what) {
                            // 432 is only handled here; nothing in this class posts it.
                            case 432: // save logs
                                saveLogs();
                                break;
                            case 434: // send stats
                                if (connectionManager.isConnected()) {
                                    sendStats();
                                }
                                break;
                        }
                    }
                };

                // Wakes the constructor, which blocks until the handler exists so the scheduleSend
                // in loadLogsFromFile can post to it.
                synchronized (statsThread) {

                    statsThread.notify();

                }

                Looper.loop();

            }

        };
        statsThread.setDaemon(true);

        // start() is called while holding the monitor, so the thread's notify can only run after
        // wait() has released it and cannot be missed.
        synchronized (statsThread) {
            statsThread.setDaemon(true);
            statsThread.start();
            try {
                statsThread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        loadLogsFromFile();
        ConnectionChangeReceiver.getInstance().registerListener(this);
    }

    /**
     * Creates the shared instance if needed.
     */
    static void createInstance(Context context, HSSAgent agent) {
        if (sInstance == null) {
            sInstance = new HSSStatsManager(context, agent);
        }
    }

    static HSSStatsManager getInstance() {
        return sInstance;
    }

    /**
     * Appends the saved file to logBuffer rather than replacing it; a read failure leaves the
     * buffer as it was.
     */
    private synchronized void loadLogsFromFile() {
        String path = this.context.getFilesDir().getAbsolutePath();

        path += "/hss_logs";

        if (logBuffer == null) {
            logBuffer = new StringBuffer();
        }
        try {
            if (FileUtils.exists(path)) {
                byte[] data = FileUtils.getFile(path);
                logBuffer.append(new String(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            licenseEventSeen = CryptoManager.getInstance().hasEncryptedFile("drmEventReceived");
        } catch (Exception e) {

        }

        scheduleSend();
    }

    final synchronized void saveLogs() {
        try {
            String path = this.context.getFilesDir().getAbsolutePath();

            path += "/hss_logs";

            // Pending and in-flight lines are saved together, so lines posted but not yet
            // acknowledged survive a restart, where they all become pending again.
            StringBuffer fullBuffer = new StringBuffer(logBuffer.toString());
            if (inFlightBuffer != null) {
                appendLine(fullBuffer, inFlightBuffer.toString());
            }
            FileUtils.saveFile(path, fullBuffer.toString().getBytes());
            lastSaveTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildStatsUrl() {
        // A non-empty statsUrl takes priority; it is never assigned, so the URL is always built.
        if (!TextUtils.isEmpty(statsUrl)) {
            return statsUrl;
        }
        try {
            // get the base HSS url
            URL url = new URL(HSSAgent.getHssUrl());
            String initialHost = url.getHost();
            // Only the host of the HSS URL is kept; scheme, port and path are replaced. A
            // malformed HSS URL makes this return null.
            return String.format("https://%s/stat/clear?e=stat&m=set&s=%s", initialHost, HSSAgent.getHssServiceId());
        } catch (Exception e) {
            return null;
        }
    }

    final synchronized void sendStats() {

        if (logBuffer == null || logBuffer.length() == 0) {
            // nothing to do
            return;
        }

        // When a request is already running or no URL can be built, the send is retried 2000 ms
        // later; removing queued 434 messages first keeps a single retry pending.
        if (requestId < 0 && buildStatsUrl() != null) {
            // new lines go to a separate buffer while the request runs
            inFlightBuffer = new StringBuffer();
            requestManager.registerStateChangeListener(this);
            HashMap<String, String> map = new HashMap<>();
            map.put("X-Lgy-Hss-Sdk-Version", "5.0.20(5b59f8d)");
            // All of logBuffer is posted as the body without clearing it, and the returned id
            // marks the request as in flight.
            requestId = requestManager.addRequest("stats", buildStatsUrl(), Request.HTTP_POST_REQUEST, logBuffer.toString().getBytes(), HSSRequestCategoryHandler.CATEGORY_DEFAULT, map);
        } else {
            if (handler != null) {
                handler.removeMessages(434);
                handler.sendEmptyMessageDelayed(434, 2000);
            }
        }
    }

    /**
     * Posts an immediate send, replacing any queued or delayed one; before the handler exists it
     * does nothing.
     */
    private void scheduleSend() {
        if (handler != null) {
            handler.removeMessages(434);
            handler.sendEmptyMessage(434);
        }
    }

    /**
     * Null or empty lines are skipped, and no separator is written before the first line of an
     * empty buffer.
     */
    private static void appendLine(StringBuffer buffer, String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        if (buffer.length() > 0) {
            buffer.append('\n');
        }
        buffer.append(line);
    }

    /**
     * Copies the caller's map and adds level, timestamp in seconds, device ids, service id and SDK
     * version, overwriting caller keys of those names; null values are left out. Returns null for
     * a null or empty map or when HSSAuthentManager has no instance.
     */
    private static String buildQueryString(Map<String, String> map, int level) {
        if (map == null || map.size() == 0 || HSSAuthentManager.getInstance() == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        HashMap<String, String> params = new HashMap<String, String>(map);

        params.put("lgy-level", String.valueOf(level));

        try {
            long now = HSSClockManager.getInstance().getSecureTimeMillis();
            params.put("lgy-timestamp", String.valueOf(now / 1000));
        } catch (Exception e) {
        }

        if (HSSAuthentManager.getInstance().getRomId() != null) {
            params.put("rom-id", HSSAuthentManager.getInstance().getRomId());
        }
        if (HSSAuthentManager.getInstance() != null && HSSAuthentManager.getInstance().getStoredDeviceUuid() != null) {
            params.put("device-a", HSSAuthentManager.getInstance().getStoredDeviceUuid());
        }
        String hssServiceId = HSSAgent.getHssServiceId();
        if (!TextUtils.isEmpty(hssServiceId)) {
            params.put("s", hssServiceId);
        }
        params.put("v", "5.0.20(5b59f8d)");

        Set<String> keys = params.keySet();
        for (String k : keys) {
            String value = params.get(k);
            if (value == null) {
                continue;
            }
            if (buffer.length() > 0) {
                buffer.append('&');
            }
            buffer.append(URLEncoder.encode(k));
            buffer.append('=');
            buffer.append(URLEncoder.encode(value));
        }

        return buffer.toString();
    }

    public void addLineToStats(int level, Map<String, String> map) {
        try {
            // A null line, from an empty map, is logged but appendLine adds nothing; the save and
            // send still run.
            String line = buildQueryString(map, level);
            // The marker is checked before the level filter, so even a dropped license line sets
            // it.
            if (!licenseEventSeen && map != null && "license".equals(map.get("m"))) {
                // mark this device: a license event was received at least once
                licenseEventSeen = true;
                CryptoManager.getInstance().saveFile("1".getBytes(), "drmEventReceived");
            }
            // For example, with minLevel 2 and overrideLevel -1, levels up to 2 are kept and a
            // level 3 line is ignored.
            int realLevel = overrideLevel > minLevel ? overrideLevel : minLevel;
            boolean logEvent = (level <= realLevel);

            // stats may have to wait for a first license event
            if (logEvent) {
                if (HSSAgent.getInstance().areStatsAfterPremiumContentNative() && licenseEventSeen == false) {
                    logEvent = false;
                }
            }

            if (logEvent) {
                HSSLog.d("HSSStatsManager", "adding line of stat : " + line);
            } else {
                HSSLog.w("HSSStatsManager", "ignoring line of stat : " + line);
                return;
            }

            StringBuffer toUse = null;

            synchronized (this) {
                // During a POST, logBuffer holds the posted body, which a success replaces, so new
                // lines must go elsewhere.
                if (requestId >= 0) {
                    // fetch in progress
                    toUse = inFlightBuffer;
                } else {
                    toUse = logBuffer;
                }
                if (toUse == null) {
                    HSSLog.e("HSSStatsManager", "toUse is null !!");
                    return;
                }
                appendLine(toUse, line);

                // delete some old lines
                int count = 0;
                for (int i = 0; i < toUse.length(); i++) {
                    char ch = toUse.charAt(i);
                    if (ch == '\n') {
                        count++;
                    }
                }
                // The buffer holds count + 1 lines; this removes the oldest lines with their
                // separator until at most 1001 remain, so 1003 lines lose their first two.
                while (count > 1000) {
                    toUse.delete(0, toUse.indexOf("\n") + 1);
                    count--;
                }
            }
            saveLogs();
            scheduleSend();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connectivity changes trigger a send attempt, which message 434 skips while disconnected.
     */
    @Override
    public void onNewBearerCode(int bearerCode) {
        scheduleSend();
    }

    @Override
    public void onRequestStarted(int requestId, String destinationPath) {

    }

    @Override
    public void onRequestComplete(int requestId, byte[] data, String destinationPath, Header[] headers) {

        // The RequestManager reports every request it runs, so only the stats request id is
        // handled.
        if (requestId == this.requestId) {
            try {
                // check strings
                String lines[] = new String(data).split("\n");
                // The reply is accepted only when its first line is "ok" in any case; any other
                // body, or an exception while reading it, counts as failure.
                if (lines.length > 0 && lines[0].equalsIgnoreCase("ok")) {
                    HSSLog.d("HSSStatsManager", "request stat success");

                    // set buffers
                    synchronized (this) {
                        // The posted lines are dropped and the lines gathered during the request
                        // become the pending buffer.
                        logBuffer = inFlightBuffer;
                        inFlightBuffer = null;
                    }
                    saveLogs();
                    lastSuccessTime = System.currentTimeMillis();
                } else {
                    HSSLog.e("HSSStatsManager", "request stat error");

                    // re append
                    synchronized (this) {
                        // The posted lines stay in logBuffer and the newer lines follow them, so
                        // the next send repeats the whole set.
                        appendLine(logBuffer, inFlightBuffer.toString());
                        inFlightBuffer = null;
                    }
                    saveLogs();
                }
            } catch (Exception e) {
                e.printStackTrace();

                // re append
                synchronized (this) {
                    appendLine(logBuffer, inFlightBuffer.toString());
                    inFlightBuffer = null;
                }
                saveLogs();
            }
            this.requestId = -1;
        }
    }

    @Override
    public void onRequestError(int requestId, RequestErrors error, String errorMessage, byte[] response, Header[] headers) {

        if (requestId == this.requestId) {
            HSSLog.e("HSSStatsManager", "request stat in error");
            synchronized (this) {
                // Appended with a '\n' separator, like the other failure paths.
                appendLine(logBuffer, inFlightBuffer.toString());
                inFlightBuffer = null;
            }
            this.requestId = -1;
            saveLogs();
        }
    }
}
