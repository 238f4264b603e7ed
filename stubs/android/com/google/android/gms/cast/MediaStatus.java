// Stand-in for Google Play services Cast: com.google.android.gms.cast.MediaStatus.
package com.google.android.gms.cast;

/** The state RemoteMediaPlayer keeps for the loaded media. */
public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    int playerState;
    long streamPosition;

    MediaStatus(int playerState, long streamPosition) {
        this.playerState = playerState;
        this.streamPosition = streamPosition;
    }

    public int getPlayerState() {
        return playerState;
    }

    public long getStreamPosition() {
        return streamPosition;
    }
}
