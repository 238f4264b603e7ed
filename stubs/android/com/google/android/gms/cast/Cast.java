// Stand-in for Google Play services Cast: com.google.android.gms.cast.Cast (in-process, state kept per CastDevice, no Cast protocol).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Cast.API keeps one Session per connected GoogleApiClient; the device's state lives in its
 * CastDevice. Every answer is given on the caller's thread, listeners are called the same way.
 */
public final class Cast {
    static final int APPLICATION_NOT_FOUND = 2004;
    static final int APPLICATION_NOT_RUNNING = 2005;

    static final Object LOCK = new Object();

    private static final Map<GoogleApiClient, Session> sessions = new HashMap<>();

    public static final Api<CastOptions> API = new Api<CastOptions>() {
        @Override
        public void onConnect(GoogleApiClient client, CastOptions options) {
            synchronized (LOCK) {
                sessions.put(client, new Session(options));
            }
        }

        @Override
        public void onDisconnect(GoogleApiClient client) {
            synchronized (LOCK) {
                sessions.remove(client);
            }
        }
    };

    private Cast() {
    }

    /** A connected client: its device and listener, whether it joined the running app, its channels. */
    static final class Session {
        final CastOptions options;
        boolean joined;
        final Map<String, MessageReceivedCallback> channels = new HashMap<>();

        Session(CastOptions options) {
            this.options = options;
        }
    }

    static Session session(GoogleApiClient client) {
        synchronized (LOCK) {
            Session session = sessions.get(client);
            if (session == null) {
                throw new IllegalStateException("GoogleApiClient is not connected to a Cast device");
            }
            return session;
        }
    }

    static boolean isJoined(GoogleApiClient client) {
        Session session = session(client);
        synchronized (LOCK) {
            return session.joined;
        }
    }

    /**
     * The device runs appId from now on. Sessions joined to the app it replaces leave it; their
     * listeners, except keep's, hear onApplicationDisconnected(statusCode); every listener of the
     * device hears onApplicationStatusChanged.
     */
    static void runApp(CastDevice device, String appId, int statusCode, Session keep) {
        List<Listener> disconnected = new ArrayList<>();
        List<Listener> all = new ArrayList<>();
        synchronized (LOCK) {
            if (Objects.equals(appId, device.runningAppId)) {
                return;
            }
            device.runningAppId = appId;
            device.sessionId = null;
            for (Session session : sessions.values()) {
                if (session.options.device != device) {
                    continue;
                }
                if (session.joined) {
                    session.joined = false;
                    session.channels.clear();
                    if (session != keep) {
                        disconnected.add(session.options.listener);
                    }
                }
                all.add(session.options.listener);
            }
        }
        for (Listener listener : disconnected) {
            listener.onApplicationDisconnected(statusCode);
        }
        for (Listener listener : all) {
            listener.onApplicationStatusChanged();
        }
    }

