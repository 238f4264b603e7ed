/*
 * Keeps a cached view of one DIAL application's state on an SSDP device and answers installed,
 * running and app-store queries from it. A query uses the cache if it was updated within cacheTtl.
 * Otherwise it first runs a CheckAvailabilityCommand, which GETs <controlUrl>/<appName>, parses
 * the reply with AppInfoHandler, and writes state, storeUrl and lastUpdateTime before the query's
 * report method reads them. launch and close send POST and DELETE requests directly and leave the
 * cache alone. pollUntilInstalled repeats forced checks on a Timer until the app reports installed
 * or the attempt limit is passed.
 */
package tv.belsario.dial.appstate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;

import tv.belsario.core.dial.apps.model.AppState;
import tv.belsario.discovery.device.SsdpDevice;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Interface to a DIAL application's state information.
 * <p>
 * Internal implementation
 * - Caches application state along with received information (e.g. store url,
 * last update time)
 * - Responds to queries (including app store launch) with cached state
 */
public class DialAppController {
    public static final String TAG = DialAppController.class
            .getSimpleName();

    // State info
    private SsdpDevice endpoint;
    /**
     * Written only by CheckAvailabilityCommand, which resets it to INVALID before each request and
     * sets the new value when a reply arrives.
     */
    private AppState state;
    private String appName;
    /**
     * Non-null only after a check that found the app INSTALLABLE; each check clears it first.
     */
    private String storeUrl;

    // Constants
    private final long cacheTtl = 2000;  // 2 seconds
    /**
     * Handed to Command.setRetries for every availability check and store launch.
     */
    private final int maxRetries = 3;

    /**
     * -1 means never updated. Because the current time minus -1 is far above cacheTtl, the first
     * query always runs a check.
     */
    private long lastUpdateTime = -1;

    public DialAppController(String appName, SsdpDevice device) {
        this.appName = appName;
        this.endpoint = device;
        this.state = AppState.INVALID;
        this.storeUrl = null;
    }

    /**
     * Example: with an update at 10000 ms, a query at 12000 ms is fresh (difference 2000 <= 2000),
     * but one at 12001 ms triggers a new check.
     */
    private boolean isCacheFresh() {
        return (System.currentTimeMillis() - lastUpdateTime) <= cacheTtl;
    }

