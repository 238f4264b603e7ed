/*
 * Posts one JSON object per SDK event to the metrics endpoint, and only while enabled, which
 * starts out false. Each event carries its name, the configured app id and the custom attributes
 * from init or setCustomAttributes. The log methods build an event with newEvent, add their fields
 * and hand it to send.
 */
package tv.belsario.metrics;

import android.content.Context;

import org.apache.http.Header;
import org.json.JSONObject;

import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Logger;

/**
 * Sends SDK events as JSON to the metrics service while enabled; the system property
 * belsario.metrics.url overrides its address.
 */
public class MetricsLogger {

    private static final String TAG = MetricsLogger.class.getSimpleName();

    private static final String METRICS_URL = "https://metrics.screens.example/v1/events";

    private static volatile JSONObject customAttributes;
    /**
     * Checked when an event is sent, so events logged before enable() are dropped, not queued.
     */
    private static volatile boolean enabled = false;

    public static void init(Context appContext, JSONObject attributes) {
        customAttributes = attributes;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void setCustomAttributes(JSONObject attributes) {
        customAttributes = attributes;
    }

    public static void logDeviceDiscoveryStarted() {
        send(newEvent("device_discovery_started"));
    }

    public static void logDevice(DeviceInstance device) {
        JSONObject event = newEvent("device_found");
        try {
            // A field that cannot be added is logged, and the event is still sent without it.
            event.put("deviceType", device.getType().key);
            event.put("friendlyName", device.friendlyName);
            event.put("modelName", device.modelName);
        } catch (Exception e) {
            Logger.w(TAG, "Could not build device event");
        }
        send(event);
    }

    private static JSONObject newEvent(String name) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", name);
            event.put("appId", ConfigManager.getInstance().getAppID());
            // An empty object stands in when no attributes were set, so events without attributes
            // still carry the key.
            event.put("attributes", null == customAttributes ? new JSONObject() : customAttributes);
        } catch (Exception e) {
            Logger.w(TAG, "Could not build event " + name);
        }
        return event;
    }

    private static void send(final JSONObject event) {
        if (!enabled) {
            return;
        }
        // The property is read on every send, so a change takes effect with the next event.
        String url = System.getProperty("belsario.metrics.url", METRICS_URL);
        // The outcome is only logged; a failed event is not retried.
        AsyncHttp.getInstance().postJSON(url, null, event, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.v(TAG, "Sent " + event.optString("event"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.w(TAG, "Could not send " + event.optString("event") + ": " + statusCode);
            }
        });
    }
}
