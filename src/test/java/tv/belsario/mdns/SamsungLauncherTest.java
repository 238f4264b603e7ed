package tv.belsario.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.SdkRun;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.device.platform.SamsungMsfCheckedLauncher;
import tv.belsario.device.platform.SamsungMsfLauncher;
import tv.belsario.standin.SamsungStandIn;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class SamsungLauncherTest {

    private static final String APP = "app-samsungtv_tizen";

    /** Launches and waits for the answer: true when launched, else the BelsarioError. */
    private static Object launch(BaseAppLauncher launcher, boolean safe) {
        AtomicReference<Object> heard = new AtomicReference<>();
        launcher.launch(null, safe, new LaunchCallback() {
            public void onLaunched() {
                heard.set(true);
            }

            public void onLaunchFailed(BelsarioError error) {
                heard.set(error);
            }

            public void onLaunchAborted(BelsarioError error) {
                heard.set(error);
            }

            public void onLaunchStatus(int step, String status, int totalSteps) {
            }
        });
        assertTrue(SdkRun.waitFor(() -> null != heard.get(), 10000));
        return heard.get();
    }

    private static String code(Object answer) {
        return ((BelsarioError) answer).getCode();
    }

    @Test
    public void launchesTheAppOverTheChannelUnlessItRuns() throws Exception {
        SamsungStandIn tv = new SamsungStandIn("127.0.0.42", "Bedroom TV", "UE43TU7100", "20_MUSEL_UHD");
        DeviceInstance device = Mdns.findSamsung(tv, "Bedroom TV");
        SamsungMsfCheckedLauncher launcher = (SamsungMsfCheckedLauncher) device.pairing;
        tv.apps.put(APP, false);

        assertEquals(true, launch(launcher, false));
        JSONObject start = tv.messages.get(0);
        assertEquals("ms.application.start", start.getString("method"));
        assertEquals(APP, start.getJSONObject("params").getString("id"));
        assertEquals(device.id, start.getJSONObject("params").getJSONObject("data").getString("deviceid"));

        assertEquals(true, launch(launcher, true)); // running now: no second launch
        assertEquals(1, tv.messages.size());

        tv.apps.put(APP, false);
        assertEquals("APP_NOT_RUNNING", code(launch(launcher, true)));
        assertEquals(1, tv.messages.size());

        tv.failing = true; // a failed state check still launches
        assertEquals(true, launch(launcher, true));
        assertEquals(2, tv.messages.size());
        assertEquals(true, tv.apps.get(APP));
    }

    @Test
    public void appStoreInstallsTheAppAndPollingSeesIt() throws Exception {
        SamsungStandIn tv = new SamsungStandIn("127.0.0.43", "Office TV", "UE50TU8000", "20_MUSEL_UHD");
        SamsungMsfCheckedLauncher launcher = (SamsungMsfCheckedLauncher) Mdns.findSamsung(tv, "Office TV").pairing;

        assertEquals(false, Mdns.answer(launcher::checkInstalled));
        assertEquals("COMMAND_FAILED", code(launch(launcher, false))); // the TV refuses to start it
        AtomicReference<Object> polled = Mdns.call(launcher::pollUntilInstalled);
        assertEquals(true, Mdns.answer(launcher::openAppStore));
        assertTrue(SdkRun.waitFor(() -> null != polled.get(), 10000));
        assertEquals(true, polled.get());
    }

    @Test
    public void webAppLauncherStartsTheWebApp() throws Exception {
        SamsungStandIn tv = new SamsungStandIn("127.0.0.44", "Guest TV", "UE32T5300", "20_KANTS_FHD");
        DeviceInstance device = Mdns.findSamsung(tv, "Guest TV");
        device.setPairing(new SamsungMsfLauncher(device));

        assertEquals(false, Mdns.answer(device.pairing::checkRunning));
        assertEquals(true, launch(device.pairing, false));
        assertEquals("ms.webapplication.start", tv.messages.get(0).getString("method"));
        assertEquals(true, Mdns.answer(device.pairing::checkRunning));
    }
}
