/*
 * Keeps, in one volatile static field, the playlist that PlaylistManager last loaded or expanded;
 * PlaylistManager writes it from its worker thread.
 */
package com.garsario.singervaali.audiosongs;

/**
 * Stand-in for the audio player, which is not part of this code: it only keeps the playlist that
 * it was last told of.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
