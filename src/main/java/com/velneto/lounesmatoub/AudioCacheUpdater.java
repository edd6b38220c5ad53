/*
 * Extends the saver to reuse its foreground setup in onCreate, its write through a temporary file
 * and its send. For SET_DOWNLOADED it takes the map registered under the file name, or else loads
 * it from disk, or else starts an empty map when no file exists. It then marks the key downloaded
 * under the downloaded file's name and writes the map back. The result broadcast carries key and
 * path, and on success also passes on the autoplay flag and pending intent.
 */
package com.velneto.lounesmatoub;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, file PATH) in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one: in the map registered under that name, else in the file's own
 * map, and saves it.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.velneto.lounesmatoub.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored; getPath resolves it against the cache
            // directory, and a changed name makes setFilename delete the item's earlier file.
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // write returns false when the service was stopped mid-write, which is reported as
            // CANCELLED.
            result = write(name, map) ? "SAVED" : "CANCELLED";
        } catch (IOException | RuntimeException e) {
            // result stays ERROR
        }
        Intent broadcast = new Intent("com.velneto.lounesmatoub.AudioCacheUpdater.broadcast." + result);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        // Autoplay data is forwarded only when the record was saved.
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplay != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
            }
        }
        send(broadcast);
    }
}
