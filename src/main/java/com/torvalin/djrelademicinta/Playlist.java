/*
 * Playlist holds the tracks and playback state, and two nested helpers produce instances:
 * PlaylistStore reads or writes the JSON file, and PlaylistExpander builds a playlist from
 * parallel arrays. Both helpers have a volatile state that another thread can set to CANCELLED.
 * They check it between tracks, so a cancel takes effect at the next track and leaves CANCELLED
 * rather than LOADED or EXPANDED. Results are copied into a new Playlist by the store constructor
 * or by build, with a new list but the same Track objects.
 */
package com.torvalin.djrelademicinta;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in them.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * Copied as is by load, build and the store constructor; none of them clamps it to the track
     * count.
     */
    public int currentIndex;
    public int shuffleMode;
    public int repeatMode;
    public long playbackPosition;
    /**
     * The list reference is final but its contents are not. Copies share the Track objects, whose
     * fields are final.
     */
    public final List<Track> tracks = new ArrayList<Track>();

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

    /**
     * Package-private: outside the package, a playlist comes only from a store or an expander.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that store loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Reads store.playlist, which load sets only after every track and the timestamp are read.
        // Before that it is null unless the store was built with a playlist. context is not used.
        this(store.playlist.id, store.playlist.name);
        currentIndex = store.playlist.currentIndex;
        shuffleMode = store.playlist.shuffleMode;
        repeatMode = store.playlist.repeatMode;
        playbackPosition = store.playlist.playbackPosition;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, an app's private file.
     */
    public static class PlaylistStore {
        public enum LoadState {
            PENDING,
            RUNNING,
            LOADED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set on another thread reaches the track loop in load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Set by a completed load or by the second constructor. save reads it without a null
         * check.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; content that can't be read sets FAILED and
         * throws IOException. A cancel stops it between tracks.
         */
        public void load(Context context, String filename) throws IOException {
            // RUNNING is set before the file opens, so a FileNotFoundException or a read error
            // leaves the state RUNNING, not FAILED.
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // Every field is required: a missing key or a wrong type throws JSONException,
                // which sets FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.shuffleMode = json.getInt("shuffleMode");
                loaded.repeatMode = json.getInt("repeatMode");
                loaded.playbackPosition = json.getLong("playbackPosition");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel returns without throwing and without setting playlist or timestamp,
                    // so the caller must check the state.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // Read after the tracks, so a file without a timestamp fails only after every
                // track is parsed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that lands after the last track keeps CANCELLED, even though playlist
                // is already set.
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // The timestamp is the time of writing, so the age check in PlaylistManager measures
            // from the save.
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleMode", playlist.shuffleMode);
                json.put("repeatMode", playlist.repeatMode);
                json.put("playbackPosition", playlist.playbackPosition);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("tracks", tracks);
                // The file is opened only after the JSON is built, so a JSON error leaves an
                // existing file untouched. openFileOutput then replaces the whole file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING,
            RUNNING,
            EXPANDED,
            CANCELLED
        }

        /**
         * Volatile so that cancel from another thread stops expand at the next track.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * These fields are playback state copied into build's result; expand doesn't change them.
         */
        public int currentIndex;
        public int shuffleMode;
        public int repeatMode;
        public long playbackPosition;
        /**
         * Collects the tracks added by expand. build copies them, and a second expand keeps
         * appending to the same list.
         */
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track for each file, with the same index of the other arrays. A cancel stops
         * it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = ExpandState.RUNNING;
            // Only files' length is checked, so the other arrays must be at least as long.
            // Example: with 3 files and 2 titles, index 2 throws ArrayIndexOutOfBoundsException
            // after two tracks are added, and the state stays RUNNING.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // Returns this so the caller can still call build, which yields the tracks
                    // added so far.
                    return this;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /**
         * Works in any state: after a cancel it returns the partial track list.
         */
        public Playlist build() {
            Playlist built = new Playlist(playlist.id, playlist.name);
            built.currentIndex = currentIndex;
            built.shuffleMode = shuffleMode;
            built.repeatMode = repeatMode;
            built.playbackPosition = playbackPosition;
            built.tracks.addAll(playlist.tracks);
            return built;
        }

        public void cancel() {
            // Only changes the state; expand notices it at its next track check.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
