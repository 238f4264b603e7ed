/*
 * Discovers Google Cast receivers through the support MediaRouter and passes every add, change or
 * removal to ScanQueue, holding each removal back for a grace period so that a device that
 * reappears in time is only updated. startScan registers the route callback on the UI thread with
 * an active or passive discovery flag and restarts paused removals, while stopScan unregisters the
 * callback and pauses them. A removed route becomes a RemovalTask on the shared Timer and in
 * pendingRemovals, and a later add or change for the same device id cancels that task in
 * updateDevice before the update is enqueued. getInstance keeps one scanner, so the context and
 * appId of later calls are ignored.
 */
package tv.belsario.discovery.cast;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.devicecache.ScanQueue;
import tv.belsario.discovery.device.CastDeviceInfo;
import tv.belsario.discovery.device.PowerState;
import tv.belsario.discovery.protocol.DiscoveryProtocol;
import tv.belsario.discovery.protocol.ProtocolType;
import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;

/**
 * CastScanner is used to scan for Google Cast devices.
 * <p/>
 * {@link CastScanner} uses {@link android.support.v7.media.MediaRouter} to get a list of the
 * visible devices.
 * <p/>
 */
public class CastScanner extends DiscoveryProtocol {
    private static final String LOG_TAG = CastScanner.class.getSimpleName();
    /**
     * Grace period before a removed route is reported. A device removed at t=0 and seen again at
     * t=4s keeps its entry, while one not seen again is reported at t=10s.
     */
    private static final long REMOVAL_DELAY_MS = 10000L;

    /**
     * One pending removal. It reports the device with the INVALID status set in onRouteRemoved,
     * but only while the app is in the foreground, and it is flagged as expired after running
     * either way.
     */
    private static class RemovalTask extends TimerTask {
        private CastDeviceInfo device;
        /**
         * Set only once run has finished. A task that is merely cancelled stays false, which is
         * how resumeRemovals tells paused tasks from tasks that already fired.
         */
        private boolean removed = false;

        public RemovalTask(CastDeviceInfo device) {
            this.device = device;
        }

        /**
         * Matches on deviceId alone, so a changed name or address still cancels the removal.
         */
        public boolean matchesDevice(CastDeviceInfo other) {
            return device.deviceId.equals(other.deviceId);
        }

        public boolean isExpired() {
            return removed;
        }

        @Override
        public void run() {
            if (BelsarioContext.getInstance().getDeviceManager().isInForeground()) {
                Logger.w(LOG_TAG, String.format("[Removing Service for device: %s]", device.friendlyName));
                ScanQueue.enqueueUpdateService(device);
            }

            removed = true;
        }
    }

    private static CastScanner instance = null;

    public static CastScanner getInstance(Context context, String appId) {
        if (null == instance) {
            instance = new CastScanner(context, appId);
        }
        return instance;
    }

    private volatile android.support.v7.media.MediaRouter router;
    private volatile android.support.v7.media.MediaRouteSelector selector;
    private volatile RouteCallback routeCallback;
    private volatile Timer timer;
    /**
     * Removal tasks not yet pruned, in the order they were scheduled. Entries are removed only in
     * updateDevice.
     */
    private ArrayList<RemovalTask> pendingRemovals;
    private Iterator<RemovalTask> removalIterator;

