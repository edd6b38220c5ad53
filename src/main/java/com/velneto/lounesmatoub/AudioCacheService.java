/*
 * Keeps an in-memory audio cache map for the selected cache file and drives separate helper
 * services that download audio, load, save and update cache files. It relays their local
 * broadcasts to listeners as its own AudioCache broadcasts. Requests arrive as onStartCommand
 * actions or as AudioCacheApi calls on a bound instance, and both paths reach the same methods
 * that read and change currentCache. A download is counted in activeDownloads and its key is kept
 * in pendingDownloads while the service holds a foreground notification. The receivers release
 * both when the download ends, and finishDownload then saves the map if it changed since the last
 * save. Maps are shared between service instances through a static registry keyed by cache file
 * name, and onCreate must run first because it creates the broadcast manager that every broadcast
 * method uses.
 */
package com.velneto.lounesmatoub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi method checks currentCache for null before delegating to it, because
 * onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi  {
    
    /**
     * Keys whose download is in flight and counted. The set is null rather than empty:
     * removePendingDownload drops it once the last key goes, and addPendingDownload creates it
     * again, so readers must go through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it outlives each service instance and is shared with any code that calls
     * registerCache or getCache. It stays null until the first registerCache with a non-null map,
     * and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes the
     * same builder and reposts it under NOTIFICATION_ID.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Incremented by download and decremented by finishDownload. finishDownload clamps it at zero,
     * and the foreground notification is removed only when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Name of the cache file a save is running for, or "" when none. startSave refuses a second
     * save of the same name, and the saver receiver ignores outcomes for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file a load is running for, or "" when none. loadFile refuses to start the
     * same name twice, and the loader receiver clears it when the load ends.
     */
    private String loadingFilename;
    /**
     * Name under which currentCache is registered and saved. selectCache sets it, and download
     * tags each request with it so that the downloader receiver can tell whether the broadcast
     * belongs to this map.
     */
    String currentFile = "";
    /**
     * Assigned in onCreate. Every broadcast method and every receiver registration uses it.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Preferences file that holds the notfound_ flags, written by markNotFound and read by
     * wasNotFound.
     */
    private static final String SHARED_PREF_FILENAME = "AudioCacheService";
    /**
     * The same id is passed to startForeground and to the progress notify calls, so progress
     * updates replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Set on each status change and after each load or merge. isDirty compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Set only when the saver reports SAVED for savingFilename, so a cancelled or failed save
     * leaves the map dirty.
     */
    private long lastSaveTime;


    /**
     * Handles FileDownloader broadcasts. Each branch acts only for a non-empty key when the
     * broadcast names currentFile or currentCache already holds the key, so downloads made for
     * another cache file leave this map alone. The exception is DOWNLOADED, which hands such
     * downloads to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.AUDIO_CACHE_FILENAME");
            // download puts currentFile into AUDIO_CACHE_FILENAME, so this is true for requests
            // made while the same cache file is still selected.
            boolean isCurrent = (filename != null && filename.equals(currentFile));
            if ("com.velneto.lounesmatoub.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.FROM_URI");
                // The key may already be in the pending set through download; adding it to the set
                // again changes nothing.
                if (key != null && key.length() > 0 && (isCurrent || currentCache.contains(key)))
                {
                    String filepath = intent.getStringExtra("com.velneto.lounesmatoub.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, filepath);
                }
            }
            if ("com.velneto.lounesmatoub.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || currentCache.contains(key)) {
                        String filepath = intent.getStringExtra("com.velneto.lounesmatoub.extra.TO_PATH");
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent comes from the original download request. A
                        // CanceledException from send is swallowed, so a stale sender does not
                        // stop the rest of the handling.
                        if (intent.getBooleanExtra("com.velneto.lounesmatoub.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntentSender = intent.getParcelableExtra("com.velneto.lounesmatoub.extra.AUTOPLAY_INTENT");
                            if (autoplayIntentSender != null) {
                                try {
                                    autoplayIntentSender.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Read before removePendingDownload(key) below, because the removal makes
                        // isPending false. Only a download for the current file or one still in
                        // the pending set was counted in activeDownloads, so only those call
                        // finishDownload.
                        boolean wasPending = isCurrent || isPending(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, filepath);
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    // Runs for a file tagged with another cache name, even when the current map
                    // also held the key and the block above ran too. startUpdater does nothing
                    // when that name is null or empty.
                    if (!isCurrent) {
                        String filepath = intent.getStringExtra("com.velneto.lounesmatoub.extra.TO_PATH");
                        startUpdater(filename, key, filepath, intent);
                    }
                }
            }
            if ("com.velneto.lounesmatoub.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.contains(key))) {
                    // Missing extras default to 0. Both byte counts are cast to int for
                    // setProgress.
                    long progressBytes = intent.getLongExtra("com.velneto.lounesmatoub.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.velneto.lounesmatoub.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.velneto.lounesmatoub.extra.TO_PATH");
                    // Only the base name after the last separator is shown in the notification
                    // text.
                    String baseFilename = filepath != null ? baseName(filepath) : "";
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(baseFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = builder.build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
            // The status is set for any matching key. The pending entry and the download count are
            // released only for the current file or a key still pending, the same rule as
            // DOWNLOADED.
            if ("com.velneto.lounesmatoub.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
            if ("com.velneto.lounesmatoub.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.velneto.lounesmatoub.extra.ERROR_MESSAGE");
                    // A non-empty message goes out through broadcastError; otherwise an error with
                    // an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    }
                    else
                    {
                        broadcastEmptyError();
                    }
                    if (isCurrent || isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes, but only for the file named in savingFilename. Each
     * outcome clears savingFilename so that a later save of that name can start, and then starts
     * any load waiting in pendingLoadFile. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velneto.lounesmatoub.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.velneto.lounesmatoub.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.velneto.lounesmatoub.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastEmptyError();
                    savingFilename = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. A load marked MERGE_AND_DELETE is folded into the current
     * map through mergeCache and does not touch loadingFilename. A plain load is applied only when
     * it is for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velneto.lounesmatoub.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.velneto.lounesmatoub.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            // The merge changed the current map, so it is marked dirty. The next
                            // saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // loadingFilename still equals filename here, so if no map is registered
                        // for filename, the loadFile call inside selectCache starts nothing. It is
                        // cleared only after this block.
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // Marks the freshly selected map dirty. For example, with a last save at
                        // 4000 ms and this load at 5000 ms, isDirty becomes true.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            // A cancelled load matters only when it is the one recorded in loadingFilename.
            // Clearing that field lets loadFile start the same name again.
            if ("com.velneto.lounesmatoub.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // A missing file for a merge request is recorded in preferences, so wasNotFound
            // reports it later. A missing file for the tracked plain load becomes an empty error
            // broadcast.
            if ("com.velneto.lounesmatoub.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
                if (intent.getBooleanExtra("com.velneto.lounesmatoub.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastEmptyError();
                    loadingFilename = "";
                }
            }
            if ("com.velneto.lounesmatoub.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
                // Errors from merge loads are ignored. Only the tracked plain load reports an
                // error and clears loadingFilename.
                if (!intent.getBooleanExtra("com.velneto.lounesmatoub.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastEmptyError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for keys finished under another cache file. SAVED always
     * re-broadcasts DOWNLOADED and fires the autoplay sender when it is asked for. Every outcome
     * releases the download count, but only for a key that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velneto.lounesmatoub.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.velneto.lounesmatoub.extra.PATH");
                    if (intent.getBooleanExtra("com.velneto.lounesmatoub.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntentSender = intent.getParcelableExtra("com.velneto.lounesmatoub.extra.AUTOPLAY_INTENT");
                        if (autoplayIntentSender != null) {
                            try {
                                autoplayIntentSender.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, filepath);
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key, filepath);
                    }
                }
            }
            if ("com.velneto.lounesmatoub.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
            if ("com.velneto.lounesmatoub.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater with the SET_DOWNLOADED action. It returns without starting
     * anything when the cache name, key or path is null or empty.
     */
    private void startUpdater(String filename, String key, String filepath, Intent intent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (filepath == null || filepath.isEmpty()) {
            return;
        }
        Intent serviceIntent = new Intent("com.velneto.lounesmatoub.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // All extras of the downloader broadcast are copied first, so the autoplay flag and
            // sender go along. The three puts below then override the cache name, key and path.
            serviceIntent.putExtras(intent.getExtras());
        }
        serviceIntent.putExtra("com.velneto.lounesmatoub.extra.AUDIO_CACHE_FILENAME", filename);
        serviceIntent.putExtra("com.velneto.lounesmatoub.extra.KEY", key);
        serviceIntent.putExtra("com.velneto.lounesmatoub.extra.PATH", filepath);
        // Started as a foreground service, as ContextCompat requires on newer platform versions
        // for work begun while the app may be in the background.
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Given to every map this service makes or selects. It turns a map's delete result into a
     * DELETED broadcast, or into an error that carries the key and a formatted message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filepath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };


    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name; otherwise
     * the map is stored, replacing any earlier one.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                }
                else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * filename must not be null, because its length is read first. An empty name returns false
     * without reading preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
            return (sharedPref == null) ? false : sharedPref.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Created with the delete listener when the service object is built; onCreate attaches the
     * status listener. selectCache and mergeCache replace it, and onDestroy sets it to null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            return audioCaches.get(filename);
        }
        return null;
    }

    /**
     * Each outgoing broadcast adds CATEGORY_DEFAULT, so it matches receivers whose filters list
     * that category. This one reports that a key started downloading to the given path.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", key);
        intent.putExtra("com.velneto.lounesmatoub.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by mapListener and by deleteCached after a file was removed.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", key);
        intent.putExtra("com.velneto.lounesmatoub.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished under the current cache file and for updater results.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", key);
        intent.putExtra("com.velneto.lounesmatoub.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message text travels in the FILE extra. broadcastErrorMessage uses ERROR_MESSAGE for the
     * text and FILE for the key.
     */
    final void broadcastError(String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.FILE", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used where a failure has no message. Receivers see the same ERROR action with FILE set to
     * "".
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument is the key of the affected item and is sent as FILE.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velneto.lounesmatoub.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Optional outside listener. When non-null, it is called after the STATUS_CHANGE broadcast for
     * every status change.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Attached to each map the service makes current. Every status change marks the map dirty and
     * is broadcast with the status enum name and the key.
     */
    private StatusListener serviceListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velneto.lounesmatoub.extra.STATUS", status.name());
            intent.putExtra("com.velneto.lounesmatoub.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Also false when the pending set is null, which is its state whenever no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms give true. Both fields start at 0, so a
     * new service is not dirty until something changes.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A load waiting for the running save to end. The saver receiver starts it, and loadFile
     * clears it when that name is loaded.
     */
    private String pendingLoadFile = "";

    /**
     * Does nothing for a null or empty name or for the name already loading. loadingFilename is
     * set before startService, so a second request for the same name that comes in meanwhile is
     * dropped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velneto.lounesmatoub.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Writes the current map under currentFile only when it changed after the last successful
     * save.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentFile, currentCache);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed. startSave still
     * refuses a name whose save is running.
     */
    final void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * The map is registered under filename before AudioCacheSaver starts, because the intent
     * carries only the name. savingFilename is set so that the saver receiver accepts the outcome
     * for this name.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.velneto.lounesmatoub.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velneto.lounesmatoub.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true without another request when the key is already pending. It returns false for a
     * missing map or key, or with no connection. When overwrite is false, the key is cached and
     * its file exists, it sets READY, broadcasts ALREADY_IN_CACHE and returns true. A cached key
     * whose file is gone goes on to download.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntentSender) {
        if (isPending(key)) {
            return true;
        }
        if (currentCache == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!overwrite && currentCache.isCached(key)) {
            String path = currentCache.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setStatus(key, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.velneto.lounesmatoub.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", key);
                intent.putExtra("com.velneto.lounesmatoub.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (!ConnectivityUtil.isConnected()) {
            return false;
        }
        NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
        Notification notification = builder.build();
        // Counted before startForeground, and matched by one finishDownload when a downloader or
        // updater receiver ends the download.
        activeDownloads += 1;
        startForeground(NOTIFICATION_ID, notification);
        currentCache.setStatus(key, CacheItem.Status.QUEUED);
        File dbDir = new File(currentCache.getDirectory());
        // The return value of mkdirs is not checked, so a directory that already exists does not
        // stop the download.
        dbDir.mkdirs();
        // A fresh file name is made and stored for the key before its path is read, so the path
        // sent to FileDownloader is the new one.
        String filename = currentCache.createFilename(key);
        currentCache.setFilename(key, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", key);
        intent.putExtra("com.velneto.lounesmatoub.extra.TO_PATH", currentCache.getPath(key));
        intent.putExtra("com.velneto.lounesmatoub.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.velneto.lounesmatoub.extra.AUTOPLAY", autoplay);
        // Tags the request with the selected cache name. The receiver compares it with currentFile
        // to choose between updating this map and starting the updater.
        intent.putExtra("com.velneto.lounesmatoub.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.velneto.lounesmatoub.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntentSender != null) {
            intent.putExtra("com.velneto.lounesmatoub.extra.AUTOPLAY_INTENT", autoplayIntentSender);
        }
        intent.putExtra("com.velneto.lounesmatoub.extra.OVERWRITE", false);
        // Asks the downloader to reject text/html responses.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.velneto.lounesmatoub.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Added after the downloader is started. Both run on the main thread, so no broadcast from
        // the downloader is handled in between.
        addPendingDownload(key);
        return true;
    }

    /**
     * Example: with two downloads the count goes 2 to 1, and the notification stays. The next call
     * goes 1 to 0, saves the map if it is dirty and removes the notification. A value below zero
     * is reset to 0.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sets the set to null once it is empty, which isPending and addPendingDownload both expect.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the audio_cache channel on Android O and later, the same id that
     * getNotificationBuilder uses. The channel has low importance, is hidden on the lock screen,
     * and shows no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or is the shared EMPTY instance is replaced with a new one, so
        // status changes are not recorded on the shared map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(mapListener);
        }
        currentCache.statusListener = serviceListener;
        // Each receiver is registered only when its field is null, so a repeated onCreate does not
        // register it twice. Every filter lists CATEGORY_DEFAULT, which the helper broadcasts must
        // carry to match.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.velneto.lounesmatoub.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.velneto.lounesmatoub.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.velneto.lounesmatoub.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.velneto.lounesmatoub.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.velneto.lounesmatoub.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.velneto.lounesmatoub.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velneto.lounesmatoub.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velneto.lounesmatoub.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is tracked when the service starts.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.velneto.lounesmatoub.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velneto.lounesmatoub.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.velneto.lounesmatoub.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velneto.lounesmatoub.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.velneto.lounesmatoub.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.velneto.lounesmatoub.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.velneto.lounesmatoub.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null. START_NOT_STICKY keeps the system from
     * restarting the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.velneto.lounesmatoub.AudioCache.action.START")) {
            // Starting the service is all this action does.
        }
        else if (action.equals("com.velneto.lounesmatoub.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
            // When FILENAME is missing or empty, the selected cache file is used.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only when the map is dirty; without it,
            // the save always happens.
            if (!intent.getBooleanExtra("com.velneto.lounesmatoub.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.velneto.lounesmatoub.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velneto.lounesmatoub.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        }
        else if (action.equals("com.velneto.lounesmatoub.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velneto.lounesmatoub.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velneto.lounesmatoub.extra.AUTOPLAY", false);
            PendingIntent autoplayIntentSender = intent.getParcelableExtra("com.velneto.lounesmatoub.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntentSender);
        }
        else if (action.equals("com.velneto.lounesmatoub.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.velneto.lounesmatoub.extra.FROM_URI");
            // deleteCached returns false for a missing key, no connection or an item that is not
            // cached.
            deleteCached(key);
        }
        else if (action.equals("com.velneto.lounesmatoub.AudioCache.action.SET_ITEM")) {
            // This action is accepted but not handled.
        }
        return START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered before the last save, so helper outcomes no longer reach this
     * instance. The map's listeners are then detached because they call back into this service,
     * and the map may still sit in the static registry.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs while currentCache is still set; it is cleared only after this.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Built on first use for the audio_cache channel. It is ongoing, and setOnlyAlertOnce keeps
     * repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set lazily after removePendingDownload has cleared it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }


    /**
     * Returns false when there is no map, the key is empty, there is no connection or the item is
     * not cached. An empty stored path returns true and changes nothing. An existing file is
     * deleted on a background task, and the item is marked uncached only if that succeeds. A
     * missing file marks the item uncached at once, without a broadcast.
     */
    public final boolean deleteCached(final String key) {
        if (currentCache == null || key == null || key.length() <= 0 || !ConnectivityUtil.isConnected() || !currentCache.isCached(key)) {
            return false;
        }
        final String path = currentCache.getPath(key);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onComplete(boolean deleted) {
                    if (deleted) {
                        currentCache.setCached(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, path);
                    }
                    else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            fileDeleteTask.execute(path);
        }
        else {
            currentCache.setCached(key, false);
            currentCache.setStatus(key, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Writes notfound_ plus the name as true. apply stores it in the background, so the call
     * returns before the write reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a name other than currentFile whose map is registered. It gives that map this
     * service's listeners, merges the current map into it, makes it current under currentFile,
     * deletes its stored file, flags the name as not found and drops it from the registry.
     * Example: with currentFile "a", merging "b" leaves b's map registered only under "a". It
     * returns false when nothing is registered for the name.
     */
    private boolean mergeCache(String fileToMerge) {
        if (fileToMerge != null && fileToMerge.length() > 0 && !fileToMerge.equals(currentFile)) {
            AudioCacheMap cacheToMerge = getCache(fileToMerge);
            if (cacheToMerge != null) {
                cacheToMerge.deleteListener = mapListener;
                cacheToMerge.statusListener = serviceListener;
                if (cacheToMerge != currentCache && currentCache != null) {
                    cacheToMerge.merge(currentCache);
                }
                currentCache = cacheToMerge;
                registerCache(currentFile, currentCache);
                // The merged cache file is looked up in the app's private files directory, by the
                // same name it was registered under.
                File mergedFile = getFileStreamPath(fileToMerge);
                String filePath = mergedFile.getAbsolutePath();
                if (mergedFile.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onComplete(boolean success) {
                            // The outcome of deleting the merged file is not used.
                        }
                    });
                    fileDeleteTask.execute(filePath);
                }
                // After this, wasNotFound reports the merged name as not found.
                markNotFound(AudioCacheService.this, fileToMerge);
                if (fileToMerge != null && fileToMerge.length() > 0 && audioCaches != null) {
                    audioCaches.remove(fileToMerge);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the text after the last separator. A backslash is searched only when no slash occurs.
     * Without any separator the whole string is returned, and null gives "".
     */
    private static String baseName(String filepath) {
        if (filepath == null) {
            return "";
        }
        int n = filepath.lastIndexOf('/');
        if (n < 0) {
            n = filepath.lastIndexOf('\\');
        }
        if (n >= 0) {
            filepath = filepath.substring(n + 1);
        }
        return filepath;
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(final String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void updateProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Downloads without overwriting a cached file and without autoplay.
     */
    @Override
    public final boolean downloadDefault(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns "" when the service has no map.
     */
    @Override
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    /** Full path of a file name in the cache directory. */
    final String getCacheFilePath(String filename) {
        return new File(AudioCacheMap.getDirectory(), filename).getPath();
    }

    /**
     * The keep flag is stored as the item's cached flag.
     */
    @Override
    public final void setKeepFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(key, flag);
        }
    }

    /**
     * The key is a cache file name. With no map registered, an empty map is made current,
     * registered and loaded. With one, the map gets this service's listeners, and when
     * listenForChanges is set the previous map is merged into it if they differ. currentFile
     * changes last in both cases.
     */
    final void selectCache(String key, boolean listenForChanges) {
        AudioCacheMap newCache = getCache(key);
        if (newCache == null) {
            currentCache = new AudioCacheMap(mapListener);
            currentCache.statusListener = serviceListener;
            registerCache(key, currentCache);
            loadFile(key);
        }
        else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = serviceListener;
            if (listenForChanges && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        currentFile = key;
    }
}
