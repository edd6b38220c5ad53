/*
 * Downloads a URL into a local file on IntentService's single worker thread, which handles queued
 * intents one at a time. CANCEL intents are recorded as they arrive in onStartCommand, in a
 * concurrent map keyed by URI. The worker checks that map before connecting, after each buffer
 * read and after the copy. Every outcome goes out as a local broadcast named BROADCAST plus the
 * event name, carrying the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so a receiver can
 * match it to its request. A normal run sends DOWNLOADING, throttled PROGRESS updates, then one of
 * DOWNLOADED, CANCELLED or ERROR.
 */
package com.velneto.lounesmatoub;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH (through a ".part" file renamed when complete), one
 * download at a time, and broadcasts how it goes. CANCEL stops the download of its FROM_URI that
 * was asked for before the CANCEL's TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.velneto.lounesmatoub.extra.";
    private static final String BROADCAST = "com.velneto.lounesmatoub.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.velneto.lounesmatoub.FileDownloader.action.CANCEL";
    /**
     * Minimum number of milliseconds between PROGRESS broadcasts; over a 2 s copy that is at most
     * about 8 updates plus the final one.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /** CANCEL times by URI; written on the main thread, read by the worker. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        // Names the worker thread that IntentService creates.
        super("FileDownloader");
    }

    /** CANCEL is taken here, as it arrives: onHandleIntent would see it only after the download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without FROM_URI is ignored. Without TIMESTAMP it takes the current time, so it
        // stops every request for that URI made up to now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // A later CANCEL for the same URI replaces the stored time.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL is still passed on and queued; onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // Without OVERWRITE, an existing TO_PATH counts as done: DOWNLOADED is sent with no
        // DOWNLOADING or PROGRESS before it.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && new File(to).exists()) {
            send("DOWNLOADED", intent, null);
            return;
        }
        // Bytes go to the ".part" file and are renamed into TO_PATH only after a complete copy, so
        // TO_PATH never holds a partial download.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so a request cancelled while it waited in the queue uses
            // no network.
            if (isCancelled(intent)) {
                send("CANCELLED", intent, null);
                return;
            }
            send("DOWNLOADING", intent, null);
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            // Timeouts are 15 s to connect and 30 s per read; when one expires it throws an
            // IOException, which the catch below handles.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (intent.getStringExtra(EXTRA + "ACCEPT_HEADER") != null) {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx becomes ERROR, and the message carries the code.
            if (code < 200 || code > 299) {
                send("ERROR", intent, getString(R.string.download_error_status, code));
                return;
            }
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so the refused list must hold lower-case types without parameters. A
            // missing Content-Type becomes "".
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                send("ERROR", intent, getString(R.string.download_error_type, type));
                return;
            }
            // The result of mkdirs is not checked; if the directory is still missing, opening the
            // output stream throws an IOException.
            part.getParentFile().mkdirs();
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk send a PROGRESS update at once.
            long sentAt = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream. The try-with-resources closes both
                // streams before the rename below.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Checked once per 8 KiB buffer, so a cancel stops the copy within one read.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: chunks arriving at 0, 100, 260 and 400 ms send updates at 0 and 260
                    // only.
                    if (System.currentTimeMillis() - sentAt >= PROGRESS_INTERVAL) {
                        sentAt = System.currentTimeMillis();
                        sendProgress(intent, done, total);
                    }
                }
            }
            // Checked again here: a break out of the loop, or a cancel that arrived after the last
            // read, both end up in this branch.
            if (isCancelled(intent)) {
                part.delete();
                send("CANCELLED", intent, null);
            } else if (part.renameTo(new File(to))) {
                // A final update with all bytes counted, since the throttled loop may have skipped
                // the last chunks.
                sendProgress(intent, done, total);
                send("DOWNLOADED", intent, null);
            } else {
                part.delete();
                send("ERROR", intent, getString(R.string.download_failed, to));
            }
        } catch (IOException | RuntimeException e) {
            // Timeouts, bad URLs and stream errors all remove the part file. If a cancel was
            // recorded by then, the failure is reported as CANCELLED, and send drops the message.
            part.delete();
            send(isCancelled(intent) ? "CANCELLED" : "ERROR", intent, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns after a bad status or refused
                // type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        // Example: a request stamped 1000 is cancelled by a CANCEL stamped 1500 but not by one
        // stamped 900. A request without TIMESTAMP reads as 0, so any CANCEL for its URI covers
        // it.
        Long cancelledAt = cancels.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return cancelledAt != null && cancelledAt >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast("PROGRESS", request);
        // Both values are longs; TOTAL_BYTES is -1 when the length is unknown.
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** DOWNLOADED also carries AUTOPLAY and AUTOPLAY_INTENT; ERROR carries the message. */
    private void send(String name, Intent request, String error) {
        Intent intent = broadcast(name, request);
        if ("DOWNLOADED".equals(name)) {
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The pending intent is copied only when the request carried one.
            PendingIntent autoplay = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplay != null) {
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
            }
        } else if ("ERROR".equals(name)) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied from the request so receivers can tell which download the broadcast is about; an
        // extra the request lacks is carried as null.
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }
}

