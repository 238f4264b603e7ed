/*
 * Runs discovery, the allow filter, launch and install checks, metrics and the restore of saved
 * services end to end through the SDK's test harness. The first test pushes a config whose
 * friendly-name filter admits one of two scanned test devices. It follows both through cache
 * broadcasts, allow checks, found events and their launchers, then turns Wi-Fi off to show that
 * nothing more is judged or sent. The second test writes services into LocalStorage per network
 * and restarts the SDK, checking which devices come back after the one-time wipe and as the
 * network changes.
 */
package tv.belsario.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.SdkRun;
import tv.belsario.api.BelsarioContext;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.cache.SdkConstants;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceInstance.AllowStatus;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.device.platform.MockAppLauncher;
import tv.belsario.devicecache.DeviceCache;
import tv.belsario.discovery.device.BaseDevice;
import tv.belsario.discovery.device.SamsungDevice;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.discovery.protocol.TestProtocol;
import tv.belsario.metrics.MetricsLogger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class DeviceCacheTest {

    private static final String OTHER_BSSID = "02:1a:11:00:00:02";

    /**
     * An event counts only when its name and device match and its attributes carry run "devices",
     * the attribute sent at the start of the first test, so events from other runs are ignored.
     */
    private static boolean sent(String event, String friendlyName) {
        for (JSONObject metric : SdkRun.cloud().metrics) {
            if (event.equals(metric.optString("event")) && friendlyName.equals(metric.optString("friendlyName"))
                    && "devices".equals(metric.optJSONObject("attributes").optString("run"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void testDevicesAreFoundJudgedLaunchedAndCounted() throws Exception {
        Application application = SdkRun.prepare();
        JSONObject config = SdkRun.config();
        // The regex admits names ending in Device1, so device one becomes ALLOWED and device two
        // DISALLOWED below; the config is stored before init so init reads it.
        config.getJSONObject("devices").getJSONObject(DeviceType.TEST_DEVICE.key)
                .put("filters", new JSONObject().put("friendlyName", ".*Device1"));
        SdkRun.cloud().putConfig(SdkRun.APP_ID, config);
        BelsarioContext.getInstance().init(application, SdkRun.APP_ID);
        assertTrue(SdkRun.waitFor(() -> BelsarioContext.getInstance().isActive(), 10000));
        // Listening starts before the scan so no cache-changed broadcast is missed.
        List<Intent> changes = SdkRun.listen(SdkConstants.ACTION_DEVICE_CACHE_CHANGED);
        BelsarioContext.getInstance().sendMetrics(new JSONObject().put("run", "devices"));

        TestProtocol.getInstance().startScan();
        DeviceInstance one = SdkRun.awaitDevice("My Test Device1", 5000);
        DeviceInstance two = SdkRun.awaitDevice("My Test Device2", 5000);
        assertNotNull(one);
        assertNotNull(two);
        // Waits for a cache-changed broadcast that carries device one's id.
        assertTrue(SdkRun.waitFor(() -> changes.stream().anyMatch(
                intent -> one.id.equals(intent.getStringExtra(SdkConstants.EXTRA_DEVICE_CACHE_DEVICE_ID))), 2000));
        assertEquals(AllowStatus.ALLOWED, one.checkAllowed());
        assertEquals(AllowStatus.DISALLOWED, two.checkAllowed());
        // Found events are expected for both devices, the disallowed one included.
        assertTrue(SdkRun.waitFor(() -> sent("device_found", "My Test Device1") && sent("device_found", "My Test Device2"), 5000));

        MockAppLauncher launcher = (MockAppLauncher) one.pairing;
        // A 50 ms delay makes the launch callbacks arrive later, which is why the check below
        // waits for them.
        launcher.launchDelayMs = 50;
        List<String> heard = new CopyOnWriteArrayList<>();
        launcher.launch(new HashMap<>(), false, new LaunchCallback() {
            public void onLaunched() {
                heard.add("launched");
            }

            public void onLaunchFailed(BelsarioError error) {
                heard.add("failed");
            }

            public void onLaunchAborted(BelsarioError error) {
                heard.add("aborted");
            }

            public void onLaunchStatus(int step, String status, int totalSteps) {
                heard.add("status");
            }
        });
        AtomicReference<Object> installed = new AtomicReference<>();
        two.pairing.checkInstalled(new ICommandCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                installed.set(result);
            }

            public void onFailure(BelsarioError error) {
                installed.set(error);
            }
        });
        // The launch callbacks and the install answer arrive after these calls return, so the test
        // waits until two launch callbacks and the install result are in.
        assertTrue(SdkRun.waitFor(() -> heard.size() == 2 && null != installed.get(), 3000));
        // One status report comes before the launch result.
        assertEquals(List.of("status", "launched"), heard);
        assertEquals(Boolean.FALSE, installed.get());

        // Off Wi-Fi the config can't be judged and no event leaves the phone, even from a late scan.
        SdkRun.changeWifi(null);
        assertEquals(AllowStatus.UNIDENTIFIED, one.checkAllowed());
        // The metric count is taken here; a wait that never sees it grow over 500 ms shows no
        // event left, neither from the late scan nor from logging device one directly.
        int count = SdkRun.cloud().metrics.size();
        TestProtocol.getInstance().startScan();
        MetricsLogger.logDevice(one);
        assertFalse(SdkRun.waitFor(() -> SdkRun.cloud().metrics.size() > count, 500));
    }

    private static void save(String bssid, BaseDevice... services) {
        // details is a LinkedHashMap, so the unknown entry is stored first and restore meets it
        // before the known ones; types is only looked up by uuid.
        HashMap<String, String> details = new LinkedHashMap<>();
        HashMap<String, String> types = new HashMap<>();
        // First, an entry of a type this version doesn't know: it alone is skipped on restore.
        details.put("uuid:old", "{}");
        types.put("uuid:old", "OLD_TYPE");
        for (BaseDevice service : services) {
            // Each service is keyed by its uuid, with its JSON and its type name saved side by
            // side.
            details.put(service.serviceUuid, service.toJsonString());
            types.put(service.serviceUuid, service.type.toString());
        }
        LocalStorage.saveServices(bssid, details, types);
    }

    private static SsdpDevice fireTv(String name, String ip) {
        // No LOCATION ("NONE"): SSDP verification has nothing to fetch, so the restored state stays.
        SsdpDevice dial = new SsdpDevice("urn:dial-multiscreen-org:service:dial:1", ip, "Linux", "uuid:dial-" + name, "NONE");
        dial.friendlyName = name;
        dial.manufacturer = "Amazon";
        // The storage id ties services to one device; services sharing it come back as one device,
        // as the Roku case shows.
        dial.mapIdStorage = "SMI_" + dial.serviceUuid;
        return dial;
    }

    @Test
    public void savedServicesComeBackPerNetworkAfterTheOnceOnlyWipe() {
        // Restored from storage, this device is expected off while the Fire TV is on.
        SamsungDevice tizen = new SamsungDevice("uuid:msf-lounge", "127.0.0.12", "http://127.0.0.12:8001/api/v2/");
        tizen.friendlyName = "Lounge";
        tizen.modelNumber = "20_MUSEL_UHD";
        tizen.mapIdStorage = "SMI_" + tizen.serviceUuid;

        SdkRun.startActive();
        // After saving, the update-check entry is removed so that the next start runs the one-time
        // wipe, which the assertion shows clears the saved services for this network.
        save(SdkRun.BSSID, fireTv("Den", "127.0.0.11"), tizen);
        RuntimeEnvironment.getApplication().getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(LocalStorage.PREFIX_UPDATE_CHECK + "4.6.6-alpha2").commit();
        SdkRun.startActive();
        assertTrue(LocalStorage.loadServiceTypes(SdkRun.BSSID).isEmpty());

        // A Roku saves two services (DIAL and ECP) under one storage id: both come back on one device.
        SsdpDevice rokuDial = fireTv("Study", "127.0.0.14");
        rokuDial.manufacturer = "Roku";
        SsdpDevice rokuEcp = new SsdpDevice("roku:ecp", "127.0.0.14", "Roku", "uuid:ecp-Study", "NONE");
        rokuEcp.friendlyName = "Study";
        rokuEcp.manufacturer = "Roku";
        rokuEcp.mapIdStorage = rokuDial.mapIdStorage;
        save(SdkRun.BSSID, fireTv("Den", "127.0.0.11"), tizen, rokuDial, rokuEcp);
        // Services saved under another network come back only while that network is the current
        // one.
        save(OTHER_BSSID, fireTv("Attic", "127.0.0.13"));
        SdkRun.startActive();
        assertTrue(SdkRun.waitFor(() -> null != SdkRun.cached("Den") && null != SdkRun.cached("Lounge"), 5000));
        assertEquals(DeviceType.ROKU, SdkRun.cached("Study").getType());
        assertEquals(2, SdkRun.cached("Study").serviceMap.size());
        // Three devices are expected, Den, Lounge and Study: the unknown entry is skipped and
        // Attic belongs to the other network.
        assertEquals(3, DeviceCache.getInstance().getDevices().size());
        assertTrue(SdkRun.cached("Den").isOn());
        assertTrue(SdkRun.cached("Lounge").isOff());
        assertEquals(DeviceType.FIRETV, SdkRun.cached("Den").getType());
        assertEquals(DeviceType.SAMSUNGTV_TIZEN, SdkRun.cached("Lounge").getType());
        assertNull(SdkRun.cached("Attic"));

        // Switching networks swaps the whole cached set: the other network's device arrives and
        // this network's devices leave, and switching back reverses it.
        SdkRun.changeWifi(OTHER_BSSID);
        assertTrue(SdkRun.waitFor(() -> null != SdkRun.cached("Attic"), 5000));
        assertNull(SdkRun.cached("Den"));

        SdkRun.changeWifi(SdkRun.BSSID);
        assertTrue(SdkRun.waitFor(() -> null != SdkRun.cached("Den") && null != SdkRun.cached("Lounge"), 5000));
        assertNull(SdkRun.cached("Attic"));
    }
}
