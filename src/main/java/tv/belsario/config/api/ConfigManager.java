/*
 * Holds the SDK configuration JSON in a volatile field. initWithoutFetch seeds that field from
 * LocalStorage, and fetchConfigInfo replaces it with each answer that parses. Each getter reads
 * the field once into a local, so a single call sees a single config even if a fetch swaps it
 * meanwhile. initWithoutFetch must run before fetchConfigInfo, because the fetch URL is built from
 * appId and urlMode. Each fetch outcome goes, on the UI thread, first to the caller's callback and
 * then to every registered fetch callback.
 */
package tv.belsario.config.api;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.cache.SdkConstants;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * The SDK configuration fetched from the Belsario cloud for the app id. The last good fetch is
 * kept in LocalStorage, so a restart answers from it before the new fetch does.
 *
 * The configuration is JSON: {"mode": "ACTIVE"|"INACTIVE", "allowedDevices": [type keys],
 * "devices": {type key: {"appStoreId", "dialName", "filters": {field: regex}}},
 * "lgWebOsVersionFor8DigitPinCode": version}.
 */
public class ConfigManager {

    private static final String TAG = ConfigManager.class.getSimpleName();

    /**
     * The key stays the same across restarts, so a new process reads the config that the last good
     * fetch stored.
     */
    private static final String KEY_STORED_CONFIG = "key_belsario_config";

    private static ConfigManager instance;

    private Context context;
    private String appId;
    private URLMode urlMode = URLMode.PRODUCTION;
    /**
     * The field is volatile so that a config written on the HTTP callback thread is visible to
     * readers on other threads.
     */
    private volatile JSONObject config;
    /**
     * A copy-on-write set keeps a callback that is added twice only once. It also lets callbacks
     * be added while answer iterates over a snapshot of the set.
     */
    private final CopyOnWriteArraySet<ICommandCallback<SDKMode>> fetchCallbacks = new CopyOnWriteArraySet<>();

    public static synchronized ConfigManager getInstance() {
        if (null == instance) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public void initWithoutFetch(Context context, String appId, boolean unusedA, boolean unusedB, URLMode urlMode) {
        this.context = context;
        this.appId = appId;
        this.urlMode = urlMode;
        JSONObject stored = LocalStorage.getJson(KEY_STORED_CONFIG);
        // An empty stored object counts as no config, so the getters behave as they do before any
        // fetch.
        config = (stored.length() > 0) ? stored : null;
    }

    public void addConfigFetchCallback(ICommandCallback<SDKMode> callback) {
        fetchCallbacks.add(callback);
    }

    public void fetchConfigInfo(final ICommandCallback<SDKMode> callback) {
        // For example, an appId of "my app" gives "?app_id=my+app".
        String url = urlMode.getUrl() + "?app_id=" + URLEncoder.encode(appId);
        Logger.d(TAG, "Fetching config from " + url);
        AsyncHttp.getInstance().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject fetched = new JSONObject(new String(responseBody));
                    // The config is held and stored before the mode is checked, so an INACTIVE
                    // config is still kept and persisted. A body that is not JSON throws before
                    // this line, which leaves the earlier config in place.
                    config = fetched;
                    LocalStorage.putJson(KEY_STORED_CONFIG, fetched);
                    if (isActiveMode()) {
                        answer(callback, null);
                    } else {
                        answer(callback, BelsarioError.newError("GENERIC_ERROR", "SDK is inactive for this app"));
                    }
                } catch (Exception e) {
                    answer(callback, BelsarioError.newError("GENERIC_ERROR", "Bad config: " + e.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a failed request the held config stays unchanged, either the stored one or
                // the last one fetched.
                answer(callback, BelsarioError.newError("GENERIC_ERROR", "Config fetch failed with status " + statusCode));
            }
        });
    }

    private void answer(final ICommandCallback<SDKMode> callback, final BelsarioError error) {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // The caller's callback is told first. If the same callback was also registered,
                // it is told twice.
                tell(callback, error);
                for (ICommandCallback<SDKMode> fetchCallback : fetchCallbacks) {
                    tell(fetchCallback, error);
                }
            }
        });
    }

    private static void tell(ICommandCallback<SDKMode> callback, BelsarioError error) {
        if (null == error) {
            // A success always carries ACTIVE, because an inactive config is reported through
            // onFailure.
            callback.onSuccess(SDKMode.ACTIVE);
        } else {
            callback.onFailure(error);
        }
    }

    public boolean isActiveMode() {
        JSONObject held = config;
        // The comparison ignores case, so "active" also counts. A missing mode gives an empty
        // string and therefore false.
        return null != held && SDKMode.ACTIVE.name().equalsIgnoreCase(held.optString("mode"));
    }

    public Set<String> getAllowedDeviceSet() {
        JSONObject held = config;
        if (null == held) {
            // null means no config is held. That is different from an empty set, which means a
            // config is held but has no allowedDevices.
            return null;
        }
        Set<String> allowed = new HashSet<>();
        JSONArray keys = held.optJSONArray("allowedDevices");
        // The null check in the loop condition covers a missing array. optString turns entries
        // that are not strings into text.
        for (int i = 0; null != keys && i < keys.length(); i++) {
            allowed.add(keys.optString(i));
        }
        return allowed;
    }

    /**
     * There are three outcomes: an exception when no config is held, null when the type key is
     * absent, and otherwise a filled ScreenDeviceConfig.
     */
    public ScreenDeviceConfig getScreenDeviceConfig(String key) throws ConfigDBException {
        JSONObject held = config;
        if (null == held) {
            throw new ConfigDBException("No config held");
        }
        JSONObject devices = held.optJSONObject("devices");
        JSONObject device = (null == devices) ? null : devices.optJSONObject(key);
        if (null == device) {
            return null;
        }
        ScreenDeviceConfig screenConfig = new ScreenDeviceConfig();
        // The null fallback leaves the field null when the key is absent, instead of an empty
        // string.
        screenConfig.mAppStoreId = device.optString("appStoreId", null);
        screenConfig.mDialName = device.optString("dialName", null);
        JSONObject filters = device.optJSONObject("filters");
        if (null != filters) {
            Iterator<String> names = filters.keys();
            while (names.hasNext()) {
                String name = names.next();
                screenConfig.mFilters.put(name, filters.optString(name));
            }
        }
        return screenConfig;
    }

    public SystemConfig getSystemConfig() throws ConfigDBException {
        JSONObject held = config;
        if (null == held) {
            throw new ConfigDBException("No config held");
        }
        return new SystemConfig(held.optString("lgWebOsVersionFor8DigitPinCode", null));
    }

    public String getAppID() {
        return appId;
    }

    public String getDeviceID() {
        String androidId = (null == context) ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing context, or an ANDROID_ID that is null or empty, gives
        // SdkConstants.DEFAULT_UNIQUE_ID.
        return TextUtils.isEmpty(androidId) ? SdkConstants.DEFAULT_UNIQUE_ID : androidId;
    }
}
