/*
 * Drives one app on an LG webOS TV over one SSAP WebSocket that all methods share. Each public
 * call hands a Step to background, which runs it off the caller's thread and reports through the
 * callback. The step calls request, which first gets a registered socket from connect and then
 * waits in exchange for the answer. connect holds this object's lock while it opens and registers,
 * so concurrent first calls wait and then reuse that socket. Answers reach the waiting exchange
 * through the answers map of per-id queues, which onMessage fills and onClose wakes with an empty
 * message.
 */
package tv.belsario.core.device.protocol.webos;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.app.cache.LocalStorage;
import tv.belsario.core.control.device.app.api.AppCommandHandler;
import tv.belsario.core.control.device.app.api.AppControlApi;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * LG webOS app control over SSAP: JSON messages {type, id, uri, payload} on a WebSocket to port
 * 3000 of the TV. The first use opens the socket and registers; the TV answers "registered" with a
 * client key, kept per address (LocalStorage.putWebosPin) and sent again on the next register so
 * the TV does not ask the user again. Each request is answered by a "response" (or an "error")
 * carrying its id.
 */
public class WebOsAppController implements AppControlApi {

    private static final String TAG = WebOsAppController.class.getSimpleName();
    private static final int PORT = 3000;
    private static final long CONNECT_TIMEOUT_MS = 5000;
    /**
     * Applies to each request on an already registered socket; connecting and registering have
     * their own limits.
     */
    private static final long REQUEST_TIMEOUT_MS = 10000;
    /** The user may have to accept the pairing prompt on the TV. */
    private static final long REGISTER_TIMEOUT_MS = 60000;
    private static final String NO_KEY = "NONE";
    private static final String STORE_APP_ID = "com.webos.app.store";

    private final String appId;
    private final SsdpDevice endpoint;
    /**
     * Register and request ids share this counter, so ids such as "register_1" and "request_2"
     * never repeat within one controller.
     */
    private final AtomicInteger lastId = new AtomicInteger();
    /**
     * The keys are the ids of live exchanges: exchange adds its queue before sending and removes
     * it in finally, so answers that arrive later find no queue and are dropped.
     */
    private final Map<String, BlockingQueue<JSONObject>> answers = new ConcurrentHashMap<>();
    /**
     * Set only after a successful register, and cleared by close or by a reconnect attempt;
     * guarded by this object's lock.
     */
    private WebSocketClient socket;

    /** One step run on a background thread. */
    private interface Step<T> {
        T run() throws BelsarioError;
    }

    public WebOsAppController(String appStoreId, SsdpDevice device) {
        this.appId = appStoreId;
        this.endpoint = device;
    }

    /** Connects and registers; true once the TV answers. */
    public void wakeUp(ICommandCallback<Boolean> callback, boolean unused) {
        background(() -> {
            connect();
            return Boolean.TRUE;
        }, callback);
    }

    /** True when the TV accepts this client's registration, false when it refuses it. */
    public void checkPairing(ICommandCallback<Boolean> callback) {
        background(() -> {
            try {
                connect();
                return Boolean.TRUE;
            } catch (BelsarioError e) {
                // Only a register the TV answers with an error or with returnValue false gives
                // NOT_PAIRED and so false; a timeout, a failed connect or a closed socket still
                // fails.
                if ("NOT_PAIRED".equals(e.getCode())) {
                    return Boolean.FALSE;
                }
                throw e;
            }
        }, callback);
    }

    /** Answers the whole response; its payload carries deviceOSVersion. */
    public void getVersion(ICommandCallback<JSONObject> callback) {
        // The whole answer message is passed on, not just its payload.
        background(() -> request("ssap://system/getSystemInfo", new JSONObject()), callback);
    }

    public void isInstalled(ICommandCallback<Boolean> callback) {
        background(() -> installed(), callback);
    }

    public void isRunning(ICommandCallback<Boolean> callback) {
        background(() -> {
            // Running means being the foreground app; a missing payload or any other foreground
            // appId gives false.
            JSONObject payload = request("ssap://com.webos.applicationManager/getForegroundAppInfo", new JSONObject())
                    .optJSONObject("payload");
            return null != payload && appId.equals(payload.optString("appId"));
        }, callback);
    }

    /** Launches the app the launch scheme names. */
    public void launch(String launchScheme, ICommandCallback<Boolean> callback) {
        // The scheme is sent as the id to launch, with no params.
        launchRequest("ssap://system.launcher/launch", launchScheme, null, callback);
    }

