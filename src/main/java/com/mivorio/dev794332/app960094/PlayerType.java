package com.mivorio.dev794332.app960094;

/**
 * How AudioService plays a track. Its ordinal travels as the int extra PLAYER_TYPE, so STREAM,
 * playing from the track's URL, asset or cached file through MediaPlayer, is 0.
 */
public enum PlayerType {
    STREAM
}
