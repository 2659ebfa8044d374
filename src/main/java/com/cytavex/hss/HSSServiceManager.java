/*
 * Wraps a shared request manager to queue catalog, play-token, heartbeat, device registration,
 * activation and data-path requests, and turns their text replies into callbacks on the registered
 * HSSServiceListener objects. Each request method builds a parameter map and obtains the request
 * manager through ensureRequestManager. It then records the returned request id, either in a
 * per-type map (tokens, heartbeats, data calls) or in a single id field for operations that allow
 * one pending call at a time. The inner RequestListener gets each completion or error for an id,
 * matches it against those records in a fixed order, clears the record, parses the
 * newline-separated reply and passes the result to a snapshot of the listeners. A reply's first
 * line is either "ok" or "E" followed by a numeric code.
 */
package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Movie;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.listeners.HSSRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Instances come only from getInstance, so one object holds every request-id record and listener,
 * and one RequestListener is registered with the request manager to serve them all.
 */
public class HSSServiceManager {

    /**
     * Code returned with right service responses when everything is ok
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_DEVICE_NEED_RIGHT_ACCESS_SERVICE = 110;
    public static final int CODE_DEVICE_NEED_RIGHT_LIVE_STREAM = 111;
    public static final int CODE_GEOBLOCKED = 9;

    /**
     * Constant to be used with registerDeviceForUser for devices belonging to the group PHONE_TAB
     */
    public static final String DEVICE_TYPE_PHONE_TAB = "PHONE_TAB";
    /**
     * Constant to be used with registerDeviceForUser for devices belonging to the group CONNECTED_TV
     */
    public static final String DEVICE_TYPE_CONNECTED_TV = "CONNECTED_TV";
    /**
     * Constant to be used with registerDeviceForUser for devices belonging to the group CONSOLE
     */
    public static final String DEVICE_TYPE_CONSOLE = "CONSOLE";

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static HSSServiceManager instance = null;

    /**
     * Stays null if HSSRequestManager.getInstance returned null at construction;
     * ensureRequestManager retries the lookup before each request, so a manager that becomes
     * available later is still picked up.
     */
    private HSSRequestManager requestManager = null;

    /**
     * Maps a pending token request id to the content id it was asked for, so the reply can be
     * reported with that content id; RequestListener removes the entry when the reply or the error
     * arrives.
     */
    private HashMap<Integer, String> tokenRequests = new HashMap<Integer, String>();
    /**
     * Maps a pending heartbeat request id to the local heartbeat id (the call time in
     * milliseconds) that doHeartBeat returned; RequestListener removes the entry on reply or error
     * and passes that value to the listeners.
     */
    private HashMap<Integer, Long> heartbeatRequests = new HashMap<Integer, Long>();
    /**
     * Records each queued list call as {path, offset, limit} under its request id, with offset and
     * limit boxed as Integer.
     */
    private HashMap<Integer, Object[]> dataListRequests = new HashMap<Integer, Object[]>();
    /**
     * Each of these maps a queued append, read, write or unlink request id to the path it was sent
     * for, written under the map's own lock.
     */
    private HashMap<Integer, String> appendRequests = new HashMap<Integer, String>();
    private HashMap<Integer, String> readRequests = new HashMap<Integer, String>();
    private HashMap<Integer, String> writeRequests = new HashMap<Integer, String>();
    private HashMap<Integer, String> unlinkRequests = new HashMap<Integer, String>();

    /**
     * Keyed by the listener itself, so registering the same listener twice keeps a single entry
     * and one unregister call removes it; equality follows the listener's equals and hashCode.
     */
    private HashMap<HSSServiceListener, HSSServiceListener> listeners = new HashMap<HSSServiceListener, HSSServiceListener>();
    /**
     * Kept apart from the service listeners, with the same one-entry-per-listener rule.
     */
    private HashMap<HSSServiceDataListener, HSSServiceDataListener> dataListeners = new HashMap<HSSServiceDataListener, HSSServiceDataListener>();
    /**
     * The one callback object handed to the request manager; every completion and error for
     * requests queued here comes back through it into this instance's maps and id fields.
     */
    private RequestListener requestListener = new RequestListener();
    /**
     * Id of the pending catalog request, or -1 when none is pending; getCatalog sends nothing
     * while it is 0 or more.
     */
    private int catalogRequestId = -1;

    /**
     * Registers the callback only if a request manager exists now; otherwise ensureRequestManager
     * registers it the first time the lookup succeeds.
     */
    private HSSServiceManager() {
        requestManager = HSSRequestManager.getInstance();
        if (requestManager != null) {
            requestManager.registerListener(requestListener);
        }
    }

    /**
     * Returns true when a request manager is available. The callback is registered only on the
     * null-to-found change, so it is not added again on each request.
     */
    private boolean ensureRequestManager() {
        if (requestManager == null) {
            requestManager = HSSRequestManager.getInstance();
            if (requestManager == null) {
                return false;
            }

            requestManager.registerListener(requestListener);
        }

        return true;
    }

    /**
     * Lazily creates the single instance on first use; later calls return the same object.
     */
    public static HSSServiceManager getInstance() {
        if (instance == null) {
            instance = new HSSServiceManager();
        }

        return instance;
    }

    /**
     * RequestListener calls listeners through a copy of these values, so a listener may unregister
     * itself, or register another one, from inside a callback without disturbing the loop.
     */
    public void registerListener(HSSServiceListener listener) {
        listeners.put(listener, listener);
    }

