/*
 * Holds shared constants: broadcast action and extra names, the preferences file name, log tags,
 * cache and discovery settings, and delays in milliseconds or seconds. AppForegroundMonitor sends
 * the two application-entered actions through LocalBroadcastManager. LocalStorage opens the
 * preferences file named by PREFS_NAME and writes service-table logs under STORAGE_TAG.
 */
package tv.belsario.app.cache;

public class SdkConstants {

    /**
     * Belsario Constants
     */
    public static final String ACTION_SDK_MODE_CHANGED = "tv.belsario.action.SDK_MODE_CHANGED";
    public static final String ACTION_DEVICE_CACHE_CHANGED = "tv.belsario.action.DEVICE_CACHE_CHANGED";
    public static final String EXTRA_DEVICE_CACHE_DEVICE_ID = "tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID";
    public static final String ACTION_SELECTED_DEVICE_STATE_CHANGED = "tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED";
    public static final String ACTION_CARD_DISMISSED = "tv.belsario.action.CARD_DISMISSED";
    public static final String ACTION_CURRENT_VIDEO_INFO_UPDATED = "tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED";
    /**
     * Sent as a local broadcast by AppForegroundMonitor.notifyBackground once the one-second
     * background delay has passed.
     */
    public static final String ACTION_APPLICATION_ENTERED_BACKGROUND = "tv.belsario.action.APPLICATION_ENTERED_BACKGROUND";
    /**
     * Sent as a local broadcast by AppForegroundMonitor.notifyForeground on the first resume after
     * being in the background.
     */
    public static final String ACTION_APPLICATION_ENTERED_FOREGROUND = "tv.belsario.action.APPLICATION_ENTERED_FOREGROUND";
    public static final String ACTION_DEVICE_CLIENT_RECONNECTION = "tv.belsario.action.DEVICE_CLIENT_RECONNECTION";

    /**
     * LocalStorage related constants
     */
    public static final String PREFS_NAME = "clasp_local_preferences";

    /**
     * Logging TAGs
     */
    public static final String PERFORMANCE_TESTING_TAG = "PerformanceTesting";
    /**
     * Tag used by LocalStorage for the service-table logs and parse errors.
     */
    public static final String STORAGE_TAG = "BelsarioStorage";

    /**
     * Service Cache related constants
     */
    public static final long CACHE_EXPIRY_MS = 1000 * 60 * 60 * 4; 	// 4 hours
    public static final int RETRY_COUNT = 3;

    public static final String LOG_TAG_BELSARIO = "Belsario";
    public static final String DEFAULT_UNIQUE_ID = "vzb0000000";

    public static final String KEY_APP_ID = "appid";
    public static final String KEY_DEVICE_ID = "deviceid";

    /**
     * Discovery related constants
     */
    public static final int DISCOVERY_TIMEOUT_SEC = 180;

    public static final long SHORT_DELAY_MS = 1000; // 1 sec
    public static final long MEDIUM_DELAY_MS = 2000; // 2 secs
    /**
     * 1000 times 60 gives 60000 ms, the same value as SYNC_INTERVAL_MS.
     */
    public static final long LONG_DELAY_MS = 1000 * 60; // 60 secs

    public static final long PING_INTERVAL_MS = 4000; // 4s
    public static final long SYNC_INTERVAL_MS = 60000; // 60s
}
