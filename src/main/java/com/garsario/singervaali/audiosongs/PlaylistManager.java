/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker, while
 * CANCEL is handled on the main thread in onStartCommand. Each step records its PlaylistStatus in
 * a volatile field and in private SharedPreferences, so the static helpers can report it from any
 * context. Each request ends in one local broadcast that names the outcome. A static field keeps
 * the loaded or expanded playlist for later EXPAND and SAVE requests, and cancellation reaches
 * running work through the cancelled flag and the playlistFile and playlistExpander fields.
 */
package com.garsario.singervaali.audiosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * This must stay above the ACTION_ and BROADCAST_ constants below. It is set by a method call,
     * so it is not a compile-time constant, and static fields initialise in source order. Moved
     * lower, those constants would start with "null".
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String EXTRA_PREFIX =
            "com.garsario.singervaali.audiosongs.PlaylistManager.";

    /**
     * Preferences file that holds the last status; it persists across service instances and
     * process restarts.
     */
    private static final String PREFS_NAME =
            "com.garsario.singervaali.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager";

    /**
     * The single key under which setStatus stores the status name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds an explicit intent, so it reaches this class alone.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent defaults
        // to 86400000 ms, which is 24 hours.
        i.putExtra(EXTRA_MAX_AGE, 0L);  // no maximum age
        return i;
    }

    /**
     * Returns null when the file is missing, fails, is cancelled or is stale. Only a fresh load
     * reaches AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long now, then, age;
        // Stored in the field before loading, so a CANCEL arriving on the main thread can mark
        // this very file.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) try {
            // now is taken before the read, so the age is measured from when the load started.
            now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled load falls through both branches with the status still LOADING and
            // returns null; onHandleIntent then reports CANCELLED_LOADING.
            if (!playlistFile.isCancelled() && (playlistFile.state !=
                    Playlist.PlaylistFile.FileState.FAILED)) {
                then = playlistFile.timestamp;
                age = now - then;
                // A maxAge of 0 or less accepts any age. A timestamp in the future gives a
                // negative age, which counts as stale. Example: maxAge 86400000 and a file saved
                // 25 h ago gives age 90000000, so the playlist is STALE and null is returned.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any context can query it without a service
     * instance. It is UNKNOWN if nothing was ever written. Stored strings must match
     * PlaylistStatus names, because valueOf throws on anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            // A status written by an earlier run of the process is returned too, because the
            // preferences file survives restarts.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gives the same value as ACTION_PREFIX, so outside code can derive the action and broadcast
     * names.
     */
    public static String getActionPrefix() {
        return "com.garsario.singervaali.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Actions and broadcasts are built on ACTION_PREFIX, and extras on EXTRA_PREFIX.
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    /**
     * The four resource IDs name string arrays read in parallel; titles, descriptions and types
     * need at least as many items as files.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Asks EXPAND to save the expansion to EXTRA_FILENAME after broadcasting it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Each LOAD, EXPAND or SAVE request ends in one of these, except that EXPAND with saving sends
     * EXPANDED and then SAVED or ERROR.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance and is shared by every caller in the process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file being loaded or saved right now, kept so onStartCommand and onDestroy can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    /**
     * The expander of the running EXPAND, kept for the same cancel path.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance ends
     * as cancelled; SAVE does not check it.
     */
    private volatile boolean cancelled = false;
    /**
     * Set in onCreate, before the worker handles any intent.
     */
    private LocalBroadcastManager broadcastManager;



    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this process, and receivers must register with the same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is not marked cancelled on destroy. Only unfinished file or expander
        // work is cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
                ((playlistFile.state ==
                        Playlist.PlaylistFile.FileState.STARTED) ||
                        (playlistFile.state ==
                                Playlist.PlaylistFile.FileState.IN_PROGRESS))) {
            // Marking the file lets PlaylistFile.load stop before parsing if the worker is still
            // reading.
            playlistFile.state =
                    Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.state ==
                        Playlist.PlaylistExpander.ExpanderState.STARTED) ||
                        (playlistExpander.state ==
                                Playlist.PlaylistExpander.ExpanderState.IN_PROGRESS))) {
            // cancel stops the addTracks loop, and onHandleIntent then reports
            // CANCELLED_EXPANDING.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted first, so isLoading is true for the whole request, including the filename
            // check.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 86400000 ms (one day) default applies only when the extra is absent.
            // createLoadIntent always sends 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // A null filename is left out of the error broadcast, while an empty one is sent.
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel seen after loading wins, and a loaded playlist is then dropped.
            // AudioService has already been told of it inside loadPlaylist.
            if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled())) {
                // Whatever status loadPlaylist set is replaced, so receivers see only
                // CANCELLED_LOADING.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // broadcast loaded playlist
                Intent response = new Intent();
                response.setAction(BROADCAST_PLAYLIST_LOADED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting, so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                response.putExtra(EXTRA_FILENAME, filename);
                // The ID is null when the file has no id field.
                response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(response);
            } else {
                // playlist file not loaded, got status
                Intent response = new Intent();
                response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                response.putExtra(EXTRA_STATUS, status.name());
                response.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(response);
            }
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so a setCurrentPlaylist call during the expansion doesn't change which
            // playlist this request works on.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // EXPAND needs a loaded playlist; without one it fails at once, with no filename
                // or ID in the broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Missing IDs default to 0, which is not a valid resource. getStringArray then throws
            // Resources.NotFoundException, so callers must send all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. With the flag set, savePlaylist then reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = ((!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expansion = null;
            // Checked before any resources are read, so a cancelled instance does no work for
            // EXPAND.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                // not expanded
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before the slow work, so a CANCEL on the main thread can
                    // stop addTracks.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Only metadata comes from the current playlist. The expander starts with
                        // no tracks, so the expansion holds just the resource tracks and not the
                        // current ones as well.
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.artworkUri = playlist.artworkUri;
                        playlistExpander.album = playlist.album;
                        playlistExpander.genre = playlist.genre;
                        expansion = playlistExpander.addTracks(files,
                                titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks discards the partial expansion and leaves currentPlaylist
            // unchanged.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expansion != null) {
                // The status is EXPANDED before AudioService hears of the expansion and before the
                // broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expansion);
                if (expansion != null) {
                    // broadcast expanded playlist
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expansion replaces the current playlist before the broadcast, and any
                    // later ACTION_SAVE saves it.
                    currentPlaylist = expansion;
                    response.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                    broadcastManager.sendBroadcast(response);
                }
                // Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or the
                // error.
                if (saveAfterExpanding) {
                    savePlaylist(expansion, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, which matters when EXPAND calls it directly.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whichever playlist the last successful load or expand left current. It may be
            // null.
            savePlaylist(currentPlaylist, filename);
            return;

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }


    /**
     * Needs a playlist and a non-empty filename. Each outcome sets the status first and then
     * broadcasts exactly once.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored so a CANCEL can mark it; onDestroy leaves it alone while the status is SAVING. A
        // file marked CANCELLED still finishes writing, and this method still reports SAVED.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw; the catch prints the trace and falls through to here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches work already
     * running on the worker. The CANCEL intent is still queued and ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers requests that start after this cancel, and marking the file and
                // expander covers work already running.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state =
                            Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop this service, which later runs onDestroy on the
                // main thread.
                stopSelf();
            }
        }
        // super queues the intent, CANCEL included, for the worker and returns IntentService's
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Persists every change so that the static getStatus reflects it. commit writes synchronously
     * before returning.
     */
    private void setStatus(PlaylistStatus s) {
        // broadcastError and the NOT_LOADED reply read this field.
        status = s;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String tag, PlaylistStatus value) {
        // Stores the enum's name, which getStatus turns back into a PlaylistStatus with valueOf.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        // Carries only the filename, with no status extra.
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Sends the current status, so setStatus must come before every call.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast error
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        // A null filename or ID is left out, so receivers should treat both extras as optional.
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

}
