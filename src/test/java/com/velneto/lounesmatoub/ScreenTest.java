/*
 * Tests drive the launched screen through its shuffle and repeat indicator buttons, its options
 * menu and a row's long-press menu. They check toasts, icon tints, checked menu items and the
 * share intents that get started. Persistence is checked by launching the screen again through
 * StartExample.launch and reading the modes back. The helpers idle the host after each action so
 * that posted work has run before anything is asserted. Tints are compared only with each other,
 * never with fixed colour values.
 */
package com.velneto.lounesmatoub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen as the launcher starts it: list, mode buttons, options menu and row menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Reads the colour of the view's PorterDuffColorFilter. A view with no filter gives null here,
     * and the call on it then throws.
     */
    static int tint(Audio468221 activity, int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    static Menu optionsMenu(Audio468221 activity) {
        // The menu is invalidated and the host idled so that the toolbar menu is rebuilt with the
        // current checked states before it is read.
        activity.invalidateOptionsMenu();
        AndroidHost.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void click(Audio468221 activity, int id) {
        // Idling after the click lets work posted by the click, such as the toast and the tint
        // update, run before the caller asserts.
        activity.findViewById(id).performClick();
        AndroidHost.idle();
    }

    static String sharedText(Audio468221 activity) {
        // getNextStartedActivity takes the next recorded intent off the queue, so each call reads
        // exactly one share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleButtonTogglesAndIsKept() throws Exception {
        Audio468221 activity = StartExample.launch();
        int inactive = tint(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        int active = tint(activity, R.id.indicator_shuffle);
        assertNotEquals(inactive, active);
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());

        // Registers a 5000 ms duration with no preparation delay for the stream URL before the
        // relaunch, so the service's player has a known length to play through.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioServiceTest.URL), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio468221 again = StartExample.launch();
        assertEquals(active, tint(again, R.id.indicator_shuffle));
        // The kept mode is followed: each track's end plays the next one in the list's shuffle order.
        AudioService service = AndroidHost.service(AudioService.class);
        // Runs for i = 1 and 2. Each pass idles the main looper for the track's duration plus 100
        // ms to get past the track's end, then expects position i of the shuffle order to be
        // current and playing.
        for (int i = 1; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 100));
            AndroidHost.idle();
            List<Integer> order = service.getPlaylist().shuffleOrder;
            // The shuffle order must be a permutation of the three rows 0, 1 and 2.
            assertEquals(Arrays.asList(0, 1, 2), order.stream().sorted().collect(Collectors.toList()));
            assertEquals(order.get(i).intValue(), service.getPlaylist().getCurrentIndex());
            assertTrue(service.isPlaying());
        }
        // The list adapter's playlist must have the same shuffle order as the service.
        assertEquals(service.getPlaylist().shuffleOrder,
                ((PlaylistAdapter) ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter()).playlist.shuffleOrder);
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, tint(again, R.id.indicator_shuffle));
        assertTrue(optionsMenu(again).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndIsKept() throws Exception {
        Audio468221 activity = StartExample.launch();
        int off = tint(activity, R.id.indicator_repeat);
        // Each click moves repeat from off to single, then to all, then back to off. The tint
        // equals the off tint only on the third click (i == 2).
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(optionsMenu(activity).findItem(checked[i]).isChecked());
            assertEquals(i == 2, tint(activity, R.id.indicator_repeat) == off);
        }
        // A fourth click sets single again, and a fresh launch must show that mode still checked.
        click(activity, R.id.indicator_repeat);
        assertTrue(optionsMenu(StartExample.launch()).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void menuSetsModes() throws Exception {
        Audio468221 activity = StartExample.launch();
        int inactive = tint(activity, R.id.indicator_shuffle);
        Menu menu = optionsMenu(activity);
        // Modes set through the menu (flags 0) change the shuffle tint at once and are checked
        // again after a relaunch.
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertNotEquals(inactive, tint(activity, R.id.indicator_shuffle));
        menu = optionsMenu(StartExample.launch());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void menuSharesAndGoesToCurrentTrack() throws Exception {
        Audio468221 activity = StartExample.launch();
        Menu menu = optionsMenu(activity);
        // Only the prefix of the share text is checked. Going to the current track with nothing
        // playing gives a toast instead.
        menu.performIdentifierAction(R.id.share, 0);
        assertTrue(sharedText(activity).startsWith("Listening to Morning Tone"));
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuShowsEntriesAndShares() throws Exception {
        Audio468221 activity = StartExample.launch();
        // A long press on row 1 lists five entries, and the menu dialog's title is that row's
        // track name.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                TrackInfoTest.menu(activity, 1));
        assertEquals("Evening Tone", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        TrackInfoTest.choose(activity, 1, "Share");
        assertEquals("Listening to Evening Tone", sharedText(activity));

        // Row 2 is the live stream, and its share text ends with the stream's URL.
        TrackInfoTest.choose(activity, 2, "Share");
        assertEquals("Listening to Live Radio http://localhost:8000/", sharedText(activity));
    }
}
