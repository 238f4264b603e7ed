/*
 * Launches an app through ScalarWebApiHandler after registering an RSVP for it. A safe launch
 * fails at once; otherwise launch stores the callback, sets the RSVP, then asks whether any web
 * app runs. If none runs, launchAndVerify starts the app, and a false answer from the handler
 * leads to one terminate-and-retry. If a web app runs, SyncPollTask counts a fixed number of
 * one-second rounds and then terminates and relaunches. Every result after the RSVP step goes
 * through pendingCallback, which is set to null after reporting.
 */
package tv.belsario.device.platform;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.rsvp.ScreenRsvp;
import tv.belsario.core.apps.control.sony.ScalarWebApiHandler;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.discovery.device.DiscoveryType;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * SonyScalarLauncher - Sony Scalar Web API device launcher.
 *
 * Uses ScalarWebApiHandler with RSVP for app management.
 * Includes sync timer logic that waits for sync hello and terminates if not received.
 */
public class SonyScalarLauncher extends BaseAppLauncher {
    private static final String LOG_TAG = SonyScalarLauncher.class.getSimpleName();

    /**
     * Milliseconds between SyncPollTask runs.
     */
    private final long pollIntervalMs = 1000;
    /**
     * Rounds counted before the running web app is terminated: runs at 0, 1000, 2000 and 3000 ms
     * raise the count to 4, and the run at about 4000 ms terminates and relaunches.
     */
    private final int maxPollRounds = 4;

    private ScalarWebApiHandler sonyHandler;
    /**
     * Callback of the launch in progress, shared by the RSVP, running-check, terminate and launch
     * callbacks.
     */
    private LaunchCallback pendingCallback;

    public SonyScalarLauncher(DeviceInstance deviceInstance) {
        super(deviceInstance);
        // Create the handler using deviceInstance
        String appStoreId = deviceInstance.getType().getScreenDeviceConfig().mAppStoreId;
        // The handler is built from the app store id and the device's Scalar Web API service
        // entry, cast to SsdpDevice.
        sonyHandler = new ScalarWebApiHandler(appStoreId, (SsdpDevice) deviceInstance.serviceMap.get(DiscoveryType.SONY_SCALAR_WEB_API));
    }

    @Override
    public int getPriority() {
        return 2;
    }

    // Running state capabilities

    @Override
    public void verifyRunning(final ICommandCallback<Boolean> callback) {
        // Uses the same checkAnyAppRunning call that launch uses to choose between waiting and
        // launching.
        sonyHandler.checkAnyAppRunning(callback);
    }

    @Override
    public void checkRunningState(final ICommandCallback<Boolean> callback) {
        sonyHandler.getRunningApp(callback);
    }

    @Override
    public void sendKeypress(final String keyCode, final ICommandCallback<Boolean> callback) {
        sonyHandler.sendKeypress(keyCode, callback);
    }

