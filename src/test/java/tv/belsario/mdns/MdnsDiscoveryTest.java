/*
 * Drives mDNS discovery through the Mdns helper, which calls the NsdManager listeners the SDK
 * registered, and checks the devices the SDK then caches. The Apple TV test shows that services
 * are resolved one at a time. The Samsung tests show that MSF discovery yields a Tizen type, or
 * the older smart-TV type when the TV also answers over DIAL.
 */
package tv.belsario.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.SdkRun;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.standin.SamsungStandIn;

@RunWith(RobolectricTestRunner.class)
public class MdnsDiscoveryTest {

    /**
     * Per the assertions below, deviceid becomes the device id, model becomes modelName and osvers
     * becomes deviceVersion.
     */
    private static NsdServiceInfo appleTv(String name, String host, String deviceId) throws Exception {
        NsdServiceInfo info = Mdns.service(name, "_airplay._tcp.", host, 7000);
        info.setAttribute("deviceid", deviceId);
        info.setAttribute("model", "AppleTV6,2");
        info.setAttribute("osvers", "17.4");
        return info;
    }

    @Test
    public void appleTvsAreResolvedOneAfterTheOther() throws Exception {
        SdkRun.startActive();
        NsdServiceInfo den = appleTv("Den", "127.0.0.48", "AA:BB:CC:00:00:48");
        NsdServiceInfo attic = appleTv("Attic", "127.0.0.49", "AA:BB:CC:00:00:49");

        Mdns.found(den);
        Mdns.found(attic);
        // Once both services are found, only the first has a pending resolve; the second starts
        // after the first is answered.
        assertFalse(Mdns.resolving(attic));
        System.gc(); // the resolve in progress must survive a collection
        Mdns.resolved(den);
        Mdns.resolved(attic);

        // The wait covers both names because resolving and caching finish asynchronously after the
        // listener calls.
        assertTrue(SdkRun.waitFor(() -> null != SdkRun.cached("Den") && null != SdkRun.cached("Attic"), 10000));
        DeviceInstance device = SdkRun.cached("Den");
        assertEquals(DeviceType.APPLETV, device.getType());
        assertEquals("AA:BB:CC:00:00:48", device.id);
        assertEquals("127.0.0.48", device.ipAddress);
        assertEquals("AppleTV6,2", device.modelName);
        assertEquals("17.4", device.deviceVersion);
    }

    @Test
    public void tizenTvIsFoundOverMsf() throws Exception {
        SamsungStandIn tv = new SamsungStandIn("127.0.0.40", "Lounge TV", "QN55Q60T", "20_MUSEL_UHD");

        DeviceInstance device = Mdns.findSamsung(tv, "Lounge TV");

        assertNotNull(device);
        assertEquals(DeviceType.SAMSUNGTV_TIZEN, device.getType());
        assertEquals("QN55Q60T", device.modelName);
        assertEquals("20_MUSEL_UHD", device.modelNumber);
    }

    @Test
    public void olderTvAnsweringOverDialIsSmartTv() throws Exception {
        // dial makes the same TV answer over DIAL too, and the identical mDNS path then yields
        // SAMSUNGTV_SMART instead of SAMSUNGTV_TIZEN.
        SamsungStandIn tv = new SamsungStandIn("127.0.0.41", "Kitchen TV", "UN40H5203", "14_X14_BT").dial("Kitchen TV");

        DeviceInstance device = Mdns.findSamsung(tv, "Kitchen TV");

        assertNotNull(device);
        assertEquals(DeviceType.SAMSUNGTV_SMART, device.getType());
        assertEquals("UN40H5203", device.modelName);
    }
}
