package tv.belsario.ssdp;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import tv.belsario.SdkRun;
import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** The first answer of a launcher call: TRUE/FALSE, "launched", or the BelsarioError. */
final class Answer implements ICommandCallback<Boolean>, LaunchCallback {

    static final String LAUNCHED = "launched";

    private final AtomicReference<Object> value = new AtomicReference<>();

    /** Makes the call with a fresh Answer and waits (idling the main looper) for what it hears. */
    static Object of(Consumer<Answer> call) {
        Answer answer = new Answer();
        call.accept(answer);
        return answer.await();
    }

    Object await() {
        SdkRun.waitFor(() -> null != value.get(), 20000);
        return value.get();
    }

    @Override
    public void onSuccess(Boolean result) {
        value.compareAndSet(null, result);
    }

    @Override
    public void onFailure(BelsarioError error) {
        value.compareAndSet(null, error);
    }

    @Override
    public void onLaunched() {
        value.compareAndSet(null, LAUNCHED);
    }

    @Override
    public void onLaunchFailed(BelsarioError error) {
        value.compareAndSet(null, error);
    }

    @Override
    public void onLaunchAborted(BelsarioError error) {
        value.compareAndSet(null, error);
    }

    @Override
    public void onLaunchStatus(int step, String status, int totalSteps) {
    }
}
