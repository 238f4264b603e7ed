/*
 * A single-method launch contract; how the launch ends is reported through the LaunchCallback.
 */
package tv.belsario.core.apps.launch.base;

import java.util.HashMap;

import tv.belsario.core.apps.launch.base.callback.LaunchCallback;

public interface AppLaunchable {

    void startLaunch(HashMap<String, String> launchSettings, boolean safeLaunch, LaunchCallback launchCallback);
}
