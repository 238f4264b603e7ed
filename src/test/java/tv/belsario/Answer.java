package tv.belsario;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import tv.belsario.core.apps.launch.base.callback.LaunchCallback;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** The first answer of an SDK call: TRUE/FALSE, LAUNCHED, or the BelsarioError. */
public final class Answer implements ICommandCallback<Boolean>, LaunchCallback {

    public static final String LAUNCHED = "launched";

    /**
     * The first answer wins; null means nothing has been heard yet.
     */
    private final AtomicReference<Object> value = new AtomicReference<>();

    /** Makes the call with a fresh Answer and waits (idling the main looper) for what it hears. */
    public static Object of(Consumer<Answer> call) {
        Answer answer = new Answer();
        call.accept(answer);
        // Returns null if nothing answers within 20 s.
        return answer.await(20000);
    }

    /** Like of, but a failure answers its error code. */
    public static Object codeOf(Consumer<Answer> call) {
        Object answer = of(call);
        return (answer instanceof BelsarioError) ? ((BelsarioError) answer).getCode() : answer;
    }

    public Object await(long timeoutMs) {
        SdkRun.waitFor(() -> null != value.get(), timeoutMs);
        return value.get();
    }

    @Override
    public void onSuccess(Boolean result) {
        // A null result leaves the Answer empty, so await keeps waiting.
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
        // Launch failures and aborts are stored like any other BelsarioError.
        onFailure(error);
    }

    @Override
    public void onLaunchAborted(BelsarioError error) {
        onFailure(error);
    }

    /**
     * Progress steps are not answers and are ignored.
     */
    @Override
    public void onLaunchStatus(int step, String status, int totalSteps) {
    }
}
