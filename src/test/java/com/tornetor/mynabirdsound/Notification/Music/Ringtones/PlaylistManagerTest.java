/*
 * Drives the playlist manager service through its LOAD, EXPAND, SAVE and CANCEL actions, mostly
 * via Host.run. The manager holds a current playlist in static state that each action reads or
 * replaces. Results come back as local broadcasts caught by the results Recorder. The CANCEL test
 * also watches the status the manager stores in its SharedPreferences, checking the status helpers
 * at each change.
 */
package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * LOAD, EXPAND, SAVE and CANCEL through the playlist manager as Robolectric runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts use this class-qualified prefix, while extras use the shorter EXTRA
     * prefix below, so the two must not be swapped.
     */
    private static final String MANAGER = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.Audioplayer_1604926066_ff7818b7dc.PlaylistManager.";
    private static final String EXTRA = "com.tornetor.mynabirdsound.Notification.Music.Ringtones.PlaylistManager.extra.";

    /**
     * JUnit builds a new instance for each test, so each test gets its own Recorder, and tearDown
     * drops it.
     */
    private final Host.Recorder results = new Host.Recorder(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
            MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");

    @After
    public void tearDown() throws Exception {

        Host.reset();
    }

    /**
     * Builds a playlist whose tracks have only file names; titles, descriptions and track types
     * are all empty strings.
     */
    private static Playlist playlist(String id, String... files) {

        String[] texts = new String[files.length];
        Arrays.fill(texts, "");
        return new Playlist.PlaylistExpander(id, new ArrayList<>()).addTracks(files, texts, texts, texts).build();
    }

    private static List<String> files(Playlist playlist) {

        List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) files.add(track.file);
        return files;
    }

    /**
     * The expand intent names four array resources, which the manager reads to add tracks.
     */
    private static Intent expand() {

        return new Intent(Host.app(), Audioplayer_1604926066_ff7818b7dc_PlaylistManager.class).setAction(MANAGER + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private static Intent save(String filename) {

        return new Intent(Host.app(), Audioplayer_1604926066_ff7818b7dc_PlaylistManager.class)
                .setAction(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void loadBringsBackASavedPlaylistOrSaysWhyNot() throws Exception {

        // Saves a two-track playlist to birds.json so the load has a real file to read.
        new Playlist.PlaylistLoader(playlist("birds", "robin.mp3", "wren.mp3")).save(Host.app(), "birds.json");

        Host.run(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.createLoadIntent(Host.app(), "birds.json"));
        // A successful load broadcasts PLAYLIST_LOADED with the file name and playlist id, and
        // makes that playlist the current one.
        assertEquals("birds.json", results.last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("birds", results.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("robin.mp3", "wren.mp3"), files(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.getCurrentPlaylist()));

        Host.run(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.createLoadIntent(Host.app(), "missing.json"));
        // A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND; an empty name gives
        // ERROR with ERROR_LOADING.
        assertEquals("NOT_FOUND", results.last().getStringExtra(EXTRA + "STATUS"));

        Host.run(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.createLoadIntent(Host.app(), ""));
        assertEquals("ERROR_LOADING", results.last().getStringExtra(EXTRA + "STATUS"));

        // With a max age set, a file saved before it is stale.
        Thread.sleep(20);
        // The 20 ms sleep is more than the 10 ms max age, so the saved file counts as stale.
        Host.run(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.createLoadIntent(Host.app(), "birds.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", results.last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_NOT_LOADED"), results.actions());
    }

    @Test
    public void expandAddsTheResourceTracksOnceAndSavesWhenAsked() throws Exception {

        // The current playlist already holds robin_song.mp3, so the expand adds only
        // blackbird_song.mp3 from the resources.
        Audioplayer_1604926066_ff7818b7dc_PlaylistManager.setCurrentPlaylist(playlist("birds", "robin_song.mp3"));
        List<String> expected = Arrays.asList("robin_song.mp3", "blackbird_song.mp3");

        Host.run(expand());
        assertEquals(expected, files(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.getCurrentPlaylist()));
        // The new track's title comes from the titles array at the same index.
        assertEquals("Blackbird", Audioplayer_1604926066_ff7818b7dc_PlaylistManager.getCurrentPlaylist().tracks.get(1).title);

        // A second expand must not add duplicates; with SAVE_AFTER_EXPANDING it also writes
        // expanded.json, which loads back to the same files.
        Host.run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        assertEquals(expected, files(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.getCurrentPlaylist()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results.actions());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(Host.app(), "expanded.json");
        assertEquals(expected, files(new Playlist(loader, Host.app())));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {

        Audioplayer_1604926066_ff7818b7dc_PlaylistManager.setCurrentPlaylist(playlist("birds", "robin.mp3", "wren.mp3"));
        Host.run(save("saved.json"));
        // Clearing the current playlist proves that the files asserted below came from saved.json.
        Audioplayer_1604926066_ff7818b7dc_PlaylistManager.setCurrentPlaylist(null);
        Host.run(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.createLoadIntent(Host.app(), "saved.json"));
        assertEquals(Arrays.asList("robin.mp3", "wren.mp3"), files(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.getCurrentPlaylist()));

        Audioplayer_1604926066_ff7818b7dc_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist is expected to broadcast ERROR with status ERROR_SAVING.
        Host.run(save("none.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR"), results.actions());
        assertEquals("ERROR_SAVING", results.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsALoadOrAnExpandAndTheStoredStatusHelpersFollowTheStatus() throws Exception {

        Audioplayer_1604926066_ff7818b7dc_PlaylistManager.setCurrentPlaylist(playlist("birds", "robin.mp3"));
        // The status preferences file is named by MANAGER without its trailing dot.
        SharedPreferences preferences = Host.app().getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0);
        List<String> seen = new ArrayList<>();
        // At each status change it records the stored status with the three helpers: isExpanding
        // is true only in EXPANDING, isLoadingOrExpanding in LOADING and EXPANDING, and
        // isSavingOrExpanding in EXPANDING and SAVING.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(prefs.getString(key, "")
                + " " + Audioplayer_1604926066_ff7818b7dc_PlaylistManager.isExpanding(Host.app())
                + " " + Audioplayer_1604926066_ff7818b7dc_PlaylistManager.isLoadingOrExpanding(Host.app())
                + " " + Audioplayer_1604926066_ff7818b7dc_PlaylistManager.isSavingOrExpanding(Host.app()));
        preferences.registerOnSharedPreferenceChangeListener(listener);
        // Building the manager directly lets CANCEL go through onStartCommand on the same instance
        // that then handles the load and the expand.
        Audioplayer_1604926066_ff7818b7dc_PlaylistManager manager = Robolectric.buildIntentService(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.class).create().get();

        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        // The cancelled load still stores NOT_FOUND, then CANCELLED_LOADING, and broadcasts ERROR.
        manager.onHandleIntent(Audioplayer_1604926066_ff7818b7dc_PlaylistManager.createLoadIntent(Host.app(), "any.json"));
        // The cancelled expand stores EXPANDING, then CANCELLED_EXPANDING, and also broadcasts
        // ERROR.
        manager.onHandleIntent(expand());
        // The save runs on a fresh instance and completes normally.
        Host.run(save("saved.json"));

        assertEquals(Arrays.asList("LOADING false true false", "NOT_FOUND false false false", "CANCELLED_LOADING false false false",
                "EXPANDING true true true", "CANCELLED_EXPANDING false false false",
                "SAVING false false true", "SAVED false false false"), seen);
        assertEquals(Arrays.asList("ERROR", "ERROR", "PLAYLIST_SAVED"), results.actions());
        // The cancelled expand's ERROR carries no file name but does carry the current playlist's
        // id.
        assertNull(results.received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("birds", results.received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
