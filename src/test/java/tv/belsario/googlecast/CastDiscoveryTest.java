/*
 * Checks how published Cast media routes turn into cached devices. route() wraps a CastDevice in a
 * route's extras, the way MediaRouter carries it. find() looks a device up by address among all
 * cached devices, allowed or not. The first test checks the type chosen from the model name and
 * that routes at the loopback and the all-zero address never enter the cache. The second times how
 * long a removed route takes to make its device invalid in the foreground, and shows that a route
 * lost in the background leaves its device on.
 */
package tv.belsario.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.SdkRun;
import tv.belsario.api.BelsarioContext;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.devicecache.DeviceCache;
import tv.belsario.devicecache.DiscoveryManager;
import tv.belsario.discovery.protocol.DiscoveryProtocol.ScanMode;

@RunWith(RobolectricTestRunner.class)
public class CastDiscoveryTest {

    static MediaRouter.RouteInfo route(String id, String name, String model, String ip) throws Exception {
        Bundle extras = new Bundle();
        new CastDevice(id, name, model, InetAddress.getByName(ip), 8009, "1.0").putInBundle(extras);
        return new MediaRouter.RouteInfo(id, extras);
    }

    /** The cached device at this address, complete or not. */
    static DeviceInstance find(String ip) {
        for (DeviceInstance device : DeviceCache.getInstance().getDevices()) {
            if (ip.equals(device.ipAddress)) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void publishedRoutesBecomeDevices() throws Exception {
        SdkRun.startActive();
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        // Published first: were they not ignored, they would be cached before the others.
        router.publishRoute(route("lo-1", "Loopback", "Chromecast", "127.0.0.1"));
        router.publishRoute(route("any-1", "Nowhere", "Chromecast", "0.0.0.0"));
        router.publishRoute(route("cc-1", "Living Room", "Chromecast", "127.0.0.50"));
        router.publishRoute(route("tv-1", "Den TV", "BRAVIA 4K", "127.0.0.51"));

        // A plain Chromecast model gives CHROMECAST, while the Bravia model below is expected to
        // map to SONY_ANDROID_TV.
        assertEquals(DeviceType.CHROMECAST, SdkRun.awaitDevice("Living Room", 10000).getType());
        assertTrue(SdkRun.waitFor(() -> find("127.0.0.51") != null, 5000));
        assertEquals(DeviceType.SONY_ANDROID_TV, find("127.0.0.51").getType());
        assertNull(find("127.0.0.1"));
        assertNull(find("0.0.0.0"));
    }

    @Test
    public void removedRouteTurnsInvalidAfterTenSecondsInForeground() throws Exception {
        SdkRun.startActive();
        // The created activity keeps the app in the foreground, where lost routes are acted on.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        MediaRouter.RouteInfo gone = route("cc-gone", "Gone", "Chromecast", "127.0.0.52");
        MediaRouter.RouteInfo back = route("cc-back", "Back", "Chromecast", "127.0.0.53");
        router.publishRoute(gone);
        router.publishRoute(back);
        assertNotNull(SdkRun.awaitDevice("Gone", 10000));
        assertNotNull(SdkRun.awaitDevice("Back", 10000));

        // "back" leaves first and returns in time; "gone" leaves 2 s later and stays away.
        router.removeRoute(back);
        // Lets 2 s pass so the two removals are apart.
        SdkRun.waitFor(() -> false, 2000);
        // Timing starts just before the removal whose effect is measured.
        long removedAt = System.currentTimeMillis();
        router.removeRoute(gone);
        // The route is published again right away, so its earlier removal must not take effect.
        router.publishRoute(back);
        // A scan restart (passive to active) pauses the pending removal; it runs again after it.
        DiscoveryManager.getInstance().setScanMode(ScanMode.PASSIVE);
        DiscoveryManager.getInstance().setScanMode(ScanMode.ACTIVE, true);
        // Up to 12 s are allowed for a 10 s delay, which leaves room for the pause caused by the
        // scan restart.
        assertTrue(SdkRun.waitFor(() -> find("127.0.0.52").isInvalid(), 12000));
        // The scan restart must not cut the wait short of 10 s.
        assertTrue(System.currentTimeMillis() - removedAt >= 10000);
        assertTrue(find("127.0.0.53").isOn());

        // In the background a lost route is not reported.
        activity.pause().stop();
        // Waits until the SDK itself sees the app in the background before the route goes.
        assertTrue(SdkRun.waitFor(() -> !BelsarioContext.getInstance().getDeviceManager().isInForeground(), 3000));
        router.removeRoute(back);
        // 11 s is past the 10 s delay, so the device would be marked by now if background losses
        // were acted on.
        SdkRun.waitFor(() -> false, 11000);
        assertTrue(find("127.0.0.53").isOn());
    }
}
