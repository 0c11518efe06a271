package com.mivorio.dev455392.app978224;

/**
 * How the player gets a track's audio; its ordinal is the PLAYER_TYPE extra that the screens hand
 * to AudioService.
 */
public enum PlayerType {
    /**
     * The ordinal travels as an extra, so new constants go after STREAM.
     */
    STREAM
}
