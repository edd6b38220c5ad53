/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, asset folder
 * and sound kind from the extras, copies the audio into the matching public folder, registers the
 * copy in MediaStore and makes it the default. Every intent ends in exactly one local broadcast,
 * because any exception counts as failure. A remote item, a missing uri, an unusable folder, a
 * failed insert or a default that did not take all end in ERROR.
 */
package com.velneto.lounesmatoub;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a bundled or local track into the shared folder for its kind of sound, adds it to the
 * MediaStore and makes it the default ringtone, notification or alarm sound. Broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys and the result actions; senders and receivers must use the
     * same string.
     */
    private static final String PREFIX = "com.velneto.lounesmatoub.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set;
        try {
            // Catching every exception keeps the broadcast below on all paths, so a waiting caller
            // always hears back.
            set = setDefaultSound(intent);
        } catch (Exception e) {
            set = false;
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list CATEGORY_DEFAULT for the result to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setDefaultSound(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null || item.isRemote()) {
            return false;
        }
        // For example, TYPE_ALARM picks the Alarms folder; any value other than notification or
        // alarm lands in Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder does not exist yet; if it can't be created, the
        // service reports failure.
        if (dir == null || !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // The copy keeps the last segment of the item's uri as its name, so a file of the same
        // name already in the folder is overwritten.
        File target = new File(dir, new File(item.uri).getName());
        // The stream is opened before the try block but is declared as its resource, so it is
        // closed even when creating the output file fails.
        InputStream in = item.isAsset()
                ? getAssets().open(item.assetPath(folder))
                : new FileInputStream(item.uri);
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }

        String path = target.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(target.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : target.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Each flag is true only when the type is that kind, and IS_MUSIC keeps the copy out of
        // music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A track set before is still listed under the same path: replace its entry.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri entry = resolver.insert(table, values);
        if (entry == null) {
            return false;
        }
        // RingtoneManager ignores an entry it can't read, so the setting is checked afterwards.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
        // Reading the default back is the only proof the setting took; a mismatch reports ERROR.
        return entry.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }
}
