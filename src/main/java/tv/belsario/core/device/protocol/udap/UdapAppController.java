/*
 * Checks and drives one app on an LG Netcast TV through UDAP 2.0 XML over HTTP. isInstalled and
 * isRunning read the app list through appState, while launch and openAppStore post a command
 * envelope through command. Both paths end in send, which first posts a pairing hello with the PIN
 * stored for the TV's address and only after a 2xx issues the real request, so each call costs two
 * HTTP round trips. answer turns each HTTP outcome into the body string or a BelsarioError, with
 * 401 mapped to NOT_PAIRED.
 */
package tv.belsario.core.device.protocol.udap;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tv.belsario.app.cache.LocalStorage;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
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
    private static final String PAIRING_PATH = "/udap/api/pairing";
    /**
     * Sent with the pairing post and the command post; the GET for the app list goes without it.
     */
    private static final Header[] UDAP_HEADERS = {new BasicHeader("User-Agent", "UDAP/2.0")};
    /**
     * When the stored PIN equals this value, send fails at once with NOT_PAIRED instead of
     * pairing.
     */
    private static final String NO_PIN = "NONE";

    /**
     * Matched against each app's id in the app list, and sent as the value of AppStoreOpen.
     */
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
                // Any state counts as installed, even an empty one from an entry with no state
                // element; only a missing entry gives false.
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
                // The trimmed state text must be exactly "running", case included; "stopped", an
                // empty state or a missing entry all give false.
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
        // The scheme goes unchanged into the value element, giving
        // <name>AppExecute</name><value>scheme</value>.
        command("AppExecute", launchScheme, callback);
    }

    /** Opens the TV's app store at this app's page. */
    public void openAppStore(ICommandCallback<Boolean> callback) {
        command("AppStoreOpen", appId, callback);
    }

    private void command(String name, String value, final ICommandCallback<Boolean> callback) {
        // Only the HTTP status decides the outcome: any 2xx answers TRUE without reading the body.
        send("/udap/api/command", envelope("command", name, value), new ICommandCallback<String>() {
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
        // The null XML makes send use a GET instead of a post.
        send("/udap/api/data?target=applist", null, new ICommandCallback<String>() {
            @Override
            public void onSuccess(String body) {
                try {
                    // Each data element is one app, and text() reads its id and state children.
                    NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new StringReader(body))).getElementsByTagName("data");
                    String state = null;
                    for (int i = 0; i < apps.getLength(); i++) {
                        Element app = (Element) apps.item(i);
                        // There is no break, so if several entries share the id, the state of the
                        // last one wins.
                        if (appId.equals(text(app, "id"))) {
                            state = text(app, "state");
                        }
                    }
                    callback.onSuccess(state);
                } catch (Exception e) {
                    // A body that is not XML, or a parser that cannot be built, becomes
                    // COMMAND_FAILED rather than a null state, so it is not read as not installed.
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
        // Takes the first matching descendant's trimmed text, or "" when there is none, so callers
        // never get null.
        return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : "";
    }

    private static String envelope(String type, String name, String value) {
        // Values are joined in as they are, e.g. envelope("pairing", "hello", "1234") gives <api
        // type="pairing"><name>hello</name><value>1234</value></api> inside the envelope.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><api type=\"" + type + "\"><name>" + name
                + "</name><value>" + value + "</value></api></envelope>";
    }

    /** Pairs with the stored PIN, then sends the request (a GET when there is no XML); answers its body. */
    private void send(final String path, final String xml, final ICommandCallback<String> callback) {
        // The PIN is looked up on every call, so a PIN stored later takes effect on the next
        // operation without a new controller.
        String pin = LocalStorage.getNetcastPin(endpoint.ipAddress);
        if (NO_PIN.equals(pin)) {
            callback.onFailure(BelsarioError.newError("NOT_PAIRED", "No Netcast PIN stored for " + endpoint.ipAddress));
            return;
        }
        final AsyncHttp http = AsyncHttp.getInstance();
        // Pairing is redone before every request and its response body is ignored; if pairing
        // fails (a 401 gives NOT_PAIRED), the real request is never sent.
        http.postXML(url(PAIRING_PATH), UDAP_HEADERS, envelope("pairing", "hello", pin), answer(PAIRING_PATH, new ICommandCallback<String>() {
            @Override
            public void onSuccess(String paired) {
                if (null == xml) {
                    http.get(url(path), answer(path, callback));
                } else {
                    http.postXML(url(path), UDAP_HEADERS, xml, answer(path, callback));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        }));
    }

    private String url(String path) {
        // Joins the TV's address, port 8080 and the path into an http URL.
        return "http://" + endpoint.ipAddress + ":" + PORT + path;
    }

    /** Answers the body of a 2xx; a 401 means the TV refused the PIN. */
    private static AsyncHttpResponseHandler answer(final String path, final ICommandCallback<String> callback) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded as UTF-8 whatever charset the response declares.
                callback.onSuccess(new String(responseBody, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String message = "UDAP " + path + " answered " + statusCode + (null == error ? "" : ": " + error);
                Logger.w(TAG, message);
                // Only a 401 becomes NOT_PAIRED; every other failure is COMMAND_FAILED, and the
                // message carries the path, the status and the error.
                callback.onFailure(BelsarioError.newError(401 == statusCode ? "NOT_PAIRED" : "COMMAND_FAILED", message));
            }
        };
    }
}
