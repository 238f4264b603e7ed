package tv.belsario.api;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import tv.belsario.app.cache.AppForegroundMonitor;
import tv.belsario.app.cache.DeviceSelectionState;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.devicecache.DiscoveryManager;
import tv.belsario.metrics.MetricsLogger;
import tv.belsario.update.sanitizer.SanitizerFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.BelsarioError;

/**
 * <h1>BelsarioContext</h1>
 *
 * The <b>BelsarioContext</b> class provides the ability to configure
 * runtime environment variables for the Belsario SDK.
 */
public class BelsarioContext {

    private static final String TAG = BelsarioContext.class.getSimpleName();

    /**
     * Lazily created and not synchronized, so getInstance is meant to be called from one thread.
     */
    private static BelsarioContext instance = null;

    private Context context;

    /**
     * Tracks Time taken to connect
     */
    public long connectStartTime = -1;
    public long configFetchTime = -1;

    /**
     * Mode indicating status of various public APIs
     */
    public enum State{ACTIVE, INACTIVE, WAITING_FOR_WIFI}

    private boolean initialized = false;

    private State mode = State.INACTIVE;

    private String currentBssid = null;

    private CopyOnWriteArraySet<ICommandCallback<Boolean>> modeCallbacks;

    private AppForegroundMonitor deviceManager;

    private BelsarioContext() {
        modeCallbacks =
                new CopyOnWriteArraySet<>();
    }

    /**
     * Singleton accessor.
     */
    public static BelsarioContext getInstance() {

        if (null == instance) {
            instance = new BelsarioContext();
            Logger.d(TAG, "New instance of Remote Control created");
        }

        return instance;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Initializes the Belsario SDK with an application id
     *
     * @param application - the application context, typically from an activity
     * @param applicationId - AppId string provided by Belsario for your app
     *
     */
    public void init(@NonNull Application application,
                     @NonNull String applicationId) {

        // A second init is ignored with an error log; only the first application and app id take
        // effect.
        if (initialized) {
            Log.e("VZBSDK", "Duplicate init: Belsario SDK is already initialized!");
            return;
        }

        if (!isValidInitArgs(application, applicationId)) {
            return;
        }

        // If logging is not set to VERBOSE, automatically set logging to NONE
        suppressLogsUnlessVerbose();

        // The application context is kept rather than the Application so the stored context
        // outlives no activity.
        this.context = application.getApplicationContext();

        URLMode urlMode = URLMode.PRODUCTION;
        Logger.d(TAG, "Initializing config manager without fetch with URLMode=" + urlMode);

        // Initialize config manager without config fetch
        ConfigManager.getInstance().initWithoutFetch(context, applicationId, false, false, urlMode);

        // Initialize metrics logger
        MetricsLogger.init(application, null);

        // Initialize discovery manager
        DiscoveryManager.getInstance().init(application);

        // Use SDK Sanitizer
        SanitizerFactory.runDefaultSanitizer();

        // Initialize the device manager that has the ability to start / stop discovery
        initDeviceManager(application);

        // Register for Wifi Broadcast receiver
        registerWifiReceiver(application);

        // Determine if we are on a wifi network
        if (null != getCurrentBssid()) {

            // Start when on wifi
            startOnWifi();

        } else {

            // Clean up when not on wifi
            stopOnWifiDisconnect();
        }

        // Mark SDK as initialized
        initialized = true;
    }

    /**
     * @param application - the application passed to init
     * @param applicationId - AppId string provided by Belsario for your app
     * @return true / false based on valid init args
     *
     */
    private boolean isValidInitArgs(Application application,
                                    String applicationId) {

        if (null == application) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with a null Application reference.");
            return false;
        }

        if (TextUtils.isEmpty(applicationId)) {
            Log.e("VZBSDK", "API USAGE ERROR - Init API cannot be called with an empty app Id.");
            return false;
        }

        return true;
    }

    /**
     * Initialize a new instance of the device manager.
     */
    private void initDeviceManager(Application application) {
        deviceManager = new AppForegroundMonitor(application);
        deviceManager.register();
    }

    public AppForegroundMonitor getDeviceManager() {
        return deviceManager;
    }

    // Handle Wifi Network Changes

    public void setMode(State mode) {
        this.mode = mode;
    }

    public boolean isActive() {

        boolean isActive = false;

        if (mode == BelsarioContext.State.ACTIVE) {
            isActive = true;
        }

        return isActive;
    }

    /**
     * The receiver is registered on the application and never unregistered, so it lives as long as
     * the process.
     */
    private void registerWifiReceiver(Application application) {

        WifiConnectivityReceiver wifiConnectivityReceiver = new WifiConnectivityReceiver();

        application.registerReceiver(wifiConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    private class WifiConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Compares the live BSSID with the last one seen to tell loss, gain and network change
            // apart.
            final String bssid = getCurrentBssid();

            Logger.d(TAG, "In WifiConnectivityReceiver with bssid=" + ((null == bssid)?"null":bssid));

            if (null == bssid && null != currentBssid) {
                Logger.d(TAG, "Lost wireless connectivity");

                stopOnWifiDisconnect();

            } else if (null != bssid) {

                if (null == currentBssid) {
                    Logger.d(TAG, "Regained wireless connectivity");

                    startOnWifi();

                } else if (!bssid.equalsIgnoreCase(currentBssid)) {
                    Logger.d(TAG, "Changed wireless connection");

                    // On a network change the SDK is stopped first so discovery and listeners see
                    // an inactive state before restarting on the new network.
                    stopOnWifiDisconnect();
                    startOnWifi();

                } else {
                    // Same network: nothing is restarted, so repeated connectivity broadcasts do
                    // not refetch config.
                    Logger.d(TAG, "On wireless network with same SSID = " + currentBssid);

                }
            }
        }
    }

