/*
 * Adapts a device found as a media renderer to the launcher interface by splitting app control
 * between a DIAL controller and a UDAP controller, each given its own SsdpDevice built from the
 * renderer's record. Running, installed, close and install-polling queries go to DIAL, while
 * scheme launches, app store checks and opening the app store go to UDAP. The parameterized launch
 * asks DIAL whether the app is running and starts it over DIAL only when it is not and the caller
 * allowed starting it. Every result reaches callers asynchronously through the callbacks passed
 * in.
 */
package tv.belsario.device.platform;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.dial.appstate.DialAppController;
import tv.belsario.core.device.protocol.udap.UdapAppController;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class DialConnection extends BaseAppLauncher {

    private final static String TAG = DialConnection.class.getSimpleName();

    /**
     * Delay of 7000 ms that openAppStore waits after the app store reports launched before it
     * reports success to its caller.
     */
    private final long timeoutMillis = 7000;
    private final String dialUrlTemplate = "http://%s:56789/apps/";
    private DialAppController dialDelegate;
    private UdapAppController udapDelegate;

    public DialConnection(DeviceInstance deviceInstance) {
        super(deviceInstance);

        // The service map must hold a MEDIA_RENDERER entry of type SsdpDevice; both protocol
        // records are built from it, and only their type and control URL are set afterwards.
        SsdpDevice mrDevice = (SsdpDevice) deviceInstance.serviceMap.get(DiscoveryType.MEDIA_RENDERER);

        SsdpDevice dialDevice = new SsdpDevice(mrDevice);
        dialDevice.type = DiscoveryType.DIAL;
        // Reads ipAddress from the new DIAL record, so the template can only be filled after that
        // record is built from the renderer.
        dialDevice.controlUrl = String.format(dialUrlTemplate, dialDevice.ipAddress);


        SsdpDevice udapDevice = new SsdpDevice(mrDevice);
        udapDevice.type = DiscoveryType.UDAP;

        // The DIAL controller is keyed by the configured DIAL name and the UDAP controller by the
        // app store id, both from the device type's screen config.
        ScreenDeviceConfig config = deviceInstance.getType().getScreenDeviceConfig();
        dialDelegate = new DialAppController(config.mDialName, dialDevice);
        udapDelegate = new UdapAppController(config.mAppStoreId, udapDevice);
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        dialDelegate.isRunning(callback);
    }

    @Override
    public void checkAppStore(final ICommandCallback<Boolean> callback) {
        udapDelegate.isInstalled(callback);
    }

    @Override
    public void launch(final String launchScheme, final ICommandCallback<Boolean> callback) {
        udapDelegate.launch(launchScheme, callback);
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        dialDelegate.isInstalled(callback);
    }

    @Override
    public void openAppStore(final ICommandCallback<Boolean> callback) {
        // Wraps the caller's callback: the appStoreLaunched value is not read, and TRUE is
        // reported only after timeoutMillis; failures are logged and passed through at once.
        udapDelegate.openAppStore(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean appStoreLaunched) {
                // After a successful launch, wait for a predetermined time, before letting callbacks know of success
                Timer timer = new Timer();
                // One-shot task on a new Timer thread, so callback.onSuccess runs on that thread;
                // cancelling inside run lets the timer's thread end after this single task.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        callback.onSuccess(Boolean.TRUE);
                    }
                }, timeoutMillis);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, "Launch app store failed!");
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void closeApp(final ICommandCallback<Boolean> callback) {
        dialDelegate.close(callback);
    }

    @Override
    public void pollUntilInstalled(final ICommandCallback<Boolean> callback) {
        dialDelegate.pollUntilInstalled(callback);
    }

    @Override
    public boolean launch(final HashMap<String, String> launchSettings, final boolean failIfNotRunning, final LaunchCallback launchCallback) {
        // Outcomes: running gives onLaunched with no new launch; not running with failIfNotRunning
        // gives an APP_NOT_RUNNING failure; otherwise launchDialApp starts the app. A failed query
        // is forwarded, and each notification is skipped when launchCallback is null.
        dialDelegate.isRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    if(null != launchCallback) {
                        launchCallback.onLaunched();
                    }
                } else {
                    if (failIfNotRunning) {
                        if(null != launchCallback) {
                            launchCallback.onLaunchFailed(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                        }
                    } else {
                        launchDialApp(launchSettings, launchCallback);
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if(launchCallback != null) {
                    launchCallback.onLaunchFailed(error);
                }
            }
        });

        // Returns true at once, before the running check has answered.
        return true;
    }

    /**
     * Starts the app over DIAL; a success reply carrying false is turned into an APP_NOT_RUNNING
     * failure, so onLaunched fires only for a true result.
     */
    private void launchDialApp(HashMap<String, String> launchParams, final LaunchCallback launchCallback) {
        dialDelegate.launch(launchParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    Logger.v(TAG, "App launched, waiting for hello rsp");
                    if(null != launchCallback) {
                        launchCallback.onLaunched();
                    }
                } else {
                    if(null != launchCallback) {
                        launchCallback.onLaunchFailed(BelsarioError.newError("APP_NOT_RUNNING", "DIAL error launching app"));
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(TAG, "Could not launch app!");
                if(null != launchCallback) {
                    launchCallback.onLaunchFailed(error);
                }
            }
        });
    }
}
