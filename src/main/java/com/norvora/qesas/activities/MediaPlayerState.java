package com.norvora.qesas.activities;

/**
 * The media player states that Story tracks beside its MediaPlayer.
 */
public enum MediaPlayerState {
    IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE
}
