// Stand-in for a Sony TV (2014 on): the ScalarWebAPI SSDP target, the Scalar Web API JSON-RPC services
// appControl and system, IRCC key presses, and Wake-on-LAN on UDP port 9 of its address.
package tv.belsario.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SonyStandIn extends StandInTv {

    public static final String ST = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    private static final String WEB_APP_URI = "localapp://webappruntime?url=";

    public final String usn;
    /** The uris of the TV's application list. */
    public final List<String> apps = new CopyOnWriteArrayList<>();
    /** The url of the web app shown, null when none runs. */
    public volatile String webApp;
    /** The JSON-RPC methods received, in order, and the data of each setActiveApp. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<String> launchData = new CopyOnWriteArrayList<>();
    /** The IRCC codes received. */
    public final List<String> keys = new CopyOnWriteArrayList<>();
    /** The next this many setActiveApp calls are refused with an error. */
    public final AtomicInteger refuse = new AtomicInteger();
    /** Magic packets for this TV's MAC received; while wakes is true one turns the TV on. */
    public final AtomicInteger wakePackets = new AtomicInteger();
    public volatile boolean wakes = true;

    /** A TV at host:80 (its control URL is http://host/sony), off until on() or a magic packet. */
    public SonyStandIn(String host, String friendlyName) {
        super(host, 80);
        usn = "uuid:sony-" + host + "::" + ST;
        serving = false;
        with("friendlyName", friendlyName).with("manufacturer", "Sony Corporation").with("modelName", "KDL-50W800B")
                .with("modelNumber", "KDL-50W800B").with("UDN", "uuid:sony-" + host);
        http.handle("/sony/", this::rpc);
    }

    /** Lists the web app at this url among the TV's applications. */
    public SonyStandIn install(String url) throws IOException {
        apps.add(WEB_APP_URI + URLEncoder.encode(url, "UTF-8"));
        return this;
    }

    /** Turns the TV on: it serves its description and answers SSDP searches. */
    public synchronized SonyStandIn on() {
        if (!serving) {
            serving = true;
            advertise(ST, usn);
        }
        return this;
    }

    public synchronized void off() {
        serving = false;
        SsdpResponder.get().withdraw(descriptionUrl());
    }

    /** Listens for the Wake-on-LAN magic packet (6 x 0xFF, then the MAC 16 times) on host:9. */
    public SonyStandIn wakeOnLan(String mac) throws IOException {
        final byte[] magic = new byte[102];
        Arrays.fill(magic, 0, 6, (byte) 0xff);
        String[] hex = mac.split(":");
        for (int i = 6; i < magic.length; i++) {
            magic[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
        }
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, 9));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                // Wake-on-LAN NICs accept the magic pattern anywhere in a packet; this stub counts
                // only a datagram that is exactly those 102 bytes.
                if (Arrays.equals(magic, Arrays.copyOf(buffer, packet.getLength()))) {
                    wakePackets.incrementAndGet();
                    if (wakes) {
                        on();
                    }
                }
            }
        }, "sony-wol-" + host);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void rpc(HttpExchange exchange) throws IOException {
        String body = StandInHttp.body(exchange);
        if (exchange.getRequestURI().getPath().equals("/sony/IRCC")) {
            int start = body.indexOf("<IRCCCode>");
            keys.add(body.substring(start + 10, body.indexOf("</IRCCCode>")));
            StandInHttp.reply(exchange, 200, "");
            return;
        }
        try {
            JSONObject request = new JSONObject(body);
            String method = request.getString("method");
            calls.add(method);
            Object result = answer(method, request.getJSONArray("params"));
            JSONObject reply = new JSONObject().put("id", request.get("id"));
            if (result instanceof JSONArray) {
                reply.put("result", result);
            } else {
                reply.put("error", new JSONArray().put(result).put("Illegal State"));
            }
            StandInHttp.reply(exchange, 200, reply.toString());
        } catch (JSONException e) {
            StandInHttp.reply(exchange, 400, String.valueOf(e));
        }
    }

    /** The result array of a method, or the error code when the TV refuses. */
    private Object answer(String method, JSONArray params) throws JSONException, IOException {
        switch (method) {
            case "getWebAppStatus":
                return new JSONArray().put(new JSONObject().put("active", null != webApp).put("url", null == webApp ? "" : webApp));
            case "getApplicationList":
                JSONArray list = new JSONArray();
                for (String uri : apps) {
                    list.put(new JSONObject().put("title", "App").put("uri", uri));
                }
                return new JSONArray().put(list);
            case "setActiveApp":
                String uri = params.getJSONObject(0).getString("uri");
                if (refuse.getAndUpdate(n -> Math.max(0, n - 1)) > 0 || !apps.contains(uri)) {
                    return 7;
                }
                launchData.add(params.getJSONObject(0).optString("data"));
                webApp = URLDecoder.decode(uri.substring(WEB_APP_URI.length()), "UTF-8");
                return new JSONArray();
            case "terminateApps":
                webApp = null;
                return new JSONArray();
            case "getRemoteControllerInfo":
                return new JSONArray().put(new JSONObject().put("bundled", true)).put(new JSONArray()
                        .put(new JSONObject().put("name", "Confirm").put("value", "AAAAAQAAAAEAAABlAw=="))
                        .put(new JSONObject().put("name", "Home").put("value", "AAAAAQAAAAEAAABgAw==")));
            default:
                return 12;
        }
    }
}
