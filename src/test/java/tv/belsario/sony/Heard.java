package tv.belsario.sony;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import tv.belsario.SdkRun;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** The first answer a call hears: TRUE/FALSE, "launched", or the error code. */
final class Heard implements ICommandCallback<Boolean>, LaunchCallback {

    static final String LAUNCHED = "launched";

    private final AtomicReference<Object> value = new AtomicReference<>();

    /** Makes the call and waits (idling the main looper) for its answer. */
    static Object of(Consumer<Heard> call) {
        Heard heard = new Heard();
        call.accept(heard);
        return heard.await(20000);
    }

    Object await(long timeoutMs) {
        SdkRun.waitFor(() -> null != value.get(), timeoutMs);
        return value.get();
    }

    @Override
    public void onSuccess(Boolean result) {
        value.compareAndSet(null, result);
    }

    @Override
    public void onFailure(BelsarioError error) {
        value.compareAndSet(null, error.getCode());
    }

    @Override
    public void onLaunched() {
        value.compareAndSet(null, LAUNCHED);
    }

    @Override
    public void onLaunchFailed(BelsarioError error) {
        onFailure(error);
    }

    @Override
    public void onLaunchAborted(BelsarioError error) {
        onFailure(error);
    }

    @Override
    public void onLaunchStatus(int step, String status, int totalSteps) {
    }
}
