package com.cytavex.hss;

import com.cytavex.tools.security.CryptoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs device individualization through the library manager and reports the outcome to one or more
 * completion handlers.
 */
public class HSSPlayreadyHelper {

    /**
     * Shared by all pending handlers; created lazily and dropped once the handler queue has been
     * flushed.
     */
    private PlayreadyIndividualizationListener listener;

    /**
     * Guarded by this helper's monitor; every handler added here is called exactly once by the
     * listener, on status 3 or 4.
     */
    private ArrayList<HSSPlayreadyHelperCompletionHandler> pendingHandlers = new ArrayList<>();

    /**
     * Checks the current device individualization status.
     *
     * @return
     *      true: the device is individualized.
     *      false: the device is not individualized.
     */
    public boolean isIndividualized() {
        // Both checks are needed: the libraries must be present and the device certificate
        // template must already be stored.
        return HSSLibraryManager.getInstance().hasAllLibs() && CryptoManager.getInstance().hasEncryptedFile("devcerttemplate.dat");
    }

    /**
     * Individualizes the device if needed.
     *
     * @param handler HSSPlayreadyHelperCompletionHandler to get status of the individualization
     */
    public void individualize(HSSPlayreadyHelperCompletionHandler handler) {

        // already individualized
        if (isIndividualized()) {
            // Called synchronously on the caller's thread, before this method returns; no listener
            // is registered on this path.
            handler.onHSSPlayreadyHelperIndividualizationDone(true, null);
        }

        // launch the libraries, the handler is invoked once their status is known
        else {

            // The same monitor the listener uses, so a status callback cannot flush the queue
            // between adding a handler and launching.
            synchronized (this) {
                if (listener == null) {
                    listener = new PlayreadyIndividualizationListener();
                }

                // Several concurrent calls queue here and share one listener; all of them are
                // answered by the next final status.
                pendingHandlers.add(handler);
                // Added on every call with the same listener object; duplicates depend on how the
                // library manager stores listeners.
                HSSLibraryManager.getInstance().addListener(listener);
                // Called for each queued request; the outcome comes back through
                // onLibraryStatusChanged, possibly on another thread.
                HSSLibraryManager.getInstance().launchLibs();
            }
        }
    }

    /**
     * Handles only statuses 3 (ready) and 4 (failed); any other status leaves the queue untouched
     * and the listener registered.
     */
    final class PlayreadyIndividualizationListener implements LibraryStatusListener {

        @Override
        public final void onLibraryStatusChanged(int status, Object extraData) {
            // Locks the outer helper, the same monitor individualize() uses for the queue and
            // listener fields.
            synchronized (HSSPlayreadyHelper.this) {

                // library ready to be used, OK
                if (status == 3) {

                    // copy list, prepare for call, and clear it
                    ArrayList<HSSPlayreadyHelperCompletionHandler> callbacks = new ArrayList<>(pendingHandlers);
                    // Cleared before the callbacks run, so a handler that calls individualize()
                    // again is queued for the next status rather than this one.
                    pendingHandlers.clear();

                    // A library that is ready is still not enough; success also requires the
                    // certificate template file.
                    if (CryptoManager.getInstance().hasEncryptedFile("devcerttemplate.dat")) {
                        for (HSSPlayreadyHelperCompletionHandler callback : callbacks) {
                            callback.onHSSPlayreadyHelperIndividualizationDone(true, null);
                        }
                    }
                    else {
                        // Every handler receives the same map instance.
                        Map<String, Object> errorMap = new HashMap<>();
                        errorMap.put("details", "missing devcerttemplate.dat");

                        for (HSSPlayreadyHelperCompletionHandler callback : callbacks) {
                            callback.onHSSPlayreadyHelperIndividualizationDone(false, errorMap);
                        }
                    }

                    // Always true here since the queue was just cleared and the lock is held; the
                    // listener is unregistered after each final status.
                    if (pendingHandlers.size() == 0) {
                        listener = null;
                        HSSLibraryManager.getInstance().removeListener(this);
                    }
                    return;
                }

                // library failed: unable to initialize or an error occured
                else if (status == 4) {

                    // copy list, prepare for call, and clear it
                    ArrayList<HSSPlayreadyHelperCompletionHandler> callbacks = new ArrayList<>(pendingHandlers);
                    // Same copy-then-clear order as the success branch, so callbacks never iterate
                    // the live list.
                    pendingHandlers.clear();

                    Map<String, Object> errorMap = new HashMap<>();
                    String errorJson = "an unknown error occurred";
                    errorMap.put("details", errorJson);

                    for (HSSPlayreadyHelperCompletionHandler callback : callbacks) {
                        callback.onHSSPlayreadyHelperIndividualizationDone(false, errorMap);
                    }

                    // As in the success branch, always true under the lock, so a failure also
                    // detaches the listener until the next individualize().
                    if (pendingHandlers.size() == 0) {
                        listener = null;
                        HSSLibraryManager.getInstance().removeListener(this);
                    }
                }
            }
        }
    }

    /**
     * Callback for individualize(); extraParams is null on success and holds a "details" string on
     * failure.
     */
    public interface HSSPlayreadyHelperCompletionHandler {
        void onHSSPlayreadyHelperIndividualizationDone(boolean success, Map<String, Object> extraParams);
    }
}
