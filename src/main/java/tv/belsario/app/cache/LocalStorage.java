/*
 * Wraps one SharedPreferences file, opened lazily from the BelsarioContext context, with typed
 * getters and setters, feature-specific keys and a per-BSSID table of cached discovery services.
 * Each public method first calls ensurePrefs, then reads through prefs or writes through the
 * single shared editor and commits right away; saveServices and clearSavedServices batch several
 * edits into one commit. Services are stored as a count key plus two indexed key series, details
 * and types, which loadServiceDetails and loadServiceTypes read back in matching order. Getters
 * return fixed defaults for absent keys, so only contains can tell an absent key from a stored
 * default.
 */
package tv.belsario.app.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.discovery.device.BaseDevice;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;

/**
 * The class is used for storing small amounts of key-value data.
 */
public class LocalStorage {
    private static final String LOG_TAG = LocalStorage.class.getSimpleName();

    /**
     * Flag for showing the Walk Through Messages
     */
    private static final String KEY_SHOW_WALK_THROUGH = "key_show_walk_through";

    /**
     * Flag to track previous state of configuration
     */
    private static final String KEY_PREV_CONFIG_STATUS = "key_prev_config_status";


    /**
     * Last device selection time
     */
    private static final String KEY_DEVICE_SELECTION_TIME = "key_device_selection_time";

    /**
     * Prefix for keys recording network bssid identifiers
     * (BSS = Basic Service Set)
     */
    public static final String KEY_NETWORK_BSSID = "key_network_bssid";

    private static final String KEY_SMART_PLAY_COUNT = "key_smart_play_count";

    /**
     * Prefix used for key names within local storage for saving
     * service details
     */
    public static final String PREFIX_SSID_SERVICE_DETAILS = "v1_key_ssid_saved_service_details_prefix_";

    /**
     * Prefix used for key names within local storage for saving
     * service types
     */
    public static final String PREFIX_SSID_SERVICE_TYPES = "v1_key_ssid_saved_service_types_prefix_";

    /**
     * Prefix used for key names within local storage for saving total services
     * stored
     */
    private static final String PREFIX_SSID_SERVICE_COUNT = "v1_key_ssid_saved_service_count_prefix_";

    /**
     * Key used to determine whether the update check was performed
     */
    public static final String PREFIX_UPDATE_CHECK = "key_belsario_update_check_performed_";

    /**
     * Both are cached for the life of the process once created. Every write reuses this one
     * editor.
     */
    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor prefsEditor = null;

    /**
     * Opens the preferences on first use; the class lock stops two threads from both opening them.
     * BelsarioContext must already hold a context when this first runs.
     */
    private static void ensurePrefs() {
        synchronized (LocalStorage.class) {
            if (null == prefs || null == prefsEditor) {
                prefs = BelsarioContext.getInstance().getContext().getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();
            }
        }
    }

    public static boolean contains(String key) {
        ensurePrefs();
        return prefs.contains(key);
    }

    public static void putString(String key, String val) {
        ensurePrefs();
        // commit writes synchronously, so the value is persisted by the time this method returns.
        prefsEditor.putString(key, val).commit();
    }

    public static String getString(String key) {
        ensurePrefs();
        // An absent key reads as the empty string. getInt, getLong and getFloat default to 0, and
        // getBoolean defaults to false.
        return prefs.getString(key, "");
    }

    public static void putInt(String key, int val) {
        ensurePrefs();
        prefsEditor.putInt(key, val).commit();
    }

    public static int getInt(String key) {
        ensurePrefs();
        return prefs.getInt(key, 0);
    }

    public static void putLong(String key, long val) {
        ensurePrefs();
        prefsEditor.putLong(key, val).commit();
    }

    public static long getLong(String key) {
        ensurePrefs();
        return prefs.getLong(key, 0);
    }

    public static void putFloat(String key, float val) {
        ensurePrefs();
        prefsEditor.putFloat(key, val).commit();
    }

    public static float getFloat(String key) {
        ensurePrefs();
        return prefs.getFloat(key, 0);
    }

    public static void putBoolean(String key, boolean val) {
        ensurePrefs();
        prefsEditor.putBoolean(key, val).commit();
    }

    public static boolean getBoolean(String key) {
        ensurePrefs();
        return prefs.getBoolean(key, false);
    }