    /**
     * Records the BSSID and connect time, starts discovery, then fetches config; the mode becomes
     * ACTIVE only when the fetch succeeds.
     */
    private void startOnWifi() {

        connectStartTime = System.currentTimeMillis();

        currentBssid = getCurrentBssid();
        Logger.d(TAG, "Init on wifi connected to BSSID=" + currentBssid);

        Logger.d(TAG, "Starting device manager ...");
        DiscoveryManager.getInstance().onWifiActive(currentBssid);

        // Fetching config
        Logger.d(TAG, "Fetching config ...");
        ConfigManager.getInstance().fetchConfigInfo(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode sdkMode) {
                // Wi-Fi was lost while the fetch was in flight: the SDK stays off until Wi-Fi returns.
                if (null == currentBssid) {
                    return;
                }
                configFetchTime = System.currentTimeMillis();
                long elapsedTimeInMillis = configFetchTime - connectStartTime;
                Logger.d(TAG, "Successfully fetched config in time =" + elapsedTimeInMillis);

                mode = State.ACTIVE;
                LocalStorage.setPrevConfigStatus(true);

                // The current BSSID is stored as the selected device id.
                DeviceSelectionState.getInstance().setSelectedDeviceId(currentBssid);

                // Enable metrics adapter
                Logger.d(TAG, "Enabling metrics adapter ...");
                MetricsLogger.enable();

                // Notify Discovery Manager that SDK is active
                DiscoveryManager.getInstance().onSDKActive();

                // Notify SDK Mode changed listeners
                notifyModeChanged(true);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, "Failed fetching config!");
                mode = State.INACTIVE;
                // Failure leaves configFetchTime at -1 and records a failed config status, which
                // stopOnWifiDisconnect later reads.
                configFetchTime = -1;

                LocalStorage.setPrevConfigStatus(false);

                Logger.d(TAG, "Clearing device manager ...");
                DiscoveryManager.getInstance().onSDKInactive();

                // Notify SDK Mode disabled listeners
                notifyModeChanged(false);
            }
        });

    }

    /**
     * Clears the Wi-Fi state; mode becomes WAITING_FOR_WIFI if the last config fetch succeeded,
     * otherwise INACTIVE.
     */
    private void stopOnWifiDisconnect() {

        currentBssid = null;
        connectStartTime = -1;
        Logger.d(TAG, "Uninit on wifi disconnected");

        if (LocalStorage.getPrevConfigStatus()) {
            mode = State.WAITING_FOR_WIFI;

        } else {
            mode = State.INACTIVE;
        }

        Logger.d(TAG, "Clearing device manager ...");
        DiscoveryManager.getInstance().onSDKInactive();

        // Disable metrics adapter
        Logger.d(TAG, "Disabling metrics ...");
        MetricsLogger.disable();

        // Notify SDK Mode changed listeners
        notifyModeChanged(false);
    }

    /**
     * Null when Wi-Fi is unavailable or has no BSSID; callers treat null as being off Wi-Fi.
     */
    public String getCurrentBssid() {

        String bssid = null;

        if (NetworkUtils.isWifiAvailable()) {

            bssid = NetworkUtils.getWifiBSSID();

            if (null == bssid) {

                return null;
            }

        } else {
            return null;
        }

        return bssid;
    }

    // ------------------------------------------------
    // SDK Mode listener support
    // ------------------------------------------------
    public void addModeListener(
            ICommandCallback<Boolean> modeCallback) {
        modeCallbacks.add(modeCallback);
    }

    public void removeModeListener(ICommandCallback<Boolean> modeCallback) {
        modeCallbacks.remove(modeCallback);
    }

    /**
     * Enabled calls onSuccess(true) and disabled calls onFailure on every listener; the
     * copy-on-write set lets listeners remove themselves during the loop.
     */
    private void notifyModeChanged(boolean isEnabled) {

        if (isEnabled == true) {
            Logger.d(TAG, "notifySdkModeChanged: ENABLED");

            for (ICommandCallback<Boolean> modeCallback : modeCallbacks) {
                modeCallback.onSuccess(true);
            }

        } else {
            Logger.d(TAG, "notifySdkModeChanged: DISABLED");

            for (ICommandCallback<Boolean> modeCallback : modeCallbacks) {
                modeCallback.onFailure(
                        BelsarioError.newError("GENERIC_ERROR", "SDK Mode disabled")
                );
            }

        }

        // Also broadcasts locally with the same action for both enabled and disabled; receivers
        // read the new state with isActive().
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("tv.belsario.action.SDK_MODE_CHANGED"));
    }


    /**
     * Adds the ability to send custom attributes through Metric Logger.
     */
    public void sendMetrics(JSONObject jsonObject) {
        MetricsLogger.setCustomAttributes(jsonObject);
    }

    // ------------------------------------------------
    // Logging control
    // ------------------------------------------------

    private void suppressLogsUnlessVerbose() {

        // Any level other than VERBOSE, including INFO, is turned off at init.
        if (Logger.getLogLevel() != Logger.TYPE.VERBOSE) {
            disableLogging();
        }
    }

    public void disableLogging() {
        Logger.setLogLevel(Logger.TYPE.NONE);
    }

    public void setInfoLogging() {
        Logger.setLogLevel(Logger.TYPE.INFO);
    }

    public void setVerboseLogging() {
        Logger.setLogLevel(Logger.TYPE.VERBOSE);
    }
}
