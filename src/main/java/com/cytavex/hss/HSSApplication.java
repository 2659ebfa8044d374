package com.cytavex.hss;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cytavex.hss.handlers.HSSSecurityHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Android application class that can be used when integrating HSS.<br/><br/>
 * It initializes the agent on application creation, in the main process only.<br/><br/>
 * The result of the initialization is delivered on the main thread through onHSSInitialized or onHSSInitializeFailed.
 *
 */
public abstract class HSSApplication extends Application {

    private Thread initThread;
    private boolean isMainProcess = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        // check current process
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        boolean avoid = true;

        // getRunningAppProcesses may return null; then no process matches and initialization is
        // skipped.
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                // Only the process whose name equals the package name and whose pid is ours counts
                // as main; secondary processes of the same app skip initialization entirely.
                if (processInfo.pid == android.os.Process.myPid() && processInfo.processName.equals(getPackageName())) {
                    // we are in the main process
                    avoid = false;
                    this.isMainProcess = true;
                    break;
                }
            }
        }

        if (avoid)
            return;

        byte[] license = getLicense();

        // A license from getLicense() takes precedence; the application.key asset is read only
        // when it returns null.
        if (license == null) {
            InputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                in = getAssets().open("application.key");
                int len = 0;
                byte[] buffer = new byte[128];
                // Reads the asset in 128-byte chunks until read() returns -1 (end of stream).
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                license = out.toByteArray();
            } catch (Exception e) {
                // no license in the apk: go on without one
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (Exception ex) {

                }
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The agent receives this lock before the thread starts so it can notify the onCreate
        // thread waiting below.
        HSSAgent.sWaitLock = lock;


        /**
         * Just create and start thread that will call HSS initialization,
         * then wait until the agent notifies the lock.
         */
        final HSSParams params = getHSSParams();
        final HSSSecurityHandler securityHandler = getHSSSecurityHandler();
        // Final copy of license so the anonymous thread can capture it.
        final byte[] _license = license;
        initThread = new Thread() {
            @Override
            public void run() {
                if (HSSAgent.initialize(HSSApplication.this, params, securityHandler, _license)) {
                    // Callbacks always run on the main looper, whichever thread ran the
                    // initialization.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            HSSApplication.this.onHSSInitialized();
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            HSSApplication.this.onHSSInitializeFailed(HSSAgent.getInitializeFailedReason());
                        }
                    });
                }
            }
        };
        // Daemon, so this thread alone does not keep the JVM alive.
        initThread.setDaemon(true);

            // The thread is started while holding the lock, so the agent cannot notify before
            // wait() releases it and the notification cannot be lost.
            synchronized (lock) {
                initThread.start();

                try {
                    // Blocks onCreate until the agent notifies the lock; the success or failure
                    // callback is still posted later to the main thread.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Overrides this getter in order to provide agent with custom parameters.
     * @return HSSParams instance that contains parameters for agent initialization
     */
    public abstract HSSParams getHSSParams();

    /**Overrides this getter in order to provide agent its security handler.
     * @return a valid HSSSecurityHandler instance.
     */
    public abstract HSSSecurityHandler getHSSSecurityHandler();

    /**
     * Return your HSS license key if you have one.<br/><br/>
     * When null is returned, the license is read from the application.key asset if present.
     * @return license if exists, or null.
     */
    public abstract byte[] getLicense();

    /**
     * This method is called when HSS has been successfully initialized and is ready to operate.
     */
    public abstract void onHSSInitialized();

    /**
     * This method is called in case HSS could not be initialized.
     *
     * @param reason the error reason, as given by HSSAgent#getInitializeFailedReason.
     */
    public abstract void onHSSInitializeFailed(int reason);

    /**
     * This offers a method to provide the agent with information about downloads monitoring (hint).
     *
     * @param please the hint value.
     */
    public void hintOnListeningToDownloads(boolean please) {
    }
}
