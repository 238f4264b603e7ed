package tv.belsario.lg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import tv.belsario.SdkRun;
import tv.belsario.app.device.core.DeviceInstance;
import tv.belsario.core.apps.launch.base.BaseAppLauncher;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** Waits for the SDK's answers in the LG tests: a device with its launcher, a callback's answer, a launch's result. */
final class LgRun {

    static final String LAUNCHED = "launched";

    private LgRun() {
    }

    /** The allowed device of that name, once its launcher is built. */
    static DeviceInstance device(String friendlyName) {
        DeviceInstance device = SdkRun.awaitDevice(friendlyName, 20000);
        assertNotNull(friendlyName + " not found", device);
        assertTrue(SdkRun.waitFor(() -> null != device.pairing, 5000));
        return device;
    }

    /** The value or the BelsarioError that the operation answers. */
    static Object answer(Consumer<ICommandCallback<Boolean>> operation) {
        return answerOf(operation);
    }

    private static <T> Object answerOf(Consumer<ICommandCallback<T>> operation) {
        AtomicReference<Object> heard = new AtomicReference<>();
        operation.accept(new ICommandCallback<T>() {
            @Override
            public void onSuccess(T result) {
                heard.set(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                heard.set(error);
            }
        });
        assertTrue("no answer", SdkRun.waitFor(() -> null != heard.get(), 15000));
        return heard.get();
    }

    /** LAUNCHED, or the BelsarioError the launch failed with. */
    static Object launch(BaseAppLauncher launcher, HashMap<String, String> params, boolean safe) {
        return LgRun.<String>answerOf(callback -> launcher.launch(params, safe, new LaunchCallback() {
            @Override
            public void onLaunched() {
                callback.onSuccess(LAUNCHED);
            }

            @Override
            public void onLaunchFailed(BelsarioError error) {
                callback.onFailure(error);
            }

            @Override
            public void onLaunchAborted(BelsarioError error) {
                callback.onFailure(error);
            }

            @Override
            public void onLaunchStatus(int step, String status, int totalSteps) {
            }
        }));
    }
}
