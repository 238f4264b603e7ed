package tv.belsario.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.SdkRun;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.devicecache.DeviceCache;
import tv.belsario.device.platform.EcpDialLauncher;
import tv.belsario.dial.xml.SsdpSocket;
import tv.belsario.standin.RokuStandIn;
import tv.belsario.standin.SsdpResponder;
import tv.belsario.standin.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class SsdpDiscoveryTest {

    @Test
    public void findsRokuIgnoresUnsupportedTargetAndSeesRokuGoOff() {
        SdkRun.startActive();
        RokuStandIn roku = new RokuStandIn("127.0.0.10", "Den Roku").app("app-roku", "Belsario", true).advertise();
        // The SDK searches for IRCC too, but does not support it.
        new StandInTv("127.0.0.11", 0).with("friendlyName", "Sony IRCC").with("manufacturer", "Sony")
                .advertise(SsdpSocket.IRCC_ST, "uuid:ircc-11::" + SsdpSocket.IRCC_ST);

        DeviceInstance device = SdkRun.awaitDevice("Den Roku", 20000);
        assertNotNull(device);
        assertEquals(DeviceType.ROKU, device.type);
        assertTrue(device.isOn());
        assertTrue(device.pairing instanceof EcpDialLauncher);
        assertFalse(SdkRun.waitFor(() -> DeviceCache.getInstance().servicesById.values().stream()
                .anyMatch(service -> "Sony IRCC".equals(service.friendlyName)), 3000));

        // The Roku goes away: it stops answering searches and serving its description.
        SsdpResponder.get().withdraw(roku.descriptionUrl());
        roku.serving = false;
        assertTrue(SdkRun.waitFor(device::isOff, 20000));
        assertTrue(DeviceCache.getInstance().getAllowedDevices().contains(device));
    }
}
