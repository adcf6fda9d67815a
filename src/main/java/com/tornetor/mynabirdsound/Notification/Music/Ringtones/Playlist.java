package com.tornetor.mynabirdsound.Notification.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist of audio tracks. PlaylistLoader reads and writes it in the app's private files;
 * PlaylistExpander builds a copy with more tracks.
 */
public class Playlist {

    public static class Track {

        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {

            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public final List<Track> tracks;
    public final int currentIndex;
    public final int repeatMode;
    public final int shuffleMode;

    private Playlist(String id, String name, List<Track> tracks, int currentIndex, int repeatMode, int shuffleMode) {

        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.currentIndex = currentIndex;
        this.repeatMode = repeatMode;
        this.shuffleMode = shuffleMode;
    }

    /**
     * The playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {

        this(loader.id, loader.name, loader.tracks, loader.currentIndex, loader.repeatMode, loader.shuffleMode);
    }

    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private String id;
        private String name;
        private List<Track> tracks = new ArrayList<>();
        private int currentIndex;
        private int repeatMode;
        private int shuffleMode;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {

            id = playlist.id;
            name = playlist.name;
            tracks = new ArrayList<>(playlist.tracks);
            currentIndex = playlist.currentIndex;
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
        }

        public boolean isCancelled() {

            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app's private file. A missing file throws FileNotFoundException; a read or
         * parse failure sets FAILED and throws IOException.
         */
        public void load(Context context, String filename) throws IOException {

            if (state == LoadState.PENDING) state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                timestamp = json.getLong("timestamp");
                id = json.optString("id");
                name = json.optString("name");
                currentIndex = json.optInt("currentIndex");
                repeatMode = json.optInt("repeatMode");
                shuffleMode = json.optInt("shuffleMode");
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (!isCancelled()) state = LoadState.DONE;
        }

        /**
         * Writes the playlist to the app's private file, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {

            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id).put("name", name)
                        .put("currentIndex", currentIndex).put("repeatMode", repeatMode).put("shuffleMode", shuffleMode)
                        .put("tracks", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public int currentIndex;
        public int repeatMode;
        public int shuffleMode;
        public String name;
        private final String id;
        private final List<Track> tracks;

        public PlaylistExpander(String id, List<Track> tracks) {

            this.id = id;
            this.tracks = new ArrayList<>(tracks);
        }

        public void cancel() {

            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {

            return state == ExpandState.CANCELLED;
        }

        /**
         * Appends a track for each entry of files that the playlist does not hold yet.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {

            if (state == ExpandState.PENDING) state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (!holds(files[i])) tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = ExpandState.DONE;
            return this;
        }

        private boolean holds(String file) {

            for (Track track : tracks) {
                if (track.file.equals(file)) return true;
            }
            return false;
        }

        public Playlist build() {

            return new Playlist(id, name, tracks, currentIndex, repeatMode, shuffleMode);
        }
    }
}
