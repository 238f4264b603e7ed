// Stand-in for an LG webOS TV: the SSDP webOS second-screen target, its description, and the SSAP WebSocket API on port 3000 (register with a client key, system info, app list, launch and close).
package tv.belsario.standin;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInWebOsTv extends WebSocketServer {

    public static final String WEBOS_ST = "urn:lge-com:service:webos-second-screen:1";
    public static final String STORE_APP_ID = "com.webos.app.store";

    public final StandInTv tv;
    /** The OS version the TV reports. */
    public volatile String osVersion = "4.1.0";
    /** App id to state: "running" or "stopped"; an app that is absent is not installed. */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** The launch and close requests received. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** The client keys the TV gave out: a register with one of them needs no prompt. */
    public final Set<String> keys = ConcurrentHashMap.newKeySet();
    /** False: the user refuses the pairing prompt. */
    public volatile boolean acceptPairing = true;
    private final Set<WebSocket> registered = ConcurrentHashMap.newKeySet();
    private final CountDownLatch started = new CountDownLatch(1);

    public StandInWebOsTv(String host, String friendlyName) {
        super(new InetSocketAddress(host, 3000));
        setReuseAddr(true);
        start();
        try {
            started.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        tv = new StandInTv(host, 0).with("friendlyName", friendlyName).with("manufacturer", "LG Electronics")
                .with("modelName", "webOS TV").with("modelNumber", "WO-1").with("UDN", "uuid:webos-" + host);
        advertise();
    }

    /** Answers SSDP searches again after SsdpResponder.withdraw. */
    public void advertise() {
        tv.advertise(WEBOS_ST, "uuid:webos-" + tv.host + "::" + WEBOS_ST);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String id = message.optString("id");
            JSONObject payload = message.optJSONObject("payload");
            payload = (null == payload) ? new JSONObject() : payload;
            if ("register".equals(message.optString("type"))) {
                String key = payload.optString("client-key");
                if (!keys.contains(key)) {
                    if (!acceptPairing) {
                        conn.send(new JSONObject().put("type", "error").put("id", id).put("error", "403 pairing refused").toString());
                        return;
                    }
                    // Once acceptPairing allows it, this sends the PROMPT response and then
                    // registered at once, without pausing between them, where a real webOS TV
                    // waits for the user to accept on screen before sending registered.
                    conn.send(new JSONObject().put("type", "response").put("id", id)
                            .put("payload", new JSONObject().put("pairingType", "PROMPT").put("returnValue", true)).toString());
                    key = "key-" + conn.getLocalSocketAddress().getHostString() + "-" + keys.size();
                    keys.add(key);
                }
                registered.add(conn);
                conn.send(new JSONObject().put("type", "registered").put("id", id)
                        .put("payload", new JSONObject().put("client-key", key)).toString());
                return;
            }
            JSONObject answer = registered.contains(conn) ? answer(message.optString("uri"), payload, message) : null;
            conn.send((null == answer)
                    ? new JSONObject().put("type", "error").put("id", id).put("error", "404 unknown or not allowed").toString()
                    : new JSONObject().put("type", "response").put("id", id).put("payload", answer.put("returnValue", true)).toString());
        } catch (JSONException e) {
            conn.send("{\"type\":\"error\",\"error\":\"400 bad message\"}");
        }
    }

    private JSONObject answer(String uri, JSONObject payload, JSONObject message) throws JSONException {
        String app = payload.optString("id");
        switch (uri) {
            case "ssap://system/getSystemInfo":
                return new JSONObject().put("deviceOSVersion", osVersion);
            case "ssap://com.webos.applicationManager/listApps":
                JSONArray list = new JSONArray();
                for (String installed : apps.keySet()) {
                    list.put(new JSONObject().put("id", installed));
                }
                return new JSONObject().put("apps", list);
            case "ssap://com.webos.applicationManager/getForegroundAppInfo":
                String foreground = "";
                for (Map.Entry<String, String> entry : apps.entrySet()) {
                    foreground = "running".equals(entry.getValue()) ? entry.getKey() : foreground;
                }
                return new JSONObject().put("appId", foreground);
            case "ssap://system.launcher/launch":
            case "ssap://webapp/launchWebApp":
                JSONObject params = payload.optJSONObject("params");
                if (STORE_APP_ID.equals(app) && null != params) {
                    apps.putIfAbsent(params.optString("query"), "stopped");
                } else if (apps.containsKey(app)) {
                    apps.replaceAll((id, state) -> "stopped");
                    apps.put(app, "running");
                } else {
                    return null;
                }
                requests.add(message);
                return new JSONObject().put("id", app);
            case "ssap://system.launcher/close":
                requests.add(message);
                return (null == apps.replace(app, "stopped")) ? null : new JSONObject();
            default:
                return null;
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        registered.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
