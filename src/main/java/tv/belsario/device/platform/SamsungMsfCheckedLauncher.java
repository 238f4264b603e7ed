package tv.belsario.device.platform;

import java.util.HashMap;

import tv.belsario.appcontrol.AppController;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.SamsungDevice;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * SamsungMsfCheckedLauncher - Checked Samsung MSF launcher.
 *
 * This launcher includes app state validation before launching.
 * It checks if the app is running before attempting to launch.
 */
public class SamsungMsfCheckedLauncher extends BaseAppLauncher {
    private static final String LOG_TAG = SamsungMsfCheckedLauncher.class.getSimpleName();

    private AppController msfHandler;
    private LaunchCallback pendingCallback;

    public SamsungMsfCheckedLauncher(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Create the MSF handler within the launcher using deviceInstance
        String appStoreId = deviceInstance.getType().getScreenDeviceConfig().mAppStoreId;
        msfHandler = new AppController(appStoreId, (SamsungDevice) deviceInstance.serviceMap.get(DiscoveryType.SAMSUNG_MSF));
    }

    @Override
    public int getPriority() {
        return 1;
    }

    // Device state capabilities

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        msfHandler.checkAppRunning(callback);
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        msfHandler.checkAppInstalled(callback);
    }

    // App Store capabilities

    @Override
    public void openAppStore(final ICommandCallback<Boolean> callback) {
        msfHandler.launchAppStore(callback);
    }

    @Override
    public boolean supportsAppStore() {
        return true;
    }

    // Installation capabilities - not applicable

    @Override
    public boolean supportsInstallCheck() {
        // Install checks are turned off even though checkInstalled is implemented; callers that
        // honor this flag skip it.
        return false;
    }

    // Verify capability - not applicable

    @Override
    public void sendSelectKey(final ICommandCallback<Boolean> callback) {
        // Not applicable for MSF checked launcher
    }

    // Polling capability

    @Override
    public void pollUntilInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app install success");
        // Install polling is done by starting a session with the app.
        msfHandler.startSession(callback);
    }

    // Home key capability - not implemented for MSF devices

    @Override
    public void sendHomeKey(final ICommandCallback<Boolean> callback) {
        // Not supported
    }

    // Custom launch with state validation
    @Override
    public boolean launch(final HashMap<String, String> launchDataForInject,
                          final boolean safeLaunch, final LaunchCallback callback) {
        // The callback is stored but never cleared, so a late launch result can still reach it
        // after an earlier report.
        pendingCallback = callback;

        // The caller's map is reused when present, so putting deviceid into it changes the
        // caller's map as well.
        final HashMap<String,String> params = (launchDataForInject != null) ? launchDataForInject : new HashMap<String, String>();
        params.put("deviceid", device.id);

        // Check if app is already running
        msfHandler.checkAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    Logger.v(LOG_TAG, "App already running");
                    // The callback argument is used here; this branch needs no stored state.
                    callback.onLaunched();
                } else {
                    if (safeLaunch) {
                        // A safe launch fails when the app is not running, and when the state
                        // check fails (below).
                        callback.onLaunchFailed(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                    } else {
                        Logger.v(LOG_TAG, "App is not running, launching it...");
                        launchApp(params);
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (safeLaunch) {
                    callback.onLaunchFailed(error);
                    return;
                }
                Logger.v(LOG_TAG, "Failure on app state check, launching it...");
                // For an ordinary launch a failed running check is treated as not running.
                launchApp(params);
            }
        });

        return true;
    }

    private void launchApp(final HashMap<String, String> params) {
        msfHandler.launchNativeApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.v(LOG_TAG, "App launch successful");
                if (null != pendingCallback) {
                    pendingCallback.onLaunched();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "App launch failed");
                if (null != pendingCallback) {
                    pendingCallback.onLaunchFailed(error);
                }
            }
        });
    }
}
