/*
 * Checks the launcher the SDK builds for a Sony 2014 TV, mainly through the method names the TV
 * records in calls. start installs APP and sets which web app runs, null for none. It then starts
 * the SDK, turns the TV on and clears calls, so each test sees only its own requests. The static
 * TV is shared and turned off after each test.
 */
package tv.belsario.sony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.Answer;
import tv.belsario.SdkRun;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.standin.SonyStandIn;

@RunWith(RobolectricTestRunner.class)
public class SonyScalarLauncherTest {

    private static final String APP = "app-sonytv_2014";
    private static final SonyStandIn TV = new SonyStandIn("127.0.0.30", "Den Bravia");

    /** Inits the SDK, turns the TV on (once ACTIVE), clears what it heard and returns its launcher. */
    private static BaseAppLauncher start(String webApp) throws Exception {
        TV.apps.clear();
        TV.install(APP);
        TV.webApp = webApp;
        SdkRun.startActive();
        // The TV is turned on only after the SDK is active, per start's javadoc.
        TV.on();
        DeviceInstance device = SdkRun.awaitDevice("Den Bravia", 20000);
        assertEquals(DeviceType.SONYTV_2014, device.type);
        TV.calls.clear();
        return device.pairing;
    }

    @After
    public void off() {
        TV.off();
    }

    @Test
    public void launchesWhenNoWebAppRunsAndReachesTheTv() throws Exception {
        BaseAppLauncher sony = start(null);
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", "vga-7");
        params.put("contentId", "42");
        // appid reaches the cloud RSVP as vga_applet_id, and contentId reaches the TV's launch
        // data. With no web app running, launch needs only a status query and setActiveApp.
        assertEquals(Answer.LAUNCHED, Answer.codeOf(h -> sony.launch(params, false, h)));
        JSONObject rsvp = SdkRun.cloud().rsvps.get(SdkRun.cloud().rsvps.size() - 1);
        assertEquals("Sony TV", rsvp.getString("screen_device_type"));
        assertEquals("vga-7", rsvp.getString("vga_applet_id"));
        assertEquals(Arrays.asList("getWebAppStatus", "setActiveApp"), TV.calls);
        assertEquals(APP, TV.webApp);
        assertTrue(TV.launchData.get(TV.launchData.size() - 1).contains("contentId=42"));

        assertEquals(true, Answer.codeOf(sony::checkInstalled));
        assertEquals(true, Answer.codeOf(sony::verifyRunning));
        assertEquals(true, Answer.codeOf(sony::checkRunningState));
        // A known key name sends one code and answers true; an unknown name answers false.
        assertEquals(true, Answer.codeOf(h -> sony.sendKeypress("Confirm", h)));
        assertEquals(Arrays.asList("AAAAAQAAAAEAAABlAw=="), TV.keys);
        assertEquals(false, Answer.codeOf(h -> sony.sendKeypress("NoSuchKey", h)));

        int rsvps = SdkRun.cloud().rsvps.size();
        TV.calls.clear();
        // This checked launch answers APP_NOT_RUNNING without a new RSVP or any call to the TV.
        assertEquals("APP_NOT_RUNNING", Answer.codeOf(h -> sony.launch(params, true, h)));
        assertEquals(rsvps, SdkRun.cloud().rsvps.size());
        assertTrue(TV.calls.isEmpty());
    }

    @Test
    public void runningWebAppIsTerminatedAfterTheSyncRounds() throws Exception {
        BaseAppLauncher sony = start("http://other.example/app");
        // With another web app running, verifyRunning answers true while checkRunningState answers
        // false.
        assertEquals(true, Answer.codeOf(sony::verifyRunning));
        assertEquals(false, Answer.codeOf(sony::checkRunningState));
        TV.calls.clear();

        long began = System.currentTimeMillis();
        // Launch terminates the other app before setActiveApp and takes at least 3500 ms.
        assertEquals(Answer.LAUNCHED, Answer.codeOf(h -> sony.launch(null, false, h)));
        assertTrue(System.currentTimeMillis() - began >= 3500);
        assertEquals(Arrays.asList("getWebAppStatus", "terminateApps", "setActiveApp"), TV.calls);
        assertEquals(APP, TV.webApp);
    }

    @Test
    public void refusedLaunchIsRetriedOnceAfterATerminate() throws Exception {
        BaseAppLauncher sony = start(null);
        // The TV refuses one setActiveApp; the launcher terminates apps and tries once more, and
        // the retry succeeds.
        TV.refuse.set(1);
        assertEquals(Answer.LAUNCHED, Answer.codeOf(h -> sony.launch(null, false, h)));
        assertEquals(Arrays.asList("getWebAppStatus", "setActiveApp", "terminateApps", "setActiveApp"), TV.calls);

        TV.apps.clear();
        TV.webApp = null;
        TV.calls.clear();
        // With no apps installed, launch lists applications first, repeats the single retry and
        // ends with COMMAND_FAILED.
        assertEquals(false, Answer.codeOf(sony::checkInstalled));
        assertEquals("COMMAND_FAILED", Answer.codeOf(h -> sony.launch(null, false, h)));
        assertEquals(Arrays.asList("getApplicationList", "getWebAppStatus", "setActiveApp", "terminateApps",
                "setActiveApp"), TV.calls);
    }
}
