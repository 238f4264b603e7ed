/*
 * Drives the SDK the way a host app would, from init to a launch, printing what it sees. Control
 * stays on the test thread, which polls with SdkRun.waitFor between steps. The launch callback
 * only writes its outcome into an AtomicReference that the last wait watches.
 */
package tv.belsario.example;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.SdkRun;
import tv.belsario.api.BelsarioContext;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.devicecache.DeviceCache;
import tv.belsario.standin.RokuStandIn;
import tv.belsario.utils.BelsarioError;

/**
 * The example host app: starts a stand-in Roku and the stand-in cloud, inits the SDK, prints the
 * devices it finds and launches the app on the Roku. Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        Application application = SdkRun.prepare(); // the stand-in cloud, and Wi-Fi on
        BelsarioContext.getInstance().init(application, SdkRun.APP_ID);
        // The wait's result is not checked; if the SDK never becomes active, the run still goes on
        // and the missing device is reported below.
        SdkRun.waitFor(() -> BelsarioContext.getInstance().isActive(), 10000);

        // awaitDevice then waits up to 20 s for a device with this friendly name and gives null if
        // none comes.
        new RokuStandIn("127.0.0.16", "Living Room Roku").app("app-roku", "Belsario", true).advertise();
        DeviceInstance roku = SdkRun.awaitDevice("Living Room Roku", 20000);
        // Only allowed devices are printed, and there may be more than the one just advertised.
        for (DeviceInstance device : DeviceCache.getInstance().getAllowedDevices()) {
            System.out.println("Found: " + device.friendlyName + " (" + device.type.displayName + ") at " + device.ipAddress);
        }
        if (null == roku) {
            System.out.println("No Roku found");
            return;
        }

        final AtomicReference<String> result = new AtomicReference<>();
        // With null launch parameters and join set to false, the app is started rather than
        // joined, and status steps are ignored.
        roku.pairing.launch(null, false, new LaunchCallback() {
            @Override
            public void onLaunched() {
                result.set("launched");
            }

            @Override
            public void onLaunchFailed(BelsarioError error) {
                result.set("failed: " + error.getMessage());
            }

            @Override
            public void onLaunchAborted(BelsarioError error) {
                result.set("aborted: " + error.getMessage());
            }

            @Override
            public void onLaunchStatus(int step, String status, int totalSteps) {
            }
        });
        // If no callback comes within 20 s, the line below prints null as the result.
        SdkRun.waitFor(() -> null != result.get(), 20000);
        System.out.println("Launch on " + roku.friendlyName + ": " + result.get());
    }
}