    public void launchApp(HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        launchRequest("ssap://system.launcher/launch", appId, params, callback);
    }

    public void launchWebApp(HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        launchRequest("ssap://webapp/launchWebApp", appId, params, callback);
    }

    /** Opens the store app at this app's page. */
    public void openAppStore(ICommandCallback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("query", appId);
        // Sends {"id":"com.webos.app.store","params":{"query":appId}} to the launcher.
        launchRequest("ssap://system.launcher/launch", STORE_APP_ID, params, callback);
    }

    /** Closes the connection to the TV. */
    public void close(ICommandCallback<Boolean> callback) {
        WebSocketClient open;
        // The socket is swapped out under the lock and closed outside it; a connect in progress
        // holds the lock, so this waits for it to finish. Closing wakes any waiting exchange
        // through onClose, and success is reported even when nothing was open.
        synchronized (this) {
            open = socket;
            socket = null;
        }
        if (null != open) {
            open.close();
        }
        callback.onSuccess(Boolean.TRUE);
    }

    /** Closes the app on the TV. */
    public void stop(ICommandCallback<Boolean> callback) {
        launchRequest("ssap://system.launcher/close", appId, null, callback);
    }

    /** Asks once a second whether the app is installed, until it is or 180 tries pass. */
    public void pollUntilInstalled(ICommandCallback<Boolean> callback) {
        // Hands the loop to AppCommandHandler, with this controller as its AppControlApi.
        new AppCommandHandler(this).launchApp(callback);
    }

    @Override
    public void checkAppInstalled(ICommandCallback<Boolean> callback) {
        // The same single listApps check as isInstalled.
        isInstalled(callback);
    }

    @Override
    public String getAppId() {
        return appId;
    }