    private CastScanner(Context context, String appId) {
        super(ProtocolType.GCAST);

        router = android.support.v7.media.MediaRouter.getInstance(context);
        // Only routes that support the Cast control category for this appId are reported to
        // routeCallback.
        selector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(appId)).build();
        routeCallback = new RouteCallback();
        timer = new Timer();
        pendingRemovals = new ArrayList<>();
    }

    @Override
    public void onWifiActive() {

    }

    @Override
    public void startScan() {
        // Unregisters any earlier callback and cancels the removal timers before the callback is
        // registered again.
        stopScan();

        if (DiscoveryProtocol.isActive()) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Logger.d(LOG_TAG, "[Scanner Started (ACTIVE)] Wifi enabled: " + NetworkUtils.isWifiAvailable());

                    resumeRemovals();
                    // Active scanning is requested only when DiscoveryProtocol reports the active
                    // mode. Otherwise discovery is merely requested, which the next branch does.
                    router.addCallback(selector, routeCallback, android.support.v7.media.MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                }
            });
        } else {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Logger.d(LOG_TAG, "[Scanner Started (PASSIVE)] Wifi enabled: " + NetworkUtils.isWifiAvailable());

                    resumeRemovals();
                    router.addCallback(selector, routeCallback, android.support.v7.media.MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                }
            });
        }
    }

    @Override
    public void stopScan() {
        Logger.d(LOG_TAG, "[Scanner Stopped]");

        // router is set in the constructor, so this check fails only if stopScan runs during
        // construction.
        if (router != null) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    router.removeCallback(routeCallback);
                    pauseRemovals();
                }
            });
        }
    }

    private class RouteCallback extends android.support.v7.media.MediaRouter.Callback {
        @Override
        public void onRouteAdded(android.support.v7.media.MediaRouter router, android.support.v7.media.MediaRouter.RouteInfo route) {
            // Both add and change go through the same filter and updateDevice path, so a changed
            // route also cancels a pending removal for its device.
            super.onRouteAdded(router, route);

            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            CastDeviceInfo cdi = new CastDeviceInfo(device);

            if (isIgnoredDevice(cdi)) {
                return;
            }

            updateDevice(cdi);
        }

        @Override
        public void onRouteChanged(android.support.v7.media.MediaRouter router, android.support.v7.media.MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);

            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            CastDeviceInfo cdi = new CastDeviceInfo(device);

            if (isIgnoredDevice(cdi)) {
                return;
            }

            updateDevice(cdi);
        }

        @Override
        public void onRouteRemoved(android.support.v7.media.MediaRouter router, android.support.v7.media.MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);

            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            CastDeviceInfo cdi = new CastDeviceInfo(device);
            // Set before scheduling so that the delayed update tells ScanQueue the device is gone.
            cdi.status = PowerState.INVALID;

            if (isIgnoredDevice(cdi)) {
                return;
            }

            scheduleRemoval(cdi);
        }
    }

    private boolean isIgnoredDevice(CastDeviceInfo device) {
        // Routes reporting the loopback or the unspecified address are dropped for all three
        // events, so they never start or cancel a removal.
        if (device.ipAddress.equalsIgnoreCase("127.0.0.1") || device.ipAddress.equalsIgnoreCase("0.0.0.0")) {
            Logger.v(LOG_TAG, "IGNORING sonic networking device update - " + device.toDetailString());
            return true;
        }

        return false;
    }

    private void scheduleRemoval(CastDeviceInfo device) {
        Logger.w(LOG_TAG, String.format("[Marking Service for removal: %s]", device.friendlyName));
        final RemovalTask task = new RemovalTask(device);
        pendingRemovals.add(task);
        // Each call makes a new task, so a device removed twice within the window has two tasks
        // queued and is reported twice.
        timer.schedule(task, REMOVAL_DELAY_MS);
    }

    private void resumeRemovals() {
        Logger.i(LOG_TAG, "[Resume polling removal tasks]");

        // A TimerTask that was cancelled cannot be scheduled again, so each removal still pending
        // is replaced by a new task for its own device; one that has already run stays as it is.
        for (int i = 0; i < pendingRemovals.size(); i++) {
            RemovalTask task = pendingRemovals.get(i);
            if (!task.isExpired()) {
                task = new RemovalTask(task.device);
                pendingRemovals.set(i, task);
                timer.schedule(task, REMOVAL_DELAY_MS);
            }
        }
    }

    /**
     * Cancelled tasks stay in pendingRemovals with removed still false, and purge drops them from
     * the timer queue. A later resumeRemovals therefore gives each a fresh full delay: a device
     * removed 7s before the pause is reported 10s after the resume, not 3s.
     */
    private void pauseRemovals() {
        for (RemovalTask task : pendingRemovals) {
            task.cancel();
        }

        int purged = timer.purge();
        Logger.i(LOG_TAG, String.format("[Pause polling removal tasks (%d)]", purged));
    }

    private void updateDevice(CastDeviceInfo device) {
        // An explicit iterator is used so that entries can be removed during the loop without a
        // ConcurrentModificationException.
        removalIterator = pendingRemovals.iterator();

        while (removalIterator.hasNext()) {
            RemovalTask t = removalIterator.next();

            // Expired tasks are dropped while searching for a match, whatever device they belong
            // to.
            if (t.isExpired()) {
                Logger.v(LOG_TAG, String.format("[Pruning expired task for device: %s]", t.device.friendlyName));
                timer.purge();
                removalIterator.remove();
                continue;
            }

            if (t.matchesDevice(device)) {
                Logger.i(LOG_TAG, String.format("[Cancelling removal of device: %s]", t.device.friendlyName));
                // Cancelled before it fires, so the INVALID update never reaches ScanQueue for a
                // device that has returned.
                t.cancel();
                timer.purge();
                removalIterator.remove();
            }
        }

        Logger.v(LOG_TAG, String.format("[Updating Service for device: %s]", device.friendlyName));
        // Reached on every add or change that was not filtered, whether or not a removal was
        // pending.
        ScanQueue.enqueueUpdateService(device);
    }
}
