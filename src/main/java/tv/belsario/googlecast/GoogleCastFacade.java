/*
 * Wraps one Google Cast connection and its media channel behind a lazily created process-wide
 * instance. connect builds a GoogleApiClient bound to a device, with castListener and this object
 * as its callbacks, and the stored connectCallback is answered once by connect itself, onConnected
 * or onConnectionFailed. Media commands need both apiClient and a RemoteMediaPlayer; only
 * initMediaPlayer creates the player, and onConnected calls it only after a suspension. Cast and
 * player events are fanned out to the two listener sets. Most failures are logged and swallowed,
 * and getters fall back to null, 0 or false.
 */
package tv.belsario.googlecast;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GoogleCastFacade implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleCastFacade";

    // Set when the connection was suspended, so the media player is set up again on reconnect
    private boolean reconnectPending = false;

    // Common API client for the Google Cast service.
    private GoogleApiClient apiClient;

    // Media player for media controls command (play, pause, stop, seek ...).
    private RemoteMediaPlayer mediaPlayer;

    /**
     * Stored and returned only; connect does not read it when building the client.
     */
    private String appId;

    // The device that apiClient was built for
    private CastDevice clientDevice;

    /**
     * Receives every event castListener forwards. A copy-on-write set lets a listener add or
     * remove itself while a dispatch loop is running, and adding the same listener twice has no
     * effect.
     */
    private CopyOnWriteArraySet<Cast.Listener> castListeners;

    /**
     * Receives every onStatusUpdated forwarded by statusListener, with the same copy-on-write
     * behaviour as castListeners.
     */
    private CopyOnWriteArraySet<RemoteMediaPlayer.OnStatusUpdatedListener> statusListeners;

    /**
     * Pending result for the latest connect call. It is nulled after one report, so a callback
     * hears at most once, and a new connect overwrites one that has not been answered yet.
     */
    private ICommandCallback<Boolean> connectCallback;

    // Singleton instance + synchronization lock
    private static volatile GoogleCastFacade instance;
    private static Object LOCK = new Object();

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and
     * volatile makes sure another thread never sees a partly built object.
     */
    public static GoogleCastFacade getInstance() {
        if (null == instance) {
            synchronized (LOCK) {
                if (null == instance) {
                    // if instance is null, initialize
                    instance = new GoogleCastFacade();
                }
            }
        }
        return instance;
    }

    private GoogleCastFacade() {
        castListeners = new CopyOnWriteArraySet<>();
        statusListeners = new CopyOnWriteArraySet<>();
    }

    ///////////////////////////////////////////////////
    // General methods
    ///////////////////////////////////////////////////

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Unlike disconnect, this drops the reference without disconnecting it. The next connect then
     * builds a fresh client.
     */
    public void clearApiClient() {
        apiClient = null;
    }

    /**
     * A client built for another device is dropped first. Then: no client builds and connects a
     * new one bound to this device; an idle existing client reconnects; a connected client reports
     * success at once; a client still connecting reports it from onConnected.
     */
    public void connect(CastDevice device, Context context, ICommandCallback<Boolean> callback) {
        Logger.d(TAG, "Connecting to Google Play Services...");

        // Stored before the device check, because disconnect leaves it untouched, so the callback
        // survives a device switch.
        this.connectCallback = callback;

        // clientDevice is assigned together with apiClient, so it is set whenever this branch can
        // run. Example: connected to device A, connect(B) disconnects and nulls the client, and
        // the next branch builds a new one for B.
        if (null != apiClient && !clientDevice.getDeviceId().equals(device.getDeviceId())) {
            disconnect();
        }

        if (null == apiClient) {
            Logger.d(TAG, "Acquiring a new connection to Google Play services for " + device.getFriendlyName());

            // castListener is attached here, so application and volume events from this client
            // reach castListeners.
            Cast.CastOptions.Builder builder = new Cast.CastOptions.Builder(device, castListener).
                    setVerboseLoggingEnabled(true);

            apiClient = new GoogleApiClient.Builder(context).
                    addApi(Cast.API, builder.build()).
                    addConnectionCallbacks(this).
                    addOnConnectionFailedListener(this).
                    build();
            // Kept for the device-id comparison on the next connect.
            clientDevice = device;

            apiClient.connect();
        } else if (!apiClient.isConnected() && !apiClient.isConnecting()){
            Logger.d(TAG, "Connecting with previous GoogleApiClient...");

            apiClient.connect();
        } else if (apiClient.isConnected()) {
            Logger.d(TAG, "GoogleApiClient is already connected to Google Play Services");

            if (null != connectCallback) {
                connectCallback.onSuccess(true);
                connectCallback = null;
            }
        }
    }

    public boolean isConnected() {
        return (null != apiClient) && apiClient.isConnected();
    }

    public boolean isConnecting() {
        return (null != apiClient) && apiClient.isConnecting();
    }

    public String getApplicationId() {
        try {
            // Any exception here, including one from a null or unconnected client, yields null
            // instead of throwing.
            return Cast.CastApi.getApplicationMetadata(apiClient).getApplicationId();
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }

        return null;
    }

    // Check if media channel has started
    public boolean isMediaActive() {
        // Playing, buffering and paused count as active; a missing player, missing status or any
        // other player state counts as inactive.
        return ((null != mediaPlayer) &&
                (null != mediaPlayer.getMediaStatus()) &&
                ((MediaStatus.PLAYER_STATE_PLAYING == mediaPlayer.getMediaStatus().getPlayerState()) ||
                (MediaStatus.PLAYER_STATE_BUFFERING == mediaPlayer.getMediaStatus().getPlayerState()) ||
                (MediaStatus.PLAYER_STATE_PAUSED == mediaPlayer.getMediaStatus().getPlayerState())));
    }

    // Destroy common API client for Google Cast service
    public void disconnect() {

        Logger.d(TAG, "Disconnecting from GoogleApiClient...");

        // Only the client is released: mediaPlayer, connectCallback, reconnectPending and
        // clientDevice keep their values.
        if (null != apiClient) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    ///////////////////////////////////////////////////
    // Messaging
    ///////////////////////////////////////////////////

    public boolean addMessageChannel(@NonNull String namespace, @NonNull Cast.MessageReceivedCallback callback) {
        // True only when a client exists and registration returned without throwing.
        boolean success = false;

        if (null != apiClient) {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(apiClient, namespace, callback);

                success = true;
            } catch (Exception e) {
                Logger.e(TAG, "Error adding custom channel : " + e.getLocalizedMessage());
            }
        }

        return success;
    }

    public void removeMessageChannel(@NonNull String namespace) {
        if (null != apiClient) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(apiClient, namespace);
            } catch (Exception e) {
                Logger.e(TAG, "Error removing custom channel : " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * The callback, if given, gets exactly one answer: asynchronously from the send status, or at
     * once as COMMAND_FAILED when there is no client or the send throws.
     */
    public void sendMessage(@NonNull String namespace, @NonNull String message, @Nullable final ICommandCallback<Boolean> callback) {
        if (null != apiClient) {
            try {
                Cast.CastApi.sendMessage(apiClient, namespace, message).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        handleStatus(status);
                    }

                    private void handleStatus(@NonNull Status status) {
                        if (status.isSuccess()) {
                            if (null != callback) {
                                callback.onSuccess(true);
                            }
                        } else {
                            if (null != callback) {
                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED"));
                            }
                        }
                    }
                });

                // Skips the failure report below, since the result callback will answer.
                return;
            } catch (Exception e) {
                Logger.e(TAG, "Error sending message on custom channel : " + e.getLocalizedMessage());
            }
        }

        if (null != callback) {
            callback.onFailure(BelsarioError.newError("COMMAND_FAILED"));
        }
    }

    ///////////////////////////////////////////////////
    // GoogleApiClient callbacks
    ///////////////////////////////////////////////////

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Logger.d(TAG, "GoogleApiClient onConnected() [CONNECTED]");

        // Checks the current apiClient field, so a callback arriving while the field is null or
        // not connected leaves connectCallback pending.
        if (!isConnected()) {
            return;
        }

        // After a suspension a new RemoteMediaPlayer is built and registered on the restored
        // connection.
        if (reconnectPending) {
            reconnectPending = false;
            initMediaPlayer();
        }

        if (null != connectCallback) {
            connectCallback.onSuccess(true);
            connectCallback = null;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.d(TAG, "GoogleApiClient onConnectionSuspended() [SUSPENDED]");

        // Only flags the suspension; the client is kept so it can reconnect and trigger
        // onConnected.
        reconnectPending = true;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Logger.d(TAG, "GoogleApiClient onConnectionSuspended() [FAILED] error = " + result.getErrorMessage());

        // Failure carries the library's error message; the callback is cleared so it is answered
        // only once.
        if (null != connectCallback) {
            connectCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", result.getErrorMessage()));
            connectCallback = null;
        }
    }

    ///////////////////////////////////////////////////
    // Media listeners
    ///////////////////////////////////////////////////

    private Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            Logger.d(TAG, "Application disconnected with status=" + statusCode);

            for (Cast.Listener listener : castListeners) {
                listener.onApplicationDisconnected(statusCode);
            }
        }

        @Override
        public void onApplicationStatusChanged() {
            Logger.d(TAG, "Application status changed");

            for (Cast.Listener listener : castListeners) {
                listener.onApplicationStatusChanged();
            }
        }

        @Override
        public void onVolumeChanged() {
            Logger.d(TAG, "CastListener onVolumeChanged");

            for (Cast.Listener listener : castListeners) {
                listener.onVolumeChanged();
            }
        }
    };

    /**
     * Attached to every player made by initMediaPlayer, so status listeners survive player
     * replacement.
     */
    private RemoteMediaPlayer.OnStatusUpdatedListener statusListener = new RemoteMediaPlayer.OnStatusUpdatedListener() {
        @Override
        public void onStatusUpdated() {
            Logger.v(TAG, "RemoteMediaPlayer onStatusUpdated");

            for (RemoteMediaPlayer.OnStatusUpdatedListener listener : statusListeners) {
                listener.onStatusUpdated();
            }
        }
    };

    public void addCastListener(Cast.Listener listener) {
        castListeners.add(listener);
    }

    public void removeCastListener(Cast.Listener listener) {
        castListeners.remove(listener);
    }

    ///////////////////////////////////////////////////
    // Media control commands
    ///////////////////////////////////////////////////

    public void loadMedia(MediaInfo mediaInfo, long position) {
        Logger.d(TAG, String.format("command: load %s",mediaInfo.getContentId()));
        try {
            if (null != apiClient && null != mediaPlayer) {
                // Loads with autoplay on, starting at the given position, with no active track ids
                // and no custom data; the result is only logged.
                mediaPlayer.load(apiClient, mediaInfo, true, position, null, null).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                        if (null != mediaChannelResult) {
                            Status status = mediaChannelResult.getStatus();
                            if (null != status) {
                                Logger.d(TAG, "command: load - success = " + status.isSuccess());
                                Logger.d(TAG, "command: load - " + mediaChannelResult.getStatus().toString());
                            } else {
                                Logger.d(TAG, "command: load - result status is null");
                            }
                        } else {
                            Logger.d(TAG, "command: load - result is null");
                        }
                    }
                });
            } else {
                // Logs which prerequisite is present; for example "true false" means a client
                // exists but initMediaPlayer has not created a player.
                Logger.w(TAG, String.format("Unable to send load command - %s %s", null != apiClient, null != mediaPlayer));
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    public void play() {
        try {
            if (null != apiClient && null != mediaPlayer) {
                Logger.d(TAG, "command: play");

                // Fire and forget: the returned result is not examined, as with stop, seek,
                // setActiveTracks and requestStatus below.
                mediaPlayer.play(apiClient);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    public void pause() {
        try {
            if (null != apiClient && null != mediaPlayer) {
                Logger.d(TAG, "command: pause");

                // The outcome is only logged; callers are not told whether the pause succeeded.
                mediaPlayer.pause(apiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(@NonNull RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                        if (mediaChannelResult.getStatus().isSuccess()) {
                            Logger.v(TAG, "Pause command sent successfully");
                        } else {
                            Logger.e(TAG, "Error sending Pause command: " + mediaChannelResult.getStatus().getStatusCode());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    public void stop() {
        Logger.d(TAG, "command: stop");

        try {
            if (null != apiClient && null != mediaPlayer) {
                mediaPlayer.stop(apiClient);
            }
        } catch (Exception e){
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    public void seek(long position) {
        Logger.d(TAG, "command: seek to position " + position);

        try {
            if (null != apiClient && null != mediaPlayer) {
                // The Cast media API takes the position in milliseconds.
                mediaPlayer.seek(apiClient, position);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    public void setActiveTracks(long[] tracks) {
        Logger.d(TAG, "command: set active tracks");

        try {
            if (null != apiClient && null != mediaPlayer) {
                // The array holds the ids of the media tracks to enable.
                mediaPlayer.setActiveMediaTracks(apiClient, tracks);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    public void requestStatus() {
        Logger.d(TAG, "command: request status");

        try {
            if (null != apiClient && null != mediaPlayer) {
                mediaPlayer.requestStatus(apiClient);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Null when there is no player, when the player has no status yet, or when reading it throws.
     */
    @Nullable
    public MediaStatus getMediaStatus()
    {
        Logger.v(TAG, "command: get media status");

        try {
            if (null != mediaPlayer) {
                return mediaPlayer.getMediaStatus();
            }

            return null;
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Requires a connected client, unlike setMute and getVolume. Example: while muted,
     * setVolume(0.5f) first unmutes and then sets 0.5; setVolume(0) leaves the mute in place.
     */
    public void setVolume(float volume) {
        try {
            if (null != apiClient && apiClient.isConnected()) {
                if (isMute() && volume > 0) {
                    setMute(false);
                }

                Cast.CastApi.setVolume(apiClient, volume);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    public float getVolume() {
        try {
            if (null != apiClient) {
                // The API returns a double; 0 is also returned when there is no client or the call
                // throws, which looks the same as true silence.
                return (float)Cast.CastApi.getVolume(apiClient);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }

        return 0;
    }

    public void setMute(boolean mute) {
        try {
            if (null != apiClient) {
                Cast.CastApi.setMute(apiClient, mute);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * False when there is no client or the call throws, so callers cannot tell an unknown state
     * from unmuted.
     */
    public boolean isMute() {
        try {
            if (null != apiClient) {
                return Cast.CastApi.isMute(apiClient);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.getLocalizedMessage());
        }

        return false;
    }

    ///////////////////////////////////////////////////
    // Messaging receivers
    ///////////////////////////////////////////////////

    public void initMediaPlayer() {
        Logger.d(TAG, "Registering messaged received");
        mediaPlayer = new RemoteMediaPlayer();

        mediaPlayer.setOnStatusUpdatedListener(statusListener);

        if (null == apiClient) {
            return;
        }

        try {
            // Registers the player on its own namespace so incoming media messages update its
            // status.
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace(), mediaPlayer);
        } catch (Exception e) {
            Logger.e(TAG, "Exception while creating media channel" + e.getLocalizedMessage());
        }

        try {
            // Asks the receiver for its current status; the answer also reaches statusListener
            // through the player.
            mediaPlayer.requestStatus(apiClient).setResultCallback(
                    new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            if (!mediaChannelResult.getStatus().isSuccess()) {
                                Logger.e(TAG, "Failed to request status.");
                            } else {
                                Logger.e(TAG, "Received requested status.");
                            }
                        }
                    });
        } catch (Exception e) {
            Logger.e(TAG, e.getLocalizedMessage());
        }
    }

    public void addStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        statusListeners.remove(listener);
    }
}
