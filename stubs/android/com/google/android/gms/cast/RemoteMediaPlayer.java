// Stand-in for Google Play services Cast: com.google.android.gms.cast.RemoteMediaPlayer.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

/**
 * Keeps the MediaStatus itself: load sets it, play/pause/seek/stop change it while media is loaded
 * and not stopped. Commands need the client joined to the running app (else STATUS_FAILED) and a
 * connected client (else IllegalStateException). Each change is reported to the listener before
 * the result is answered.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int STATUS_FAILED = 2100;

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private volatile MediaStatus mediaStatus;
    private volatile OnStatusUpdatedListener statusListener;

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    /** Null until media is loaded. */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /** The stand-in keeps its status without messages from the receiver. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay,
                                                  long playPosition, long[] activeTrackIds, JSONObject customData) {
        if (!Cast.isJoined(client)) {
            return result(STATUS_FAILED, "Not connected to a receiver application");
        }
        // The MediaInfo, track ids and customData are ignored; only autoplay and playPosition
        // shape the status, while Play services sends them all to the receiver with the load
        // request.
        mediaStatus = new MediaStatus(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition);
        return updated();
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return change(client, MediaStatus.PLAYER_STATE_PLAYING, -1);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return change(client, MediaStatus.PLAYER_STATE_PAUSED, -1);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return change(client, MediaStatus.PLAYER_STATE_IDLE, -1);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return change(client, 0, Math.max(0, position));
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(GoogleApiClient client, long[] trackIds) {
        // The track ids are ignored and the status is left as it is, with only the listener told;
        // Play services sends the active tracks to the receiver.
        return change(client, 0, -1);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        if (!Cast.isJoined(client)) {
            return result(STATUS_FAILED, "Not connected to a receiver application");
        }
        return updated();
    }

    /** state 0 keeps the player state, position -1 keeps the position. */
    private PendingResult<MediaChannelResult> change(GoogleApiClient client, int state, long position) {
        boolean joined = Cast.isJoined(client);
        MediaStatus status = mediaStatus;
        if (!joined || status == null || status.playerState == MediaStatus.PLAYER_STATE_IDLE) {
            return result(STATUS_FAILED, "No media session");
        }
        if (state != 0) {
            status.playerState = state;
        }
        if (position >= 0) {
            status.streamPosition = position;
        }
        return updated();
    }

    private PendingResult<MediaChannelResult> updated() {
        OnStatusUpdatedListener listener = statusListener;
        if (listener != null) {
            listener.onStatusUpdated();
        }
        return result(0, null);
    }

    private static PendingResult<MediaChannelResult> result(int code, String message) {
        final Status status = new Status(code, message);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
