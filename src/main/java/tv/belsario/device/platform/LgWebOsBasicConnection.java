/*
 * Launches an app on an LG webOS device through one WebOsAppController built from the LG_WEBOS
 * SSDP record and the screen config's app store id. Most launcher methods forward to a controller
 * call, with some remapped: checkRunning asks whether the app is installed, checkInstalled checks
 * pairing, and checkAppStore opens the app store. The parameterized launch wakes the TV first and,
 * only if it reports awake, launches with the given settings plus this device's id. Its outcome
 * goes to a pending callback that is cleared once it fires; reset does nothing.
 */
package tv.belsario.device.platform;

import java.util.HashMap;

import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.core.device.protocol.webos.WebOsAppController;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LgWebOsBasicConnection extends BaseAppLauncher {

    private final static String TAG = LgWebOsBasicConnection.class.getSimpleName();
    /**
     * Key under which device.id is added to the launch settings.
     */
    private final String DEVICE_ID_KEY = "deviceid";

    /**
     * Callback of the launch in flight; a new launch replaces it, and each report clears it so a
     * launch is reported at most once.
     */
    private LaunchCallback pendingCallback;
    private WebOsAppController webOsDelegate;

    public LgWebOsBasicConnection(DeviceInstance deviceInstance) {
        super(deviceInstance);
        String appStoreID = deviceInstance.getType().getScreenDeviceConfig().mAppStoreId;
        webOsDelegate =
                new WebOsAppController(
                        appStoreID,
                        (SsdpDevice) deviceInstance.serviceMap.get(DiscoveryType.LG_WEBOS));
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        webOsDelegate.isInstalled(callback);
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
    public boolean supportsWake() {
        return true;
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        webOsDelegate.checkPairing(callback);
    }

    @Override
    public boolean supportsAppStore() {
        return true;
    }

    @Override
    public void openAppStore(final ICommandCallback<Boolean> callback) {
        webOsDelegate.openAppStore(callback);
    }

    @Override
    public boolean supportsStop() {
        return true;
    }

    @Override
    public void closeApp(final ICommandCallback<Boolean> callback) {
        webOsDelegate.stop(callback);
    }

    @Override
    public void pollUntilInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(TAG, "Polling for app install success");
        webOsDelegate.pollUntilInstalled(callback);
    }

    @Override
    public void reset(final ICommandCallback<Boolean> callback) {
    }

    @Override
    public boolean launch(final HashMap<String, String> params, final boolean failIfNotRunning, final LaunchCallback launchCallback) {
        // failIfNotRunning is not read here: every call wakes the TV and then launches.
        pendingCallback = launchCallback;
        Logger.v(TAG, "Waking up TV");
        webOsDelegate.wakeUp(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAwake) {
                if (isAwake) {
                    launchWithParams(params);
                } else if (null != pendingCallback) {
                    pendingCallback.onLaunchFailed(BelsarioError.newError("GENERIC_ERROR", "App is not awake"));
                    pendingCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (null != pendingCallback) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        }, false);

        return true;
    }

    private void launchWithParams(HashMap<String, String> launchSettings) {
        launchWebApp(launchSettings);
    }

    private void launchWebApp(HashMap<String, String> launchSettings) {
        Logger.v(TAG, "Invoking launchWebApp ...");
        // A null map is replaced by a new one; otherwise the caller's map itself gets the deviceid
        // entry, overwriting any value already under that key.
        if (null == launchSettings) {
            launchSettings = new HashMap<>();
        }
        launchSettings.put(DEVICE_ID_KEY, device.id);
        webOsDelegate.launchApp(launchSettings, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isWebAppLaunched) {
                Logger.v(TAG, "App launched, waiting for hello rsp");
                if (null != pendingCallback) {
                    pendingCallback.onLaunched();
                    pendingCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(TAG, "Could not launch app!");
                if (null != pendingCallback) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });
    }

}
