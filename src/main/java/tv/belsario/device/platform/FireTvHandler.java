/*
 * Serves app state, the app store and launching for DIAL devices by passing each capability to one
 * DialAppController; VizioHandler and XboxHandler subclass it unchanged. The controller is built
 * once in the constructor from the device type's DIAL name and the device's DIAL service entry.
 * launch first asks the controller whether the app is running, and inside that callback reports
 * success, fails a safe launch, or starts the app through launchDialApp.
 */
package tv.belsario.device.platform;

import java.util.HashMap;

import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.dial.appstate.DialAppController;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * FireTvHandler - DIAL launcher for Fire TV, and the DIAL flow that VizioHandler and XboxHandler
 * share.
 *
 * Running and installed state, launch, the app store (the URL of the INSTALLABLE state) and the
 * install poll all go through DialAppController.
 */
public class FireTvHandler extends BaseAppLauncher {
    private final String LOG_TAG = getClass().getSimpleName();

    private DialAppController dialHandler;

    public FireTvHandler(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // The DIAL name comes from the device type's screen config, and the DIAL entry of
        // serviceMap is cast to SsdpDevice.
        String dialName = deviceInstance.getType().getScreenDeviceConfig().mDialName;
        dialHandler = new DialAppController(dialName, (SsdpDevice) deviceInstance.serviceMap.get(DiscoveryType.DIAL));
    }

    @Override
    public int getPriority() {
        return 1;
    }

    // Device state capabilities

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        dialHandler.isRunning(callback);
    }

    @Override
    public void verifyRunning(final ICommandCallback<Boolean> callback) {
        // The same single DIAL state query as checkRunning, with no extra confirmation.
        checkRunning(callback);
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        dialHandler.isInstalled(callback);
    }

    // App Store capabilities

    @Override
    public void openAppStore(final ICommandCallback<Boolean> callback) {
        dialHandler.launchAppStore(callback);
    }

    @Override
    public void pollUntilInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app install success");
        dialHandler.pollUntilInstalled(callback);
    }

    // Launch capability

    @Override
    public boolean launch(final HashMap<String, String> launchDataForInject,
                          final boolean safeLaunch, final LaunchCallback callback) {
        // Already running counts as launched; not running either fails (safe launch) or launches
        // over DIAL.
        dialHandler.isRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean running) {
                // E.g. running=false with safeLaunch=false goes to launchDialApp, and a DIAL
                // answer of true ends in onLaunched; with safeLaunch=true it fails with
                // APP_NOT_RUNNING and nothing is launched.
                if (running) {
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onLaunched();
                } else if (safeLaunch) {
                    callback.onLaunchFailed(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                } else {
                    Logger.d(LOG_TAG, "App is not running; launching it over DIAL");
                    launchDialApp(launchDataForInject, callback);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                callback.onLaunchFailed(error);
            }
        });

        // true only means the check was started; the outcome reaches the caller later through
        // callback.
        return true;
    }

    private void launchDialApp(HashMap<String, String> params, final LaunchCallback callback) {
        dialHandler.launch(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean launched) {
                // A DIAL launch answered false is reported as APP_NOT_RUNNING, not as a success.
                if (launched) {
                    Logger.v(LOG_TAG, "App launched");
                    callback.onLaunched();
                } else {
                    callback.onLaunchFailed(BelsarioError.newError("APP_NOT_RUNNING", "DIAL error launching app"));
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                callback.onLaunchFailed(error);
            }
        });
    }
}
