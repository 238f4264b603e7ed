/*
 * Launches an app on a DIAL device after first registering an RSVP for it with ScreenRsvp. launch
 * stores the caller's LaunchCallback and safe-launch flag in fields and sets the RSVP. On RSVP
 * success checkAndLaunch asks the DialAppController whether the app runs, and if it does not and
 * the launch is not safe, launchNewApp starts it over DIAL. Each path reports through the stored
 * callback and then clears the field, so a second launch on the same instance replaces the
 * callback of the first. checkRunning and checkInstalled are standalone queries sent to the same
 * DIAL controller.
 */
package tv.belsario.device.platform;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.dial.appstate.DialAppController;
import tv.belsario.rsvp.ScreenRsvp;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * DialRsvpLauncher - DIAL launcher that sets an RSVP first.
 *
 * The launch sets the RSVP, then checks the running state over DIAL
 * and launches the app over DIAL if it is not running.
 */
public class DialRsvpLauncher extends BaseAppLauncher {
    private static final String LOG_TAG = DialRsvpLauncher.class.getSimpleName();

    /**
     * Built once in the constructor from the device's configured DIAL name and its DIAL service
     * entry; every running check and launch goes through it.
     */
    private DialAppController dialHandler;
    /**
     * Callback of the launch in progress; set by launch and set to null once a result has been
     * delivered, which also keeps a later callback from reporting a second time.
     */
    private LaunchCallback pendingCallback;
    /**
     * Copy of launch's safeLaunch argument, read later by checkAndLaunch after the RSVP completes;
     * true means a stopped app is reported as a failure instead of being launched.
     */
    private boolean failIfNotRunning;

    public DialRsvpLauncher(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Create the DIAL handler within the launcher using deviceInstance
        String dialName = deviceInstance.getType().getScreenDeviceConfig().mDialName;
        // The DIAL entry of serviceMap is cast to SsdpDevice; an entry of another type makes this
        // cast throw ClassCastException.
        dialHandler = new DialAppController(dialName, (SsdpDevice) deviceInstance.serviceMap.get(DiscoveryType.DIAL));
    }

    @Override
    public int getPriority() {
        // Fixed priority 1, as in EcpDialLauncher; the MSF and Scalar launchers return 2.
        return 1;
    }

    // Device state capabilities

    @Override
    public void checkRunning(final ICommandCallback<Boolean> callback) {
        // Turns the DIAL running result into success or failure: true reaches the callback as
        // onSuccess(true), false becomes an APP_NOT_RUNNING error, so the callback's onSuccess is
        // never given false.
        dialHandler.isRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean running) {
                if (running) {
                    Logger.d(LOG_TAG, "App is already running");
                    // A null callback is allowed; the check still runs and only logs.
                    if (null != callback) {
                        callback.onSuccess(true);
                    }
                } else {
                    Logger.d(LOG_TAG, "App is not running");
                    if (null != callback) {
                        callback.onFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                if (null != callback) {
                    callback.onFailure(error);
                }
            }
        });
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        // Passes the callback through unchanged, so the DIAL controller's result and its handling
        // of a null callback apply directly.
        dialHandler.isInstalled(callback);
    }

    // Launch capability with RSVP

    @Override
    public boolean launch(final HashMap<String, String> launchDataForInject,
                          final boolean safeLaunch, final LaunchCallback callback) {
        // Both fields are written before the RSVP call because the result arrives in later
        // callbacks that read these fields instead of the arguments.
        failIfNotRunning = safeLaunch;
        pendingCallback = callback;

        // appid is optional: a null map or a missing key leaves appId null, and that null is still
        // passed to setRsvp.
        String appId = null;
        if (null != launchDataForInject) {
            appId = launchDataForInject.get("appid");
        }

        Logger.v(LOG_TAG, "Setting RSVP for applet=" + appId +
                "devicetype=" + device.getType().name + " ID= " + device.id);

        // Set the RSVP before checking and launching the app
        ScreenRsvp rsvpHandler = new ScreenRsvp();
        // The RSVP is keyed by the configured app ID, the requested appid, the device type name
        // and the device id; only its success continues to the running check, and its failure ends
        // the launch.
        rsvpHandler.setRsvp(ConfigManager.getInstance().getAppID(), appId, device.getType().name, device.id, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                checkAndLaunch();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "SetRSVP failed!");
                if (pendingCallback != null) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });

        // true only means the asynchronous sequence has started; the outcome arrives later through
        // the callback.
        return true;
    }

    private void checkAndLaunch() {
        // Decision after the RSVP: running leads to onLaunched with no relaunch; not running with
        // failIfNotRunning leads to an APP_NOT_RUNNING failure; not running otherwise leads to
        // launchNewApp.
        dialHandler.isRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean running) {
                if (running) {
                    Logger.d(LOG_TAG, "App is already running");
                    if (null != pendingCallback) {
                        pendingCallback.onLaunched();
                        pendingCallback = null;
                    }
                } else {
                    if (failIfNotRunning) {
                        if (null != pendingCallback) {
                            pendingCallback.onLaunchFailed(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                            pendingCallback = null;
                        }
                    } else {
                        Logger.d(LOG_TAG, "App is not running; launching it");
                        launchNewApp();
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                if (pendingCallback != null) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });
    }

    private void launchNewApp() {
        // For RSVP-based apps, launch with empty parameters
        HashMap<String, String> dialParams = new HashMap<>();
        // The launch data given to launch was used only for the RSVP and never reaches this DIAL
        // request.
        dialHandler.launch(dialParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // onLaunched is reported as soon as DIAL accepts the launch, without waiting for
                // any further reply from the app.
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                if (null != pendingCallback) {
                    pendingCallback.onLaunched();
                    pendingCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (null != pendingCallback) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });
    }
}
