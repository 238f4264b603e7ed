package tv.belsario.mdns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;

import tv.belsario.SdkRun;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.standin.SamsungStandIn;

/** Plays the mDNS side of the network through ShadowNsdManager's recorded listeners. */
final class Mdns {

    private Mdns() {
    }

    /**
     * Builds a service record. A numeric host literal is parsed by getByName without a DNS lookup.
     */
    static NsdServiceInfo service(String name, String type, String host, int port) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(InetAddress.getByName(host));
        info.setPort(port);
        return info;
    }

    /** The SDK's discovery of this type finds the service. */
    static void found(NsdServiceInfo info) {
        // Listeners exist only once the SDK has started discovery of this type. Until then the
        // shadow returns null, so this waits up to 10 s.
        assertTrue(SdkRun.waitFor(() -> null != shadow().getDiscoveryListeners(info.getServiceType()), 10000));
        for (NsdManager.DiscoveryListener listener : shadow().getDiscoveryListeners(info.getServiceType())) {
            listener.onServiceFound(info);
        }
    }

    /**
     * True while the SDK has a resolve pending for this exact service.
     */
    static boolean resolving(NsdServiceInfo info) {
        return null != shadow().getResolveListeners(info);
    }

    /** The SDK's pending resolve of the service answers with its host, port and attributes. */
    static void resolved(NsdServiceInfo info) {
        // A resolve must already be pending. Each pending listener is answered with the same info.
        assertTrue(resolving(info));
        for (NsdManager.ResolveListener listener : shadow().getResolveListeners(info)) {
            listener.onServiceResolved(info);
        }
    }

    /** Starts the SDK and lets it find the stand-in Samsung TV over mDNS; returns it once allowed. */
    static DeviceInstance findSamsung(SamsungStandIn tv, String name) throws Exception {
        SdkRun.startActive();
        // The mDNS name carries a "[TV] " prefix, but the device is awaited under the bare name.
        NsdServiceInfo info = service("[TV] " + name, "_samsungmsf._tcp.", tv.host, tv.port());
        found(info);
        resolved(info);
        // Returns null if the device does not appear within 15 s. Callers assert on that.
        return SdkRun.awaitDevice(name, 15000);
    }

    private static org.robolectric.shadows.ShadowNsdManager shadow() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
    }
}
