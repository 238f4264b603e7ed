/*
 * Polls an AppControlApi until its app reports installed. Each check is chained from the previous
 * answer: a false or failed answer schedules the next check one second later on a shared Timer. A
 * true answer cancels the timer and succeeds. After the 180th unsuccessful check the timer is
 * cancelled and EXCEEDED_TIMEOUT is reported. That is at least 179 seconds of waiting in total,
 * plus the time the checks themselves take.
 */
package tv.belsario.core.control.device.app.api;

import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Waits for an app to be installed: polls checkAppInstalled once a second until it answers true,
 * or fails with EXCEEDED_TIMEOUT after 180 tries.
 */
public class AppCommandHandler {

    private static final String TAG = AppCommandHandler.class.getSimpleName();
    private static final long POLL_INTERVAL_MS = 1000;
    private static final int MAX_TRIES = 180;

    private final AppControlApi appControl;

    public AppCommandHandler(AppControlApi appControl) {
        this.appControl = appControl;
    }

    public void launchApp(final ICommandCallback<Boolean> callback) {
        // The Timer runs as a daemon so that it does not keep the process alive. The first check
        // runs at once as attempt 1.
        poll(new Timer(true), 1, callback);
    }

    private void poll(final Timer timer, final int attempt, final ICommandCallback<Boolean> callback) {
        appControl.checkAppInstalled(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean installed) {
                if (Boolean.TRUE.equals(installed)) {
                    // Cancelling the timer ends its thread once polling is over.
                    timer.cancel();
                    callback.onSuccess(true);
                } else {
                    retry();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failed check is retried exactly like a false answer, so errors such as
                // NOT_SUPPORTED only use up attempts.
                retry();
            }

            private void retry() {
                // For example, when attempt 180 still fails, no further check is scheduled and the
                // failure is reported instead.
                if (attempt >= MAX_TRIES) {
                    timer.cancel();
                    callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "App " + appControl.getAppId() + " not installed"));
                    return;
                }
                Logger.v(TAG, "App not installed yet, try " + attempt);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        poll(timer, attempt + 1, callback);
                    }
                }, POLL_INTERVAL_MS);
            }
        });
    }
}
