/*
 * Simulates a launcher without touching a device. Each operation either answers at once, or
 * reports success or a generic error after a delay on a new java.util.Timer, picked by a public
 * flag. The public delay and result fields can be changed before a call, and each timer task reads
 * its flag when it fires, not when it is scheduled. startLaunch reports a launch status first and
 * onLaunched one more launchDelayMs later, so a successful mock launch takes twice that delay.
 */
package tv.belsario.device.platform;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.core.control.device.app.api.AppControlApi;
import tv.belsario.core.apps.launch.base.AppLaunchable;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.LaunchCapability;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Extends BaseAppLauncher and also implements LaunchCapability, AppLaunchable and AppControlApi,
 * so one object can be used wherever any of these four types is expected.
 */
public class MockAppLauncher extends BaseAppLauncher
        implements LaunchCapability, AppLaunchable, AppControlApi {

    /**
     * Delay and result pairs: each DelayMs field is a Timer delay in milliseconds, and the boolean
     * next to it picks onSuccess(true) or onFailure; stateDelayMs serves both checkInstalled and
     * installApp, and appRunningResult drives checkInstalled, not a running check.
     */
    public long runningCheckDelayMs = 500;
    public boolean runningCheckResult = true;
    public long keyPressDelayMs = 1000;
    public boolean keyPressSucceeds = true;
    public long stateDelayMs = 500;
    public boolean appRunningResult = true;
    public boolean installResult = true;
    public long readyDelayMs = 1000;
    public boolean readyResult = true;
    public long verifyDelayMs = 500;
    public boolean verifyResult = true;
    /**
     * Only the delay before pollUntilInstalled reports once; nothing is polled repeatedly.
     */
    public long installTimeoutMs = 7000;
    public boolean installOk = true;
    /**
     * Used twice on success, before the status callback and again before onLaunched: with 5000,
     * onLaunched arrives about 10 seconds after startLaunch.
     */
    public long launchDelayMs = 5000;
    public boolean launchSucceeds = true;

    public MockAppLauncher(DeviceInstance deviceInstance) {
        super(deviceInstance);
    }

    @Override
    public void checkRunning(ICommandCallback<Boolean> callback) {
        // checkRunning and verifyRunning answer true at once on the caller's thread and ignore
        // every field.
        callback.onSuccess(true);
    }

    @Override
    public void verifyRunning(ICommandCallback<Boolean> callback) {
        callback.onSuccess(true);
    }

    @Override
    public void checkRunningState(final ICommandCallback<Boolean> callback) {
        Timer t = new Timer();
        // The callback runs on the Timer's background thread, not on the caller's thread.
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (runningCheckResult) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onFailure(BelsarioError.newError(""));
                }
            }
        }, runningCheckDelayMs);
    }

    @Override
    public void sendKeypress(String keyCode, final ICommandCallback<Boolean> callback) {
        // keyCode is ignored, so every key gets the same delay and result.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (keyPressSucceeds) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onFailure(BelsarioError.newError(""));
                }
            }
        }, keyPressDelayMs);
    }

    @Override
    public void checkInstalled(final ICommandCallback<Boolean> callback) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // A device whose friendly name equals this fixed test name, ignoring case, is
                // reported as not installed; every other device follows appRunningResult.
                if ("My Test Device2".equalsIgnoreCase(device.friendlyName)){
                    callback.onSuccess(false);
                }else {
                    if (appRunningResult) {
                        callback.onSuccess(true);
                    } else {
                        callback.onFailure(BelsarioError.newError(""));
                    }
                }
            }
        }, stateDelayMs);
    }

    @Override
    public void installApp(final ICommandCallback<Boolean> callback) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (installResult) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onFailure(BelsarioError.newError(""));
                }
            }
        }, stateDelayMs);
    }

    @Override
    public boolean supportsAppStore() {
        // Fixed true, as is supportsInstallCheck.
        return true;
    }

    @Override
    public void openAppStore(final ICommandCallback<Boolean> callback) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (readyResult) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(BelsarioError.newError(""));
                }
            }
        }, readyDelayMs);
    }

    @Override
    public boolean supportsInstallCheck() {
        return true;
    }

    @Override
    public void sendSelectKey(final ICommandCallback<Boolean> callback) {
        // The select key uses the verify fields, verifyDelayMs and verifyResult.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (verifyResult) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onFailure(BelsarioError.newError(""));
                }
            }
        }, verifyDelayMs);
    }

    @Override
    public void sendHomeKey(ICommandCallback<Boolean> callback) {
        // Answers true at once on the caller's thread.
        callback.onSuccess(true);
    }

    @Override
    public void pollUntilInstalled(final ICommandCallback<Boolean> callback) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (installOk) {
                    callback.onSuccess(true);
                }
                else {
                    callback.onFailure(BelsarioError.newError(""));
                }
            }
        }, installTimeoutMs);
    }

    @Override
    public void startLaunch(final HashMap<String, String> launchDataForInject,
                            boolean safeLaunch,
                            final LaunchCallback launchCallback) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (launchSucceeds) {
                    // The status call uses fixed arguments and is sent before the delayed
                    // onLaunched; a failed mock launch sends no status.
                    launchCallback.onLaunchStatus(1, "launched", 2);
                    notifySuccess(launchCallback);
                }
                else {
                    launchCallback.onLaunchFailed(BelsarioError.newError(""));
                }
            }
        }, launchDelayMs);
    }

    private void notifySuccess(final LaunchCallback callback) {
        // A second Timer waits another launchDelayMs before onLaunched; launchSucceeds is not read
        // again at this point.
        Timer delayedSuccess = new Timer();
        delayedSuccess.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.onLaunched();
            }
        }, launchDelayMs);
    }
}
