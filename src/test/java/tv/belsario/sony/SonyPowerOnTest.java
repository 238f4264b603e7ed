/*
 * Checks powering on Sony TVs that the SDK knows only from services stored for a home network.
 * joinHomeWithTvsOff saves two services under the network id and switches the SDK to that Wi-Fi.
 * It then waits until both devices are cached and off. Each device's PowerOnChecker sends wake
 * packets, which the TV object counts in wakePackets. TV is one static object for all tests, so
 * off() after each test switches it back off.
 */
package tv.belsario.sony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.Answer;
import tv.belsario.SdkRun;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.devicecache.DeviceCache;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.poweron.PowerOnChecker;
import tv.belsario.standin.SonyStandIn;

@RunWith(RobolectricTestRunner.class)
public class SonyPowerOnTest {

    private static final String MAC = "a4:5e:60:12:34:56";
    private static final String HOME = "02:1a:11:00:00:31";
    /**
     * wakeOnLan can throw IOException; wakeable wraps it because a static field initializer cannot
     * throw a checked exception.
     */
    private static final SonyStandIn TV = wakeable();

    private static SonyStandIn wakeable() {
        try {
            return new SonyStandIn("127.0.0.31", "Bedroom Bravia").wakeOnLan(MAC);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Sony TV service as DeviceCache.storeServices keeps it; mac null leaves it without one. */
    private static void store(HashMap<String, String> details, HashMap<String, String> types, String host,
                              String name, String mac) {
        // The USN is built from the host and ST, so each host gets its own key in both maps and in
        // mapIdStorage.
        String usn = "uuid:sony-" + host + "::" + SonyStandIn.ST;
        SsdpDevice service = new SsdpDevice(SonyStandIn.ST, host, "StandIn", usn, "http://" + host + ":80/");
        service.friendlyName = name;
        service.manufacturer = "Sony Corporation";
        service.modelName = "KDL-50W800B";
        service.modelNumber = "KDL-50W800B";
        service.controlUrl = "http://" + host + "/sony";
        service.mapIdStorage = "SMI_" + usn;
        // Leaving macAddress unset is what makes the hall TV unable to power on.
        if (null != mac) {
            service.macAddress = mac;
        }
        details.put(usn, service.toJsonString());
        types.put(usn, service.type.toString());
    }

    private static DeviceInstance device(String name) {
        for (DeviceInstance device : DeviceCache.getInstance().getDevices()) {
            if (name.equals(device.friendlyName)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Starts the SDK, then joins the home network whose storage holds the two TVs (the bedroom one
     * with its MAC, the hall one, where nothing answers, without), and waits until both are seen off.
     */
    private static void joinHomeWithTvsOff(boolean tvWakes) {
        TV.wakes = tvWakes;
        SdkRun.startActive();
        // The property names the bedroom TV's host as the wake address; the tests then read
        // TV.wakePackets.
        System.setProperty("belsario.wol.address", TV.host);
        HashMap<String, String> details = new HashMap<>();
        HashMap<String, String> types = new HashMap<>();
        store(details, types, TV.host, "Bedroom Bravia", MAC);
        store(details, types, "127.0.0.32", "Hall Bravia", null);
        // The services are saved before the Wi-Fi change, so they exist when the SDK joins that
        // network.
        LocalStorage.saveServices(HOME, details, types);
        SdkRun.changeWifi(HOME);
        assertTrue(SdkRun.waitFor(() -> null != device("Bedroom Bravia") && device("Bedroom Bravia").isOff()
                && null != device("Hall Bravia") && device("Hall Bravia").isOff(), 20000));
    }

    @After
    public void off() {
        TV.off();
    }

    @Test
    public void wakeOnLanPowersTheTvOn() {
        joinHomeWithTvsOff(true);
        DeviceInstance tv = device("Bedroom Bravia");
        PowerOnChecker checker = tv.updateChecker;
        assertTrue(checker.canPowerOn(tv));

        // When the TV wakes, the check answers true and the device turns on after at least one
        // packet.
        assertEquals(true, Answer.codeOf(h -> checker.startPowerOnCheck(tv, 20000, h)));
        assertTrue(tv.isOn());
        assertTrue(TV.wakePackets.get() >= 1);
    }

    @Test
    public void powerOnTimesOutIsCancelledAndNeedsAMac() {
        joinHomeWithTvsOff(false);
        DeviceInstance hall = device("Hall Bravia");
        assertFalse(hall.updateChecker.canPowerOn(hall));
        long began = System.currentTimeMillis();
        // Without a MAC the check fails with GENERIC_ERROR in under a second, without waiting out
        // its 20 s timeout.
        assertEquals("GENERIC_ERROR", Answer.codeOf(h -> hall.updateChecker.startPowerOnCheck(hall, 20000, h)));
        assertTrue(System.currentTimeMillis() - began < 1000);

        DeviceInstance tv = device("Bedroom Bravia");
        PowerOnChecker checker = tv.updateChecker;
        // The bedroom TV has a MAC but does not wake, so a 1500 ms check ends with
        // EXCEEDED_TIMEOUT.
        assertEquals("EXCEEDED_TIMEOUT", Answer.codeOf(h -> checker.startPowerOnCheck(tv, 1500, h)));
        assertTrue(TV.wakePackets.get() >= 2);

        // A 60 s check is left to send two more packets, then cancelled. Its callback must answer
        // within 2 s, and no packet may follow in the next 2.5 s.
        Answer cancelled = new Answer();
        checker.startPowerOnCheck(tv, 60000, cancelled);
        int sent = TV.wakePackets.get();
        assertTrue(SdkRun.waitFor(() -> TV.wakePackets.get() > sent + 1, 5000));
        checker.cancelPowerOn();
        assertTrue(null != cancelled.await(2000));
        int sentByCancel = TV.wakePackets.get();
        SdkRun.waitFor(() -> false, 2500);
        assertEquals(sentByCancel, TV.wakePackets.get());
        assertTrue(tv.isOff());
    }
}
