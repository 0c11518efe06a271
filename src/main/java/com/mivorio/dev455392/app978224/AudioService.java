package com.mivorio.dev455392.app978224;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. The playlist managers hand each playlist they load or expand to
 * the service through the static hooks below.
 */
public class AudioService extends Service {
    public enum State {Stopped, Playing, Paused}

    // The playlist last handed over by a playlist manager
    static volatile Playlist managerPlaylist = null;

    static void onPlaylistLoaded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