    // Installation capability

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        // The install state comes from the handler's checkAppState.
        sonyHandler.checkAppState(callback);
    }

    // Launch capability with sync timer

    @Override
    public boolean launch(final HashMap<String, String> launchDataForInject,
                          final boolean safeLaunch, final LaunchCallback callback) {
        // A safe launch is refused before any RSVP or device query, and pendingCallback is left
        // untouched.
        if (safeLaunch) {
            callback.onLaunchFailed(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
            return true;
        }

        pendingCallback = callback;

        // Extract app_id from launch data for injection
        String app_id = null;
        // A null map leaves app_id null and params null, and that null params is passed on to
        // every later launch call.
        if (launchDataForInject != null) {
            app_id = launchDataForInject.get("appid");
        }

        Logger.v(LOG_TAG, "Setting RSVP");
        final HashMap<String, String> params = launchDataForInject;

        // Set RSVP first
        ScreenRsvp rsvpHandler = new ScreenRsvp();
        // Only RSVP success continues; the params captured here are reused by the first launch and
        // by every retry.
        rsvpHandler.setRsvp(ConfigManager.getInstance().getAppID(), app_id, device.getType().name, device.id,
                new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.v(LOG_TAG, "RSVP onSuccess()");
                checkAnyWebAppRunning(params);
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

        return true;
    }

    private void checkAnyWebAppRunning(final HashMap<String, String> params) {
        Logger.v(LOG_TAG, "Calling isAnyWebAppRunning...");
        // true starts the wait timer; false launches with allowRetry set, so a false launch result
        // gets one terminate-and-retry.
        sonyHandler.checkAnyAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean anyWebAppRunning) {
                Logger.v(LOG_TAG, "cmdIsAnyWebAppRunning onSuccess() isRunning: " + anyWebAppRunning);
                if (anyWebAppRunning) {
                    // A web app is running, wait for the sync hello
                    startSyncTimer(params);
                } else {
                    // Launch new app
                    launchAndVerify(params, true);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "Failed to check if any web app is running");
                if (pendingCallback != null) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });
    }

    /**
     * Terminates the current app and then launches again, passing allowRetry through; a failed
     * terminate ends the launch with that error.
     */
    private void terminateThenRetry(final HashMap<String, String> params, final boolean allowRetry) {
        Logger.v(LOG_TAG, "Terminating current app ...");
        sonyHandler.terminateApp(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean terminated) {
                launchAndVerify(params, allowRetry);
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (pendingCallback != null) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });
    }

    private void launchAndVerify(final HashMap<String, String> params, final boolean allowRetry) {
        Logger.v(LOG_TAG, "Launching new app");
        sonyHandler.launch(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean launched) {
                // A launched value of false is not a transport failure: with allowRetry it
                // terminates and retries once with retries turned off, and without it reports
                // COMMAND_FAILED.
                if (launched) {
                    Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                    if (pendingCallback != null) {
                        pendingCallback.onLaunched();
                        pendingCallback = null;
                    }
                } else if (allowRetry) {
                    Logger.v(LOG_TAG, "Terminating and retrying again ...");
                    terminateThenRetry(params, false);
                } else {
                    Logger.w(LOG_TAG, "Could not launch app!");
                    if (pendingCallback != null) {
                        pendingCallback.onLaunchFailed(BelsarioError.newError("COMMAND_FAILED", "Could not launch app"));
                        pendingCallback = null;
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (pendingCallback != null) {
                    pendingCallback.onLaunchFailed(error);
                    pendingCallback = null;
                }
            }
        });
    }

    // Sync timer logic - Sony Scalar specific
    private void startSyncTimer(final HashMap<String, String> launchArgs) {
        Logger.v(LOG_TAG, "Launching timer to check sync");
        // A new Timer for each wait; the task receives it so that it can cancel it on expiry.
        Timer syncCheckTimer = new Timer();
        SyncPollTask syncCheckTask = new SyncPollTask(syncCheckTimer, launchArgs);
        // Delay 0 runs the first round at once, and the fixed rate keeps later rounds
        // pollIntervalMs apart on the schedule.
        syncCheckTimer.scheduleAtFixedRate(syncCheckTask, 0, pollIntervalMs);
    }

    /**
     * Task to check for sync hello.
     * Runs a timer for a fixed interval. If sync hello is not yet received
     * after the specific interval, the current web app is terminated.
     */
    private final class SyncPollTask extends TimerTask {
        /**
         * Rounds counted so far, compared with maxPollRounds on each run.
         */
        private int roundCount;
        Timer timer;
        /**
         * Set together with the cancel so that terminateThenRetry is called at most once by this
         * task.
         */
        private boolean expired;
        private HashMap<String, String> launchArgs;

        public SyncPollTask(Timer timer, HashMap<String, String> launchArgs) {
            roundCount = 0;
            this.timer = timer;
            this.expired = false;
            this.launchArgs = launchArgs;
        }

        @Override
        public void run() {
            if (expired) return;

            if (roundCount >= maxPollRounds) {
                Logger.v(LOG_TAG, "Timer expired. Terminating current app ...");
                expired = true;
                timer.cancel();
                // allowRetry is true, so after the timer path a false launch result still gets one
                // more terminate-and-retry, for at most two launch attempts.
                terminateThenRetry(launchArgs, true);
            } else {
                // Only the count changes here; nothing else is checked during a round.
                roundCount++;
                Logger.v(LOG_TAG, "No sync hello yet, starting wait round = "
                        + roundCount + "(" + maxPollRounds + ")");
            }
        }
    }
}
