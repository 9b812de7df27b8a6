/*
 * Loads, expands and saves the playlist on request and announces each result as a local broadcast.
 * Each step records a PlaylistStatus through setStatus before it broadcasts, and error broadcasts
 * carry that status name. LOAD reads a PlaylistStore and checks its age. EXPAND rebuilds the
 * static current playlist from four string-array resources, and SAVE writes the current playlist
 * through a new store. Cancelling works through the volatile loader, expander and cancelled
 * fields, which onStartCommand and onDestroy set on the main thread.
 */
package com.torvalin.djrelademicinta;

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

/**
 * Runs each queued intent one at a time on a worker thread, while onStartCommand and onDestroy run
 * on the main thread. The current step is kept both in status and in shared preferences, so other
 * components can query it through readStatus without binding.
 */
public class PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this string. The ACTION_ and BROADCAST_ constants spell the prefix
     * out in full instead of building on it, so changing it means changing each of them.
     */
    private static final String ACTION_PREFIX =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.";
    private static final String ACTION_LOAD =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The extra keys use a shorter prefix than the actions, and receivers must use these exact
     * keys.
     */
    private static final String EXTRA_FILENAME =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torvalin.djrelademicinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The shared-preferences file name: the same string as ACTION_PREFIX without the trailing dot.
     */
    private static final String KEY_PREFERENCES_FILE =
            "com.torvalin.djrelademicinta.Audioplayer_1580885443_8820882e86.PlaylistManager";
    /**
     * The only key this class writes in that file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because these fields are written on the main thread by cancel and onDestroy and
     * read on the worker thread, and the reverse.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Read by the send methods to fill EXTRA_STATUS. It starts as UNKNOWN in each new instance,
     * while the stored copy survives restarts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance. It is replaced only when a loaded or
     * expanded playlist is broadcast.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 accepts a file of any age. An intent without this extra gets the 24-hour
     * default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this class, so only this service receives it.
        Intent loadIntent = new Intent(PlaylistManager.ACTION_LOAD,
                null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on every failure. Each failure first sets the status that says why:
        // ERROR_LOADING, STALE or NOT_FOUND. A cancel returns null with the status unchanged and
        // leaves the report to onHandleIntent.
        Playlist loadedPlaylist = null;
        
        // A fresh store for each load, placed in the volatile field before loading so that a
        // cancel from onStartCommand or onDestroy can reach it.
        this.loader = new Playlist.PlaylistStore();
        try {
            // Taken before loading, so the time spent reading the file does not count toward its
            // age.
            long now = System.currentTimeMillis();
            // A cancel makes load return early without a playlist, so the store must not be read
            // further in that case.
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.state ==
                    Playlist.PlaylistStore.LoadState.FAILED) {
                if (this.loader.state == Playlist.PlaylistStore.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            }
            // A maxAgeMillis of 0 or less disables the age check
            long age = now - this.loader.timestamp;
            // A timestamp later than now also counts as stale. For example, with a max age of
            // 86400000 ms, a file saved 90000000 ms ago is stale and yields null.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                // STALE is not an error broadcast: onHandleIntent reports it through
                // sendPlaylistNotLoaded.
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }
            // Copies the store's playlist and playback state into a new Playlist.
            loadedPlaylist = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            // Called before onHandleIntent's cancel check, so AudioService keeps this playlist
            // even if the load is then reported as cancelled.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return loadedPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Package-visible, so code outside this class can replace the current playlist too.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        // Any Context of the app opens the same file that setStatus writes, so callers need no
        // reference to the service.
        SharedPreferences prefs = context.getSharedPreferences(
                KEY_PREFERENCES_FILE,
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString(
                    STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * The stored status changes only through setStatus, so a service killed in the middle of a
     * step leaves LOADING, EXPANDING or SAVING behind, and these checks keep answering true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistManager.readStatus(context);
        // EXPANDING counts as loading, and isSaving also counts it as saving, so during an expand
        // all three checks answer true.
        return savedStatus == PlaylistStatus.LOADING ||
                savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistManager.readStatus(context);
        // True only while the expand runs; EXPANDED and the later save statuses answer false.
        return savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistManager.readStatus(context);
        return savedStatus == PlaylistStatus.SAVING ||
                savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every send method uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can reach a load or
            // expand already running on the worker thread. The intent still goes to super and is
            // queued, and onHandleIntent ignores it there.
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so every later LOAD or EXPAND handled by this same instance reports
                // cancelled.
                this.cancelled = true;
                // The state is set directly, so load sees CANCELLED at its next track check.
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks for the service to stop regardless of later
                // starts; onDestroy then marks any unfinished helper cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so that a save in progress is not marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            // Only a load that has not finished is marked; a LOADED or FAILED store keeps its
            // state for the worker thread's checks.
            if ((this.loader.state == Playlist.PlaylistStore.LoadState.PENDING) ||
                    (this.loader.state == Playlist.PlaylistStore.LoadState.RUNNING)) {
                this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (this.expander != null) {
            // Same rule for the expander: an EXPANDED one is left alone.
            if ((this.expander.state ==
                    Playlist.PlaylistExpander.ExpandState.PENDING) ||
                    (this.expander.state ==
                            Playlist.PlaylistExpander.ExpandState.RUNNING)) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch stores its in-progress status first and ends with one result broadcast.
            // An EXPAND with saving is the exception: it sends the expanded broadcast and then a
            // saved or error one.
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so isLoading answers true for the whole load,
                // including the error paths below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING, before any store is made.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel overrides the result. An error broadcast with
                // CANCELLED_LOADING is sent even if a playlist was loaded.
                if (this.cancelled || (this.loader != null &&
                        this.loader.isCancelled()) ||
                        (this.expander != null &&
                        this.expander.isCancelled())) {
                    // Replaces the status that loadPlaylist set. An expander left cancelled by an
                    // earlier EXPAND in this instance also lands here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Makes the playlist current before broadcasting it.
                    sendPlaylistLoaded(playlist, filename);
                } else {
                    // The broadcast carries the status set in loadPlaylist, which tells receivers
                    // whether the file was stale, missing or unreadable.
                    sendPlaylistNotLoaded(filename);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the playlist last made current by a load or expand,
                // not on anything carried in the intent.
                Playlist srcPlaylist = getCurrentPlaylist();
                // Fails before any extra is read, and the error carries neither a filename nor a
                // playlist id.
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Captured up front so that every error path below can report which playlist
                // failed.
                String playlistId = srcPlaylist.id;
                // Resource ids stay 0 when an extra is missing, and getStringArray throws
                // Resources.NotFoundException for 0.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);
                // The same FILENAME extra key that LOAD and SAVE use; it is read even when saving
                // is off.
                String destFileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name. A null name is rejected later
                // by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = (
                        !"".equals(destFileName)) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                Playlist expandedPlaylist = null;
                // A cancel seen before any work returns here without creating an expander.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, srcPlaylist.id);
                    return;
                } else {
                    // When resources is null, expandedPlaylist stays null and the end of this
                    // branch reports ERROR_EXPANDING.
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts with no tracks, so the result holds only the
                        // resource arrays' tracks. srcPlaylist contributes only its id, name and
                        // playback state. Putting the expander in the field first lets a cancel
                        // from onStartCommand reach it.
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                        String[] splitFiles = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Carries the playback state across, so the expanded playlist resumes
                        // at the same track, modes and position.
                        expander.currentIndex = srcPlaylist.currentIndex;
                        expander.shuffleMode = srcPlaylist.shuffleMode;
                        expander.repeatMode = srcPlaylist.repeatMode;
                        expander.playbackPosition = srcPlaylist.playbackPosition;
                        // expand returns the expander itself, so build runs even after a cancel;
                        // the check below then throws the partial result away.
                        expandedPlaylist = expander.expand(splitFiles, titles, descriptions,
                                trackTypes).build();
                    }
                }
                // A cancel during the expand wins over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // Set before the broadcast so receivers calling readStatus already see
                    // EXPANDED. The broadcast also makes the expanded playlist current.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist before the broadcast, which then makes it
                    // current here.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so a failed save reports ERROR_SAVING
                        // without withdrawing that broadcast.
                        savePlaylist(expandedPlaylist, destFileName);
                    }
                    return;
                }
                // Reached when resources was null and no cancelled expander was left in the field.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. A null current playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Read without a lock, so whatever playlist is current when the worker reaches
                // this intent is the one saved.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Every path that does not reach sendPlaylistSaved falls through to ERROR_SAVING and an error
     * broadcast, including an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null name and an empty name all end the same way, with ERROR_SAVING.
        // The error broadcast carries the name only when it isn't null.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            // Set again because the expand path calls this while the status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader, so onDestroy sees this store rather than the one used for loading.
            this.loader = new Playlist.PlaylistStore(playlist);
            try {
                loader.save(this, filename);
                // Stored before the broadcast, so a receiver's readStatus already sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share one action, so the status name tells receivers which step failed.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when given, so receivers must treat FILENAME and PLAYLIST_ID as
        // optional.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        // Never null here, since onHandleIntent loads only with a non-empty name.
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notLoadedIntent);
    }

    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before broadcasting, so receivers calling getCurrentPlaylist get this
            // playlist.
            setCurrentPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in sendPlaylistLoaded, the playlist becomes current before the broadcast. This
            // broadcast carries no filename.
            setCurrentPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void setStatus(PlaylistStatus s) {
        // The in-memory copy is set first, so a send method called right after reads the same
        // value that was stored.
        status = s;
        // Kept in memory for the broadcasts and in preferences for readStatus, in that order.
        storeStatus(STATUS, s);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCES_FILE,
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which readStatus reads back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix. The EXTRA_ keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
