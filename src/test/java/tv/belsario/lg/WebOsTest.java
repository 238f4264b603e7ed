/*
 * Checks the LG webOS launchers for a TV found over SSDP: the full connection launching the web
 * app, its pairing mode by OS version, and the basic connection. start() shares one static TV
 * between tests. On reuse it withdraws the advertisement and resets the OS version and pairing
 * acceptance that tests change. It then restarts the SDK and advertises again. Each start leaves
 * exactly one app, APP, installed and stopped. lastRequest returns the newest JSON request the TV
 * recorded, which the tests inspect after each call.
 */
package tv.belsario.lg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.Answer;
import tv.belsario.SdkRun;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.device.platform.LgWebOsBasicConnection;
import tv.belsario.device.platform.LgWebOsConnection;
import tv.belsario.standin.SsdpResponder;
import tv.belsario.standin.StandInWebOsTv;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class WebOsTest {

    private static final String NAME = "Stand-in webOS";
    private static final String APP = "app-lg_webos";
    private static StandInWebOsTv tv;

    /** Inits the SDK and lets it find the TV only once active, as launchers read the config when built. */
    private static DeviceInstance start() {
        if (null != tv) {
            SsdpResponder.get().withdraw(tv.tv.descriptionUrl());
            // These two fields are reset because later tests set an older version and refused
            // pairing, and tests may run in any order.
            tv.osVersion = "4.1.0";
            tv.acceptPairing = true;
        }
        SdkRun.startActive();
        if (null == tv) {
            tv = new StandInWebOsTv("127.0.0.21", NAME);
        } else {
            tv.advertise();
        }
        // Clearing first removes apps an earlier test added, such as the player app.
        tv.apps.clear();
        tv.apps.put(APP, "stopped");
        return LgRun.device(NAME);
    }

    private static JSONObject lastRequest() {
        return tv.requests.get(tv.requests.size() - 1);
    }

    private static HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<>();
        params.put("session", "s1");
        return params;
    }

    @Test
    public void launchesTheWebAppAndRelaunchesARunningOne() throws Exception {
        DeviceInstance device = start();
        assertEquals(DeviceType.LG_WEBOS, device.getType());
        assertTrue(device.pairing instanceof LgWebOsConnection);
        assertEquals(Boolean.FALSE, Answer.of(device.pairing::checkRunning)); // installed, but stopped

        assertEquals(Answer.LAUNCHED, Answer.of(a -> device.pairing.launch(params(), false, a)));
        assertEquals("ssap://webapp/launchWebApp", lastRequest().getString("uri"));
        JSONObject sent = lastRequest().getJSONObject("payload").getJSONObject("params");
        assertEquals(device.id, sent.getString("deviceid"));
        assertEquals("s1", sent.getString("session"));
        assertEquals("running", tv.apps.get(APP));
        assertTrue(tv.keys.contains(LocalStorage.getWebosPin(device.ipAddress)));

        // Relaunching while the app runs must take at least 3500 ms and add exactly one request.
        int launches = tv.requests.size();
        long started = System.currentTimeMillis();
        assertEquals(Answer.LAUNCHED, Answer.of(a -> device.pairing.launch(params(), false, a)));
        assertTrue(System.currentTimeMillis() - started >= 3500);
        assertEquals(launches + 1, tv.requests.size());

        // With the flag set, launch fails and the TV receives no further request.
        assertTrue(Answer.of(a -> device.pairing.launch(params(), true, a)) instanceof BelsarioError);
        assertEquals(launches + 1, tv.requests.size());
    }

    @Test
    public void pairingModeFollowsTheOsVersionAndRequestsReachTheTv() {
        DeviceInstance device = start();
        // Under OS 4.1.0 the pairing mode reaches 8; it is polled because the launcher may set it
        // after the device appears.
        assertTrue(SdkRun.waitFor(() -> 8 == device.pairing.getPairingMode(), 5000));

        // A connection built after the version drops to 4.0.9 reports mode 0 and still launches an
        // app by its id.
        tv.osVersion = "4.0.9";
        BaseAppLauncher older = new LgWebOsConnection(device);
        tv.apps.put("tv.example.player", "stopped");
        assertEquals(Boolean.TRUE, Answer.of(callback -> older.launch("tv.example.player", callback)));
        assertEquals("running", tv.apps.get("tv.example.player"));
        assertEquals(0, older.getPairingMode());

        // With APP removed, checkAppStore on the older connection answers true and leaves APP
        // installed and stopped.
        tv.apps.remove(APP);
        assertEquals(Boolean.TRUE, Answer.of(older::checkAppStore));
        assertEquals("stopped", tv.apps.get(APP));
    }

    @Test
    public void basicConnectionLaunchesAndReachesTheTv() throws Exception {
        DeviceInstance device = start();
        device.setPairing(new LgWebOsBasicConnection(device));
        BaseAppLauncher basic = device.pairing;

        assertEquals(Answer.LAUNCHED, Answer.of(a -> basic.launch(params(), false, a)));
        assertEquals("ssap://system.launcher/launch", lastRequest().getString("uri"));
        assertEquals(device.id, lastRequest().getJSONObject("payload").getJSONObject("params").getString("deviceid"));
        assertEquals("running", tv.apps.get(APP));

        assertEquals(Boolean.TRUE, Answer.of(basic::checkInstalled));
        assertEquals(Boolean.TRUE, Answer.of(basic::closeApp));
        assertEquals("stopped", tv.apps.get(APP));

        tv.apps.remove(APP);
        assertEquals(Boolean.TRUE, Answer.of(basic::openAppStore));
        assertEquals("stopped", tv.apps.get(APP)); // the store installed it

        tv.apps.remove(APP);
        // APP reappears only after 1.5 s, so pollUntilInstalled has to keep asking past its first
        // answer.
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            tv.apps.put(APP, "stopped");
        }).start();
        assertEquals(Boolean.TRUE, Answer.of(basic::pollUntilInstalled));

        // With pairing refused and an unknown key stored, a fresh basic connection answers
        // checkInstalled with false, not an error.
        tv.acceptPairing = false;
        LocalStorage.putWebosPin(device.ipAddress, "forgotten-key");
        assertEquals(Boolean.FALSE, Answer.of(new LgWebOsBasicConnection(device)::checkInstalled));
    }
}
