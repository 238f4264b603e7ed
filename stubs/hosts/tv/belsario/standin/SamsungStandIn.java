// Stand-in for a Samsung TV: MSF REST and the MSF channel (WebSocket) on one port, and DIAL as an older Smart TV.
package tv.belsario.standin;

import com.sun.net.httpserver.HttpExchange;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SamsungStandIn {

    private static final String CHANNEL_PATH = "/api/v2/channels/tv.belsario.control";

    public final String host;
    private final String id;
    /** Serves the MSF REST paths and, once dial() is called, the UPnP description and DIAL. */
    public final StandInTv tv;
    /** Installed app id to whether it runs; an app not in the map is not installed. */
    public final Map<String, Boolean> apps = new ConcurrentHashMap<>();
    public volatile boolean webAppRunning;
    /** While true the app state answers 500. */
    public volatile boolean failing;
    /** The channel messages received. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final JSONObject info;
    private final Channel channel;
    private final ServerSocket front;

    public SamsungStandIn(String host, String name, String modelName, String model) {
        this.host = host;
        this.id = "uuid:samsung-" + host;
        this.tv = new StandInTv(host, 0);
        tv.http.handle("/api/v2/", this::rest);
        try {
            ServerSocketChannel socket = ServerSocketChannel.open();
            socket.bind(new InetSocketAddress(host, 0));
            channel = new Channel(socket);
            channel.setDaemon(true);
            channel.start();
            front = new ServerSocket(0, 50, InetAddress.getByName(host));
            info = new JSONObject().put("id", id).put("name", name).put("version", "2.0.25").put("type", "Samsung SmartTV")
                    .put("uri", serviceUrl()).put("device", new JSONObject().put("name", name).put("modelName", modelName)
                            .put("model", model).put("duid", id).put("ip", host).put("type", "Samsung SmartTV"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread(this::accept, "samsung-" + host);
        thread.setDaemon(true);
        thread.start();
    }

    /** The port an mDNS resolve of this TV's "_samsungmsf._tcp." service gives. */
    public int port() {
        return front.getLocalPort();
    }

    private String serviceUrl() {
        return "http://" + host + ":" + port() + "/api/v2/";
    }

    /** Also answers over DIAL, as an older Samsung Smart TV does. */
    public SamsungStandIn dial(String friendlyName) {
        tv.with("friendlyName", friendlyName).with("manufacturer", "Samsung Electronics").with("modelName", info.optJSONObject("device").optString("modelName"))
                .with("UDN", id).advertise("urn:dial-multiscreen-org:service:dial:1", id + "::urn:dial-multiscreen-org:service:dial:1");
        return this;
    }

    private void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/api/v2/".equals(path)) {
            StandInHttp.reply(exchange, 200, info.toString());
        } else if (path.startsWith("/api/v2/applications/")) {
            String app = path.substring("/api/v2/applications/".length()).replace("/", "");
            // Only PUT is told apart here: POST and DELETE, which on a real MSF TV launch and
            // close an app, fall to the state answer below. Starting an app therefore goes only
            // through the channel.
            if ("PUT".equals(exchange.getRequestMethod())) {
                apps.putIfAbsent(app, false); // the store opens and the user installs the app
                StandInHttp.reply(exchange, 200, "{\"ok\": true}");
            } else if (failing) {
                StandInHttp.reply(exchange, 500, "");
            } else {
                Boolean running = apps.get(app);
                StandInHttp.reply(exchange, null == running ? 404 : 200, null == running ? "{}" : state(running).toString());
            }
        } else if ("/api/v2/webapplication/".equals(path)) {
            StandInHttp.reply(exchange, 200, state(webAppRunning).toString());
        } else {
            StandInHttp.reply(exchange, 404, "");
        }
    }

    private static JSONObject state(boolean running) {
        try {
            return new JSONObject().put("running", running).put("visible", running);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MSF channel: starts apps and web apps and answers each message with its id. */
    private class Channel extends WebSocketServer {
        Channel(ServerSocketChannel socket) {
            super(socket);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // A real MSF TV opens a channel for any channel id under /api/v2/channels/. This stub
            // closes every connection whose path is not this one control channel.
            if (!CHANNEL_PATH.equals(handshake.getResourceDescriptor())) {
                conn.close();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JSONObject request = new JSONObject(message);
                messages.add(request);
                String app = request.getJSONObject("params").getString("id");
                JSONObject reply = new JSONObject().put("id", request.get("id"));
                if ("ms.webapplication.start".equals(request.getString("method"))) {
                    webAppRunning = true;
                    reply.put("result", true);
                } else if (apps.containsKey(app)) {
                    apps.put(app, true);
                    reply.put("result", true);
                } else {
                    reply.put("error", new JSONObject().put("code", 404).put("message", "Not Found"));
                }
                conn.send(reply.toString());
            } catch (Exception e) {
                conn.close();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    // The TV serves REST and the channel on one port: each connection goes, by its request head,
    // to the channel (a WebSocket upgrade) or to the HTTP server.
    private void accept() {
        while (true) {
            try {
                Socket client = front.accept();
                Thread thread = new Thread(() -> splice(client), "samsung-conn-" + host);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void splice(Socket client) {
        try (Socket in = client) {
            InputStream from = in.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = from.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            boolean upgrade = head.toString().toLowerCase().contains("upgrade: websocket");
            try (Socket out = new Socket(host, upgrade ? channel.getPort() : tv.http.port())) {
                out.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                Thread back = new Thread(() -> pipe(out, in));
                back.setDaemon(true);
                back.start();
                pipe(in, out);
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }
}
