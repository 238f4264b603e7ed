/*
 * Launches a web app through the MSF AppController without first checking whether it runs.
 * checkInstalled answers true at once, checkRunning asks checkWebAppRunning, and launch sends only
 * the device id to launchWebApp, passing its result straight to the caller's callback.
 */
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

public class SamsungMsfLauncher extends BaseAppLauncher {
    private static final String LOG_TAG = SamsungMsfLauncher.class.getSimpleName();

    /**
     * Built in the constructor from the app store id and the device's MSF service entry.
     */
    private AppController msfHandler;

    public SamsungMsfLauncher(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Create the MSF handler within the launcher using deviceInstance
        String appStoreId = deviceInstance.getType().getScreenDeviceConfig().mAppStoreId;
        msfHandler = new AppController(appStoreId, (SamsungDevice) deviceInstance.serviceMap.get(DiscoveryType.SAMSUNG_MSF));
    }

    @Override
    public int getPriority() {
        // Priority 2, where DialRsvpLauncher and EcpDialLauncher return 1.
        return 2;
    }

    // Device state capabilities

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        msfHandler.checkWebAppRunning(callback);
    }

    /**
     * Answers on the caller's thread without contacting the device.
     */
    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        // Assume installed for MSF as we'll try to launch directly
        callback.onSuccess(true);
    }

    // Launch capability

    @Override
    public boolean launch(final HashMap<String, String> launchDataForInject,
                          final boolean safeLaunch, final LaunchCallback callback) {
        // A fresh map holding only deviceid: launchDataForInject and safeLaunch are not read, so a
        // safe launch also starts the app.
        final HashMap<String,String> params = new HashMap<>();
        params.put("deviceid", device.id);

        // For MSF WebApps, we don't need to check if running first
        // We can directly try to launch it
        msfHandler.launchWebApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                // No pending field is used here: the callback is captured directly, and a null
                // callback only skips the report.
                if (null != callback)
                    callback.onLaunched();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (null != callback)
                    callback.onLaunchFailed(error);
            }
        });

        // true only means the request was sent; the result arrives through the callback.
        return true;
    }
}