    private static void volumeChanged(CastDevice device) {
        List<Listener> listeners = new ArrayList<>();
        synchronized (LOCK) {
            for (Session session : sessions.values()) {
                if (session.options.device == device) {
                    listeners.add(session.options.listener);
                }
            }
        }
        for (Listener listener : listeners) {
            listener.onVolumeChanged();
        }
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public static final class CastOptions {
        final CastDevice device;
        final Listener listener;

        private CastOptions(Builder builder) {
            device = builder.device;
            listener = builder.listener;
        }

        public static final class Builder {
            private final CastDevice device;
            private final Listener listener;

            public Builder(CastDevice castDevice, Listener castListener) {
                if (castDevice == null || castListener == null) {
                    throw new NullPointerException("CastDevice and Cast.Listener must not be null");
                }
                this.device = castDevice;
                this.listener = castListener;
            }

            /**
             * The flag is ignored and nothing is logged; in Play services it turns on verbose
             * logging for the client.
             */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    private static final class AppResult implements ApplicationConnectionResult {
        private final Status status;
        private final String appId;
        private final String sessionId;
        private final boolean wasLaunched;

        AppResult(Status status, String appId, String sessionId, boolean wasLaunched) {
            this.status = status;
            this.appId = appId;
            this.sessionId = sessionId;
            this.wasLaunched = wasLaunched;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return (appId == null) ? null : new ApplicationMetadata(appId);
        }

        @Override
        public String getApplicationStatus() {
            // Always an empty string here; in Play services this is the status text the receiver
            // app reports.
            return "";
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public boolean getWasLaunched() {
            return wasLaunched;
        }
    }

    /** Every member needs a client connected through Cast.API, or throws IllegalStateException. */
    public static final class CastApi {
        private CastApi() {
        }

        /** Starts the app unless it already runs (then joins it); an empty id is not found. */
        public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            Session session = session(client);
            if (applicationId == null || applicationId.isEmpty()) {
                return failure(APPLICATION_NOT_FOUND, "Application not found");
            }
            CastDevice device = session.options.device;
            boolean launched;
            synchronized (LOCK) {
                launched = !applicationId.equals(device.runningAppId);
            }
            if (launched) {
                runApp(device, applicationId, APPLICATION_NOT_RUNNING, session);
            }
            return join(session, applicationId, launched);
        }

        /** Joins the app when it is the one the device runs, else fails with APPLICATION_NOT_RUNNING. */
        public static PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId) {
            Session session = session(client);
            return join(session, applicationId, false);
        }

        private static PendingResult<ApplicationConnectionResult> join(Session session, String applicationId, boolean launched) {
            CastDevice device = session.options.device;
            String sessionId;
            synchronized (LOCK) {
                if (applicationId == null || !applicationId.equals(device.runningAppId)) {
                    sessionId = null;
                } else {
                    if (device.sessionId == null) {
                        // The session id is a random UUID made here and shared by every session
                        // that joins the same run of the app; in Play services the receiver device
                        // assigns it.
                        device.sessionId = UUID.randomUUID().toString();
                    }
                    sessionId = device.sessionId;
                    session.joined = true;
                }
            }
            if (sessionId == null) {
                return failure(APPLICATION_NOT_RUNNING, "Application not running");
            }
            return new PendingResult<ApplicationConnectionResult>(new AppResult(new Status(0), applicationId, sessionId, launched));
        }

        private static PendingResult<ApplicationConnectionResult> failure(int code, String message) {
            return new PendingResult<ApplicationConnectionResult>(new AppResult(new Status(code, message), null, null, false));
        }

        /** Leaves the app (which keeps running) and drops this client's channels. */
        public static PendingResult<Status> leaveApplication(GoogleApiClient client) {
            Session session = session(client);
            synchronized (LOCK) {
                session.joined = false;
                session.channels.clear();
            }
            return new PendingResult<>(new Status(0));
        }

        /** The app the device runs, or null when none runs. */
        public static ApplicationMetadata getApplicationMetadata(GoogleApiClient client) {
            Session session = session(client);
            synchronized (LOCK) {
                String appId = session.options.device.runningAppId;
                return (appId == null) ? null : new ApplicationMetadata(appId);
            }
        }

        /**
         * The callback is only stored in the session's channel map and is never called, since no
         * receiver sends messages here; Play services calls it for each message that arrives on
         * that namespace.
         */
        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                       MessageReceivedCallback callbacks) throws IOException {
            Session session = session(client);
            synchronized (LOCK) {
                session.channels.put(namespace, callbacks);
            }
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            Session session = session(client);
            synchronized (LOCK) {
                session.channels.remove(namespace);
            }
        }

        /** Accepted while the client is joined to the running app; the app does not answer. */
        public static PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            // The namespace and message are ignored and nothing leaves the process; Play services
            // delivers the message to the receiver app on that namespace.
            if (!isJoined(client)) {
                return new PendingResult<>(new Status(APPLICATION_NOT_RUNNING, "Not connected to a receiver application"));
            }
            return new PendingResult<>(new Status(0));
        }

        /**
         * Clamped to [0, 1]; a change is reported to the device's listeners (onVolumeChanged). NaN
         * or an infinite volume is refused with an IllegalArgumentException.
         */
        public static void setVolume(GoogleApiClient client, double volume) throws IOException {
            if (Double.isNaN(volume) || Double.isInfinite(volume)) {
                throw new IllegalArgumentException("Volume cannot be " + volume);
            }
            CastDevice device = session(client).options.device;
            boolean changed;
            synchronized (LOCK) {
                double clamped = Math.max(0.0, Math.min(1.0, volume));
                changed = clamped != device.volume;
                device.volume = clamped;
            }
            if (changed) {
                volumeChanged(device);
            }
        }

        public static double getVolume(GoogleApiClient client) {
            CastDevice device = session(client).options.device;
            synchronized (LOCK) {
                return device.volume;
            }
        }

        public static void setMute(GoogleApiClient client, boolean mute) throws IOException {
            CastDevice device = session(client).options.device;
            boolean changed;
            synchronized (LOCK) {
                changed = mute != device.muted;
                device.muted = mute;
            }
            if (changed) {
                volumeChanged(device);
            }
        }

        public static boolean isMute(GoogleApiClient client) {
            CastDevice device = session(client).options.device;
            synchronized (LOCK) {
                return device.muted;
            }
        }
    }
}
