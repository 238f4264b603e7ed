/*
 * Checks the launcher each SSDP-found device gets: Roku over ECP, Fire TV, Vizio and Xbox over
 * DIAL, and a Sony Blu-ray player whose DIAL launch follows a cloud RSVP. The TV objects are
 * static and shared. Each test advertises what it needs after startActive, and withdraw() removes
 * every advertisement after each test, so the next SDK start sees no device from before. find
 * waits for a device by name and asserts its type. findDial sets the DIAL app state, then
 * advertises under the DIAL search target.
 */
package tv.belsario.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.Answer;
import tv.belsario.SdkRun;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.device.platform.FireTvHandler;
import tv.belsario.device.platform.VizioHandler;
import tv.belsario.device.platform.XboxHandler;
import tv.belsario.dial.xml.SsdpSocket;
import tv.belsario.standin.RokuStandIn;
import tv.belsario.standin.SsdpResponder;
import tv.belsario.standin.StandInTv;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** Launching through the launcher each SSDP device gets once the SDK found it. */
@RunWith(RobolectricTestRunner.class)
public class SsdpLaunchersTest {

    private static final String ROKU_APP = "app-roku";
    private static final RokuStandIn ROKU = new RokuStandIn("127.0.0.10", "Den Roku");
    private static final StandInTv FIRE_TV = tv("127.0.0.12", "Fire TV", "Amazon", "AFTMM");
    private static final StandInTv VIZIO = tv("127.0.0.13", "Vizio", "VIZIO", "P65-F1");
    private static final StandInTv XBOX = tv("127.0.0.14", "Xbox", "Microsoft Corporation", "Xbox One");
    /**
     * The DIALEX device type makes this device SONY_BDP, and its device id reappears as
     * screen_device_id in the RSVP.
     */
    private static final StandInTv BDP = tv("127.0.0.15", "Blu-ray", "Sony Corporation", "BDP-S6500")
            .with("X_DIALEX_DeviceType", "BDP_DIAL").with("X_DIALEX_DeviceID", "bdp-0015");

    private static StandInTv tv(String host, String name, String manufacturer, String model) {
        return new StandInTv(host, 0).with("friendlyName", name).with("manufacturer", manufacturer).with("modelName", model);
    }

    /** The launcher of the device of that name and type, once the SDK found it. */
    private static BaseAppLauncher find(String name, DeviceType type) {
        DeviceInstance device = SdkRun.awaitDevice(name, 20000);
        assertEquals(type, device.type);
        return device.pairing;
    }

    /** Lets a DIAL TV answer searches (the SDK being ACTIVE) with the app in that state. */
    private static BaseAppLauncher findDial(StandInTv tv, String name, String state, DeviceType type) {
        // The state is set before advertising, so the first query already sees it. The host in the
        // USN keeps each TV's entry distinct.
        tv.dialApp("Belsario", state).advertise(SsdpSocket.DIAL_ST, "uuid:dial-" + tv.host + "::" + SsdpSocket.DIAL_ST);
        return find(name, type);
    }

    /**
     * The app is set before the SDK starts, and ecpRequests is cleared after discovery, so
     * assertions see only the test's own requests.
     */
    private static BaseAppLauncher startRoku(boolean installed) {
        ROKU.app(ROKU_APP, "Belsario", installed);
        SdkRun.startActive();
        ROKU.advertise();
        BaseAppLauncher roku = find("Den Roku", DeviceType.ROKU);
        ROKU.ecpRequests.clear();
        return roku;
    }

    @After
    public void withdraw() {
        for (StandInTv tv : new StandInTv[] {ROKU, FIRE_TV, VIZIO, XBOX, BDP}) {
            SsdpResponder.get().withdraw(tv.descriptionUrl());
        }
    }

    @Test
    public void rokuLaunchesOverEcpOnlyWhenNotRunning() {
        BaseAppLauncher roku = startRoku(true);
        ROKU.dialApps.put("Belsario", "running");
        // The app already runs, so launch answers LAUNCHED without sending launch/app-roku.
        assertEquals(Answer.LAUNCHED, Answer.of(a -> roku.launch(null, false, a)));
        assertFalse(ROKU.ecpRequests.contains("launch/" + ROKU_APP));

        ROKU.dialApps.put("Belsario", "stopped");
        SdkRun.waitFor(() -> false, 2100); // past DialAppController's 2 s cache of the state
        // The checked launch of a stopped app fails and sends nothing; the ordinary launch then
        // sends launch/app-roku.
        assertTrue(Answer.of(a -> roku.launch(null, true, a)) instanceof BelsarioError);
        assertFalse(ROKU.ecpRequests.contains("launch/" + ROKU_APP));
        assertEquals(Answer.LAUNCHED, Answer.of(a -> roku.launch(null, false, a)));
        assertTrue(ROKU.ecpRequests.contains("launch/" + ROKU_APP));
        assertEquals("running", ROKU.dialApps.get("Belsario"));
    }

