/*
 * Loads a saved cache map from the app's private files on the IntentService worker thread, then
 * registers it with AudioCacheService unless the service was destroyed meanwhile. Every outcome
 * ends in a local broadcast whose action suffix is LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The
 * broadcast carries back the file name and the caller's MERGE_AND_DELETE flag. The static read is
 * also used by AudioCacheUpdater.
 */
package com.velneto.lounesmatoub;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map under that name
 * (AudioCacheService.registerCache).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.velneto.lounesmatoub.extra.";

    /** Set when the service is stopped: a map then being read is not registered. */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set on the main thread while onHandleIntent may still be running on the worker; the
        // volatile field makes the change visible there.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, name);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(name, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velneto.lounesmatoub.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", name);
        // Only echoed back for the receiver; false when the request lacked it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String name) throws IOException {
        // try-with-resources closes the stream even when reading fails; openFileInput throws
        // FileNotFoundException for a missing file, which onHandleIntent reports as
        // FILE_NOT_FOUND.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        }
    }
}
