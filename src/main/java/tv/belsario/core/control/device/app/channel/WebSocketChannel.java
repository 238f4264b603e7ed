package tv.belsario.core.control.device.app.channel;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import tv.belsario.core.control.device.msf.commands.ChannelCommand;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Logger;

/**
 * The Samsung MSF channel of one TV over a WebSocket. It connects on the first send; commands wait
 * for the connection, then for the reply with their id. A closed connection fails the commands
 * still waiting, and the next send connects again.
 */
public class WebSocketChannel {

    private static final String LOG_TAG = WebSocketChannel.class.getSimpleName();
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final URI uri;
    private final Map<String, ChannelCommand> pending = new ConcurrentHashMap<>();
    private WebSocketClient client;

    public WebSocketChannel(URI uri) {
        this.uri = uri;
    }

    /**
     * The command goes into pending before anything is sent, so a reply that arrives at once still
     * finds it, and a connect in progress picks it up in onOpen.
     */
    public synchronized void send(ChannelCommand command) {
        pending.put(command.id, command);
        // A client that is still connecting is neither open nor closed. The command then only
        // waits in pending until onOpen sends it.
        if (null != client && client.isOpen()) {
            client.send(command.toMessage());
        } else if (null == client || client.isClosed()) {
            client = new Client();
            // A daemon thread, so the socket thread does not keep the process alive.
            client.setDaemon(true);
            client.connect();
        }
    }

    private synchronized void onOpen(WebSocketClient opened) {
        // While connecting no command was sent, so every waiting one goes out now.
        for (ChannelCommand command : pending.values()) {
            opened.send(command.toMessage());
        }
    }

    /**
     * Not synchronized. The atomic remove on the concurrent map makes sure a reply and a close
     * never both answer one command. A message with an unknown or missing id is dropped.
     */
    private void onReply(String message) {
        try {
            JSONObject reply = new JSONObject(message);
            ChannelCommand command = pending.remove(reply.optString("id"));
            if (null != command) {
                command.onReply(reply);
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Unreadable channel message: " + message);
        }
    }

    private synchronized void onClose(WebSocketClient closed, String reason) {
        // A client replaced after it closed leaves the commands of its successor alone.
        if (closed != client) {
            return;
        }
        // A reply may remove a command during this loop, so a null from remove is skipped rather
        // than failed twice.
        for (String id : pending.keySet()) {
            ChannelCommand command = pending.remove(id);
            if (null != command) {
                command.fail(BelsarioError.newError("COMMAND_FAILED", "MSF channel closed: " + reason));
            }
        }
    }

    private class Client extends WebSocketClient {
        Client() {
            // The headers are null and the connect timeout is 5000 ms.
            super(WebSocketChannel.this.uri, new Draft_6455(), null, CONNECT_TIMEOUT_MS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            Logger.v(LOG_TAG, "Connected to " + uri);
            WebSocketChannel.this.onOpen(this);
        }

        @Override
        public void onMessage(String message) {
            onReply(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Logger.v(LOG_TAG, "Closed " + uri + ": " + code + " " + reason);
            WebSocketChannel.this.onClose(this, reason);
        }

        @Override
        public void onError(Exception ex) {
            Logger.w(LOG_TAG, "Channel error on " + uri + ": " + ex);
        }
    }
}
