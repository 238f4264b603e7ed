package tv.belsario.core.device.protocol.udap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tv.belsario.app.cache.LocalStorage;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * LG Netcast app control over UDAP 2.0: XML envelopes over HTTP on port 8080 of the TV. Every
 * operation first pairs with the PIN the app stored for the TV's address
 * (LocalStorage.putNetcastPin), then sends its request; without a stored PIN it fails at once.
 */
public class UdapAppController {

    private static final String TAG = UdapAppController.class.getSimpleName();
    private static final int PORT = 8080;
    private static final int TIMEOUT_MS = 10000;
    private static final String NO_PIN = "NONE";

    private final String appId;
    private final SsdpDevice endpoint;

    public UdapAppController(String appStoreId, SsdpDevice device) {
        this.appId = appStoreId;
        this.endpoint = device;
    }

    /** True when the TV's app list holds the app. */
    public void isInstalled(final ICommandCallback<Boolean> callback) {
        appState(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String state) {
                callback.onSuccess(null != state);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    /** True when the TV's app list shows the app running. */
    public void isRunning(final ICommandCallback<Boolean> callback) {
        appState(new ICommandCallback<String>() {
            @Override
            public void onSuccess(String state) {
                callback.onSuccess("running".equals(state));
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    /** Executes the app the launch scheme names. */
    public void launch(String launchScheme, ICommandCallback<Boolean> callback) {
        command("AppExecute", launchScheme, callback);
    }

    /** Opens the TV's app store at this app's page. */
    public void openAppStore(ICommandCallback<Boolean> callback) {
        command("AppStoreOpen", appId, callback);
    }

    private void command(String name, String value, final ICommandCallback<Boolean> callback) {
        send("POST", "/udap/api/command", envelope("command", name, value), new ICommandCallback<String>() {
            @Override
            public void onSuccess(String body) {
                callback.onSuccess(Boolean.TRUE);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    /** Answers the app's state in the TV's app list ("running", "stopped"), or null when it is not there. */
    private void appState(final ICommandCallback<String> callback) {
        send("GET", "/udap/api/data?target=applist", null, new ICommandCallback<String>() {
            @Override
            public void onSuccess(String body) {
                try {
                    NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new StringReader(body))).getElementsByTagName("data");
                    String state = null;
                    for (int i = 0; i < apps.getLength(); i++) {
                        Element app = (Element) apps.item(i);
                        if (appId.equals(text(app, "id"))) {
                            state = text(app, "state");
                        }
                    }
                    callback.onSuccess(state);
                } catch (Exception e) {
                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Bad UDAP app list: " + e));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : "";
    }

    private static String envelope(String type, String name, String value) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><api type=\"" + type + "\"><name>" + name
                + "</name><value>" + value + "</value></api></envelope>";
    }

    /** Pairs with the stored PIN, then sends the request; answers the body of a 200. */
    private void send(final String method, final String path, final String xml, final ICommandCallback<String> callback) {
        final String pin = LocalStorage.getNetcastPin(endpoint.ipAddress);
        if (NO_PIN.equals(pin)) {
            callback.onFailure(BelsarioError.newError("NOT_PAIRED", "No Netcast PIN stored for " + endpoint.ipAddress));
            return;
        }
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    exchange("POST", "/udap/api/pairing", envelope("pairing", "hello", pin));
                    body = exchange(method, path, xml);
                } catch (BelsarioError e) {
                    Logger.w(TAG, e.getMessage());
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(body);
            }
        });
    }

    private String exchange(String method, String path, String xml) throws BelsarioError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + endpoint.ipAddress + ":" + PORT + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "UDAP/2.0");
            if (null != xml) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(xml.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (200 != status) {
                connection.disconnect();
                throw BelsarioError.newError(401 == status ? "NOT_PAIRED" : "COMMAND_FAILED", "UDAP " + path + " answered " + status);
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            throw BelsarioError.newError("COMMAND_FAILED", "UDAP " + path + " failed: " + e);
        }
    }
}
