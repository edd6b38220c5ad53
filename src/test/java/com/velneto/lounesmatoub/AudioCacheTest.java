/*
 * Robolectric tests for the audio download cache. AudioCacheService and FileDownloader are started
 * through intents, as the app starts them, and AndroidHost creates and runs them. A local
 * HttpServer on a free port serves a valid audio file, an HTML page and a slow body that cancels
 * its own download partway. A local broadcast receiver records each cache broadcast as
 * "NAME:value" in heard, so tests compare the exact order of events. The remaining tests work on
 * AudioCacheMap directly: status notices, merging, the saved file format and the cache filenames.
 */
package com.velneto.lounesmatoub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download cache, started the way the app starts it; files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key the cache and the downloader read.
     */
    static final String X = "com.velneto.lounesmatoub.extra.";
    /**
     * Prefix of the cache's actions and broadcasts; broadcasts add "broadcast." and requests add
     * "action.".
     */
    static final String CACHE = "com.velneto.lounesmatoub.AudioCache.";
    /**
     * Filled from a seed of 7, so the served file is the same on every run and can be compared
     * byte for byte.
     */
    final byte[] track = new byte[20000];
    final List<String> heard = new ArrayList<>();
    Application app;
    HttpServer server;
    /**
     * Accept header of the last /track.wav request; stays null when no request reached the server.
     */
    String accept;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    volatile boolean notifiedDuringRequest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConnectivityUtil.init(app); // as the screen's onStart does
        AndroidHost.install();
        new Random(7).nextBytes(track);
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            // Records whether the download notification was already showing while the request was
            // in flight.
            notifiedDuringRequest = shadowOf(notifications()).getNotification(R.id.audio_download_notification) != null;
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, track.length);
            ex.getResponseBody().write(track);
            ex.close();
        });
        server.createContext("/page.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length 4 matches "<p/>"; the text/html type is what the download must refuse.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("<p/>".getBytes());
            ex.close();
        });
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 100000 bytes but sends only the first 1000 before cancelling. The download
            // is therefore still running when the cancel arrives, and the remaining 99 chunks of
            // 1000 would complete the body.
            ex.sendResponseHeaders(200, 100000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            // Android hands CANCEL to onStartCommand on the main thread while the worker downloads.
            Intent cancel = new Intent("com.velneto.lounesmatoub.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(X + "FROM_URI", url("/slow.wav")).putExtra(X + "TIMESTAMP", System.currentTimeMillis());
            // The cancel carries the same FROM_URI as the running download.
            AndroidHost.service(FileDownloader.class).onStartCommand(cancel, 0, 99);
            try {
                for (int i = 0; i < 99; i++) {
                    Thread.sleep(20);
                    out.write(new byte[1000]);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The six cache broadcasts the tests expect; any other action is not recorded.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after AndroidHost.install, which replaces the LocalBroadcastManager;
        // registered earlier, the receiver would sit on the discarded instance and hear nothing.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Skipping the prefix plus the 10 characters of "broadcast." leaves the bare name.
                // For example, a DOWNLOADED broadcast without a STATUS extra gives "DOWNLOADED:"
                // plus its FILE extra, or "DOWNLOADED:null" when that is absent too.
                heard.add(intent.getAction().substring(CACHE.length() + 10) + ":" + (status != null ? status : intent.getStringExtra(X + "FILE")));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once for the next test's server.
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    AudioCacheService cache() {
        return AndroidHost.service(AudioCacheService.class);
    }

    Intent request(String action, String path) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url(path));
    }

    void run(Intent intent) {
        // startService only records the intent; idle delivers it and runs every looper and task
        // until nothing is left.
        app.startService(intent);
        AndroidHost.idle();
    }

    @Test
    public void downloadKeepsTheServedFileAndAutoplays() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        run(request("DOWNLOAD", "/track.wav").putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        String uri = url("/track.wav");
        File file = new File(cache().getFilePath(uri));
        // A fresh download goes QUEUED, DOWNLOADING, DOWNLOADED, then the DOWNLOADED broadcast
        // itself.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED:null"), heard);
        assertEquals(AudioCacheMap.getDirectory(), file.getParent());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isInCache(uri));
        assertEquals("audio/*", accept);
        assertTrue(notifiedDuringRequest);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // Autoplay sends the given PendingIntent, which is the first broadcast recorded.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        heard.clear();
        run(request("DOWNLOAD", "/track.wav"));
        // The second request for the same uri is answered from the cache: READY, then
        // ALREADY_IN_CACHE.
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE:null"), heard);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void refusedTypeMissingFileAndCancelEndTheDownload() {
        // Each run idles until its download has ended, so the events of the three requests do not
        // interleave.
        run(request("DOWNLOAD", "/page.wav"));
        run(request("DOWNLOAD", "/missing.wav"));
        run(request("DOWNLOAD", "/slow.wav"));
        // A refused type and a 404 each show as a status change to ERROR followed by the ERROR
        // broadcast carrying the reason. The cancelled download ends with the CANCELLED status
        // alone.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR", "ERROR:The server sent text/html, not audio",
                "QUEUED", "DOWNLOADING", "ERROR", "ERROR:The server answered 404",
                "QUEUED", "DOWNLOADING", "CANCELLED"), stripped());
        // No partial file is left behind by any of the three.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    /**
     * Drops only the STATUS_CHANGE: prefix; other broadcasts keep their names.
     */
    List<String> stripped() {
        List<String> list = new ArrayList<>();
        for (String s : heard) {
            list.add(s.replace("STATUS_CHANGE:", ""));
        }
        return list;
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = url("/track.wav");
        String path = AudioCacheMap.getDirectory() + "/t.wav";
        // FileDownloader is started directly with a target path and a different cache file name,
        // so the finished download is recorded in "u.dat".
        run(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", path)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "u.dat").putExtra(X + "TIMESTAMP", 1L));
        AudioCacheMap map = AudioCacheLoader.read(app, "u.dat");
        assertTrue(map.isCached(uri));
        assertEquals(path, map.getPath(uri));
        // Only the DOWNLOADED broadcast is heard; no status changes are sent for this download.
        assertEquals(Arrays.asList("DOWNLOADED:null"), heard);
    }

    @Test
    public void deleteRemovesTheFile() {
        run(request("DOWNLOAD", "/track.wav"));
        File file = new File(cache().getFilePath(url("/track.wav")));
        heard.clear();
        run(request("DELETE", "/track.wav"));
        assertFalse(file.exists());
        assertFalse(cache().isInCache(url("/track.wav")));
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED:null"), heard);
    }

    @Test
    public void offlineDownloadIsRefused() throws Exception {
        cache().selectCache("audio_cache.dat", false); // as the screen does
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the cache sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        run(request("DOWNLOAD", "/track.wav"));
        assertFalse(cache().hasItem(url("/track.wav")));
        assertNull(accept);
        // The refused download never reaches the server, and FileDownloader is never created.
        assertNull(AndroidHost.service(FileDownloader.class));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        // Back online, the next download ends the last one counted and is saved with the cache.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        run(request("DOWNLOAD", "/track.wav"));
        // After reconnecting, the download is saved into the cache file selected above.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(url("/track.wav")));
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        String uri = url("/a.mp3");
        // Status and keep flag are set on the running service directly, with no download.
        cache().setItemStatus(uri, CacheItem.Status.PAUSED);
        cache().setKeepFlag(uri, true);
        run(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "FILENAME", "t.dat"));
        assertTrue(heard.contains("SAVED:null"));
        // Drops the map registered for "t.dat", so the fresh service has to read the saved file.
        AudioCacheService.registerCache("t.dat", null);
        // Built outside AndroidHost, so idle does not manage it; the load is started by calling
        // onStartCommand directly.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.currentFile = "t.dat"; // the file the screen selected
        fresh.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 1);
        AndroidHost.idle();
        assertEquals(CacheItem.Status.PAUSED, fresh.getItem(uri).status);
        assertTrue(fresh.isInCache(uri));
    }

    @Test
    public void screenLoadsItsCacheAndMergesTheOldFile() throws Exception {
        // One file under the current cache name and one under the screen's old name, each holding
        // one STOPPED entry.
        write("audio_cache.dat", "http://h/a.mp3");
        write("Audio468221_cache.dat", "http://h/b.mp3");
        AudioCacheService.registerCache("audio_cache.dat", null); // a new process: no map registered yet
        // setup takes the screen through create, start and resume, which selects and loads its
        // cache.
        Robolectric.buildActivity(Audio468221.class).setup();
        AndroidHost.idle();
        assertEquals("audio_cache.dat", cache().currentFile);
        assertTrue(cache().hasItem("http://h/a.mp3") && cache().hasItem("http://h/b.mp3"));
        assertFalse(app.getFileStreamPath("Audio468221_cache.dat").exists());
        // The old file is merged into the current map, then deleted, and recorded as not found.
        assertTrue(AudioCacheService.wasNotFound(app, "Audio468221_cache.dat"));
    }

    void write(String name, String key) throws IOException {
        // A map with no listener, written in the same format the cache saves.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, CacheItem.Status.STOPPED);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, 0))) {
            map.write(out);
        }
    }

    @Test
    public void mapTellsStatusChangesAndMergesKeepingDownloads() {
        AudioCacheMap map = new AudioCacheMap(null);
        final List<String> told = new ArrayList<>();
        map.statusListener = new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                told.add(key + "=" + status);
            }
        };
        assertEquals(CacheItem.Status.NONE, map.getStatus("a"));
        assertFalse(map.contains("a"));
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        // The repeated QUEUED is not reported: the listener hears only actual changes.
        assertEquals(Arrays.asList("a=QUEUED", "a=DOWNLOADING"), told);

        map.setCached("b", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("a", true);
        other.setStatus("b", CacheItem.Status.ERROR);
        other.setStatus("c", CacheItem.Status.STOPPED);
        // After the merge, "a", cached only in the other map, is cached here. "b", cached here,
        // keeps NONE even though the other map has ERROR for it. "c", present only in the other
        // map, arrives as STOPPED.
        map.merge(other);
        assertTrue(map.isCached("a"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("b"));
        assertEquals(CacheItem.Status.STOPPED, map.getStatus("c"));

        // Two files with the same base name in different folders still get different cache names.
        assertNotEquals(map.createFilename("http://h/x/t.mp3"), map.createFilename("http://h/y/t.mp3"));
        assertTrue(map.createFilename("http://h/a b.mp3?q=/..").matches("[0-9a-f]+_a_b\\.mp3"));
    }
}