    private boolean installed() throws BelsarioError {
        // A missing payload or apps array reads as not installed rather than as a failure.
        JSONObject payload = request("ssap://com.webos.applicationManager/listApps", new JSONObject()).optJSONObject("payload");
        JSONArray apps = (null == payload) ? null : payload.optJSONArray("apps");
        for (int i = 0; null != apps && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (null != app && appId.equals(app.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    private void launchRequest(final String uri, final String id, final HashMap<String, String> params,
                               ICommandCallback<Boolean> callback) {
        background(() -> {
            // The payload is {"id": id}, plus "params" only when params is non-null; e.g.
            // launchApp with {"contentId":"42"} sends {"id":appId,"params":{"contentId":"42"}}.
            JSONObject payload = new JSONObject();
            try {
                payload.put("id", id);
                if (null != params) {
                    payload.put("params", new JSONObject(params));
                }
            } catch (JSONException e) {
                throw BelsarioError.newError("GENERIC_ERROR", e.getMessage());
            }
            // The response is not read here; exchange has already failed the step on an error or
            // on returnValue false.
            request(uri, payload);
            return Boolean.TRUE;
        }, callback);
    }

    private static <T> void background(final Step<T> step, final ICommandCallback<T> callback) {
        // The step runs on AsyncManager's background thread because exchange blocks until an
        // answer arrives or the timeout passes.
        AsyncManager.runInBackground(() -> {
            T result;
            try {
                result = step.run();
            } catch (BelsarioError e) {
                Logger.w(TAG, e.getMessage());
                callback.onFailure(e);
                return;
            }
            // onSuccess is called outside the try, so an exception thrown from it is never
            // reported as a failure.
            callback.onSuccess(result);
        });
    }

    private JSONObject request(String uri, JSONObject payload) throws BelsarioError {
        // Each request goes through connect first, so a dropped socket is reopened and registered
        // again before the message is sent.
        return exchange(connect(), "request", uri, payload, REQUEST_TIMEOUT_MS);
    }

    /** The open, registered socket; opens and registers one when there is none. */
    private synchronized WebSocketClient connect() throws BelsarioError {
        // The socket is reused only while it is open; a closed one is dropped before a new one is
        // built.
        if (null != socket && socket.isOpen()) {
            return socket;
        }
        socket = null;
        WebSocketClient client = new WebSocketClient(URI.create("ws://" + endpoint.ipAddress + ":" + PORT)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject json = new JSONObject(message);
                    // Each message is routed by its id to the waiting exchange; a message with no
                    // id, or whose exchange has ended, is dropped.
                    BlockingQueue<JSONObject> answer = answers.get(json.optString("id"));
                    if (null != answer) {
                        answer.offer(json);
                    }
                } catch (JSONException e) {
                    Logger.w(TAG, "Bad SSAP message: " + message);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Wakes every waiting exchange with an empty message, which exchange reads as a
                // closed socket, so it fails at once instead of running to its timeout.
                for (BlockingQueue<JSONObject> answer : answers.values()) {
                    answer.offer(new JSONObject());
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w(TAG, "SSAP socket error: " + e);
            }
        };
        try {
            // Blocks up to 5 s; false means the handshake did not complete in that time.
            if (!client.connectBlocking(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw BelsarioError.newError("COMMAND_FAILED", "Cannot connect to LG webOS TV at " + endpoint.ipAddress);
            }
        } catch (InterruptedException e) {
            throw BelsarioError.newError("COMMAND_FAILED", "Interrupted connecting to the LG webOS TV");
        }
        // The stored key is sent as client-key unless it is "NONE"; without it the TV may show the
        // pairing prompt, which REGISTER_TIMEOUT_MS allows for.
        String key = LocalStorage.getWebosPin(endpoint.ipAddress);
        try {
            JSONObject payload = new JSONObject().put("pairingType", "PROMPT");
            if (!NO_KEY.equals(key)) {
                payload.put("client-key", key);
            }
            JSONObject registered = exchange(client, "register", null, payload, REGISTER_TIMEOUT_MS).optJSONObject("payload");
            String newKey = (null == registered) ? "" : registered.optString("client-key");
            // The key is stored only when it is non-empty and differs from the one sent, e.g.
            // after a first pairing; an unchanged key is not written again.
            if (!newKey.isEmpty() && !newKey.equals(key)) {
                LocalStorage.putWebosPin(endpoint.ipAddress, newKey);
            }
        } catch (BelsarioError | JSONException e) {
            // A client that failed to register is closed and never kept in socket, so the next
            // call starts over.
            client.close();
            throw (e instanceof BelsarioError) ? (BelsarioError) e : BelsarioError.newError("GENERIC_ERROR", e.getMessage());
        }
        socket = client;
        return client;
    }

    /** Sends one message and waits for the answer with its id: "registered" to a register, else "response". */
    private JSONObject exchange(WebSocketClient client, String type, String uri, JSONObject payload, long timeoutMs)
            throws BelsarioError {
        // If the counter stands at 2, a request gets the id "request_3".
        String id = type + "_" + lastId.incrementAndGet();
        // Capacity 8: offers from onMessage or onClose beyond that are dropped rather than
        // blocking the socket's thread.
        BlockingQueue<JSONObject> answer = new ArrayBlockingQueue<>(8);
        answers.put(id, answer);
        try {
            // putOpt leaves uri out when it is null, as for register.
            client.send(new JSONObject().put("type", type).put("id", id).putOpt("uri", uri).put("payload", payload).toString());
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                // The wait shrinks on each pass, so skipped messages don't extend it; once the
                // deadline passes, poll returns at once and an empty queue means a timeout.
                JSONObject message = answer.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (null == message) {
                    throw BelsarioError.newError("EXCEEDED_TIMEOUT", "No answer from the LG webOS TV to " + id);
                }
                String answerType = message.optString("type");
                JSONObject answerPayload = message.optJSONObject("payload");
                // A payload with returnValue false counts as an error even in a response; a
                // payload without returnValue counts as true.
                if ("error".equals(answerType) || answerType.isEmpty()
                        || (null != answerPayload && !answerPayload.optBoolean("returnValue", true))) {
                    // A refused register means not paired; an empty message means the socket closed.
                    String code = ("register".equals(type) && !answerType.isEmpty()) ? "NOT_PAIRED" : "COMMAND_FAILED";
                    throw BelsarioError.newError(code, "LG webOS TV answered " + id + ": " + message.optString("error", "closed"));
                }
                // Any other type, such as a "response" while waiting for "registered", is skipped
                // and the loop waits again.
                if (answerType.equals("register".equals(type) ? "registered" : "response")) {
                    return message;
                }
            }
        } catch (JSONException | InterruptedException | RuntimeException e) {
            // JSON, interruption and runtime failures become COMMAND_FAILED, with the message id
            // in the text.
            throw BelsarioError.newError("COMMAND_FAILED", "SSAP " + id + " failed: " + e);
        } finally {
            answers.remove(id);
        }
    }
}