    public static void putJson(String key, JSONObject json) {
        ensurePrefs();
        prefsEditor.putString(key, json.toString()).commit();
    }

    /**
     * An absent key reads as the empty string, which JSONObject rejects. So both missing and
     * malformed values come back as an empty object rather than null.
     */
    public static JSONObject getJson(String key) {
        ensurePrefs();
        String jsonStr = prefs.getString(key, "");
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
            // a non-null json is returned
            json = new JSONObject();
        }
        return json;
    }

    @VisibleForTesting
    public static void clearAll(){
        ensurePrefs();
        // Removes every key in the preferences file, including pins, flags and cached services.
        prefsEditor.clear().commit();
    }

    /**
     * WebOS specific.
     * Record/Retrieve pairing pin codes.
     */

    private static final String KEY_WEBOS_PIN_PREFIX = "key_webos_pin_prefix_";
    /**
     * One entry per IP address; a second call for the same IP overwrites the stored pin.
     */
    public static void putWebosPin(String ip, String pin) {
        ensurePrefs();
        prefsEditor.putString(KEY_WEBOS_PIN_PREFIX + ip, pin).commit();
    }

    /**
     * Look-up utility for web-os pin pairing cache
     * @return
     * 		If pairing exists in cache - returns the pin code
     * 		If pairing does not exist in cache - the default, "NONE" is returned
     */

    public static String getWebosPin(String ip) {
        ensurePrefs();
        return prefs.getString(KEY_WEBOS_PIN_PREFIX + ip, "NONE");
    }


    /**
     * NetCast specific.
     * Record/Retrieve pairing pin codes.
     */

    private static final String KEY_NETCAST_PIN_PREFIX = "key_netcast_pin_prefix_";
    public static void putNetcastPin(String ip, String pin) {
        ensurePrefs();
        prefsEditor.putString(KEY_NETCAST_PIN_PREFIX + ip, pin).commit();
    }

    /**
     * Look-up utility for netcast pin pairing cache
     * @return
     * 		If pairing exists in cache - returns the pin code
     * 		If pairing does not exist in cache - the default, "NONE" is returned
     */
    public static String getNetcastPin(String ip) {
        ensurePrefs();
        return prefs.getString(KEY_NETCAST_PIN_PREFIX + ip, "NONE");
    }

    public static void setShowWalkThrough(boolean showWalkThrough) {
        ensurePrefs();
        prefsEditor.putBoolean(KEY_SHOW_WALK_THROUGH, showWalkThrough).commit();
    }

    public static boolean isShowWalkThrough() {
        ensurePrefs();
        // Defaults to true, so the walk-through shows until it is explicitly turned off.
        return prefs.getBoolean(KEY_SHOW_WALK_THROUGH, true);
    }

    public static void setPrevConfigStatus(boolean configStatus) {
        ensurePrefs();
        prefsEditor.putBoolean(KEY_PREV_CONFIG_STATUS, configStatus).commit();
    }

    public static boolean getPrevConfigStatus() {
        ensurePrefs();
        // Also defaults to true when nothing has been stored yet.
        return prefs.getBoolean(KEY_PREV_CONFIG_STATUS, true);
    }

    public static void setDeviceSelectionTime(Long selectionTime) {
        ensurePrefs();
        prefsEditor.putLong(KEY_DEVICE_SELECTION_TIME, selectionTime).commit();
    }

    public static Long getDeviceSelectionTime() {
        ensurePrefs();
        // Returns 0 when no selection time was ever recorded.
        return prefs.getLong(KEY_DEVICE_SELECTION_TIME, 0);
    }

    public static void setSmartPlayCount(int count) {
        ensurePrefs();
        prefsEditor.putInt(KEY_SMART_PLAY_COUNT, count).commit();
    }

    public static int getSmartPlayCount() {
        ensurePrefs();
        // Reads 0 when unset, the same value resetSmartPlayCount writes.
        return prefs.getInt(KEY_SMART_PLAY_COUNT, 0);
    }

    public static void resetSmartPlayCount() {
        ensurePrefs();
        prefsEditor.putInt(KEY_SMART_PLAY_COUNT, 0).commit();
    }

    /**
     * Save unique network bssid identifiers in local storage
     * uses key = prefix bssid
     * uses value = bssid
     * @param bssid
     */
    public static void saveNetworkBssid(String bssid) {
        ensurePrefs();
        // The bssid is both the key suffix and the value. isNetworkBssidNew only checks whether
        // the key is present.
        String key = KEY_NETWORK_BSSID + bssid;
        prefsEditor.putString(key, bssid).commit();
    }

    public static boolean isNetworkBssidNew() {
        ensurePrefs();
        // Without Wi-Fi the key is the bare prefix, so the result depends on whether that exact
        // key was ever saved.
        String bssid = NetworkUtils.isWifiAvailable() ? NetworkUtils.getWifiBSSID() : "";

        String key = KEY_NETWORK_BSSID + bssid;
        return !prefs.contains(key);
    }

    public static boolean hasSavedServices(){
        ensurePrefs();
        boolean hasSavedServices = false;
        // Keyed by the BSSID, even though the key names refer to an SSID.
        String bssid = NetworkUtils.isWifiAvailable()?NetworkUtils.getWifiBSSID():"";

        // Without Wi-Fi the bssid is empty, and the method returns false without reading any
        // count.
        if (!TextUtils.isEmpty(bssid)){
            String tableSkey = PREFIX_SSID_SERVICE_COUNT + bssid;
            int numServices = prefs.getInt(tableSkey, 0);
            if (numServices > 0){
                hasSavedServices = true;
            }
        }
        return hasSavedServices;
    }

    /**
     * Returns one entry per stored index; an absent or zero count gives an empty list.
     */
    public static ArrayList<DiscoveryType> loadServiceTypes(String bssid){
        ensurePrefs();
        String tableSkey = PREFIX_SSID_SERVICE_COUNT + bssid;
        String keyPrefix = PREFIX_SSID_SERVICE_TYPES + bssid + "_";
        ArrayList<DiscoveryType> serviceTypes = new ArrayList<>();

        // Entries are stored as prefix + bssid + "_" + index, from 0 to count - 1.
        int numServices = prefs.getInt(tableSkey, 0);
        if (numServices > 0) {
            logServiceHeader("Getting Service Types");
        }
        for (int i = 0; i < numServices; i++) {
            String serviceTypeString = prefs.getString(keyPrefix + String.valueOf(i), "");
            try {
                // A missing entry reads as the empty string, which valueOf rejects, leading to the
                // null branch below.
                DiscoveryType serviceType = DiscoveryType.valueOf(serviceTypeString);
                // Since i always equals the current size, add(i, ...) appends.
                serviceTypes.add(i, serviceType);
                Logger.d(SdkConstants.STORAGE_TAG, "(" + i + "): " + serviceTypeString);
            } catch (IllegalArgumentException e) {
                // A null keeps each later type at the index of its details
                serviceTypes.add(i, null);
                Logger.e(SdkConstants.STORAGE_TAG, String.format(Locale.US, "(%d): error: %s", i, e.getLocalizedMessage()));
            }
        }
        return serviceTypes;
    }

    public static ArrayList<String> loadServiceDetails(String bssid){
        ensurePrefs();
        String tableSkey = PREFIX_SSID_SERVICE_COUNT + bssid;
        String keyPrefix = PREFIX_SSID_SERVICE_DETAILS + bssid + "_";
        ArrayList<String> serviceDetails = new ArrayList<>();

        int numServices = prefs.getInt(tableSkey, 0);
        if (numServices > 0) {
            logServiceTable("Getting Service Details");
        }
        for (int i = 0; i < numServices; i++) {
            // A missing detail reads as the empty string, so the list length always equals the
            // stored count.
            String serviceDetail = prefs.getString(keyPrefix + String.valueOf(i), "");
            serviceDetails.add(i, serviceDetail);
            // Each detail string is parsed into a BaseDevice only to build its log row.
            logServiceDetail(serviceDetail, String.valueOf(i));
        }
        return serviceDetails;
    }

    /**
     * Saves service entries against a BSSID in a custom table like structure
     *
     * @param bssid
     * @param deviceDetails
     * 		Details of each service
     * @param actualServiceTypes
     * 		Service type of each service
     */
    public static void saveServices(
            String bssid,
            HashMap<String, String> deviceDetails,
            HashMap<String, String> actualServiceTypes){
        ensurePrefs();
        String tableSkey = PREFIX_SSID_SERVICE_COUNT + bssid;
        String detailsKeyPrefix = PREFIX_SSID_SERVICE_DETAILS + bssid + "_";
        String serviceTypeKeyPrefix = PREFIX_SSID_SERVICE_TYPES + bssid + "_";
        // The count is the number of detail entries. Types in actualServiceTypes whose key has no
        // detail entry are not stored.
        int numServices = deviceDetails.size();

        // This is only queued; nothing is written until the commit at the end.
        prefsEditor.putInt(tableSkey, numServices);
        if (deviceDetails.keySet().size() > 0) {
            logServiceTable("Putting Service Type and Details");
        }

        int index = 0;
        // The index follows the HashMap's iteration order. Each key's type takes the same index as
        // its detail, so the two loaders line up. For example, two services store details _0 and
        // _1, types _0 and _1, and a count of 2.
        for (String serviceDetailKey : deviceDetails.keySet()){
            String serviceDetailValue = deviceDetails.get(serviceDetailKey);
            String serviceTypeValue = actualServiceTypes.get(serviceDetailKey);
            String serviceDetailSKey = detailsKeyPrefix + String.valueOf(index);
            String serviceTypeSKey = serviceTypeKeyPrefix + String.valueOf(index);
            prefsEditor.putString(serviceDetailSKey, serviceDetailValue);
            prefsEditor.putString(serviceTypeSKey, serviceTypeValue);
            logServiceDetail(serviceDetailValue, String.valueOf(index));
            index++;
        }

        // One commit writes the count and all indexed entries together. Entries at or above the
        // new count left by an earlier, larger save stay in storage but are never read, because
        // the loaders stop at the count.
        prefsEditor.commit();
    }

    public static boolean isUpdateCheckPerformed(String deviceId){
        ensurePrefs();
        // Any stored value under this key counts as performed, not only true.
        return prefs.contains(PREFIX_UPDATE_CHECK + deviceId);
    }

    public static void markUpdateCheckPerformed(String deviceId){
        ensurePrefs();
        prefsEditor.putBoolean(PREFIX_UPDATE_CHECK + deviceId, true).commit();
    }

    public static void clearSavedServices(){
        ensurePrefs();
        // Matches the service keys of every BSSID, not just the current network.
        Set<String> savedKeys = prefs.getAll().keySet();
        for (String savedKey : savedKeys){
            if (savedKey.startsWith(PREFIX_SSID_SERVICE_DETAILS) ||
                    savedKey.startsWith(PREFIX_SSID_SERVICE_TYPES) ||
                    savedKey.startsWith(PREFIX_SSID_SERVICE_COUNT)
                    ){
                prefsEditor.remove(savedKey);
            }
        }
        // All removals queued in the loop are applied by this one commit.
        prefsEditor.commit();
    }

    // -------------------------------------------------------------------------
    // Private Methods
    // -------------------------------------------------------------------------

    private static void logServiceHeader(String message) {
        Logger.v(SdkConstants.STORAGE_TAG, "======================================");
        Logger.v(SdkConstants.STORAGE_TAG, message);
        Logger.v(SdkConstants.STORAGE_TAG, "======================================");
    }

    private static void logServiceTable(String message) {
        // Fixed-width column header for the rows that logServiceDetail prints through
        // toLabeledRow.
        String header = String.format("%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                "INDEX",
                "STA",
                "FRIENDLY NAME",
                "TYPE",
                "MANUFACTURER",
                "MODEL NAME",
                "MODEL NUMBER",
                "IP ADDRESS",
                "STG ID",
                "MAP ID",
                "SERVICE UUID"
        );
        String divider = String.format("%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-20s\n",
                "=====",
                "===",
                "=============",
                "====",
                "============",
                "==========",
                "============",
                "==========",
                "======",
                "======",
                "============"
        );
        Logger.v(SdkConstants.STORAGE_TAG, "======================================");
        Logger.v(SdkConstants.STORAGE_TAG, message);
        Logger.v(SdkConstants.STORAGE_TAG, "======================================");
        Logger.v(SdkConstants.STORAGE_TAG, header);
        Logger.v(SdkConstants.STORAGE_TAG, divider);
    }

    private static void logServiceDetail(String serviceAsString, String index) {
        BaseDevice b = new BaseDevice();
        b.fromJsonString(serviceAsString);
        // Pads single-digit indexes to two characters: "7" becomes "07", while "12" is unchanged.
        String indexStr = index.length() == 1 ? "0" + index : index;
        Logger.v(SdkConstants.STORAGE_TAG, b.toLabeledRow(indexStr));
    }
}
