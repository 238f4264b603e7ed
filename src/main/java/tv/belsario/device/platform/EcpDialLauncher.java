/*
 * Launches and controls an app on a device that offers both DIAL and ECP services.
 * DialAppController answers whether the app runs, while EcpAppController handles install checks,
 * the app store, key presses and the launch itself. launch checks the running state over DIAL,
 * then reports success, fails a safe launch, or starts the app through ECP with the caller's
 * launch data. The pending LaunchCallback is a field shared by launch and launchApp. openAppStore
 * and sendSelectKey first send the LitZ key press and continue whether it succeeds or fails.
 */
package tv.belsario.device.platform;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.dial.appstate.DialAppController;
import tv.belsario.ecp.launch.EcpAppController;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * EcpDialLauncher - ECP/DIAL launcher for Roku devices.
 *
 * Uses DialAppController to check the running app state and
 * EcpAppController for install checks, app store, key presses and launching.
 */
public class EcpDialLauncher extends BaseAppLauncher {
    private static final String LOG_TAG = EcpDialLauncher.class.getSimpleName();

    /**
     * Both controllers are created in the constructor from the device's ScreenDeviceConfig: ECP
     * uses the app store id and DIAL the DIAL name, each with its own entry from serviceMap.
     */
    private EcpAppController ecpHandler;
    private DialAppController dialHandler;
    /**
     * Callback of the launch awaiting a result; the success paths and the DIAL-failure path report
     * through it and then set it to null.
     */
    private LaunchCallback pendingCallback;

    public EcpDialLauncher(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Create both handlers within the launcher
        ScreenDeviceConfig config = deviceInstance.getType().getScreenDeviceConfig();
        ecpHandler = new EcpAppController(config.mAppStoreId, (SsdpDevice) deviceInstance.serviceMap.get(DiscoveryType.ECP));
        dialHandler = new DialAppController(config.mDialName, (SsdpDevice) deviceInstance.serviceMap.get(DiscoveryType.DIAL));
    }

    @Override
    public int getPriority() {
        // Fixed priority 1, the same as DialRsvpLauncher.
        return 1;
    }

    // Device state capabilities

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        // The running state comes from DIAL, not ECP, and the callback is passed through
        // unchanged.
        dialHandler.isRunning(callback);
    }

    @Override
    public void verifyRunning(final ICommandCallback<Boolean> callback) {
        // Same DIAL query as checkRunning, with no extra verification step.
        checkRunning(callback);
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        // The install state comes from ECP, not from the DIAL controller used for running checks.
        ecpHandler.checkAppInstalled(callback);
    }

    // App Store capabilities

    @Override
    public void openAppStore(final ICommandCallback<Boolean> callback) {
        // Open the app store whether or not the first key press succeeded
        ecpHandler.sendLitZKeypress(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Both branches hand the caller's callback to launchAppStore, so the caller only
                // ever sees the app store result, never the outcome of the key press.
                ecpHandler.launchAppStore(callback);
            }

            @Override
            public void onFailure(BelsarioError error) {
                ecpHandler.launchAppStore(callback);
            }
        });
    }

    // Select key capability

    @Override
    public void sendSelectKey(final ICommandCallback<Boolean> callback) {
        // The select key follows the LitZ key press in either outcome, and the caller receives the
        // result of this first select key only.
        ecpHandler.sendLitZKeypress(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.v(LOG_TAG, "Sending select key");
                ecpHandler.sendKeypress("select",callback);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Sending select key");
                ecpHandler.sendKeypress("select",callback);
            }
        });
        // Send a second select key after a delay
        int timerDelayMillis = 2000;
        // The delayed second select answers no one: the caller has its result from the first.
        final Timer timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs only once, and cancelling its own timer here lets the
                        // timer's thread end.
                        timer.cancel();
                        ecpHandler.sendKeypress("select",null);
                    }
                }, timerDelayMillis);
    }

    // Polling capability (for install success)

    @Override
    public void pollUntilInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app install success");
        // Install polling is done by asking ECP to launch the app; the callback receives the
        // result of that launch.
        ecpHandler.launchApp(callback);
    }

    // Home key capability

    @Override
    public void sendHomeKey(final ICommandCallback<Boolean> callback) {
        // Sends the home key over ECP and passes its result straight to the caller.
        ecpHandler.sendKeypress("home", callback);
    }

    // Launch capability

    @Override
    public boolean launch(final HashMap<String, String> launchDataForInject,
                          final boolean safeLaunch, final LaunchCallback callback) {
        // Stored so that the DIAL check and the later ECP launch report through one field.
        pendingCallback = callback;
        final HashMap<String,String> params = launchDataForInject;
        checkRunning(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean isRunning) {
                            if (isRunning) {
                                // When the app already runs, a LitZ key press is sent with no
                                // callback, and onLaunched is reported without waiting for it.
                                ecpHandler.sendLitZKeypress(null);

                                Logger.v(LOG_TAG, "Roku app is already running");
                                if (null != pendingCallback) {
                                    pendingCallback.onLaunched();
                                    pendingCallback = null;
                                }
                            } else {
                                if (safeLaunch) {
                                    // A safe launch does not start a stopped app; it reports
                                    // GENERIC_ERROR through the callback argument.
                                    callback.onLaunchFailed(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
                                } else {
                                    Logger.v(LOG_TAG, "Roku app is not running; launching it");
                                    // params may be null here; launchApp replaces null with an
                                    // empty map.
                                    launchApp(params);
                                }
                            }
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            // A failed DIAL check ends the launch without any ECP attempt.
                            Logger.v(LOG_TAG, "Roku app - failed to launch!");
                            if (null != pendingCallback) {
                                pendingCallback.onLaunchFailed(error);
                                pendingCallback = null;
                            }
                        }
                    });

        // true only means the running check was started; the result arrives through the callback.
        return true;
    }

    private void launchApp(final HashMap<String, String> params) {
        Logger.i(LOG_TAG, "Launching Roku app using ECP");

        // A null map becomes an empty map, so ECP always receives a non-null parameter map; a
        // non-null map is passed as given.
        final HashMap<String, String> ecpParams = (params != null) ? params : new HashMap<String, String>();

        // Launch the Roku app using ECP
        ecpHandler.launchAppWithParams(ecpParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.v(LOG_TAG, "Roku app launched successfully");
                if (null != pendingCallback) {
                    pendingCallback.onLaunched();
                    pendingCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Roku app launch failed, calling connection failure");
                if (null != pendingCallback) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });
    }
}
