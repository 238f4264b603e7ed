package tv.belsario.core.apps.control.sony;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Sony Scalar Web API app control. Each call is a JSON-RPC request {method, params, id, version}
 * POSTed to a service under the TV's controlUrl (http://&lt;ip&gt;/sony/&lt;service&gt;). An answer
 * {"result":[...]} gives the value; an answer {"error":[code, message]} means the TV refused and is
 * reported as false; no answer, or one that is not JSON-RPC, fails with COMMAND_FAILED.
 * The app is the web app at appStoreId, run by the TV's web app runtime.
 */
public class ScalarWebApiHandler {
    private static final String TAG = ScalarWebApiHandler.class.getSimpleName();
    private static final String WEB_APP_URI = "localapp://webappruntime?url=";
    /**
     * Shared by all handlers so ids differ between requests. An answer is read from its own HTTP
     * exchange, not matched by id.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final String appStoreId;
    private final SsdpDevice device;

    /** Reads the value from the result array of an answer. */
    private interface Result {
        /**
         * A JSONException thrown here becomes COMMAND_FAILED in call.
         */
        boolean read(JSONArray result) throws JSONException;
    }

    public ScalarWebApiHandler(String appStoreId, SsdpDevice device) {
        this.appStoreId = appStoreId;
        this.device = device;
    }

    /** Whether the TV shows any web app. */
    public void checkAnyAppRunning(ICommandCallback<Boolean> callback) {
        // A missing "active" reads as false.
        call("appControl", "getWebAppStatus", new JSONArray(), callback,
                result -> result.getJSONObject(0).optBoolean("active"));
    }

    /** Whether the web app the TV shows is this app. */
    public void getRunningApp(ICommandCallback<Boolean> callback) {
        call("appControl", "getWebAppStatus", new JSONArray(), callback, result -> {
            JSONObject status = result.getJSONObject(0);
            return status.optBoolean("active") && status.optString("url").startsWith(appStoreId);
        });
    }

    /** Whether the TV's application list holds this app. */
    public void checkAppState(ICommandCallback<Boolean> callback) {
        call("appControl", "getApplicationList", new JSONArray(), callback, result -> {
            JSONArray apps = result.getJSONArray(0);
            for (int i = 0; i < apps.length(); i++) {
                if (appUri().equals(apps.getJSONObject(i).optString("uri"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Starts this app, handing it the launch parameters as its data (k=v&amp;k2=v2). */
    public void launch(HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        StringBuilder data = new StringBuilder();
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs follow HashMap order, not insertion order. Values are form-encoded and a
                // null value becomes "null": {a:"1", b:"x y"} gives "a=1&b=x+y".
                data.append(data.length() > 0 ? "&" : "").append(encode(entry.getKey())).append('=')
                        .append(encode(String.valueOf(entry.getValue())));
            }
        }
        JSONObject app = new JSONObject();
        try {
            app.put("uri", appUri()).put("data", data.toString());
        } catch (JSONException e) {
            callback.onFailure(BelsarioError.newError("COMMAND_FAILED", e.getMessage()));
            return;
        }
        // Any answer without "error" counts as started.
        call("appControl", "setActiveApp", new JSONArray().put(app), callback, result -> true);
    }

    /** Ends the apps the TV runs. */
    public void terminateApp(ICommandCallback<Boolean> callback) {
        call("appControl", "terminateApps", new JSONArray(), callback, result -> true);
    }

    /**
     * Presses the remote key of that name (as the TV's getRemoteControllerInfo lists them, e.g.
     * "Confirm"): its IRCC code is sent with the IRCC SOAP action. A name the TV lacks gives false.
     */
    public void sendKeypress(final String keyCode, final ICommandCallback<Boolean> callback) {
        // A one-element array carries the code out of the reader, which call runs before
        // onSuccess.
        final String[] code = new String[1];
        call("system", "getRemoteControllerInfo", new JSONArray(), new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean found) {
                if (found) {
                    sendIrcc(code[0], callback);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        }, result -> {
            // The key list is result[1]. Each entry is {name, value}; an entry without "value"
            // throws and fails the call.
            JSONArray keys = result.getJSONArray(1);
            for (int i = 0; i < keys.length(); i++) {
                if (keyCode.equalsIgnoreCase(keys.getJSONObject(i).optString("name"))) {
                    code[0] = keys.getJSONObject(i).getString("value");
                    return true;
                }
            }
            return false;
        });
    }

    private void sendIrcc(String code, final ICommandCallback<Boolean> callback) {
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>" + code
                + "</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>";
        // The SOAPACTION value keeps its surrounding quotes, as SOAP 1.1 expects.
        Header[] soapAction = {new BasicHeader("SOAPACTION", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"")};
        AsyncHttp.getInstance().postXML(device.controlUrl + "/IRCC", soapAction, body, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 200 counts as pressed; any other success status gives false.
                callback.onSuccess(statusCode == 200);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The TV answered, but refused the key.
                if (statusCode > 0) {
                    callback.onSuccess(false);
                } else {
                    // A status of 0 or less means no HTTP answer, so this is a failure rather than
                    // false.
                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", String.valueOf(error)));
                }
            }
        });
    }

    private String appUri() {
        return WEB_APP_URI + encode(appStoreId);
    }

    /**
     * UTF-8 always exists, so the fallback is reached only for a null text, which is returned as
     * is.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** POSTs one JSON-RPC request to the service and answers the callback once. */
    private void call(String service, final String method, JSONArray params, final ICommandCallback<Boolean> callback,
                      final Result reader) {
        final int id = nextId.getAndIncrement();
        JSONObject request = new JSONObject();
        try {
            request.put("method", method).put("params", params).put("id", id).put("version", "1.0");
        } catch (JSONException e) {
            callback.onFailure(BelsarioError.newError("COMMAND_FAILED", e.getMessage()));
            return;
        }
        AsyncHttp.getInstance().postJSON(device.controlUrl + "/" + service, null, request, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                boolean value;
                try {
                    JSONObject answer = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    // An "error" member wins even if "result" is present. A refusal is reported as
                    // false, so callers cannot tell it from a plain "no".
                    if (answer.has("error")) {
                        Logger.w(TAG, method + " refused: " + answer.get("error"));
                        value = false;
                    } else {
                        // A missing "result" throws and fails with COMMAND_FAILED.
                        value = reader.read(answer.getJSONArray("result"));
                    }
                } catch (Exception e) {
                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", method + ": " + e.getMessage()));
                    return;
                }
                // Called outside the try, so an exception thrown by the callback cannot trigger a
                // second, onFailure answer.
                callback.onSuccess(value);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every HTTP failure, even a status the TV answered with, is COMMAND_FAILED here,
                // unlike sendIrcc, which answers false.
                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", method + " failed with status " + statusCode));
            }
        });
    }
}
