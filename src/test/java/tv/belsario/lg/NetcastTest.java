/*
 * Checks that an LG Netcast TV found over SSDP gets a DIAL launcher, and that its app-id launcher
 * refuses all work until the TV's own PIN is stored. The TV object is static, so both tests share
 * it through start(). The first call creates it. Later calls withdraw its advertisement, restart
 * the SDK and advertise again, so the fresh SDK rediscovers it. LgRun.device then waits for the
 * device and its launcher.
 */
package tv.belsario.lg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.Answer;
import tv.belsario.SdkRun;
import tv.belsario.app.cache.LocalStorage;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.app.device.core.DeviceType;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.device.platform.DialConnection;
import tv.belsario.standin.SsdpResponder;
import tv.belsario.standin.StandInNetcastTv;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class NetcastTest {

    private static final String NAME = "Stand-in Netcast";
    private static final String APP = "app-lg_netcast";
    private static StandInNetcastTv tv;

    /** Inits the SDK and lets it find the TV only once active, as launchers read the config when built. */
    private static DeviceInstance start() {
        // Withdrawing before startActive keeps an earlier test's TV from being found while the SDK
        // starts. Advertising only afterwards lets the active SDK build the launcher with the
        // config it has read.
        if (null != tv) {
            SsdpResponder.get().withdraw(tv.tv.descriptionUrl());
        }
        SdkRun.startActive();
        if (null == tv) {
            // The third argument matches the "Belsario" key that the first test reads from and
            // writes to dialApps.
            tv = new StandInNetcastTv("127.0.0.20", NAME, "Belsario");
        } else {
            tv.advertise();
        }
        return LgRun.device(NAME);
    }

    @Test
    public void appearsAsNetcastAndLaunchesOverDial() {
        DeviceInstance device = start();
        assertEquals(DeviceType.LG_NETCAST, device.getType());
        assertTrue(device.pairing instanceof DialConnection);
        // Marking the app stopped means launch has to start it; the assertions below see it turn
        // running.
        tv.tv.dialApps.put("Belsario", "stopped");
        HashMap<String, String> params = new HashMap<>();
        params.put("session", "s1");

        // Answer.of runs a callback-style call and returns what it reports. The params map reaches
        // the TV as the DIAL launch body session=s1.
        assertEquals(Answer.LAUNCHED, Answer.of(a -> device.pairing.launch(params, false, a)));
        assertEquals("running", tv.tv.dialApps.get("Belsario"));
        assertEquals("session=s1", tv.tv.dialLaunches.get(tv.tv.dialLaunches.size() - 1));
        assertEquals(Boolean.TRUE, Answer.of(device.pairing::closeApp));
        assertEquals("stopped", tv.tv.dialApps.get("Belsario"));
    }

    @Test
    public void udapGoesThroughTheStoredPin() {
        DeviceInstance device = start();
        BaseAppLauncher launcher = device.pairing;
        tv.apps.clear();
        tv.apps.put("tv.example.player", "stopped");
        Consumer<Answer> check = launcher::checkAppStore;
        Consumer<Answer> launch = callback -> launcher.launch("tv.example.player", callback);
        Consumer<Answer> store = launcher::openAppStore;

        // Two wrong cases are tried: null stores no PIN at all, and "000000" stores a PIN that is
        // not the TV's. All three operations must fail with a BelsarioError in each case.
        for (String pin : new String[] {null, "000000"}) {
            if (null != pin) {
                LocalStorage.putNetcastPin(device.ipAddress, pin);
            }
            for (Consumer<Answer> operation : List.of(check, launch, store)) {
                assertTrue("PIN " + pin, Answer.of(operation) instanceof BelsarioError);
            }
        }
        // No command reached the TV while the PIN was wrong.
        assertTrue(tv.commands.isEmpty());

        LocalStorage.putNetcastPin(device.ipAddress, tv.pin);
        // Because the app list was cleared, APP is absent, so the check answers false.
        // openAppStore then installs it, and the next check answers true.
        assertEquals(Boolean.FALSE, Answer.of(check));
        assertEquals(Boolean.TRUE, Answer.of(store));
        assertEquals(Boolean.TRUE, Answer.of(check));
        assertEquals(Boolean.TRUE, Answer.of(launch));
        assertEquals("running", tv.apps.get("tv.example.player"));
        // The store leaves APP installed but stopped.
        assertEquals("stopped", tv.apps.get(APP));
    }
}
