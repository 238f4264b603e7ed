/*
 * A default launcher for a DeviceInstance. Each command answers NOT_SUPPORTED through its
 * callback, the supports queries return false, and the volume getters return zero or false while
 * the setters and listener methods do nothing. Subclasses override only what their device can do.
 * launch with settings delegates to startLaunch, whose default reports onLaunchFailed. For
 * AppControlApi, checkAppInstalled forwards to checkInstalled, which lets AppCommandHandler poll
 * any launcher.
 */
package tv.belsario.core.apps.launch.base;

import java.util.HashMap;

import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.core.control.device.app.api.AppControlApi;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Base of every launcher: the app's companion app on one device. A capability a device lacks
 * answers its callback with NOT_SUPPORTED.
 */
public abstract class BaseAppLauncher implements AppControlApi {

    protected DeviceInstance device;

    public BaseAppLauncher(DeviceInstance device) {
        this.device = device;
    }

    /**
     * The failure is delivered on the caller's thread before the command method returns.
     */
    protected static void notSupported(ICommandCallback<Boolean> callback) {
        callback.onFailure(BelsarioError.newError("NOT_SUPPORTED", "Not supported by this device"));
    }

    public int getPriority() {
        return 0;
    }

    public void checkRunning(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void verifyRunning(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void checkRunningState(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void checkInstalled(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void installApp(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void checkAppStore(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void openAppStore(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void closeApp(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void reset(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void pollUntilInstalled(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void sendKeypress(String keyCode, ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void sendSelectKey(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void sendHomeKey(ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    public void launch(String launchScheme, ICommandCallback<Boolean> callback) {
        notSupported(callback);
    }

    /**
     * Runs startLaunch and reports that the launch was started.
     */
    public boolean launch(HashMap<String, String> launchSettings, boolean safeLaunch, LaunchCallback launchCallback) {
        startLaunch(launchSettings, safeLaunch, launchCallback);
        // True means the launch was started, even when startLaunch has already reported a failure.
        // The real outcome arrives on launchCallback.
        return true;
    }

    public void startLaunch(HashMap<String, String> launchSettings, boolean safeLaunch, LaunchCallback launchCallback) {
        launchCallback.onLaunchFailed(BelsarioError.newError("NOT_SUPPORTED", "Launch not supported by this device"));
    }

    public void stop(String launchScheme) {
    }

    public boolean supportsAppStore() {
        return false;
    }

    public boolean supportsInstallCheck() {
        return false;
    }

    public boolean supportsWake() {
        return false;
    }

    public boolean supportsStop() {
        return false;
    }

    public int getPairingMode() {
        return 0;
    }

    public float getVolume() {
        return 0;
    }

    public boolean isMuted() {
        return false;
    }

    public void setVolume(float level) {
    }

    public void setMute(boolean muted) {
    }

    public void addListener(VolumeListener listener) {
    }

    public void removeListener(VolumeListener listener) {
    }

    @Override
    public void checkAppInstalled(ICommandCallback<Boolean> callback) {
        // A subclass only needs to override checkInstalled for AppCommandHandler polling. The
        // default NOT_SUPPORTED answer counts there as one more retry.
        checkInstalled(callback);
    }

    @Override
    public String getAppId() {
        // The id is looked up through the device type on every call rather than kept in a field.
        return device.getType().getScreenDeviceConfig().mAppStoreId;
    }
}
