package com.velneto.lounesmatoub;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/** Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's files. */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA = "com.velneto.lounesmatoub.extra.";

    /** Set when the service is stopped: a write then in progress is dropped. */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    /** Started with startForegroundService, so it must enter the foreground. */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.init(this);
        startForeground(NotificationUtils.generateId(), new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "ERROR";
        try {
            if (map != null) {
                result = write(name, map) ? "SAVED" : "CANCELLED";
            }
        } catch (IOException e) {
            // result stays ERROR
        }
        Intent broadcast = new Intent("com.velneto.lounesmatoub.AudioCacheSaver.broadcast." + result);
        broadcast.putExtra(EXTRA + "FILENAME", name);
        send(broadcast);
    }

    /**
     * Writes map to the file name through a temporary file, which replaces the file only if the
     * service was not stopped meanwhile (else false).
     */
    final boolean write(String name, AudioCacheMap map) throws IOException {
        File temp = getFileStreamPath(name + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(temp.getName(), MODE_PRIVATE)))) {
            map.write(out);
        }
        if (stopped) {
            temp.delete();
            return false;
        }
        if (!temp.renameTo(getFileStreamPath(name))) {
            throw new IOException("Cannot replace " + name);
        }
        return true;
    }

    final void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
