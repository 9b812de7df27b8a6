/*
 * Tests PlaylistManager's save, load, expand, cancel and status handling by calling its worker
 * step directly and recording every local broadcast it sends. Each test resets the shared current
 * playlist and drives one or more intents through handle, which returns the last broadcast.
 * Results are checked through the broadcast action and STATUS extra, the static current playlist,
 * AudioService.playlist and the stored status. setUp must run before any handle call, because the
 * recorder is registered there.
 */
package com.torvalin.djrelademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.torvalin.djrelademicinta.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects every matching local broadcast in arrival order, so a test can check more than the
     * last one.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<PlaylistManager> controller;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; any other broadcast the manager sends is ignored
        // and never becomes the result of handle.
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(PlaylistManager.class).create();
        manager = controller.get();
        // The current playlist is static and outlives a test, so it is cleared here to keep tests
        // independent.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Unregistered after destroy, so broadcasts sent while the service shuts down are still
        // recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * The worker's step for one intent; returns the broadcast it ended with.
     */
    private Intent handle(Intent intent) {
        // Clearing first means the returned broadcast and the list both hold only what this one
        // intent produced.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers asynchronously through the main looper, so the queue is
        // run here before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If no broadcast arrived this is get(-1) and throws, which fails the test.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private static void assertBroadcast(String name, String status, Intent broadcast) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        // A null status skips the STATUS extra check, for broadcasts where only the action
        // matters.
        if (status != null) {
            assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static Playlist samplePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix-1", "Mix");
        expander.currentIndex = 1;
        expander.shuffleMode = 1;
        expander.repeatMode = 2;
        expander.playbackPosition = 1234L;
        return expander.expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio", "audio"}).build();
    }

    @Test
    public void savedPlaylistLoadsAsCurrent() {
        // Saving writes the current playlist; with none set, the next test shows SAVE fails with
        // ERROR_SAVING.
        PlaylistManager.setCurrentPlaylist(samplePlaylist());
        assertBroadcast("PLAYLIST_SAVED", null, handle(intent("SAVE", "mix")));
        // Cleared so that anything read afterwards must come from the saved file.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(PlaylistManager.createLoadIntent(app, "mix"));
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("mix-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", current.name);
        assertEquals(1, current.currentIndex);
        assertEquals(1, current.shuffleMode);
        assertEquals(2, current.repeatMode);
        assertEquals(1234L, current.playbackPosition);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals("second", current.tracks.get(1).description);
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadAndSaveMistakesAreReported() throws Exception {
        assertBroadcast("ERROR", "ERROR_SAVING", handle(intent("SAVE", "mix")));
        assertBroadcast("ERROR", "ERROR_LOADING",
                handle(PlaylistManager.createLoadIntent(app, "")));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND",
                handle(PlaylistManager.createLoadIntent(app, "absent")));

        // Sleeping 20 ms and then allowing a maximum age of 10 ms makes the saved file too old, so
        // the load reports STALE instead of loading.
        PlaylistManager.setCurrentPlaylist(samplePlaylist());
        handle(intent("SAVE", "mix"));
        Thread.sleep(20);
        Intent load = PlaylistManager.createLoadIntent(app, "mix");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(load));
    }

    @Test
    public void expandTakesTracksFromArrays() {
        Intent expand = intent("EXPAND", "expanded");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With no current playlist set, expanding fails with ERROR_EXPANDING.
        assertBroadcast("ERROR", "ERROR_EXPANDING", handle(expand));

        PlaylistManager.setCurrentPlaylist(samplePlaylist());
        assertBroadcast("PLAYLIST_SAVED", null, handle(expand));
        // With SAVE_AFTER_EXPANDING the worker sends PLAYLIST_EXPANDED first and PLAYLIST_SAVED
        // last.
        assertBroadcast("PLAYLIST_EXPANDED", null, broadcasts.get(0));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // Expanding keeps the current playlist's id, index and repeat mode and takes only the
        // tracks from the resource arrays.
        assertEquals("mix-1", current.id);
        assertEquals(1, current.currentIndex);
        assertEquals(2, current.repeatMode);
        assertEquals(2, current.tracks.size());
        assertEquals("Track two", current.tracks.get(1).title);
        assertSame(current, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        PlaylistManager.setCurrentPlaylist(samplePlaylist());
        handle(intent("SAVE", "mix"));
        // CANCEL goes through onStartCommand rather than the worker step, and it still makes the
        // later load and expand report that they were cancelled.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);

        assertBroadcast("ERROR", "CANCELLED_LOADING",
                handle(PlaylistManager.createLoadIntent(app, "mix")));
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", handle(intent("EXPAND", null)));
        // A cancelled expand sends exactly one broadcast.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    }

    @Test
    public void statusIsReadFromStore() {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        // An empty file name makes the save fail, and the failure is kept as ERROR_SAVING.
        handle(intent("SAVE", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isSaving(app));

        // The preferences file name is the action prefix without its final character, and STATUS
        // is stored under that name.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // With EXPANDING stored, isLoading, isExpanding and isSaving all report true.
        assertTrue(PlaylistManager.isLoading(app));
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isSaving(app));
    }
}
