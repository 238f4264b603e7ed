/*
 * Tracks whether the application has any resumed activity by counting resume and pause callbacks,
 * and reports each change to registered listeners and as a local broadcast. Foreground is reported
 * at once on the first resume. Background is reported only one second after a stop leaves the
 * counter at zero, so switching between activities or returning quickly does not flip the state.
 * No callback arrives until register() has been called. A list of activities that were created and
 * not yet destroyed is kept alongside the counter.
 */
package tv.belsario.app.cache;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.Logger;

public class AppForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = AppForegroundMonitor.class.getSimpleName();

    /**
     * Each callback fires only on a real change of state, because notifyForeground and
     * notifyBackground check inForeground first. When the delay triggers it, onBackground runs on
     * the Timer's thread.
     */
    public interface ForegroundListener {
        public void onForeground();
        public void onBackground();
    }

    private ArrayList<Activity> createdActivities;
    private Application application;
    /**
     * Resumed minus paused activities. onActivityStopped sets it to -1 to mark a pending
     * background check, and it is reset to 0 before the next increment.
     */
    private int activityCounter = 0;

    /**
     * The notify loops iterate over a snapshot, so a listener may add or remove listeners inside
     * its own callback.
     */
    private CopyOnWriteArrayList<ForegroundListener> foregroundListeners;
    /**
     * True while a background timer is scheduled, so at most one timer is pending at a time.
     */
    private boolean stopPending = false;
    private boolean inForeground = false;

    public AppForegroundMonitor(Application application) {
        this.application = application;
        this.stopPending = false;
        this.inForeground = false;
        this.createdActivities = new ArrayList<>();
        this.foregroundListeners = new CopyOnWriteArrayList<>();
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isInBackground() {
        return !inForeground;
    }

    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.v(LOG_TAG, "Activity created : " + activity.getLocalClassName());
        createdActivities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.v(LOG_TAG, "Activity started : " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.v(LOG_TAG, "Activity resumed : " + activity.getLocalClassName());
        // This undoes the -1 marker left by onActivityStopped. For example, -1 becomes 0 and then
        // 1, which calls notifyForeground (a no-op if the app never left the foreground) and lets
        // the pending timer see a non-negative counter.
        if (activityCounter < 0) {
            activityCounter = 0;
        }

        activityCounter++;
        if (1 == activityCounter) {
            notifyForeground();
        }
        Logger.v(LOG_TAG, "OnResume ActivityCounter= " + activityCounter);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.v(LOG_TAG, "ActivityPaused : " + activity.getLocalClassName());
        // There is no clamp here. A pause followed by a stop brings the counter to 0, which is the
        // value onActivityStopped checks.
        activityCounter--;
        Logger.v(LOG_TAG, "OnPaused ActivityCounter= " + activityCounter);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.v(LOG_TAG, "ActivityStopped : " + activity.getLocalClassName());

        Logger.d(LOG_TAG, "ActivityStopped counter = " + activityCounter);
        // A nonzero counter means another activity resumed before this one stopped. When switching
        // from A to B: pause A (1 to 0), resume B (0 to 1), stop A (counter is 1), so nothing is
        // scheduled.
        if (activityCounter == 0) {
            activityCounter = -1;
            /**
             * The background notification is delayed: if no activity is
             * resumed within 1 sec, the app is assumed to be in background.
             */
            if (!stopPending) {
                stopPending = true;
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Checked again after one second. Any resume in between has made the
                        // counter positive, so the background notice is skipped.
                        if (activityCounter < 0) {
                            notifyBackground();
                        }
                        stopPending = false;
                        // Cancelling the Timer ends its thread after this single run.
                        t.cancel();
                    }
                }, 1000);
            } else {
                Logger.d(LOG_TAG, "mStoppedRunnable is already true!");
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.v(LOG_TAG, "Activity destroyed : " + activity.getLocalClassName());
        createdActivities.remove(activity);
    }

    /**
     * Returns the earliest created activity that has not been destroyed, or null when there is
     * none. This follows list order, not which activity is resumed.
     */
    public Activity getCurrentActivity() {
        if (createdActivities.size() == 0) {
            Logger.v(LOG_TAG, "No created activity!");
            return null;
        } else {
            Activity activity = createdActivities.get(0);
            Logger.v(LOG_TAG, "Returning active activity = " + activity.getLocalClassName());
            return activity;
        }
    }

    public void addListener(ForegroundListener listener) {
        foregroundListeners.add(listener);
    }

    public void removeListener(ForegroundListener listener) {
        foregroundListeners.remove(listener);
    }

    public void notifyForeground() {
        // Repeated calls while already in the foreground do nothing, so listeners and the
        // broadcast fire once per change.
        if (!inForeground) {
            inForeground = true;
            Logger.v(LOG_TAG, "Notifying app is in foreground!");
            for (ForegroundListener listener : foregroundListeners) {
                listener.onForeground();
            }

            // The broadcast goes out after all listeners have run, and reaches receivers in this
            // process only.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(application);
            Intent enterForegroundIntent = new Intent(SdkConstants.ACTION_APPLICATION_ENTERED_FOREGROUND);
            localBroadcastManager.sendBroadcast(enterForegroundIntent);
        }
    }

    public void notifyBackground() {
        if (inForeground) {
            inForeground = false;
            Logger.v(LOG_TAG, "Notifying app is in background!");
            for (ForegroundListener listener : foregroundListeners) {
                listener.onBackground();
            }
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(application);
            Intent enterBackgroundIntent = new Intent(SdkConstants.ACTION_APPLICATION_ENTERED_BACKGROUND);
            localBroadcastManager.sendBroadcast(enterBackgroundIntent);
        }
    }
}