    private void markUpdated() {
        Logger.v(TAG, "AppState updated");
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Is app installed
     *
     * @param callback Response callback
     */
    public void isInstalled(ICommandCallback<Boolean> callback) {
        isInstalled(false, callback);
    }

    /**
     * force skips the freshness test, so a check always runs. pollUntilInstalled depends on this
     * to see new states.
     */
    public void isInstalled(boolean force, final ICommandCallback<Boolean> callback) {

        if (!force && isCacheFresh()) {
            reportInstalledState(callback);
        } else {
            // The Boolean passed to onSuccess is ignored. The answer comes from the state field
            // that the command has just written.
            new CheckAvailabilityCommand()
                    .setRetries(maxRetries)
                    .execute(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean vzbCmdResult) {
                            reportInstalledState(callback);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            callback.onFailure(error);
                        }
                    });
        }
    }

    /**
     * Only RUNNING and STOPPED count as installed. INSTALLABLE and INVALID, including the INVALID
     * set after a 404, report false.
     */
    private void reportInstalledState(ICommandCallback<Boolean> callback) {
        if (state != AppState.RUNNING && state != AppState.STOPPED) {
            callback.onSuccess(false);
        } else {
            callback.onSuccess(true);
        }
    }

    /**
     * Launches app store URL
     *
     * @param callback Response callback
     */
    public void launchAppStore(final ICommandCallback<Boolean> callback) {

        // Unlike isInstalled, there is no force option here; a fresh cache is trusted as it
        // stands.
        if (!isCacheFresh()) {
            // Our internal cache needs to be updated. Do a check so
            // that we know the state of the app and the app store url
            // both of which are required to do this operation
            new CheckAvailabilityCommand()
                    .setRetries(maxRetries)
                    .execute(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean vzbCmdResult) {
                            openAppStore(callback);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            callback.onFailure(error);
                        }
                    });
        } else {
            Logger.v(TAG, "cmdLaunchAppStore - responding from cache");
            openAppStore(callback);
        }
    }

    private void openAppStore(final ICommandCallback<Boolean> callback) {

        // Both conditions come from the same check, because storeUrl is set only together with
        // INSTALLABLE. A cached RUNNING or STOPPED state makes this fail.
        if (state == AppState.INSTALLABLE && storeUrl != null) {
            new LaunchStoreCommand().setRetries(maxRetries).execute(callback);
        } else {
            Logger.v(TAG,
                    "Launch app store called when app is in invalid state = " + state.toString());
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Invalid DIAL state"));
        }
    }

    /**
     * Polls every second until the app is installed, giving up after 180 retries
     *
     * @param callback Response callback
     */
    public void pollUntilInstalled(ICommandCallback<Boolean> callback) {
        // Each call makes its own Timer. The first tick runs at once and the rest follow every
        // 1000 ms, whether or not the previous check has answered, so checks can overlap.
        Timer timer = new Timer();
        long interval = 1000;
        timer.scheduleAtFixedRate(new PollTask(timer, callback), 0, interval);
    }

    /**
     * Is app running
     *
     * @param callback Response callback
     */
    public void isRunning(final ICommandCallback<Boolean> callback) {
        if (!isCacheFresh()) {
            // Our internal cache needs to be updated. Do a check so
            // that we know the state of the app before responding
            new CheckAvailabilityCommand()
                    .setRetries(maxRetries)
                    .execute(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean vzbCmdResult) {
                            reportRunningState(callback);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            callback.onFailure(error);
                        }
                    });
        } else {
            reportRunningState(callback);
        }
    }

    /**
     * Any state other than RUNNING, including STOPPED and INSTALLABLE, reports false.
     */
    private void reportRunningState(ICommandCallback<Boolean> callback) {
        if (state == AppState.RUNNING) {
            callback.onSuccess(true);
        } else {
            callback.onSuccess(false);
        }
    }

    /**
     * Launches app with given parameters
     *
     * @param params   DIAL launch parameters
     * @param callback Response callback
     */
    public void launch(Map<String, String> params, final ICommandCallback<Boolean> callback) {

        // Build launch request
        String url = buildBaseUrl() + appName;
        Logger.v(TAG, "Launching app with DIAL URL: " + url);

        // A null map is replaced with an empty one, so the logging loop and postText always get a
        // map.
        if (null == params) {
            params = new HashMap<String, String>();
            Logger.v(TAG, "Launch command params are empty");
        }

        // Log for debugging purposes
        for (Map.Entry<String, String> kv : params.entrySet()) {
            Logger.v(TAG, String.format("Launching app with param: %s = %s", kv.getKey(), String.valueOf(kv.getValue())));
        }

        // Send launch command and pass any callbacks
        AsyncHttp.getInstance().postText(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Only 201 Created counts as launched. Any other success code, such as 200, gives
                // onSuccess(false) rather than a failure.
                if (statusCode == 201) {
                    Logger.d(TAG, "DIAL launch succeeded");
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                Logger.d(TAG, "DIAL launch failed");
                // e may be null on failure, so "unknown" is used in the message instead.
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Dial launch error: " + (e != null ? e.getLocalizedMessage() : "unknown")));
            }
        });
    }

    /**
     * Sends a DELETE to <controlUrl>/<appName>/run; only HTTP 200 is treated as closed, and other
     * success codes give onSuccess(false).
     */
    public void close(final ICommandCallback<Boolean> callback) {

        // Build close request
        String url = buildBaseUrl() + appName + "/" + "run";

        // Send close command and pass any callbacks
        AsyncHttp.getInstance().delete(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] response) {

                if (statusCode == 200) {

                    Logger.d(TAG, "DIAL launch succeeded");

                    callback.onSuccess(true);

                } else {
                    callback.onSuccess(false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                Logger.d(TAG, "DIAL launch failed");
                // Same null handling as in launch: a missing Throwable becomes "unknown".
                String message = e != null ? e.getLocalizedMessage() : "unknown";
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Dial command close app error: " + message));
            }
        });
    }

    // Private helper methods

    /**
     * HTTP GET <BASE_URL>/<APP_NAME>
     */
    private class CheckAvailabilityCommand extends Command<Boolean> {

        @Override
        protected void action(final ICommandCallback<Boolean> commandCallback) {
            // A new AppInfoHandler is made for each attempt, so name and state text from an
            // earlier reply never carry over.
            final AppInfoHandler handler = new AppInfoHandler(appName);
            String url = buildBaseUrl() + appName;
            // Cleared before the request is sent. If the request then fails with anything but 404,
            // the values stay cleared and lastUpdateTime is not advanced, so the next query checks
            // again.
            state = AppState.INVALID;
            storeUrl = null;

            Logger.v(LOG_TAG, "Checking for availability of app with name " + appName);
            Logger.v(LOG_TAG, "DIAL URL = " + url);

            AsyncXMLHttpResponseHandler<AppInfoHandler> responseHandler = new AsyncXMLHttpResponseHandler<AppInfoHandler>(handler) {

                @Override
                public void onSuccess(int statusCode, Header[] headers) {

                    // Needs both a 200 and a matching name element. A 200 whose XML lacks the
                    // target name falls to the failure branch below.
                    if (200 == statusCode && handler.found) {

                        Logger.v(CheckAvailabilityCommand.this.LOG_TAG, "App with DIAL name " + appName + " found in state " + handler.state.toString());

                        // An INVALID parse still marks the cache updated, so for cacheTtl queries
                        // answer from INVALID while this call reports failure.
                        if (handler.state == AppState.INVALID) {
                            state = AppState.INVALID;
                            markUpdated();
                            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                                    "Invalid state"));

                        } else if (handler.state == AppState.RUNNING || handler.state == AppState.STOPPED) {
                            state = handler.state;
                            markUpdated();
                            commandCallback.onSuccess(true);

                        } else if (handler.state == AppState.INSTALLABLE) {
                            state = handler.state;
                            storeUrl = handler.storeUrl;
                            markUpdated();
                            // INSTALLABLE is the only branch that copies the store URL the handler
                            // parsed, which openAppStore later requires.
                            commandCallback.onSuccess(true); // is installable is a state that is supposed to send true
                        }

                    } else {
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR",
                                "Unknown HTTP success code: " + statusCode));
                    }
                }

                public void onFailure(int statusCode, Header[] headers, Throwable e) {

                    // 404 means the app is unknown to the device. This counts as a successful
                    // check: state is INVALID and the cache is marked fresh, so isInstalled
                    // answers false rather than failing.
                    if (404 == statusCode) {
                        Logger.v(CheckAvailabilityCommand.this.LOG_TAG, "cmdIsAppRunning returned 404 app not installed");
                        state = AppState.INVALID;
                        markUpdated();
                        commandCallback.onSuccess(true);
                    } else {
                        String message = statusCode + " e" + (e == null ? "null" : e.toString());
                        Logger.v(CheckAvailabilityCommand.this.LOG_TAG, "cmdIsAppAvailable failed with statuscode=" + message);
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", message));
                    }
                }
            };

            AsyncHttp.getInstance().get(url, responseHandler);
        }
    }

    /**
     * HTTP GET <STORE_URL>
     */
    private class LaunchStoreCommand extends Command<Boolean> {

        @Override
        protected void action(final ICommandCallback<Boolean> commandCallback) {

            Logger.v(LOG_TAG, "Launch app store page for app " + appName);
            Logger.v(LOG_TAG, "App store URL = " + storeUrl);

            // Sends a plain GET to the store URL from the latest INSTALLABLE check. openAppStore
            // only gets here when that URL is non-null.
            AsyncHttp.getInstance().get(storeUrl, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] response) {

                    // Only 200 means the store page opened. Other success codes give
                    // onSuccess(false).
                    if (statusCode == 200) {
                        commandCallback.onSuccess(true);
                    } else {
                        commandCallback.onSuccess(false);
                    }
                }

                public void onFailure(int statusCode, Header[] headers,
                                      byte[] errorResponse, Throwable e) {

                    String s = null != e ? e.getLocalizedMessage() : "Unknown DIAL Launch app error";
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", s));
                }
            });
        }
    }

    // Utility functions

    private String buildBaseUrl() {
        String controlUrl = endpoint.controlUrl;

        if (controlUrl.endsWith("/")) {
            return controlUrl;
        }

        return controlUrl + "/";
    }

    /**
     * One instance serves one pollUntilInstalled call. It is run on each timer tick and holds the
     * count of negative replies and the single-answer flag that all overlapping checks share.
     */
    private final class PollTask extends TimerTask {
        /**
         * attempts counts negative or failed replies, not ticks. The timeout fires on the 181st
         * such reply, when attempts first exceeds 180.
         */
        private int maxAttempts = 180;
        private int attempts = 0;
        // Set by the first answer; replies that come back later or out of order answer no one.
        private final AtomicBoolean answered = new AtomicBoolean();
        ICommandCallback<Boolean> callback;
        Timer timer;

        public PollTask(Timer timer, ICommandCallback<Boolean> callback) {
            super();
            attempts = 0;
            this.callback = callback;
            this.timer = timer;
        }

        @Override
        public void run() {
            // The forced check bypasses the 2-second cache, so every tick queries the device.
            isInstalled(true, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean vzbCmdResult) {
                    if (vzbCmdResult) {
                        // Only the first true reply wins. Later true replies from overlapping
                        // checks return here without a second callback.
                        if (!answered.compareAndSet(false, true)) {
                            return;
                        }
                        // Cancelling stops future ticks, but checks already sent still answer, and
                        // the answered flag silences them.
                        timer.cancel();
                        // The caller's callback is moved to the UI thread, since replies arrive on
                        // other threads.
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(true);
                            }
                        });
                    } else {
                        retryOrTimeout();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    retryOrTimeout();
                }
            });
        }

        // Replies of overlapping checks arrive on several threads
        private synchronized void retryOrTimeout() {
            // synchronized keeps this increment and test atomic when several replies come in at
            // once.
            attempts++;
            if (attempts > maxAttempts) {
                // If a success has already answered, a late failure does not also report a
                // timeout.
                if (!answered.compareAndSet(false, true)) {
                    return;
                }
                timer.cancel();
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT",
                                "Timed out polling for DIAL installed app availability"));
                    }
                });
            } else {
                Logger.d(TAG, "Polling for app with id = " + appName + "; retry = " + attempts + " prev call failed");
            }
        }
    }
}
