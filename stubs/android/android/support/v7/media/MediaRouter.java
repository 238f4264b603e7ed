// Stand-in for the v7 MediaRouter library: android.support.v7.media.MediaRouter (in-process, routes published by the run).
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One router per process. It keeps the callbacks with their selectors, and the routes the
 * run has published. A run plays the network with {@link #publishRoute} and {@link #removeRoute};
 * every callback hears of it on the caller's thread. A callback added with a discovery flag is told
 * of the routes already published (its discovery finds them). Every route matches every selector.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter instance;

    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<>();
    private final Map<String, RouteInfo> routes = new LinkedHashMap<>();

    private MediaRouter() {
    }

    /**
     * Context is ignored and any thread may call; the library rejects a null context and calls off
     * the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /** Adding a callback that is already registered replaces its selector. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        List<RouteInfo> found;
        synchronized (this) {
            // A null selector or callback is stored here; the library throws
            // IllegalArgumentException.
            callbacks.put(callback, selector);
            boolean discovers = (flags & (CALLBACK_FLAG_PERFORM_ACTIVE_SCAN | CALLBACK_FLAG_REQUEST_DISCOVERY)) != 0;
            found = discovers ? new ArrayList<>(routes.values()) : new ArrayList<RouteInfo>();
        }
        for (RouteInfo route : found) {
            callback.onRouteAdded(this, route);
        }
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Run hook: a route appears on the network, or changes when one with its id is already
     * published. Callbacks hear onRouteAdded or onRouteChanged.
     */
    public void publishRoute(RouteInfo route) {
        boolean changed;
        List<Callback> targets;
        synchronized (this) {
            changed = routes.put(route.id, route) != null;
            targets = new ArrayList<>(callbacks.keySet());
        }
        for (Callback callback : targets) {
            if (changed) {
                callback.onRouteChanged(this, route);
            } else {
                callback.onRouteAdded(this, route);
            }
        }
    }

    /** Run hook: the route with this route's id leaves the network; callbacks hear onRouteRemoved. */
    public void removeRoute(RouteInfo route) {
        RouteInfo removed;
        List<Callback> targets;
        synchronized (this) {
            removed = routes.remove(route.id);
            targets = new ArrayList<>(callbacks.keySet());
        }
        if (removed == null) {
            return;
        }
        for (Callback callback : targets) {
            callback.onRouteRemoved(this, removed);
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    /** A route; a Cast route carries its CastDevice in the extras (CastDevice.putInBundle). */
    public static final class RouteInfo {
        private final String id;
        private final Bundle extras;

        public RouteInfo(String id, Bundle extras) {
            this.id = id;
            this.extras = extras;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
