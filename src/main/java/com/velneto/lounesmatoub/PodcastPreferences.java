/*
 * Supplies playback preferences; the player type is always STREAM, whatever context is passed.
 */
package com.velneto.lounesmatoub;

import android.content.Context;

/** Playback preferences the screen reads. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
