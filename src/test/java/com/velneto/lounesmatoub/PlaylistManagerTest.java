/*
 * Tests the playlist manager's load, expand, save and cancel steps as seen through its local
 * broadcasts. setUp clears the static current playlist, installs AndroidHost, gives the two asset
 * tracks lengths of 3000 and 4000 ms, and registers a receiver for the five broadcast actions. The
 * receiver turns each broadcast into a short event such as "PLAYLIST_NOT_LOADED:NOT_FOUND". Tests
 * launch and close the real screen, which runs the manager, and compare the recorded event list
 * with the expected order.
 */
package com.velneto.lounesmatoub;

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
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String FILE = "Audio468221_playlist.json";
    static final String PREFIX = Audio468221_PlaylistManager.getActionPrefix();
    static final String EXTRA = "com.velneto.lounesmatoub.PlaylistManager.extra.";
    final List<String> events = new ArrayList<>();
    Application app;
    ActivityController<Audio468221> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it is cleared here; otherwise a playlist from an
        // earlier test would be picked up instead of reading the file.
        Audio468221_PlaylistManager.setCurrentPlaylist(null);
        AndroidHost.install();
        AndroidHost.trackLength(StartExample.FOLDER + "track1.wav", 3000);
        AndroidHost.trackLength(StartExample.FOLDER + "track2.wav", 4000);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // 10 is the length of "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" is
                // recorded as "PLAYLIST_SAVED", with ":" and the status appended when the STATUS
                // extra is present.
                events.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    void launch() {
        screen = Robolectric.buildActivity(Audio468221.class).setup();
        AndroidHost.idle();
    }

    void close() {
        // Runs the screen's full teardown and then clears events, so the next launch records only
        // its own broadcasts.
        screen.pause().stop().destroy();
        AndroidHost.idle();
        events.clear();
    }

    RecyclerView rows() {
        return screen.get().findViewById(R.id.recycler);
    }

    Playlist shown() {
        return ((PlaylistAdapter) rows().getAdapter()).playlist;
    }

    /** Launch: LOAD ends in status, then EXPAND and SAVE; then close. */
    void assertExpandedAfter(String status) {
        launch();
        // Loading fails with the given status, and the manager then expands the playlist from the
        // resource arrays and saves it; the third row is the live stream.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:" + status, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Audio468221_PlaylistManager.readStatus(app));
        assertEquals("Live Radio", shown().getItem(2).title);
        close();
    }

    @Test
    public void firstLaunchExpandsAndSaves() {
        assertExpandedAfter("NOT_FOUND");
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void secondLaunchLoadsSavedListAndCurrentTrack() {
        launch();
        // Choosing row 1 makes it the current track, which the close then saves.
        screen.get().onItemClick(1);
        AndroidHost.idle();
        close();
        // Clearing the static playlist makes the second launch read the file: it loads, saves, and
        // expands nothing.
        Audio468221_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(1, shown().getCurrentIndex());
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        assertExpandedAfter("NOT_FOUND");
        // The save time follows the format version (an int).
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(FILE), "rw")) {
            // seek(4) skips the 4-byte int; the long written there is a save time 2 days
            // (172,800,000 ms) in the past, which makes the next load report STALE.
            file.seek(4);
            file.writeLong(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        }
        assertExpandedAfter("STALE");
    }

    @Test
    public void corruptFileEndsInErrorAndStillShowsTheList() throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{not a playlist}".getBytes());
        }
        // The file cannot be parsed, so loading ends with ERROR_LOADING, but the list is still
        // expanded and shown.
        assertExpandedAfter("ERROR_LOADING");
    }

    @Test
    public void refreshReExpandsWithProgressWhileTrackPlaysOn() {
        launch();
        screen.get().onItemClick(1);
        AndroidHost.idle();
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        events.clear();
        screen.get().onOptionsItemSelected(refresh);
        // While the refresh runs, its action view is expanded as a progress sign; it collapses
        // once the job is done.
        assertTrue(refresh.isActionViewExpanded());
        AndroidHost.idle();
        assertFalse(refresh.isActionViewExpanded());
        // A refresh re-expands and saves without loading again, and playback of row 1 continues
        // with the same current index.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertTrue(AndroidHost.service(AudioService.class).isPlaying());
        assertEquals(1, shown().getCurrentIndex());

        // A refresh that ends after the screen has stopped still reaches the player.
        screen.get().onOptionsItemSelected(refresh);
        // The screen stops before the looper runs the refresh job, so it is the manager, not the
        // screen, that has to pass the result to the service.
        screen.pause().stop();
        AndroidHost.idle();
        Playlist expanded = Audio468221_PlaylistManager.getCurrentPlaylist();
        // The service now holds the very playlist the manager produced, and the current index is
        // still 1.
        assertSame(expanded, AndroidHost.service(AudioService.class).getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
    }

    /** Gets CANCEL while its job reads the file or the arrays. */
    public static class CancellingManager extends Audio468221_PlaylistManager {
        void cancel() {
            // Sends CANCEL through onStartCommand from inside the running job, with start id 2.
            onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            cancel();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            final Resources res = super.getResources();
            // A Resources wrapper that sends CANCEL on every string-array read and then returns
            // the real array.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    cancel();
                    return res.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelEndsLoadAndExpansion() {
        assertExpandedAfter("NOT_FOUND");
        // The file exists from the first step, so the load reaches openFileInput, cancels itself
        // there and reports CANCELLED_LOADING.
        Robolectric.buildService(CancellingManager.class).create().get()
                .onHandleIntent(Audio468221_PlaylistManager.createLoadIntent(app, FILE));
        Intent expand = new Intent(PREFIX + "action.EXPAND");
        for (String array : "FILES TITLES DESCRIPTIONS TRACK_TYPES".split(" ")) {
            // All four array extras point at the same resource, because this test needs only the
            // array reads, which trigger the cancel.
            expand.putExtra(EXTRA + array + "_RES_ID", R.array.Audio468221_track_files);
        }
        Robolectric.buildService(CancellingManager.class).create().get().onHandleIntent(expand);
        // Local broadcasts are delivered through the main looper, so it is run before the events
        // are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events);
    }
}
