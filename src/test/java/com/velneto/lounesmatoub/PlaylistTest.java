/*
 * Unit tests for Playlist: one writes a playlist with Persister, loads it back and compares every
 * field; the other walks next and previous under each repeat and shuffle mode. build gives three
 * items: an asset, a file and a stream, with only two titles and no descriptions, so the third
 * item shows how missing values are filled.
 */
package com.velneto.lounesmatoub;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Application app = RuntimeEnvironment.getApplication();

    Playlist build() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio/list";
        // Two titles for three files and a null description array: the third item gets a null
        // title and an empty description, as the round-trip test asserts.
        builder.setTracks(new String[] {"a.wav", "b.wav", "http://x/"}, new String[] {"A", "B"}, null,
                new String[] {"asset", "file", "stream"});
        return builder.build();
    }

    @Test
    public void writeAndLoadKeepOrderAndModes() throws Exception {
        Playlist saved = build();
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playerState = AudioService.State.Paused;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p", Context.MODE_PRIVATE))) {
            new Playlist.Persister(saved).write(out);
        }
        Playlist.Persister persister = new Playlist.Persister();
        persister.load(app, "p");
        // DONE means the whole file was read; only then is the Persister passed to the Playlist
        // constructor.
        assertEquals(Playlist.Persister.State.DONE, persister.state);
        Playlist loaded = new Playlist(persister, app);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        // The name is the last segment of the path "Audio/list", the title stays null, and the
        // index, both modes and the player state survive the round trip.
        assertEquals(Arrays.asList(null, "", AudioItem.Type.LIVE_STREAM, "list", null, 2, Playlist.ShuffleMode.SHUFFLE,
                Playlist.RepeatMode.ALL_TRACKS, AudioService.State.Paused), Arrays.asList(loaded.items.get(2).title,
                loaded.items.get(2).description, loaded.items.get(2).type, loaded.name, loaded.title,
                loaded.getCurrentIndex(), loaded.shuffleMode, loaded.repeatMode, loaded.playerState));
    }

    /** n: next, a: next on completion, p: previous. */
    static String walk(Playlist p, String moves) {
        // Collects the index returned by each move, separated by spaces; substring(1) drops the
        // leading space.
        StringBuilder out = new StringBuilder();
        for (char c : moves.toCharArray()) {
            out.append(' ').append(c == 'p' ? p.previous()
                    : p.next(c == 'a' ? Playlist.AdvanceMode.AUTOMATIC : Playlist.AdvanceMode.MANUAL));
        }
        return out.substring(1);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = build();
        // With repeat off, manual next runs 0, 1, 2 and then returns -1 past the end; previous
        // then gives 1.
        assertEquals("0 1 2 -1 1", walk(p, "nnnnp"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With single repeat, an automatic advance stays on 1, while a manual next still moves on
        // to 2.
        assertEquals("1 2", walk(p, "an"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, next from 2 wraps to 0, and previous from 0 wraps back to 2.
        assertEquals("0 2", walk(p, "np"));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        // With order [2, 0, 1], moves follow the order rather than the index: from 2, next gives
        // 0, then 1, then wraps to 2; previous goes back to 1 and then 0.
        assertEquals("0 1 2 1 0", walk(p, "nnnpp"));
        p.repeatMode = Playlist.RepeatMode.OFF;
        // From 0, the order's second entry, previous reaches 2 at the head of the order and then
        // -1, since repeat off does not wrap.
        assertEquals("2 -1", walk(p, "pp"));
    }
}
