/*
 * Wraps an asynchronous action with retries and one overall timeout. execute starts an optional
 * daemon Timer for the whole run, then attempt calls action with a wrapping callback; a failure
 * while retries remain calls attempt again with the same timer and flag. The AtomicBoolean shared
 * by the timer task and every wrapper lets only the first of success, final failure or timeout
 * through. With retries = 2, action runs up to three times.
 */
package tv.belsario.utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One asynchronous action with retries and a timeout. execute() runs action(); a failure is
 * retried while retries remain, a timeout fails with EXCEEDED_TIMEOUT, and the callback hears
 * exactly one answer.
 */
public abstract class Command<T> {

    protected final String LOG_TAG = getClass().getSimpleName();

    /**
     * Extra attempts after the first, so 0 means a single try; a timeoutMs of 0 or less means no
     * timer.
     */
    private int retries = 0;
    private long timeoutMs = 0;

    protected abstract void action(ICommandCallback<T> callback);

    public Command<T> setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public Command<T> setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public void execute(final ICommandCallback<T> callback) {
        final AtomicBoolean answered = new AtomicBoolean(false);
        // The timer starts here and covers all attempts together, not each attempt separately.
        final Timer timer = (timeoutMs > 0) ? new Timer(true) : null;
        if (null != timer) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (answered.compareAndSet(false, true)) {
                        callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", LOG_TAG + " timed out"));
                    }
                }
            }, timeoutMs);
        }
        attempt(callback, answered, timer, retries);
    }

    private void attempt(final ICommandCallback<T> callback, final AtomicBoolean answered,
                         final Timer timer, final int retriesLeft) {
        action(new ICommandCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (answered.compareAndSet(false, true)) {
                    if (null != timer) {
                        // Cancelling also ends the timer's background thread.
                        timer.cancel();
                    }
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // Once a timeout or success has answered, a late failure starts no further retry.
                if (answered.get()) {
                    return;
                }
                if (retriesLeft > 0) {
                    Logger.v(LOG_TAG, "Retrying, retries left = " + retriesLeft);
                    // The retry runs synchronously inside the failing callback, on whatever thread
                    // the action reported from.
                    attempt(callback, answered, timer, retriesLeft - 1);
                } else if (answered.compareAndSet(false, true)) {
                    if (null != timer) {
                        timer.cancel();
                    }
                    callback.onFailure(error);
                }
            }
        });
    }
}
