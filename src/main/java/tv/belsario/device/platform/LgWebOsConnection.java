/*
 * Full LG webOS launcher over a WebOsAppController built from the LG_WEBOS SSDP record;
 * construction also asks the device for its OS version, which later decides the pairing mode. The
 * parameterized launch fails at once when failIfNotRunning is set; otherwise it wakes the TV, asks
 * whether the app is running, and either launches it directly or waits through a short timer
 * before launching again. The outcome is reported through pendingCallback.
 */
package tv.belsario.device.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import tv.belsario.common.Version;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.core.device.protocol.webos.WebOsAppController;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LgWebOsConnection extends BaseAppLauncher {

    private final static String TAG = LgWebOsConnection.class.getSimpleName();
    /**
     * Minimum version for 8-digit pairing used when the system config cannot be read.
     */
    private final static String defaultWebOsVersion = "4.1.0";

    private LaunchCallback pendingCallback;
    private WebOsAppController webOsDelegate;
    /**
     * Null until the version request answers, so getPairingMode may run before the version is
     * known; parseVersion sets it to an empty string when the reply has no payload.
     */
    private String webOsVersion;

    public LgWebOsConnection(DeviceInstance deviceInstance) {
        super(deviceInstance);

        ScreenDeviceConfig config = this.device.getType().getScreenDeviceConfig();
        webOsDelegate =
                new WebOsAppController(
                        config.mAppStoreId,
                        (SsdpDevice) deviceInstance.serviceMap.get(DiscoveryType.LG_WEBOS));
        // Asynchronous: the constructor returns before the version arrives.
        requestWebOsVersion();
    }

    private void requestWebOsVersion() {
        webOsDelegate.getVersion(new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (null != response) {
                    webOsVersion = parseVersion(response);
                    Logger.e(TAG, "Requested LG WebOS version: " + webOsVersion);
                } else {
                    Logger.e(TAG, "Error requesting LG WebOS version: empty response");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                String errorStr = (null != error) ? error.getLocalizedMessage() : "Unknown error";
                Logger.e(TAG, "Failure requesting LG WebOS version: " + errorStr);
            }
        });
    }

    /**
     * Reads payload.deviceOSVersion, so {"payload":{"deviceOSVersion":"4.4.0"}} gives 4.4.0; a
     * missing payload gives an empty string, as does a missing key, since optString returns one.
     */
    private String parseVersion(JSONObject response) {
        String version = "";
        JSONObject payload = response.optJSONObject("payload");
        if (null != payload) {
            version = payload.optString("deviceOSVersion");
        }

        return version;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        webOsDelegate.isRunning(callback);
    }

    @Override
    public void verifyRunning(final ICommandCallback<Boolean> callback) {
        webOsDelegate.isRunning(callback);
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        callback.onSuccess(Boolean.TRUE);
    }

    private String getMinimumPairingVersion() {
        String versionStr;
        try {
            // Any exception from the config lookup falls back to defaultWebOsVersion.
            versionStr = ConfigManager.getInstance().getSystemConfig().getLGWebOSVersionFor8DigitPinCode();
        } catch (Exception ex) {
            // Use default version
            versionStr = LgWebOsConnection.defaultWebOsVersion;
        }
        Logger.v(TAG, String.format(Locale.US, "Using version %s as minimum for 8 digit pairing", versionStr));
        return versionStr;
    }

    @Override
    public int getPairingMode() {
        try {
            // Chooses 8-digit pairing when the device version is at least the minimum: 4.4.0
            // against 4.1.0 returns 8, while 3.5.0 falls through to the base mode. An
            // IllegalArgumentException from the comparison is logged and also falls through.
            if (Version.isAtLeast(webOsVersion, getMinimumPairingVersion())) {
                return 8;
            }
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, e.getMessage());
        }

        return super.getPairingMode();
    }

    @Override
    public void checkAppStore(final ICommandCallback<Boolean> callback) {
        webOsDelegate.openAppStore(callback);
    }

    @Override
    public void launch(final String launchScheme, final ICommandCallback<Boolean> callback) {
        webOsDelegate.launch(launchScheme, callback);
    }

    @Override
    public boolean launch(final HashMap<String, String> launchSettings, final boolean failIfNotRunning, final LaunchCallback launchCallback) {
        // With failIfNotRunning set, fails at once with GENERIC_ERROR without querying the TV and
        // without storing the callback.
        if (failIfNotRunning) {
            if (null != launchCallback) {
                launchCallback.onLaunchFailed(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
            }
        } else {
            pendingCallback = launchCallback;
            Logger.v(TAG, "Waking up TV");
            webOsDelegate.wakeUp(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isAwake) {
                    Logger.v(TAG, "Wake up onSuccess(): isAwake = " + isAwake);
                    if (isAwake) {
                        checkRunningApp(launchSettings);
                    } else if (null != pendingCallback) {
                        pendingCallback.onLaunchFailed(BelsarioError.newError("GENERIC_ERROR", "App is not awake"));
                        pendingCallback = null;
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.v(TAG, "Wake up onFailure()");
                    if (null != pendingCallback) {
                        pendingCallback.onLaunchFailed(error);
                        pendingCallback = null;
                    }
                }
            }, false);
        }

        return true;
    }

    /**
     * After wake-up: a running app starts the sync timer, a stopped app is launched now, and a
     * failed query is reported and clears pendingCallback.
     */
    private void checkRunningApp(final HashMap<String, String> launchSettings) {
        Logger.v(TAG, "Checking if app is running");
        webOsDelegate.isRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                Logger.v(TAG, "IsWebAppRunning response=" + isRunning);

                /* App is already running:
                 * wait a few timer rounds, then launch it again.
                 */
                if (isRunning) {
                    Logger.v(TAG, "App seems to be already running. Checking sync ...");
                    startSyncTimer(launchSettings);
                } else {
                    Logger.v(TAG, "App is not running. Launching it ...");
                    launchWebApp(launchSettings);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(TAG, "Call to check current running app failed!");
                if (null != pendingCallback) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });
    }

    private void launchWebApp(HashMap<String, String> launchSettings) {
        Logger.v(TAG, "Invoking launchWebApp ...");
        // A null map is replaced by a new one; otherwise deviceid is written into the caller's
        // map.
        if (null == launchSettings) {
            launchSettings = new HashMap<>();
        }
        launchSettings.put("deviceid", device.id);
        // Uses the controller's launchWebApp; on either outcome pendingCallback is notified but
        // stays set.
        webOsDelegate.launchWebApp(launchSettings, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isWebAppLaunched) {
                Logger.v(TAG, "App launched, waiting for hello rsp");
                if (null != pendingCallback) {
                    pendingCallback.onLaunched();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(TAG, "Could not launch app!");
                if (null != pendingCallback) {
                    pendingCallback.onLaunchFailed(error);
                }
            }
        });
    }

    private void startSyncTimer(HashMap<String, String> launchSettings) {
        Logger.v(TAG, "Launching timer to check sync");
        Timer timer = new Timer();
        // First run at delay 0, then every 1000 ms, all on the new Timer's thread.
        timer.scheduleAtFixedRate(new SyncWaitTask(timer, launchSettings), 0, 1000);
    }

    /**
     * Counts timer runs before relaunching: runs at 0, 1000, 2000 and 3000 ms raise roundCount to
     * 1 through 4, and the run at 4000 ms sees 4 >= maxRounds, cancels the timer and calls
     * launchWebApp once.
     */
    private final class SyncWaitTask extends TimerTask {
        private final int maxRounds = 4;
        private int roundCount = 0;
        Timer timer;
        private boolean expired = false;
        private HashMap<String, String> params;

        public SyncWaitTask(Timer timer, HashMap<String, String> launchSettings) {
            this.roundCount = 0;
            this.timer = timer;
            this.expired = false;
            this.params = launchSettings;
        }

        @Override
        public void run() {
            if (!expired) {
                if (roundCount >= maxRounds) {
                    Logger.v(TAG, "Timer expired. Terminating current app ...");
                    // Setting expired before cancelling means any later run of this task does
                    // nothing, so the relaunch happens only once.
                    expired = true;
                    timer.cancel();
                    launchWebApp(params);
                } else {
                    roundCount++;
                    Logger.v(TAG, "No sync hello yet, starting wait round = " + roundCount + "(" + maxRounds + ")");
                }
            }
        }
    }
}
