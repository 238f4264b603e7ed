package tv.belsario.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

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

    /** Sends a datagram to the SDK's multicast receiver, bound to every loopback address. */
    private static void multicast(String message) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.2"), SdkRun.SSDP_PORT));
        }
    }

    @Test
    public void findsRokuIgnoresUnsupportedTargetAndSeesRokuGoOff() throws Exception {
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
        // For 3 s no cached service may carry the IRCC device's name.
        assertFalse(SdkRun.waitFor(() -> DeviceCache.getInstance().servicesById.values().stream()
                .anyMatch(service -> "Sony IRCC".equals(service.friendlyName)), 3000));

        // A byebye NOTIFY (no LOCATION) and an empty datagram are ignored: the multicast receiver
        // goes on and hears the next NOTIFY, of a Fire TV that answers no search. Its name comes
        // in pieces around an entity, and an embedded device's values are not the TV's.
        StandInTv fireTv = new StandInTv("127.0.0.12", 0).with("friendlyName", "Den &amp; Fire TV")
                .with("deviceList", "<device><friendlyName>Remote</friendlyName><manufacturer>Other</manufacturer></device>")
                .with("manufacturer", "Amazon").with("modelName", "AFTMM").dialApp("Belsario", "stopped");
        // This byebye carries no LOCATION. Neither it nor the blank datagram may stop the
        // receiver.
        multicast("NOTIFY * HTTP/1.1\r\nNT: roku:ecp\r\nNTS: ssdp:byebye\r\nUSN: uuid:roku-10::roku:ecp\r\n\r\n");
        multicast(" \r\n");
        multicast("NOTIFY * HTTP/1.1\r\nNT: " + SsdpSocket.DIAL_ST + "\r\nNTS: ssdp:alive\r\nUSN: uuid:dial-12::"
                + SsdpSocket.DIAL_ST + "\r\nLOCATION: " + fireTv.descriptionUrl() + "\r\n\r\n");
        // The entity in the name is decoded, and the type comes from the TV's own manufacturer,
        // not the embedded device's.
        assertEquals(DeviceType.FIRETV, SdkRun.awaitDevice("Den & Fire TV", 10000).type);

        // The Roku goes away: it stops answering searches and serving its description.
        SsdpResponder.get().withdraw(roku.descriptionUrl());
        // Both steps are needed before the device counts as off: no search answers and no
        // description.
        roku.serving = false;
        assertTrue(SdkRun.waitFor(device::isOff, 20000));
        // A device that goes off stays among the allowed devices.
        assertTrue(DeviceCache.getInstance().getAllowedDevices().contains(device));
    }
}
