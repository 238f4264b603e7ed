package tv.belsario.lg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import tv.belsario.SdkRun;
import tv.belsario.app.device.core.DeviceInstance;

/** Waits in the LG tests for a device with its launcher. */
final class LgRun {

    private LgRun() {
    }

    /** The allowed device of that name, once its launcher is built. */
    static DeviceInstance device(String friendlyName) {
        // Gives discovery 20 s. A null result means no device of that name appeared in time.
        DeviceInstance device = SdkRun.awaitDevice(friendlyName, 20000);
        assertNotNull(friendlyName + " not found", device);
        // The launcher is set only after the device is cached, so callers wait up to 5 s for
        // pairing before using it.
        assertTrue(SdkRun.waitFor(() -> null != device.pairing, 5000));
        return device;
    }
}
