package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

/**
 * Stand-in for the app's audio player, which is not part of these files: it only keeps the
 * playlist that the playlist manager hands over as the one to play. It plays nothing.
 */
public class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {

        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {

        playlist = expanded;
    }
}