    public void unregisterListener(HSSServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds a listener to the data-listener map; adding one that is already present leaves one
     * entry.
     */
    public void registerDataListener(HSSServiceDataListener listener) {
        dataListeners.put(listener, listener);
    }

    public void unregisterDataListener(HSSServiceDataListener listener) {
        dataListeners.remove(listener);
    }

    /**
     * Queue a list request on the data service
     * @param path The path to list items on the service
     */
    public void dataListForPath(String path, int offset, int limit) {
        // A null path is rejected with IllegalArgumentException before any parameter is built or
        // any request is queued.
        if (path == null) {
            throw new IllegalArgumentException();
        }

        // The e, m and x values select the data operation on the service. Offset and limit are
        // sent as decimal strings, so dataListForPath("a") sends offset "0" and limit "-1".
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "data");
        params.put("m", "data");
        params.put("x", "list");
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        params.put("path", path);

        // The parameters are built before this check; if no request manager can be obtained, the
        // call returns with nothing queued and no listener is told, unlike the catalog, token,
        // heartbeat and device methods, which report an INTERNAL_ERROR.
        if (!ensureRequestManager()) {
            return;
        }

        synchronized (dataListRequests) {
            // All data methods call ensureRequestManager first. The id is stored under the map
            // lock so the map entry and the id stay paired.
            int requestId = requestManager.addServiceRequest("data_list", "play/tsr", null, params, null, null);
            // The array keeps all three arguments in call order, so a reader must cast element 0
            // to String and elements 1 and 2 to Integer.
            dataListRequests.put(requestId, new Object[]{path, offset, limit});
        }
    }

    /**
     * Queue a list request on the data service, without offset or limit
     * @param path The path to list items on the service
     */
    public void dataListForPath(String path) {
        // Delegates with offset 0 and limit -1, which reach the service unchanged as "0" and "-1".
        dataListForPath(path, 0, -1);
    }

    /**
     * Queue an unlink request on the data service
     * @param path The path with an item to unlink on the service
     */
    public void dataUnlink(String path) {
        if (path == null) {
            throw new IllegalArgumentException();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "data");
        params.put("m", "data");
        params.put("x", "unlink");
        // "format" is "text" for unlink, read, write and append, while the list request sends no
        // format parameter.
        params.put("format", "text");
        params.put("path", path);

        if (!ensureRequestManager()) {
            return;
        }

        // The lock covers both the queueing call and the put, the same pattern the other per-type
        // maps use, so the id and its path are recorded together.
        synchronized (unlinkRequests) {
            int requestId = requestManager.addServiceRequest("data_unlink", "play/tsr", null, params, null, null);
            unlinkRequests.put(requestId, path);
        }
    }

    /**
     * Queue a read request on the data service
     *
     * @param path The path with an item to read on the service
     */
    public void dataRead(String path) {
        if (path == null) {
            throw new IllegalArgumentException();
        }

        // Same parameter shape as the unlink request apart from the x value "get".
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "data");
        params.put("m", "data");
        params.put("x", "get");
        params.put("format", "text");
        params.put("path", path);

        if (!ensureRequestManager()) {
            return;
        }

