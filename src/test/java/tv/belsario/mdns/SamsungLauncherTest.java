/*
 * Checks the launchers the SDK uses for a Samsung TV found over mDNS, reading back the JSON
 * messages the TV recorded. The default launcher is SamsungMsfCheckedLauncher. The boolean passed
 * to launch makes it check the app's state before sending anything. The last test swaps in
 * SamsungMsfLauncher to start the web app.
 */
package tv.belsario.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.Answer;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.device.platform.SamsungMsfCheckedLauncher;
import tv.belsario.device.platform.SamsungMsfLauncher;
import tv.belsario.standin.SamsungStandIn;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class SamsungLauncherTest {

    private static final String APP = "app-samsungtv_tizen";

    @Test
    public void launchesTheAppOverTheChannelUnlessItRuns() throws Exception {
        SamsungStandIn tv = new SamsungStandIn("127.0.0.42", "Bedroom TV", "UE43TU7100", "20_MUSEL_UHD");
        DeviceInstance device = Mdns.findSamsung(tv, "Bedroom TV");
        SamsungMsfCheckedLauncher launcher = (SamsungMsfCheckedLauncher) device.pairing;
        // False marks APP installed but not running.
        tv.apps.put(APP, false);

        assertEquals(Answer.LAUNCHED, Answer.of(a -> launcher.launch(null, false, a)));
        // The first message starts APP by id and carries the device id in its data.
        JSONObject start = tv.messages.get(0);
        assertEquals("ms.application.start", start.getString("method"));
        assertEquals(APP, start.getJSONObject("params").getString("id"));
        assertEquals(device.id, start.getJSONObject("params").getJSONObject("data").getString("deviceid"));

        assertEquals(Answer.LAUNCHED, Answer.of(a -> launcher.launch(null, true, a))); // running now: no second launch
        assertEquals(1, tv.messages.size());

        // With APP stopped again, the checked launch answers APP_NOT_RUNNING without sending a
        // start.
        tv.apps.put(APP, false);
        assertEquals("APP_NOT_RUNNING", Answer.codeOf(a -> launcher.launch(null, true, a)));
        assertEquals(1, tv.messages.size());

        tv.failing = true; // a failed state check fails a safe launch; an ordinary one still launches
        assertTrue(Answer.of(a -> launcher.launch(null, true, a)) instanceof BelsarioError);
        assertEquals(1, tv.messages.size());
        assertEquals(Answer.LAUNCHED, Answer.of(a -> launcher.launch(null, false, a)));
        // Only the ordinary launch sends a second start; afterwards APP is running.
        assertEquals(2, tv.messages.size());
        assertEquals(true, tv.apps.get(APP));
    }

    @Test
    public void appStoreInstallsTheAppAndPollingSeesIt() throws Exception {
        SamsungStandIn tv = new SamsungStandIn("127.0.0.43", "Office TV", "UE50TU8000", "20_MUSEL_UHD");
        SamsungMsfCheckedLauncher launcher = (SamsungMsfCheckedLauncher) Mdns.findSamsung(tv, "Office TV").pairing;

        // This TV was given no apps, so checkInstalled answers false and the TV refuses the
        // launch.
        assertEquals(false, Answer.of(launcher::checkInstalled));
        assertEquals("COMMAND_FAILED", Answer.codeOf(a -> launcher.launch(null, false, a))); // the TV refuses to start it
        Answer polled = new Answer();
        // The poll is started before the store opens, so it has to keep checking; once
        // openAppStore installs the app, the poll answers true within 10 s.
        launcher.pollUntilInstalled(polled);
        assertEquals(true, Answer.of(launcher::openAppStore));
        assertEquals(true, polled.await(10000));
    }

    @Test
    public void webAppLauncherStartsTheWebApp() throws Exception {
        SamsungStandIn tv = new SamsungStandIn("127.0.0.44", "Guest TV", "UE32T5300", "20_KANTS_FHD");
        DeviceInstance device = Mdns.findSamsung(tv, "Guest TV");
        device.setPairing(new SamsungMsfLauncher(device));

        // The web-app launcher sends ms.webapplication.start, and checkRunning goes from false to
        // true.
        assertEquals(false, Answer.of(device.pairing::checkRunning));
        assertEquals(Answer.LAUNCHED, Answer.of(a -> device.pairing.launch(null, false, a)));
        assertEquals("ms.webapplication.start", tv.messages.get(0).getString("method"));
        assertEquals(true, Answer.of(device.pairing::checkRunning));
    }
}
