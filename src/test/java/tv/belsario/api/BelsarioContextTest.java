package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tv.belsario.SdkRun;
import tv.belsario.app.cache.SdkConstants;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.devicecache.DiscoveryManager;
import tv.belsario.discovery.protocol.DiscoveryProtocol;
import tv.belsario.discovery.protocol.DiscoveryProtocol.ScanMode;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class BelsarioContextTest {

    /**
     * Keeps only the latest answer, so a test sees the current mode rather than the first one;
     * tests register it before init so the first answer is not missed.
     */
    private static AtomicReference<Object> modeListener() {
        final AtomicReference<Object> heard = new AtomicReference<>();
        BelsarioContext.getInstance().addModeListener(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                heard.set(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                heard.set(error);
            }
        });
        return heard;
    }

    @Test
    public void initWithKnownAppIdBecomesActive() {
        Application application = SdkRun.prepare();
        AtomicReference<Object> heard = modeListener();
        // Registered before init so the activation broadcast is caught.
        List<Intent> broadcasts = SdkRun.listen("tv.belsario.action.SDK_MODE_CHANGED");

        BelsarioContext.getInstance().init(application, SdkRun.APP_ID);

        assertTrue(SdkRun.waitFor(() -> Boolean.TRUE.equals(heard.get()), 10000));
        assertTrue(BelsarioContext.getInstance().isActive());
        assertFalse(broadcasts.isEmpty());
    }

    @Test
    public void initWithUnknownAppIdStaysInactive() {
        Application application = SdkRun.prepare();
        AtomicReference<Object> heard = modeListener();

        BelsarioContext.getInstance().init(application, "unknown-app");

        assertTrue(SdkRun.waitFor(() -> heard.get() instanceof BelsarioError, 10000));
        assertFalse(BelsarioContext.getInstance().isActive());
    }

    @Test
    public void initRefusesBadArgumentsIgnoresASecondCallAndSilencesLogs() {
        Application application = SdkRun.prepare();
        BelsarioContext sdk = BelsarioContext.getInstance();

        // A null application and an empty app id are both refused: no context is stored and the
        // log level stays at INFO.
        sdk.init(null, SdkRun.APP_ID);
        sdk.init(application, "");
        assertNull(sdk.getContext());
        assertEquals(Logger.TYPE.INFO, Logger.getLogLevel());

        // The second init with a different id is ignored; the app id stays APP_ID and the SDK
        // still becomes active.
        sdk.init(application, SdkRun.APP_ID);
        sdk.init(application, "unknown-app");
        // A successful init without setVerboseLogging lowers the level to NONE.
        assertEquals(Logger.TYPE.NONE, Logger.getLogLevel());
        assertEquals(SdkRun.APP_ID, ConfigManager.getInstance().getAppID());
        assertTrue(SdkRun.waitFor(sdk::isActive, 10000));
    }

    @Test
    public void losingWifiWaitsAndANewNetworkRestarts() throws Exception {
        Application application = SdkRun.prepare();
        BelsarioContext sdk = BelsarioContext.getInstance();
        sdk.setVerboseLogging();
        AtomicReference<Object> heard = modeListener();
        List<Intent> broadcasts = SdkRun.listen("tv.belsario.action.SDK_MODE_CHANGED");
        sdk.init(application, SdkRun.APP_ID);
        assertEquals(Logger.TYPE.VERBOSE, Logger.getLogLevel());
        assertTrue(SdkRun.waitFor(sdk::isActive, 10000));

        // A new network stops the SDK, then starts it there: disabled, then enabled again.
        SdkRun.changeWifi("02:1a:11:00:00:02");
        // The first activation counts as one of the three broadcasts.
        assertTrue(SdkRun.waitFor(() -> 3 == broadcasts.size() && sdk.isActive(), 10000));
        assertEquals(Boolean.TRUE, heard.get());
        assertEquals(ScanMode.ACTIVE, DiscoveryProtocol.currentMode);
        assertTrue(DiscoveryManager.getInstance().scanning);

        SdkRun.changeWifi(null);
        // Read by reflection because isActive cannot tell WAITING_FOR_WIFI apart from other
        // inactive states.
        Field mode = BelsarioContext.class.getDeclaredField("mode");
        mode.setAccessible(true);
        assertEquals(BelsarioContext.State.WAITING_FOR_WIFI, mode.get(sdk));
        assertTrue(heard.get() instanceof BelsarioError);
        assertEquals(ScanMode.STOPPED, DiscoveryProtocol.currentMode);
        assertFalse(DiscoveryManager.getInstance().scanning);

        // Wi-Fi comes and goes while the config is fetched: its late answer leaves the SDK waiting.
        SdkRun.changeWifi(SdkRun.BSSID);
        SdkRun.changeWifi(null);
        // The condition never holds, so this only idles the looper for about a second, long enough
        // for the late config answer to arrive.
        SdkRun.waitFor(() -> false, 1000);
        assertEquals(BelsarioContext.State.WAITING_FOR_WIFI, mode.get(sdk));
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, so delayed posts
     * fire without real waiting.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void scanningFollowsTheActivities() {
        SdkRun.startActive();
        List<Intent> foreground = SdkRun.listen(SdkConstants.ACTION_APPLICATION_ENTERED_FOREGROUND);
        List<Intent> background = SdkRun.listen(SdkConstants.ACTION_APPLICATION_ENTERED_BACKGROUND);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The first resumed activity brings one foreground broadcast.
        assertTrue(SdkRun.waitFor(() -> 1 == foreground.size(), 2000));
        assertEquals(ScanMode.ACTIVE, DiscoveryProtocol.currentMode);

        activity.pause().stop();
        // Scanning stops 1000 ms after the last activity stops: at 900 ms the mode is still
        // ACTIVE, and 100 ms later it is STOPPED.
        idle(900);
        assertEquals(ScanMode.ACTIVE, DiscoveryProtocol.currentMode);
        idle(100);
        assertEquals(ScanMode.STOPPED, DiscoveryProtocol.currentMode);
        assertFalse(DiscoveryManager.getInstance().scanning);
        assertTrue(SdkRun.waitFor(() -> 1 == background.size(), 5000));
        // The passive timeout that init left pending must not restart scanning in the background.
        idle(10000);
        assertEquals(ScanMode.STOPPED, DiscoveryProtocol.currentMode);

        activity.restart().resume();
        assertEquals(ScanMode.ACTIVE, DiscoveryProtocol.currentMode);
        assertTrue(DiscoveryManager.getInstance().scanning);
        assertTrue(SdkRun.waitFor(() -> 2 == foreground.size(), 2000));
        // Active scanning after a resume lasts 10000 ms: still ACTIVE at 9900 ms, PASSIVE 100 ms
        // later.
        idle(9900);
        assertEquals(ScanMode.ACTIVE, DiscoveryProtocol.currentMode);
        idle(100);
        assertEquals(ScanMode.PASSIVE, DiscoveryProtocol.currentMode);

        // A quick resume (a rotation) must not keep the final stop from stopping scanning.
        activity.pause().stop();
        idle(500);
        // The resume comes 500 ms into the 1000 ms stop delay; the next stop then gets a full 1000
        // ms of its own, after which the mode is STOPPED.
        activity.restart().resume();
        idle(1000);
        activity.pause().stop();
        idle(1000);
        assertEquals(ScanMode.STOPPED, DiscoveryProtocol.currentMode);
    }
}