        // Recorded under readRequests with the path as its value, as unlink does under its own
        // map.
        synchronized (readRequests) {
            int requestId = requestManager.addServiceRequest("data_read", "play/tsr", null, params, null, null);
            readRequests.put(requestId, path);
        }
    }

    /**
     * Queue a write request on the data service
     * @param path The path with an item to write on the service
     * @param data Data to write, must not be null (only checked, not added to the request)
     */
    public void dataWrite(String path, String data) {
        // Both arguments must be non-null or IllegalArgumentException is thrown before anything is
        // queued.
        if (path == null || data == null) {
            throw new IllegalArgumentException();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "data");
        params.put("m", "data");
        // The x value "put" is the only parameter that differs from the read request's.
        params.put("x", "put");
        params.put("format", "text");
        params.put("path", path);

        if (!ensureRequestManager()) {
            return;
        }

        // Recorded under writeRequests by the path, under that map's lock.
        synchronized (writeRequests) {
            int requestId = requestManager.addServiceRequest("data_write", "play/tsr", null, params, null, null);
            writeRequests.put(requestId, path);
        }
    }

    /**
     * Queue an append request on the data service
     *
     * @param path The path with an item to append on the service
     * @param data Data to append, must not be null (only checked, not added to the request)
     */
    public void dataAppend(String path, String data) {
        if (path == null || data == null) {
            throw new IllegalArgumentException();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "data");
        params.put("m", "data");
        // The x value "append" is the only parameter that differs from the write request's.
        params.put("x", "append");
        params.put("format", "text");
        params.put("path", path);

        if (!ensureRequestManager()) {
            return;
        }

        synchronized (appendRequests) {
            int requestId = requestManager.addServiceRequest("data_append", "play/tsr", null, params, null, null);

            // The path is stored only after addServiceRequest has returned the id, while the lock
            // is still held.
            appendRequests.put(requestId, path);
        }
    }

    /**
     * Send a catalog request to the HSS service, reponse will be send to all registered
     * HSSServiceListener
     */
    public void getCatalog() {
        // Only one catalog request runs at a time. A call while one is pending returns silently;
        // its result will still reach every registered listener through the pending request.
        if (catalogRequestId >= 0) {
            return;
        }

        // A missing request manager is reported to each listener as an INTERNAL_ERROR with a null
        // catalog, and catalogRequestId stays -1, so the next call tries again.
        if (!ensureRequestManager()) {
            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
            for (HSSServiceListener l : list) {
                l.onCatalogReceived(null, new HSSError(HSSError.INTERNAL_ERROR,
                        0, "HSSRequestManager not available"));
            }

            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "play");
        params.put("m", "catalog");

        // Storing the id arms the guard above; RequestListener resets it to -1 when the catalog
        // reply or error arrives.
        catalogRequestId = requestManager.addServiceRequest("catalog", "play/tsr", null, params, null, null);
    }

    /**
     * send a token request for the given content, reponse will be send to all registered
     * HSSServiceListener
     *
     * @param cId Content id to ask a play token for
     * @param partnerId Partner id, optional
     * @param prenom User first name
     * @param nom User last name
     * @param email User email
     * @param company User Company
     * @param extraParams additional request parameters
     */
    public void getTokenForContent(String cId, String partnerId, String prenom, String nom, String email, String company, HashMap<String, String> extraParams) {
        // With no request manager every listener receives the content id with a null token and an
        // INTERNAL_ERROR, and nothing is recorded in tokenRequests.
        if (!ensureRequestManager()) {
            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
            for (HSSServiceListener l : list) {
                l.onHSSTokenReceived(cId, null, new HSSError(HSSError.INTERNAL_ERROR,
                        0, "HSSRequestManager not available"));
            }

            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "play");
        params.put("m", "token");
        // The content id is added as given, while the optional fields below are added only when
        // TextUtils.isEmpty is false, so null and "" are both left out.
        params.put("c", cId);
        if(!TextUtils.isEmpty(partnerId)){
            params.put("p", partnerId);
        }
        if (!TextUtils.isEmpty(prenom)) {
            params.put("user,name,first", prenom);
        }
        if (!TextUtils.isEmpty(nom)) {
            params.put("user,name,last", nom);
        }
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }
        if (!TextUtils.isEmpty(company)) {
            params.put("company", company);
        }
        // Extra parameters are copied last, so a key that matches one set above, such as "c" or
        // "email", replaces that value in the request.
        if (extraParams != null) {
            Set<String> keys = extraParams.keySet();
            for (String k : keys) {
                params.put(k, extraParams.get(k));
            }
        }

        // Holding the map lock across queueing and recording means that, if the reply is delivered
        // on another thread, RequestListener's synchronized lookup on tokenRequests waits until
        // the id has been stored.
        synchronized (tokenRequests) {
            int requestId = requestManager.addServiceRequest("token", "play/tsr", null, params, null, null);
            tokenRequests.put(requestId, cId);
        }
    }

    /**
     * Do a heart bit for the actual user with the given right,
     * reponse will be send to all registered HSSServiceListener
     * @param userId User Id
     * @param right right to extend activation duration
     * @return Local id of the heartbeat (request time), passed back in onHeartBitComplete, -1 if there was an error
     */
    public long doHeartBeat(String userId, String right) {
        // A null uuid makes the three-argument overload use this device's uuid.
        return this.doHeartBeat(userId, right, null);
    }

    /**
     * Do a heart bit for the actual user with the given right,
     * reponse will be send to all registered HSSServiceListener
     * @param userId User Id
     * @param right right to extend activation duration
     * @param uuid device uuid to keepalive
     * @return Local id of the heartbeat (request time), passed back in onHeartBitComplete, -1 if there was an error
     */
    public long doHeartBeat(String userId, String right, String uuid) {
        // With no request manager, listeners get heartbeat id 0 and status -1 with an
        // INTERNAL_ERROR, and the caller gets -1 as the return value.
        if (!ensureRequestManager()) {
            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
            for (HSSServiceListener l : list) {
                l.onHeartBitComplete(0, -1, new HSSError(HSSError.INTERNAL_ERROR,
                        0, "HSSRequestManager not available"), null);
            }

            return -1;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "redline");
        params.put("m", "heartbeat-right");
        // When uuid is null and no device uuid can be obtained, the stack trace is printed and the
        // request is still sent, only without a "device-a" parameter.
        try {
            params.put("device-a", uuid != null ? uuid : HSSAuthentManager.getInstance().getDeviceUuid());
        } catch (DeviceIdUnavailableException e) {
            e.printStackTrace();
        }
        // User id and right are each sent only when non-empty.
        if (!TextUtils.isEmpty(userId)) {
            params.put("user-i", userId);
        }
        if (!TextUtils.isEmpty(right)) {
            params.put("right", right);
        }

        // The local heartbeat id is the current time in milliseconds, taken before queueing; two
        // calls in the same millisecond get the same value.
        long heartbeatId = System.currentTimeMillis();
        synchronized (heartbeatRequests) {
            // Heartbeats go to "redline/clear" with MODE_ENCRYPT_NONE through the seven-argument
            // addServiceRequest, while every other request in this class uses a "tsr" path and the
            // six-argument form.
            int requestId = requestManager.addServiceRequest("heartbit-right", "redline/clear", null, params, null, null, HSSRequestManager.MODE_ENCRYPT_NONE);
            heartbeatRequests.put(requestId, heartbeatId);
        }
        // The caller can match this value against the first argument of onHeartBitComplete to pair
        // replies with calls.
        return heartbeatId;
    }

    /**
     * Register a device for the given user
     *
     * @param userId User id target for the device registration
     * @param friendlyName device name
     * @param type must be one of DEVICE_TYPE_PHONE_TAB, DEVICE_TYPE_CONNECTED_TV, DEVICE_TYPE_CONSOLE
     * @throws IllegalStateException in case of simultaneous request
     * @throws DeviceIdUnavailableException if no device id is
     * available (cannot generate an uuid)
     */
    public void registerDeviceForUser(String userId, String friendlyName, String type) throws IllegalStateException, DeviceIdUnavailableException {
        // Null uuid and romId make the full overload use this device's own uuid and ROM id.
        this.registerDeviceForUser(userId, friendlyName, type, null, null);
    }

    /**
     * Register a device for the given user
     *
     * @param userId User id target for the device registration
     * @param friendlyName device name
     * @param type must be one of DEVICE_TYPE_PHONE_TAB, DEVICE_TYPE_CONNECTED_TV, DEVICE_TYPE_CONSOLE
     * @param uuid device uuid, this device's uuid when null
     * @param romId device rom id, this device's rom id when null
     * @throws IllegalStateException in case of simultaneous request
     * @throws DeviceIdUnavailableException if no device id is
     * available (cannot generate an uuid)
     */
    public void registerDeviceForUser(String userId, String friendlyName, String type, String uuid, String romId) throws IllegalStateException, DeviceIdUnavailableException {
        // The checks run in this order: null user id, then a pending registration, then the
        // request manager. The first two are thrown to the caller; only a missing manager is
        // reported through listeners, with status -1.
        if (userId == null) {
            throw new IllegalArgumentException("User ID cannot be null");
        }
        // The guard is reset by RequestListener before listeners are notified, so a listener may
        // start a new registration from inside its callback.
        if (registerRequestId >= 0) {
            throw new IllegalStateException("A register device request is already running");
        }
        if (!ensureRequestManager()) {
            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
            for (HSSServiceListener l : list) {
                l.onRegisterDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR,
                        0, "HSSRequestManager not available"));
            }

            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "redline");
        params.put("m", "set");
        params.put("user-i", userId);
        // These lookups may throw DeviceIdUnavailableException, which propagates to the caller
        // before registerRequestId is set, so no registration is left marked as pending.
        params.put("device-a", uuid != null ? uuid : HSSAuthentManager.getInstance().getDeviceUuid());
        params.put("device-rom-id", romId != null ? romId : HSSAuthentManager.getInstance().getRomId());
        // "device-id" always comes from this device, even when uuid and romId name another device.
        params.put("device-id", HSSAuthentManager.getInstance().getDeviceId());
        // The friendly name and the type are sent only when non-empty; the type is not checked
        // against the DEVICE_TYPE constants here.
        if (friendlyName != null && friendlyName.length() > 0) {
            params.put("device-user-name", friendlyName);
        }
        if (type != null && type.length() > 0) {
            params.put("device-type", type);
        }

        // Recording the id arms the guard at the top of this method until RequestListener resets
        // it to -1.
        registerRequestId = requestManager.addServiceRequest("register-device", "redline/tsr", null, params, null, null);
    }

    /**
     * Pending registration request id, -1 when none is pending.
     */
    private int registerRequestId = -1;

    /**
     * Activate a device in for a given user and a right on the hss service
     * The result is sent to onActivateDeviceResult of each HSSServiceListener
     *
     * @param userId User id to use on activation with the right
     * @param right Right to activate with the user
     * @throws DeviceIdUnavailableException if no device id is
     * available (cannot generate an uuid)
     * @throws IllegalStateException in case of a simultaneous request
     */
    public void activateDeviceForUserAndRight(String userId, String right) throws DeviceIdUnavailableException, IllegalStateException {
        // A null uuid makes the three-argument overload use this device's uuid.
        this.activateDeviceForUserAndRight(userId, right, null);
    }

    /**
     * Activate a device in for a given user and a right on the hss service
     * The result is sent to onActivateDeviceResult of each HSSServiceListener
     *
     * @param userId User id to use on activation with the right
     * @param right Right to activate with the user
     * @param uuid device uuid to acquire on
     * @throws DeviceIdUnavailableException if no device id is
     * available (cannot generate an uuid)
     * @throws IllegalStateException in case of a simultaneous request
     */
    public void activateDeviceForUserAndRight(String userId, String right, String uuid) throws DeviceIdUnavailableException, IllegalStateException {
        // Both user id and right are required; each null one is rejected before the
        // pending-request check.
        if (userId == null) {
            throw new IllegalArgumentException("User ID cannot be null");
        }
        if (right == null) {
            throw new IllegalArgumentException("right cannot be null");
        }
        // Only one activation may be pending; a second call throws instead of queueing.
        if (activateRequestId >= 0) {
            throw new IllegalStateException("An activate device request is already running");
        }
        if (!ensureRequestManager()) {
            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
            for (HSSServiceListener l : list) {
                l.onActivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR,
                        0, "HSSRequestManager not available"), null, null);
            }

            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "redline");
        params.put("m", "acquire-right");
        params.put("user-i", userId);
        // With a null uuid this device's uuid is used; getDeviceUuid may throw before
        // activatedRight or activateRequestId changes.
        params.put("device-a", uuid != null ? uuid : HSSAuthentManager.getInstance().getDeviceUuid());
        params.put("right", right);

        // The right is kept in a field, not keyed by request id, so the reply and error callbacks
        // can report it; the one-pending rule keeps it paired with the request in flight.
        this.activatedRight = right;
        activateRequestId = requestManager.addServiceRequest("activate-device", "redline/tsr", null, params, null, null);
    }

    /**
     * Pending activation request id, -1 when none; activatedRight is the right sent with it.
     */
    private int activateRequestId = -1;
    private String activatedRight = null;

    /**
     * Deactivate the given device for the given user and right.
     *
     * @param userId User id to use on deactivation with the right
     * @param right Right to deactivate with the user
     * @param uuid device unique id that must be deactivated.
     * @throws DeviceIdUnavailableException if no device id is
     * available (cannot generate an uuid)
     * @throws IllegalStateException in case of a simultaneous request
     */
    public void deactivateDeviceForUserAndRight(String userId, String right, String uuid) throws DeviceIdUnavailableException, IllegalStateException {
        if (userId == null) {
            throw new IllegalArgumentException("User ID cannot be null");
        }
        if (right == null) {
            throw new IllegalArgumentException("right cannot be null");
        }
        // The device to release must be named explicitly, and this method makes no device-id
        // lookup of its own.
        if (uuid == null) {
            throw new IllegalArgumentException("aToDeactivate cannot be null");
        }
        // Uses its own pending id, so a deactivation can run alongside an activation or a combined
        // release-and-acquire.
        if (deactivateRequestId >= 0) {
            throw new IllegalStateException("A deactivate device request is already running");
        }
        if (!ensureRequestManager()) {
            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
            for (HSSServiceListener l : list) {
                l.onDeactivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR,
                        0, "HSSRequestManager not available"), null);
            }

            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "redline");
        params.put("m", "release-right");
        params.put("user-i", userId);
        params.put("device-a", uuid);
        params.put("right", right);

        // Stored for the callbacks, which receive it together with the status code.
        this.deactivatedRight = right;
        deactivateRequestId = requestManager.addServiceRequest("deactivate-device", "redline/tsr", null, params, null, null);
    }

    /**
     * Pending deactivation request id, -1 when none; deactivatedRight is the right sent with it.
     */
    private int deactivateRequestId = -1;
    private String deactivatedRight = null;

    /**
     * Deactivate a device for the given user and right and activate the current
     * device.
     *
     * @param userId User id to use on deactivation with the right
     * @param right Right to deactivate with the user
     * @param uuid device id to deactivate
     * @throws DeviceIdUnavailableException if no device id is
     * available (cannot generate an uuid)
     * @throws IllegalStateException in case of a simultaneous request
     */
    public void deactivateDeviceAndActivateForUserAndRight(String userId, String right, String uuid) throws DeviceIdUnavailableException, IllegalStateException {
        if (userId == null) {
            throw new IllegalArgumentException("User ID cannot be null");
        }
        if (right == null) {
            throw new IllegalArgumentException("right cannot be null");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("aToDeactivate cannot be null");
        }
        // This guard is separate from deactivateRequestId, so this call and
        // deactivateDeviceForUserAndRight can each have one request pending at the same time.
        if (deactivateActivateRequestId >= 0) {
            throw new IllegalStateException("A deactivate device request is already running");
        }
        if (!ensureRequestManager()) {
            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
            for (HSSServiceListener l : list) {
                l.onDeactivateAndActivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR,
                        0, "HSSRequestManager not available"), null, null);
            }

            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "redline");
        params.put("m", "release-acquire-right");
        params.put("user-i", userId);
        params.put("device-a", uuid);
        // The device to acquire is always this device; getDeviceUuid may throw after the argument
        // checks but before any field is set.
        params.put("device-a-to-acquire", HSSAuthentManager.getInstance().getDeviceUuid());
        params.put("right", right);

        // Like activatedRight, stored so the reply callbacks can report which right was moved.
        this.deactivateActivateRight = right;
        deactivateActivateRequestId = requestManager.addServiceRequest("deactivate-activate-device", "redline/tsr", null, params, null, null);
    }

    /**
     * Pending release-and-acquire request id, -1 when none; deactivateActivateRight is the right
     * sent with it.
     */
    private int deactivateActivateRequestId = -1;
    private String deactivateActivateRight = null;

    /**
     * Routes each completed id to one handler by checking, in order, the catalog, register,
     * activate, deactivate-activate and deactivate ids, then the token and heartbeat maps. Each
     * handler clears its record before notifying, decodes the body, splits it on "\n" and reads
     * the first line as the status. Ids that match none of these records reach no listener.
     */
    final class RequestListener implements HSSRequestListener {
        /**
         * A first line starting with this letter carries an error code, e.g. "E110" parses to 110.
         */
        private static final String E_PARAM_START = "E";
        private static final String OK = "ok";

        /**
         * Each listener call in this method is wrapped in its own try block, so a listener that
         * throws does not stop the remaining listeners from being called.
         */
        @Override
        public final void onHSSRequestComplete(int aId, byte[] aBody, String alternateName) {

            if (HSSServiceManager.this.catalogRequestId == aId) {

                // Clearing the id first lets a new getCatalog be sent from a callback, and also
                // after a parse failure below.
                HSSServiceManager.this.catalogRequestId = -1;
                try {
                    // The body is decoded with the platform default charset; a null body throws
                    // here and is reported by the outer catch as a parsing error.
                    String strRsrcResponse = new String(aBody);
                    String[] vRsrcLines = strRsrcResponse.split("\n");
                    ArrayList<Movie> movies = new ArrayList<Movie>();
                    // A success needs at least a status line and a header line, with the status
                    // equal to "ok" ignoring case; "ok" alone, with no header line, is treated as
                    // an error.
                    if (vRsrcLines.length < 2 || !vRsrcLines[0].equalsIgnoreCase(OK)) {

                        int statusCode = 0;
                        String status = "";
                        if (vRsrcLines.length > 0) {
                            // "E9" gives statusCode 9; a first line without "E", or with a
                            // non-numeric tail such as "Ex", leaves 0.
                            if (vRsrcLines[0].startsWith(E_PARAM_START)) {
                                String errCodeStr = vRsrcLines[0].substring(1);
                                try {
                                    statusCode = Integer.parseInt(errCodeStr, 10);
                                } catch (Exception e) {
                                    statusCode = 0;
                                }
                            }

                            // The whole first line, including the "E", is used as the status text
                            // in the error message.
                            status = vRsrcLines[0];
                        }

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                l.onCatalogReceived(null, new HSSError(HSSError.SERVER_ERROR,
                                        statusCode, "error from server: " + status));
                            } catch (Exception e) {
                            }
                        }

                        return;

                    } else {

                        String parmList[] = vRsrcLines[1].split(";");
                        for (int i = 2; i < vRsrcLines.length; i++) {

                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            // The lookbehind splits only on a ';' not preceded by a backslash, so
                            // "a\;b;c" gives two fields, "a\;b" and "c".
                            String[] strItemLines = vRsrcLines[i].split("(?<!\\\\);");

                            // A row with fewer fields than header names throws
                            // ArrayIndexOutOfBoundsException, which the outer catch reports as a
                            // parsing error for the whole catalog; fields beyond the header count
                            // are ignored.
                            for (int j = 0; j < parmList.length; j++) {
                                hashMap.put(parmList[j], strItemLines[j].replaceAll("\\;", ";"));
                            }
                            movies.add(new Movie(hashMap));
                        }

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                // Every listener receives the same list instance, so a listener
                                // that changes it changes what later listeners see.
                                l.onCatalogReceived(movies, null);
                            } catch (Exception e) {
                            }
                        }

                        return;
                    }

                } catch (Exception e) {

                    // Any failure while decoding or parsing is reported as INTERNAL_ERROR "Parsing
                    // error" with no partial list of movies.
                    List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                    for (HSSServiceListener l : list) {
                        try {
                            l.onCatalogReceived(null, new HSSError(HSSError.INTERNAL_ERROR,
                                    0, "Parsing error"));
                        } catch (Exception ignored) {
                        }
                    }

                    return;

                }
            } else if (HSSServiceManager.this.registerRequestId == aId) {

                // Resetting before notifying lets a listener call registerDeviceForUser again from
                // inside its callback without hitting the pending-request guard.
                HSSServiceManager.this.registerRequestId = -1;
                try {
                    String strResponse = new String(aBody);
                    String[] vLines = strResponse.split("\n");

                    if (vLines.length <= 0) {

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                l.onRegisterDeviceResult(-1, new HSSError(HSSError.SERVER_ERROR,
                                        0, "No response status"));
                            } catch (Exception ignored) {
                            }
                        }

                        return;

                    } else {

                        // A first line not starting with "E" (such as "ok") leaves statusCode 0.
                        // "E110" gives 110, while "E0" becomes -1, keeping it apart from
                        // CODE_SUCCESS.
                        int statusCode = 0;
                        if (vLines.length > 0 && vLines[0].startsWith(E_PARAM_START)) {
                            String errCodeStr = vLines[0].substring(1);
                            try {
                                int err = Integer.parseInt(errCodeStr, 10);
                                statusCode = err == 0 ? -1 : err;
                            } catch (Exception e) {
                                statusCode = 0;
                            }
                        }

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                // Registration replies pass only the status code; no reply lines
                                // after the first reach the listeners.
                                l.onRegisterDeviceResult(statusCode, null);
                            } catch (Exception e) {
                            }
                        }

                        return;
                    }

                } catch (Exception e) {

                    List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                    for (HSSServiceListener l : list) {
                        try {
                            l.onRegisterDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR,
                                    0, "Parsing error"));
                        } catch (Exception ignored) {
                        }
                    }

                    return;

                }
            } else if (HSSServiceManager.this.activateRequestId == aId) {

                // As with registration, the id is cleared before notifying so a listener may start
                // another activation from its callback.
                HSSServiceManager.this.activateRequestId = -1;
                try {
                    String strResponse = new String(aBody);
                    String[] vLines = strResponse.split("\n");
                    if (vLines.length <= 0) {

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                l.onActivateDeviceResult(-1, new HSSError(HSSError.SERVER_ERROR,
                                        0, "No response status"), null, activatedRight);
                            } catch (Exception e) {
                            }
                        }

                        return;

                    } else {

                        // Status parsing is the same as for registration: no "E" gives 0, "E0"
                        // gives -1, "E111" gives 111.
                        int statusCode = 0;
                        if (vLines.length > 0 && vLines[0].startsWith(E_PARAM_START)) {
                            String errCodeStr = vLines[0].substring(1);
                            try {
                                int err = Integer.parseInt(errCodeStr, 10);
                                statusCode = err == 0 ? -1 : err;
                            } catch (Exception e) {
                                statusCode = 0;
                            }
                        }

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                // Every line after the status is passed on, e.g. "ok\nA\nB" gives
                                // status 0 and {"A","B"}; a single-line reply gives null. The
                                // stored right is passed as the last argument.
                                l.onActivateDeviceResult(statusCode, null,
                                        vLines.length > 1 ? withoutFirstElement(vLines) : null, activatedRight);
                            } catch (Exception e) {
                            }
                        }

                        return;
                    }

                } catch (Exception e) {

                    List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                    for (HSSServiceListener l : list) {
                        try {
                            l.onActivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR,
                                    0, "Parsing error"), null, activatedRight);
                        } catch (Exception ignored) {
                        }
                    }

                    return;

                }
            } else if (HSSServiceManager.this.deactivateActivateRequestId == aId) {

                // Same handling as activation, using its own pending id and its own stored right.
                HSSServiceManager.this.deactivateActivateRequestId = -1;
                try {
                    String strResponse = new String(aBody);
                    String[] vLines = strResponse.split("\n");
                    if (vLines.length <= 0) {

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                l.onDeactivateAndActivateDeviceResult(-1, new HSSError(HSSError.SERVER_ERROR,
                                        0, "No response status"), null, deactivateActivateRight);
                            } catch (Exception e) {
                            }
                        }

                        return;

                    } else {

                        int statusCode = 0;
                        if (vLines.length > 0 && vLines[0].startsWith(E_PARAM_START)) {
                            String errCodeStr = vLines[0].substring(1);
                            try {
                                int err = Integer.parseInt(errCodeStr, 10);
                                statusCode = err == 0 ? -1 : err;
                            } catch (Exception e) {
                                statusCode = 0;
                            }
                        }

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                // Lines after the status are passed as an array, or null when the
                                // reply has only a status line.
                                l.onDeactivateAndActivateDeviceResult(statusCode, null,
                                        vLines.length > 1 ? withoutFirstElement(vLines) : null, deactivateActivateRight);
                            } catch (Exception e) {
                            }
                        }

                        return;
                    }

                } catch (Exception e) {

                    List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                    for (HSSServiceListener l : list) {
                        try {
                            l.onDeactivateAndActivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR,
                                    0, "Parsing error"), null, deactivateActivateRight);
                        } catch (Exception ignored) {
                        }
                    }

                    return;

                }
            } else if (HSSServiceManager.this.deactivateRequestId == aId) {

                // Deactivation replies pass only the status code and the stored right; any further
                // lines are not passed on.
                HSSServiceManager.this.deactivateRequestId = -1;
                try {
                    String strResponse = new String(aBody);
                    String[] vLines = strResponse.split("\n");
                    if (vLines.length <= 0) {

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                l.onDeactivateDeviceResult(-1, new HSSError(HSSError.SERVER_ERROR,
                                        0, "No response status"), deactivatedRight);
                            } catch (Exception e) {
                            }
                        }

                        return;

                    } else {

                        int statusCode = 0;
                        if (vLines.length > 0 && vLines[0].startsWith(E_PARAM_START)) {
                            String errCodeStr = vLines[0].substring(1);
                            try {
                                int err = Integer.parseInt(errCodeStr, 10);
                                statusCode = err == 0 ? -1 : err;
                            } catch (Exception e) {
                                statusCode = 0;
                            }
                        }

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                // Same status rules as the other device handlers; listeners
                                // receive no reply lines beyond the status.
                                l.onDeactivateDeviceResult(statusCode, null, deactivatedRight);
                            } catch (Exception e) {
                            }
                        }

                        return;
                    }

                } catch (Exception e) {

                    List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                    for (HSSServiceListener l : list) {
                        try {
                            l.onDeactivateDeviceResult(-1, new HSSError(HSSError.INTERNAL_ERROR,
                                    0, "Parsing error"), deactivatedRight);
                        } catch (Exception ignored) {
                        }
                    }

                    return;

                }
            } else {

                // Each lookup removes its entry, so a token or heartbeat id is answered once; a
                // second completion for the same id finds nothing and reaches no listener.
                String tokenContentId = null;
                synchronized (tokenRequests) {
                    if (tokenRequests.containsKey(aId)) {
                        tokenContentId = tokenRequests.remove(aId);
                    }
                }

                Long heartbitRequestId = null;
                synchronized (heartbeatRequests) {
                    if (heartbeatRequests.containsKey(aId)) {
                        heartbitRequestId = heartbeatRequests.remove(aId);
                    }
                }

                if (tokenContentId != null) {
                    try {
                        String[] vLines = new String(aBody).split("\n");
                        // The first line is trimmed before comparing with "ok", so "ok\r" also
                        // matches; the token is the second line as received, without trimming.
                        if (vLines.length >= 2 && "ok".equalsIgnoreCase(vLines[0].trim())) {

                            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                            for (HSSServiceListener l : list) {
                                try {
                                    l.onHSSTokenReceived(tokenContentId, vLines[1], null);
                                } catch (Exception e) {
                                }
                            }

                            return;
                        } else {
                            //error
                            int statusCode = 0;
                            try {
                                // Unlike the other handlers, the code is read without checking for
                                // "E", and 0 is not mapped to -1: "E9" gives 9, while a lone "ok"
                                // gives "k", fails to parse and leaves 0.
                                statusCode = Integer.parseInt(vLines[0].substring(1));

                            } catch (Exception e) {
                                statusCode = 0;
                            }

                            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                            for (HSSServiceListener l : list) {
                                try {
                                    // Listeners get the content id they asked for, no token, and
                                    // the raw first line in the error message.
                                    l.onHSSTokenReceived(tokenContentId, null, new HSSError(HSSError.SERVER_ERROR,
                                            statusCode, "Wrong response status : " + (vLines != null ? vLines[0] : "no response status")));
                                } catch (Exception e) {
                                }
                            }

                            return;
                        }

                    } catch (Exception e) {

                        // A decoding or parsing failure still reports the content id, so callers
                        // can tell which token request failed.
                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                l.onHSSTokenReceived(tokenContentId, null, new HSSError(HSSError.INTERNAL_ERROR,
                                        0, "Parsing error"));
                            } catch (Exception ignored) {
                            }
                        }

                        return;

                    }
                } else if (heartbitRequestId != null) {
                    // Heartbeat replies use the same status rules as the device handlers: no "E"
                    // gives 0 and "E0" gives -1.
                    try {
                        String strResponse = new String(aBody);
                        String[] vLines = strResponse.split("\n");
                        if (vLines.length <= 0) {

                            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                            for (HSSServiceListener l : list) {
                                try {
                                    l.onHeartBitComplete(heartbitRequestId, -1, new HSSError(HSSError.SERVER_ERROR,
                                            0, "No response status"), null);
                                } catch (Exception ignored) {
                                }
                            }
                        } else {

                            int statusCode = 0;
                            if (vLines.length > 0 && vLines[0].startsWith(E_PARAM_START)) {
                                String errCodeStr = vLines[0].substring(1);
                                try {
                                    int err = Integer.parseInt(errCodeStr, 10);
                                    statusCode = err == 0 ? -1 : err;
                                } catch (Exception e) {
                                    statusCode = 0;
                                }
                            }

                            List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                            for (HSSServiceListener l : list) {
                                try {
                                    // The local heartbeat id from doHeartBeat comes first; the
                                    // second reply line, if present, is passed as the last
                                    // argument and later lines are dropped.
                                    l.onHeartBitComplete(heartbitRequestId, statusCode, null,
                                            vLines.length > 1 ? vLines[1] : null);
                                } catch (Exception e) {
                                }
                            }

                            return;
                        }
                    } catch (Exception e) {

                        List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                        for (HSSServiceListener l : list) {
                            try {
                                // On a parse failure the status passed is -1 together with an
                                // INTERNAL_ERROR and no extra data.
                                l.onHeartBitComplete(heartbitRequestId, -1, new HSSError(HSSError.INTERNAL_ERROR,
                                        0, "Parsing error"), null);
                            } catch (Exception ignored) {
                            }
                        }

                        return;
                    }
                }
            }
        }

        /**
         * Failures for a request id arrive here with an HSSError that is passed to listeners
         * unchanged. The token and heartbeat maps are checked and cleared first, then the
         * single-pending ids; an id matching none of them is ignored.
         */
        @Override
        public final void onHSSRequestError(int aId, HSSError aErr) {

            String tokenContentId = null;
            synchronized (tokenRequests) {
                if (tokenRequests.containsKey(aId)) {
                    tokenContentId = tokenRequests.remove(aId);
                }
            }

            Long heartbitRequestId = null;
            synchronized (heartbeatRequests) {
                if (heartbeatRequests.containsKey(aId)) {
                    heartbitRequestId = heartbeatRequests.remove(aId);
                }
            }

            if (tokenContentId != null) {
                List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                for (HSSServiceListener l : list) {
                    // Listeners get the content id recorded for this request, a null token and the
                    // request manager's error.
                    l.onHSSTokenReceived(tokenContentId, null, aErr);
                }

                return;
            } else if (heartbitRequestId != null) {
                List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                for (HSSServiceListener l : list) {
                    // Status -1 and null extra data accompany the error, with the local heartbeat
                    // id from doHeartBeat first.
                    l.onHeartBitComplete(heartbitRequestId, -1, aErr, null);
                }

                return;
            } else if (aId == HSSServiceManager.this.catalogRequestId) {
                // Clearing the pending id lets getCatalog send again after a failure, including
                // from inside a listener callback.
                HSSServiceManager.this.catalogRequestId = -1;
                List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                for (HSSServiceListener l : list) {
                    l.onCatalogReceived(null, aErr);
                }
            } else if (aId == HSSServiceManager.this.registerRequestId) {
                // Each single-pending id is reset before notifying, so a listener can retry the
                // same operation from its callback without the IllegalStateException guard firing.
                HSSServiceManager.this.registerRequestId = -1;
                List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                for (HSSServiceListener l : list) {
                    l.onRegisterDeviceResult(-1, aErr);
                }
            } else if (aId == HSSServiceManager.this.activateRequestId) {
                HSSServiceManager.this.activateRequestId = -1;
                List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                for (HSSServiceListener l : list) {
                    // Listeners also get the right that was requested, read from activatedRight,
                    // with no reply lines.
                    l.onActivateDeviceResult(-1, aErr, null, activatedRight);
                }
            } else if (aId == HSSServiceManager.this.deactivateRequestId) {
                HSSServiceManager.this.deactivateRequestId = -1;
                List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                for (HSSServiceListener l : list) {
                    l.onDeactivateDeviceResult(-1, aErr, deactivatedRight);
                }
            } else if (aId == HSSServiceManager.this.deactivateActivateRequestId) {
                HSSServiceManager.this.deactivateActivateRequestId = -1;
                List<HSSServiceListener> list = new ArrayList<HSSServiceListener>(listeners.values());
                for (HSSServiceListener l : list) {
                    // The stored deactivateActivateRight is reported with the error, and null
                    // stands in for the reply lines.
                    l.onDeactivateAndActivateDeviceResult(-1, aErr, null, deactivateActivateRight);
                }
            }
        }
    }

    /**
     * Returns a new array with the first element dropped, e.g. {"ok","A","B"} gives {"A","B"}; the
     * callers pass only arrays of length 2 or more, and an empty array would throw
     * NegativeArraySizeException.
     */
    private static String[] withoutFirstElement(String[] input) {
        String[] ret = new String[input.length - 1];
        for (int i = 1; i < input.length; i++) {
            ret[i - 1] = input[i];
        }
        return ret;
    }
}