    @Test
    public void rokuInstallsFromTheStoreAndSendsKeys() {
        BaseAppLauncher roku = startRoku(false);
        assertEquals(false, Answer.of(roku::checkInstalled));
        Answer installed = new Answer();
        roku.pollUntilInstalled(installed);
        assertTrue(SdkRun.waitFor(() -> ROKU.ecpRequests.size() > 1, 10000)); // the poll asked once

        // The store request names the app as contentID, and the pending poll then reports it
        // installed.
        assertEquals(true, Answer.of(roku::openAppStore));
        assertTrue(ROKU.ecpRequests.contains("launch/11?contentID=" + ROKU_APP));
        assertEquals(true, installed.await(20000));
        assertEquals(true, Answer.of(roku::checkInstalled));

        // Two selects reach the Roku, but the caller hears one answer.
        List<Object> selects = new CopyOnWriteArrayList<>();
        ROKU.ecpRequests.clear();
        roku.sendSelectKey(new ICommandCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                selects.add(result);
            }

            public void onFailure(BelsarioError error) {
                selects.add(error);
            }
        });
        assertTrue(SdkRun.waitFor(() -> 2 == ROKU.ecpRequests.stream().filter("keypress/select"::equals).count(), 5000));
        // The extra 500 ms gives a second answer time to arrive, so a list holding a single true
        // shows it never does.
        SdkRun.waitFor(() -> false, 500);
        assertEquals(List.of(true), selects);
        assertEquals(true, Answer.of(roku::sendHomeKey));
        // By now the requests include both keypress/Lit_z and keypress/home.
        assertTrue(ROKU.ecpRequests.containsAll(Arrays.asList("keypress/Lit_z", "keypress/home")));
    }

    @Test
    public void fireTvVizioAndXboxOpenTheStoreAndLaunchOverDial() {
        SdkRun.startActive();
        XBOX.applicationPath = "/apps"; // an Application-URL without its trailing slash
        // Each row holds the TV, its name, its expected DeviceType and its expected launcher
        // class.
        Object[][] cases = {{FIRE_TV, "Fire TV", DeviceType.FIRETV, FireTvHandler.class},
                {VIZIO, "Vizio", DeviceType.VIZIO, VizioHandler.class},
                {XBOX, "Xbox", DeviceType.XBOX_ONE, XboxHandler.class}};
        for (Object[] each : cases) {
            StandInTv tv = (StandInTv) each[0];
            // In the installable state the checked launch fails, and openAppStore moves the app to
            // stopped.
            BaseAppLauncher launcher = findDial(tv, (String) each[1], "installable", (DeviceType) each[2]);
            assertEquals(each[3], launcher.getClass());

            assertTrue(Answer.of(a -> launcher.launch(null, true, a)) instanceof BelsarioError);
            assertEquals(true, Answer.of(launcher::openAppStore));
            assertEquals("stopped", tv.dialApps.get("Belsario")); // the store page installed it
            assertEquals(Answer.LAUNCHED, Answer.of(a -> launcher.launch(null, false, a)));
            // Exactly one DIAL launch shows that neither the failed launch nor the store opening
            // sent one.
            assertEquals(1, tv.dialLaunches.size());
            assertEquals("running", tv.dialApps.get("Belsario"));
        }
    }

    @Test
    public void sonyBlurayLaunchesOverDialOnlyAfterTheRsvp() throws Exception {
        SdkRun.startActive();
        BaseAppLauncher bdp = findDial(BDP, "Blu-ray", "stopped", DeviceType.SONY_BDP);
        assertEquals(Answer.LAUNCHED, Answer.of(a -> bdp.launch(null, false, a)));
        List<JSONObject> rsvps = SdkRun.cloud().rsvps;
        // One RSVP carries the SDK's app id, the player's type string, the DIALEX device id and
        // the config's own device id; one DIAL launch follows.
        assertEquals(1, rsvps.size());
        assertEquals(SdkRun.APP_ID, rsvps.get(0).getString("app_id"));
        assertEquals("Sony Blu-Ray Player", rsvps.get(0).getString("screen_device_type"));
        assertEquals("bdp-0015", rsvps.get(0).getString("screen_device_id"));
        assertEquals(ConfigManager.getInstance().getDeviceID(), rsvps.get(0).getString("remote_device_id"));
        assertEquals(1, BDP.dialLaunches.size());

        // The cloud refuses an RSVP for an app id it does not know: the launch fails before DIAL.
        BDP.dialApps.put("Belsario", "stopped");
        SdkRun.cloud().removeConfig(SdkRun.APP_ID);
        assertTrue(Answer.of(a -> bdp.launch(null, false, a)) instanceof BelsarioError);
        // Neither count moves: the refused RSVP adds no record and no DIAL launch is sent.
        assertEquals(1, rsvps.size());
        assertEquals(1, BDP.dialLaunches.size());
    }
}
