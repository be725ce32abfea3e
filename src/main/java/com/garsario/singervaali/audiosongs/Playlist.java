/*
 * Models a playlist of tracks and moves it to and from JSON. PlaylistFile reads or writes the
 * app's private file with AtomicFile and passes the parsed object to the Playlist(PlaylistFile,
 * Context) constructor. PlaylistExpander builds a new playlist from parallel string arrays. Both
 * carry a volatile state that another thread may set to CANCELLED, and once cancelled their own
 * steps never change it back.
 */
package com.garsario.singervaali.audiosongs;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String artist;
    public String artworkUri;
    public String album;
    public String genre;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander, which starts with no tracks and sets the other fields in
     * build.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds the playlist that the file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Reads the parsed object, so the file's load must have reached FINISHED; an unloaded file
        // has no object to read. Missing fields become null, and entries of tracks that are not
        // objects are skipped.
        JSONObject json = file.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        artist = json.optString("artist", null);
        artworkUri = json.optString("artworkUri", null);
        album = json.optString("album", null);
        genre = json.optString("genre", null);
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
            }
        }
    }

    /**
     * A playlist in the app's private file of a given name. The state may be set to CANCELLED from
     * another thread; a cancelled load stops before it parses the file.
     */
    public static class PlaylistFile {
        public enum FileState { STARTED, IN_PROGRESS, FINISHED, FAILED, CANCELLED }

        public volatile FileState state = FileState.STARTED;
        /**
         * When the file was saved, in wall-clock milliseconds.
         */
        public long timestamp;
        /**
         * Null for a file made to load. save reads its tracks, so only a file built with a
         * playlist can save.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private void setState(FileState next) {
            // Keeps CANCELLED final, so no later step overrides a cancel set from another thread.
            if (!isCancelled()) {
                state = next;
            }
        }

        /**
         * Throws IOException when the file can't be read, FileNotFoundException when there is none.
         * A file that holds no playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            setState(FileState.IN_PROGRESS);
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            String text;
            try {
                text = new String(file.readFully(), "UTF-8");
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
            // Returns normally with no parsed object when cancelled during the read, so callers
            // must check isCancelled rather than wait for an exception.
            if (isCancelled()) return;
            try {
                json = new JSONObject(text);
                // Taken from the file on disk, so it is the time of the last save, not of this
                // load.
                timestamp = file.getBaseFile().lastModified();
                setState(FileState.FINISHED);
            } catch (JSONException e) {
                setState(FileState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // A cancel does not stop a save: setState leaves CANCELLED in place, but the write
            // still completes.
            setState(FileState.IN_PROGRESS);
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    // org.json drops a key put with a null value, so null fields are left out of
                    // the file and load reads them back as null.
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("title", playlist.title).put("artist", playlist.artist)
                        .put("artworkUri", playlist.artworkUri).put("album", playlist.album)
                        .put("genre", playlist.genre).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                file.finishWrite(out);
            } catch (IOException | JSONException e) {
                file.failWrite(out);
                setState(FileState.FAILED);
                // JSONException is wrapped, so callers see only IOException, and the failed write
                // keeps the previous file.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            timestamp = file.getBaseFile().lastModified();
            setState(FileState.FINISHED);
        }
    }

    /**
     * Builds a playlist from resource arrays, item i of each array making track i. A cancel stops
     * addTracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { STARTED, IN_PROGRESS, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.STARTED;
        public String artist;
        public String artworkUri;
        public String album;
        public String genre;
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles,
                                          String[] descriptions, String[] trackTypes) {
            // A cancel set before this call stays in place, and no tracks are then added.
            if (!isCancelled()) {
                state = ExpanderState.IN_PROGRESS;
            }
            // The other arrays must be at least as long as files, or indexing throws
            // ArrayIndexOutOfBoundsException. A cancel from another thread stops the loop and
            // leaves the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the same playlist even when cancelled, so callers must check isCancelled. Every
         * call returns the one instance, which later addTracks calls keep changing.
         */
        public Playlist build() {
            playlist.artist = artist;
            playlist.artworkUri = artworkUri;
            playlist.album = album;
            playlist.genre = genre;
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }
    }
}
