/*
 * Tests PlaylistManager by sending it save, load, expand and cancel commands through
 * ServiceTestSupport, then checking the local broadcasts, the stored files and the shared current
 * playlist. Each test sets a current playlist in memory, runs commands on one service instance and
 * reads back the broadcasts in the order they arrived.
 */
package com.garsario.singervaali.audiosongs;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static com.garsario.singervaali.audiosongs.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlaylistManagerTest extends ServiceTestSupport {

    /**
     * Builds an explicit intent with no data URI that targets PlaylistManager.
     */
    private Intent command(String action) {
        return new Intent(action, null, app, PlaylistManager.class);
    }

    /**
     * Each extra names a string-array resource, and the expansion test expects the second entries
     * to be songs/second.mp3, "Second song", "The second song" and audio.
     */
    private Intent expand() {
        return command(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.expansion_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.expansion_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.expansion_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.expansion_track_types);
    }

    private static void handle(Intent... commands) {
        run(PlaylistManager.class, commands);
    }

    /**
     * The same names serve as files, titles, descriptions and types. With no files the result is
     * an empty playlist for an expansion to fill.
     */
    private static Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.artist = "Artist";
        expander.album = "Album";
        return expander.addTracks(files, files, files, files).build();
    }

    /**
     * Makes a one-track playlist current and saves it under the given name.
     */
    private void save(String filename) {
        setCurrentPlaylist(playlist("one.mp3"));
        handle(command(ACTION_SAVE).putExtra(EXTRA_FILENAME, filename));
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void savesCurrentPlaylist() {
        // Registered before any command runs, so the success and both failures are recorded in
        // order.
        List<Intent> broadcasts = listen(BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

        save("list");
        // Has no filename extra, so this save is expected to fail with ERROR_SAVING.
        handle(command(ACTION_SAVE));
        // With no current playlist, the named save below must also fail and must write no file.
        setCurrentPlaylist(null);
        handle(command(ACTION_SAVE).putExtra(EXTRA_FILENAME, "other"));

        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(0).getAction());
        assertEquals("list", broadcasts.get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("list").exists());
        for (Intent error : broadcasts.subList(1, 3)) {
            assertEquals(BROADCAST_ERROR, error.getAction());
            assertEquals("ERROR_SAVING", status(error));
        }
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void loadsSavedPlaylist() {
        // The current playlist is cleared after saving, so the checks below see only what was read
        // back from the file.
        save("list");
        setCurrentPlaylist(null);
        List<Intent> loaded = listen(BROADCAST_PLAYLIST_LOADED);

        handle(createLoadIntent(app, "list"));

        Playlist playlist = getCurrentPlaylist();
        assertEquals("id", loaded.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("Title", playlist.title);
        assertEquals("Artist", playlist.artist);
        assertEquals("Album", playlist.album);
        assertEquals(null, playlist.genre);
        assertEquals(1, playlist.tracks.size());
        assertEquals("one.mp3", playlist.tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws IOException {
        List<Intent> broadcasts = listen(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR);
        save("old");
        File old = app.getFileStreamPath("old");
        // Backdates the file by two days (2 × 86 400 000 ms), so loading it is reported as STALE.
        old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // Writes text that is not a saved playlist, which forces ERROR_LOADING.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("broken"))) {
            out.write("no playlist".getBytes("UTF-8"));
        }

        handle(createLoadIntent(app, "missing"));
        handle(command(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old"));
        handle(createLoadIntent(app, "broken"));
        // A failed load must not leave the loading status set.
        assertFalse(isLoading(app));
        // An empty name gives a plain error broadcast, not a not-loaded one.
        handle(createLoadIntent(app, ""));

        assertEquals("NOT_FOUND", status(broadcasts.get(0)));
        assertEquals("STALE", status(broadcasts.get(1)));
        assertEquals("ERROR_LOADING", status(broadcasts.get(2)));
        assertEquals(BROADCAST_ERROR, broadcasts.get(3).getAction());
    }

    @Test
    public void expandsCurrentPlaylistFromArraysAndSavesIt() {
        setCurrentPlaylist(playlist());
        List<Intent> broadcasts = listen(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);

        // A filename together with EXTRA_SAVE_AFTER_EXPANDING makes a save follow the expansion,
        // so the saved broadcast comes second.
        handle(expand().putExtra(EXTRA_FILENAME, "list").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        Playlist expansion = getCurrentPlaylist();
        assertEquals(2, expansion.tracks.size());
        assertEquals("songs/second.mp3", expansion.tracks.get(1).file);
        assertEquals("Second song", expansion.tracks.get(1).title);
        assertEquals("The second song", expansion.tracks.get(1).description);
        assertEquals("audio", expansion.tracks.get(1).type);
        assertEquals("Artist", expansion.artist);
        assertSame(expansion, AudioService.playlist);
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("id", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertTrue(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelEndsRunningLoadAndExpansion() {
        save("list");
        List<Intent> errors = listen(BROADCAST_ERROR);

        // Both commands go to one instance with cancel first, and the load after it is expected to
        // end as CANCELLED_LOADING.
        handle(command(ACTION_CANCEL), createLoadIntent(app, "list"));
        handle(command(ACTION_CANCEL), expand());

        assertEquals("CANCELLED_LOADING", status(errors.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(errors.get(1)));
    }

    @Test
    public void statusQueriesAnswerFromSavedStatus() {
        // Writes an EXPANDING status straight into the service's preferences, as if an expansion
        // had been left unfinished.
        app.getSharedPreferences(
                "com.garsario.singervaali.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // While expanding, all three queries report true.
        assertTrue(isExpanding(app) && isLoading(app) && isSaving(app));

        save("list");
        // A completed save replaces that status with SAVED, which clears all three flags.
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertFalse(isExpanding(app) || isLoading(app) || isSaving(app));
    }
}
