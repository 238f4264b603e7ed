package tv.belsario.core.apps.launch.base.callback;

import tv.belsario.utils.BelsarioError;

/**
 * Handed in by the app to hear how a launch on a device ends.
 */
public interface LaunchCallback {

    /**
     * BaseAppLauncher's default startLaunch answers onLaunchFailed with NOT_SUPPORTED.
     */
    void onLaunched();

    void onLaunchFailed(BelsarioError error);

    void onLaunchAborted(BelsarioError error);

    void onLaunchStatus(int step, String status, int totalSteps);
}
