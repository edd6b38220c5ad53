/*
 * Robolectric tests that drive the Audio468221 screen and AudioService together and check that
 * playback, the notification and the screen stay in step. launch registers a 5000 ms fake source
 * for the stream URL, records every media player created, starts the screen with the given extras
 * and then fetches the running service. After that, tests act only through helpers: tap, tapRow
 * and menu each perform one UI action, and play advances the main looper clock. Each helper ends
 * with AndroidHost.idle, so the service and the screen have settled before any assertion runs.
 */
package com.velneto.lounesmatoub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService plays the playlist and the screen follows it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The address the live stream row plays from; the stream test checks that the last player's
     * data source equals it.
     */
    static final String URL = "http://localhost:8000/";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every ShadowMediaPlayer, in creation order; the stream test counts the entries added by one
     * tap to see the retries.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    Audio468221 activity;
    AudioService service;

    void launch(Intent extras) throws Exception {
        // MediaInfo(5000, 0) gives the URL a 5000 ms duration and no preparation delay, so the
        // stream prepares as soon as it is started; this must happen before launch because a fresh
        // launch already starts playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The listener is set before launch so that the first player, created while the screen
        // starts, is also recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = StartExample.launch(extras);
        // Fetched after launch, since it is the screen that starts the service.
        service = AndroidHost.service(AudioService.class);
    }

    /** Lets ms of playback time pass. */
    void play(long ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs every callback due
        // in that span, such as progress ticks, the blink and track completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AndroidHost.idle();
    }

    void tapRow(int index) {
        row(index).performClick();
        AndroidHost.idle();
    }

    View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A fixed 480x800 measure and layout makes the RecyclerView create its child views;
        // without it getChildAt would return null. The index is a child position, which equals the
        // adapter position only while the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        AndroidHost.idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AndroidHost.idle();
    }

    String text(int id) {
        return StartExample.text(activity, id);
    }

    boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String playing() {
        // Returns the title while playing and otherwise the state name, so a failed assertion
        // shows which state the service ended in.
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    @Test
    public void freshLaunchPlaysTrackZeroInTheForeground() throws Exception {
        launch(new Intent());
        assertEquals("Morning Tone", playing());
        assertEquals("Morning Tone", text(R.id.track_title));
        // The notification must carry the track title, use the audio_playback channel and open the
        // screen with fromNotification set; the next tests show that such a launch does not
        // restart playback.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Tone", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("audio_playback", notification.getChannelId());
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
    }

    @Test
    public void launchWithAutoPlayTrackPlaysThatTrack() throws Exception {
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Evening Tone", playing());
    }

    @Test
    public void launchFromNotificationDoesNotStart() throws Exception {
        launch(new Intent().putExtra("fromNotification", true));
        // Because the screen was opened from the notification, no track is prepared, and duration
        // and position both report -1.
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        launch(new Intent().putExtra("fromNotification", true));
        tapRow(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // The seek bar's maximum is the track length in ms: 4000 ms shows as 0:04.
        assertEquals(4000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:04", text(R.id.time_total));
        play(2500);
        // Time is shown in whole seconds, so 2500 ms of playback reads 0:02.
        assertEquals("0:02", text(R.id.time_current));
        TextView title = row(1).findViewById(R.id.row_title);
        // The row of the playing track has a bold title.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
    }

    @Test
    public void pauseBlinksPlayResumesStopShowsNoTrack() throws Exception {
        launch(new Intent());
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shows(R.id.play));
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        play(500);
        // While paused, the current time blinks, so 500 ms later its visibility has changed.
        assertTrue(before != time.getVisibility());
        tap(R.id.play);
        assertEquals("Morning Tone", playing());
        assertTrue(shows(R.id.pause));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After a stop, the title falls back to the no_track string and the time resets to 0:00.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextPreviousAndSeek() throws Exception {
        launch(new Intent());
        tap(R.id.next);
        assertEquals("Evening Tone", playing());
        tap(R.id.prev);
        assertEquals("Morning Tone", playing());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for the user dragging the bar to 1500 ms;
        // the service seeks there, and the label reads 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        AndroidHost.idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
        // While another playlist plays, next and previous only move the list's cursor.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Other";
        builder.setTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""}, new String[] {"asset"});
        // The new playlist has a different path, so the screen's list is no longer the one the
        // service plays.
        service.setPlaylist(builder.build());
        // The playlist the screen's adapter shows, read to check where its cursor is.
        Playlist list = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        tap(R.id.next);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Morning Tone", playing());
    }

    @Test
    public void repeatModesAtTheEndOfATrack() throws Exception {
        launch(new Intent());
        // With repeat off, the first track has ended 3100 ms in, and playback has moved on to the
        // next row by itself.
        play(3100);
        assertEquals("Evening Tone", playing());
        menu(R.id.repeat_mode_single);
        // Single repeat replays the 4000 ms Evening Tone, so after 4100 ms it is still the current
        // track.
        play(4100);
        assertEquals("Evening Tone", playing());
        menu(R.id.repeat_mode_all);
        tapRow(2);
        // The stream is 5000 ms long, so after 5100 ms it has ended; with repeat all, playback
        // wraps from the last row to the first.
        play(5100);
        assertEquals("Morning Tone", playing());
        menu(R.id.repeat_mode_off);
        tapRow(2);
        play(5100);
        // With repeat off, the end of the last row stops the service instead of wrapping.
        assertTrue(service.isStopped());
    }

    @Test
    public void shufflePlaysInTheScreensOrder() throws Exception {
        launch(new Intent());
        menu(R.id.shuffle_mode_on);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // Turning shuffle on keeps the current track, index 0, at the head of the order.
        assertEquals(0, (int) order.get(0));
        for (int i = 1; i < 3; i++) {
            // Waiting one track length plus 100 ms lets the track complete, so the service moves
            // to the next entry of the shuffle order; the loop covers the two remaining tracks.
            play(service.getDuration() + 100);
            assertEquals(order.get(i).intValue(), service.getPlaylist().getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void liveStreamPlaysFromItsUrlAndAFailingSourceEndsInError() throws Exception {
        launch(new Intent().putExtra("fromNotification", true));
        tapRow(2);
        assertTrue(service.isStreaming());
        assertEquals("Live Radio", playing());
        assertEquals(DataSource.toDataSource(URL), players.get(players.size() - 1).getDataSource());
        // Stopping first makes the next tap start a new attempt; once addException is set, every
        // prepare of the URL throws.
        menu(R.id.stop);
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("down"));
        int created = players.size();
        tapRow(2);
        // One player for the first attempt and one more for each retry: 1 + MAX_RETRIES new
        // players, after which the service gives up, stops and shows the error title.
        assertEquals(1 + AudioService.MAX_RETRIES, players.size() - created);
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
    }

    @Test
    public void shareSaysListeningToTheNowPlayingText() throws Exception {
        launch(new Intent());
        service.getCurrentItem().album = "Tones";
        service.getCurrentItem().artist = "Sox";
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        // The share text has the form "Listening to <title> (<album>, <artist>)".
        assertEquals("Listening to Morning Tone (Tones, Sox)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void transientFocusLossAutoResumesOnlyWhileArmed() throws Exception {
        launch(new Intent());
        // Starting playback has requested audio focus.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getLastAudioFocusRequest());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Auto-resume is turned off while playback is paused by the transient loss, so the
        // following gain leaves it paused.
        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        tap(R.id.play);
        // A permanent loss is not resumed on a later gain either, even with auto-resume left in
        // its last state.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void playWithAnotherPlaylistIdLoadsThatPlaylistFirst() throws Exception {
        launch(new Intent().putExtra("fromNotification", true));
        String id = service.getPlaylist().id;
        // With the service's playlist cleared, the intent alone must bring the playlist back.
        service.setPlaylist(null);
        // The play intent carries the track index 1, the playlist id and a PendingIntent for the
        // manager's load intent; the service loads that playlist and only then plays index 1,
        // Evening Tone.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.velneto.lounesmatoub.extra.TRACK_INDEX", 1)
                .putExtra("com.velneto.lounesmatoub.extra.PLAYLIST_ID", id)
                .putExtra("com.velneto.lounesmatoub.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio468221_PlaylistManager.createLoadIntent(app, "Audio468221_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        AndroidHost.idle();
        assertEquals(id, service.getPlaylist().id);
        assertEquals("Evening Tone", playing());
    }
}
