/*
 * Checks the Cast launcher and GoogleCastFacade against a route published for each test.
 * launcher() starts the SDK and calls publish(), which builds a CastDevice from a host number,
 * publishes its route and waits for the device. The field cast keeps that device, so a test can
 * read or change what runs on it. launch(), running() and into() turn callbacks into values that
 * the assertions read right after each call, so these tests expect the callbacks to have run by
 * then.
 */
package tv.belsario.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.SdkRun;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class CastLaunchTest {

    /**
     * The receiver app id the device is expected to run after a launch.
     */
    private static final String APP = "app-chromecast";
    /**
     * Message namespace used by the facade's channel checks.
     */
    private static final String NAMESPACE = "urn:x-cast:tv.belsario";

    /**
     * Replaced on every publish(), so after a second publish it refers to the newer device.
     */
    private CastDevice cast;

    /** Inits the SDK, publishes a Cast route at 127.0.0.<host> and returns its device's launcher. */
    private BaseAppLauncher launcher(int host) throws Exception {
        SdkRun.startActive();
        return publish(host);
    }

    /**
     * The device is named after the host number, for example 54 gives "Cast 54", and the method
     * waits up to 10 s for it to be cached.
     */
    private BaseAppLauncher publish(int host) throws Exception {
        String name = "Cast " + host;
        cast = new CastDevice("cc-" + host, name, "Chromecast", InetAddress.getByName("127.0.0." + host), 8009, "1.0");
        Bundle extras = new Bundle();
        cast.putInBundle(extras);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).publishRoute(new MediaRouter.RouteInfo(cast.getDeviceId(), extras));
        return SdkRun.awaitDevice(name, 10000).pairing;
    }

    /** Launches; the reference holds what the callback heard last: "launched", "failed" or "aborted". */
    private static AtomicReference<String> launch(BaseAppLauncher launcher, boolean join) {
        final AtomicReference<String> heard = new AtomicReference<>();
        launcher.launch(new HashMap<String, String>(), join, new LaunchCallback() {
            public void onLaunched() {
                heard.set("launched");
            }

            public void onLaunchFailed(BelsarioError error) {
                heard.set("failed");
            }

            public void onLaunchAborted(BelsarioError error) {
                heard.set("aborted");
            }

            public void onLaunchStatus(int step, String status, int totalSteps) {
            }
        });
        return heard;
    }

    /** A callback that keeps its answer: the result, or the error code. */
    private static <T> ICommandCallback<T> into(final AtomicReference<Object> heard) {
        return new ICommandCallback<T>() {
            public void onSuccess(T result) {
                heard.set(result);
            }

            public void onFailure(BelsarioError error) {
                heard.set(error.getCode());
            }
        };
    }

    /**
     * Reads the answer right after checkRunning returns, so an answer that has not come by then
     * shows up as null.
     */
    private static Object running(BaseAppLauncher launcher) {
        AtomicReference<Object> heard = new AtomicReference<>();
        launcher.checkRunning(into(heard));
        return heard.get();
    }

    @Test
    public void launchStartsTheReceiverAppAndStopTearsDown() throws Exception {
        BaseAppLauncher launcher = launcher(54);
        // Before any launch the check fails with the APP_NOT_RUNNING code rather than answering
        // false.
        assertEquals("APP_NOT_RUNNING", running(launcher));

        assertEquals("launched", launch(launcher, false).get());
        assertEquals(APP, cast.getRunningApp());
        assertEquals(true, running(launcher));
        assertTrue(GoogleCastFacade.getInstance().isConnected());

        // A launch on a second device, the first one's client still connected, reaches that device.
        BaseAppLauncher second = publish(59);
        assertEquals("launched", launch(second, false).get());
        assertEquals(APP, cast.getRunningApp());

        // Stopping ends the session: the facade disconnects and the first launcher's check fails
        // again.
        launcher.stop(null);
        assertFalse(GoogleCastFacade.getInstance().isConnected());
        assertEquals("APP_NOT_RUNNING", running(launcher));
    }

    @Test
    public void joinsWhenAskedOrWhenOurAppRuns() throws Exception {
        BaseAppLauncher launcher = launcher(55);
        // A join finds nothing running: it fails and starts nothing.
        assertEquals("failed", launch(launcher, true).get());
        assertNull(cast.getRunningApp());

        // Our app runs already (another sender started it): the launcher joins it.
        cast.setRunningApp(APP);
        // Without join, but with our app already running, the launch still ends in "launched" and
        // the check then succeeds.
        assertEquals("launched", launch(launcher, false).get());
        assertEquals(true, running(launcher));
    }

    @Test
    public void appEndingOnTheDeviceAbortsTheLaunch() throws Exception {
        BaseAppLauncher launcher = launcher(56);
        AtomicReference<String> heard = launch(launcher, false);
        assertEquals("launched", heard.get());

        // Ending the app on the device replaces the launch's "launched" with "aborted", and the
        // running check fails again.
        cast.endApplication(2000);
        assertEquals("aborted", heard.get());
        assertEquals("APP_NOT_RUNNING", running(launcher));
    }

    @Test
    public void volumeAndMuteReachVolumeListeners() throws Exception {
        BaseAppLauncher launcher = launcher(57);
        final AtomicReference<String> heard = new AtomicReference<>();
        // The listener reports each change as volume/muted, for example 0.25/false.
        launcher.addListener((volume, muted) -> heard.set(volume + "/" + muted));
        launch(launcher, false);

        launcher.setVolume(0.25f);
        assertEquals("0.25/false", heard.get());
        launcher.setMute(true);
        // Muting keeps the level, so the report becomes 0.25/true.
        assertEquals("0.25/true", heard.get());
        assertTrue(launcher.isMuted());
        // A positive level unmutes first.
        launcher.setVolume(0.5f);
        assertEquals("0.5/false", heard.get());
        assertEquals(0.5f, launcher.getVolume(), 0.001f);
        // A level the Cast API refuses is not thrown to the caller.
        launcher.setVolume(Float.NaN);
        assertEquals(0.5f, launcher.getVolume(), 0.001f);
    }

    @Test
    public void facadeControlsMediaAndMessages() throws Exception {
        BaseAppLauncher launcher = launcher(58);
        launch(launcher, false);
        GoogleCastFacade facade = GoogleCastFacade.getInstance();
        // No media has been loaded yet.
        assertFalse(facade.isMediaActive());

        facade.loadMedia(new MediaInfo.Builder("http://127.0.0.58/movie.mp4").build(), 1000);
        // Loading puts the player straight into PLAYING.
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, facade.getMediaStatus().getPlayerState());
        assertTrue(facade.isMediaActive());
        facade.pause();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, facade.getMediaStatus().getPlayerState());
        // Paused media still counts as active; only stop below ends it.
        assertTrue(facade.isMediaActive());
        facade.seek(5000);
        // Seek sets the stream position to the given 5000 ms.
        assertEquals(5000, facade.getMediaStatus().getStreamPosition());
        facade.play();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, facade.getMediaStatus().getPlayerState());
        facade.stop();
        assertFalse(facade.isMediaActive());

        // Adding a channel succeeds while a session is connected.
        assertTrue(facade.addMessageChannel(NAMESPACE, (device, namespace, message) -> { }));
        AtomicReference<Object> sent = new AtomicReference<>();
        facade.sendMessage(NAMESPACE, "hello", into(sent));
        // A successful send answers true.
        assertEquals(true, sent.get());

        launcher.stop(null);
        // After stop there is no session, so sending fails with COMMAND_FAILED and no channel can
        // be added.
        facade.sendMessage(NAMESPACE, "hello", into(sent));
        assertEquals("COMMAND_FAILED", sent.get());
        assertFalse(facade.addMessageChannel(NAMESPACE, (device, namespace, message) -> { }));
    }
}
