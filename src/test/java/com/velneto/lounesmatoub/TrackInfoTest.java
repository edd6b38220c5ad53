/*
 * Tests the track info dialog that a row's long-press menu opens: the entry is chosen, and a
 * progress dialog shows until the lookup ends. Tags for the first bundled track are registered
 * with the metadata retriever shadow. The live stream on row 2 gets its status from a local HTTP
 * server on port 8000, whose page and reply timing each test controls. The cases cover which tags
 * are shown, restoring the dialog's text and scroll after recreation, when a stream is asked
 * again, cancelling the lookup, and the status parser.
 */
package com.velneto.lounesmatoub;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The context menu's track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    Audio468221 activity;

    @Before
    public void launch() throws Exception {
        activity = StartExample.launch();
    }

    /** Long-presses a row: the entries of the context menu the press opens. */
    static List<String> menu(Audio468221 activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The latest dialog is taken to be the AlertDialog the long press opened. Each of its list
        // items is a MenuItem.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        return entries;
    }

    static void choose(Audio468221 activity, int row, String entry) {
        // indexOf gives -1 for an entry that is not there, so the assertion fails with the entry's
        // name as its message.
        int index = menu(activity, row).indexOf(entry);
        assertTrue(entry, index >= 0);
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
    }

    /** Track info on the row: the progress dialog shows until the lookup ends. */
    void trackInfo(int row) {
        choose(activity, row, "Track info");
        // The progress dialog must be showing before the host is idled and gone afterwards, which
        // is how the end of the lookup is detected.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AndroidHost.idle();
        assertFalse(progress.isShowing());
    }

    /** The info dialog's text under the id, or null when hidden. */
    static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view gives null, so absence can be asserted with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves page[0] as 7.html on the stream's port once hold opens; page[0] may change between requests. */
    static HttpServer statusPage(String[] page, CountDownLatch hold) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // With a latch count of 0 the handler answers at once. An interrupt is ignored and
                // the reply is still sent.
                hold.await();
            } catch (InterruptedException ignored) {
            }
            // page[0] is read on each request, so a test can change it between lookups.
            byte[] bytes = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Tags the first bundled track with a title, artist and year. */
    static void tagFirstTrack() throws Exception {
        String source;
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(StartExample.FOLDER + "track1.wav")) {
            // The metadata key is built from the asset's start offset. The registered tags are
            // found only if the retriever sees the same key for this asset.
            source = "fd@" + afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
    }

    @Test
    public void bundledTracksShowTagsOnlyWhenPresent() throws Exception {
        // The first track has a title, artist and year but no album. The status text stays hidden
        // for a file.
        tagFirstTrack();
        trackInfo(0);
        assertEquals("Sunrise", shown(R.id.title_text));
        assertEquals("The Band", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A short bundled tone", shown(R.id.description_text));

        // Row 1 has no tags, so the title falls back to the row's name and artist and year stay
        // hidden.
        trackInfo(1);
        assertEquals("Evening Tone", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
        assertEquals("Another bundled tone", shown(R.id.description_text));
    }

    @Test
    public void rotationShowsTheSameTextAndScroll() throws Exception {
        tagFirstTrack();
        trackInfo(0);
        Dialog before = ShadowDialog.getLatestDialog();
        // The dialog is scrolled by 30 before the landscape qualifier is set and the activity
        // recreated. The new dialog instance must show the same text and the same scroll.
        before.findViewById(R.id.scrollview).scrollTo(0, 30);
        RuntimeEnvironment.setQualifiers("+land");
        activity.recreate();
        AndroidHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Sunrise", shown(R.id.title_text));
        assertEquals("The Band", shown(R.id.artist_text));
        assertEquals("A short bundled tone", shown(R.id.description_text));
        assertEquals(30, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // Traced: 5 listeners, status 1 shows Online, peak 9, max 100, 4 unique, 128 kbps. The
        // song is everything after the sixth comma, its own comma included. The HTML wrapper is
        // removed.
        String[] page = {"<html><body>5,1,9,100,4,128,Artist - Song, Part 2</body></html>"};
        HttpServer server = statusPage(page, new CountDownLatch(0));
        try {
            trackInfo(2);
            assertEquals("Live Radio\n\nArtist - Song, Part 2", shown(R.id.title_text));
            assertEquals("Online\nListeners: 5 (unique 4)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                    shown(R.id.shoutcast_text));
            assertEquals("The live stream on this machine", shown(R.id.description_text));

            // Status 0 shows Offline, and an empty song leaves the title as just the track name.
            page[0] = "3,0,5,50,2,64,"; // a stream that answered is asked again
            trackInfo(2);
            assertEquals("Live Radio", shown(R.id.title_text));
            assertEquals("Offline\nListeners: 3 (unique 2)\nPeak listeners: 5\nMax listeners: 50\nBitrate: 64 kbps",
                    shown(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }

        // With the server stopped the lookup gets no status, so the status text is hidden and the
        // description still shows.
        trackInfo(2); // no server now
        assertEquals("Live Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("The live stream on this machine", shown(R.id.description_text));

        server = statusPage(page, new CountDownLatch(0));
        try {
            // The server is back, yet the status stays hidden: a stream whose lookup gave nothing
            // is not asked again.
            trackInfo(2); // a stream that gave nothing is not asked again
            assertNull(shown(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A latch count of 1 holds the server's reply until after the progress dialog has been
        // cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        HttpServer server = statusPage(new String[]{"0,1,0,10,0,64,Song"}, hold);
        try {
            choose(activity, 2, "Track info");
            // The pending task is captured before cancelling, so its state can be checked
            // afterwards.
            TrackInfoTask task = activity.pendingTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Releasing the reply after the cancel lets the response reach a cancelled task. No
            // new dialog may open, and the progress dialog stays dismissed.
            hold.countDown();
            AndroidHost.idle();
            assertTrue(task.isCancelled());
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusPageParserRejectsMalformedPages() {
        // Each bad input must return the same empty instance. The cases are null, an empty string,
        // six fields with no seventh field, a non-numeric first field, and an HTML body without
        // the numbers.
        for (String bad : new String[] {null, "", "1,2,3,4,5,6", "a,1,2,3,4,5,Song", "<html><body>busy</body></html>"}) {
            assertSame(bad, ShoutcastInfo.empty(), ShoutcastInfo.parse(bad));
        }
        // The trailing comma gives an empty song title. The sixth field is the bitrate (96) and
        // the fifth is the unique listener count (2).
        ShoutcastInfo info = ShoutcastInfo.parse("3,1,7,50,2,96,");
        assertEquals("", info.getSongTitle());
        assertEquals(96, info.bitrate);
        assertEquals(2, info.uniqueListeners);
    }
}
