/*
 * Runs playlist load, expand and save requests as a background IntentService, one queued intent at
 * a time on its worker thread, while a cancel intent is handled as soon as it is delivered. Each
 * request moves a status that is kept in memory and also written to shared preferences, so static
 * helpers can ask whether a load, expand or save is in progress without a service instance.
 * Results go out as local broadcasts. A loaded or expanded playlist becomes the static current
 * playlist, which SAVE writes out and EXPAND starts from.
 */
package com.velneto.lounesmatoub;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio468221_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors. It is set by a successful load or
     * expand and by setCurrentPlaylist, and it is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread. Error and not-loaded broadcasts report this value, so it must be set before
     * they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the persister of the latest load or save, so a cancel intent or onDestroy can mark it
     * CANCELLED while it runs.
     */
    private volatile Playlist.Persister loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio468221_PlaylistManager() {
        super("Audio468221_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file with a maximum age of 0, which loadPlaylist treats
     * as no age limit.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio468221_PlaylistManager.class);
        intent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME", path);
        intent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist read from the file, or null. A null result leaves a status explaining
     * why: NOT_FOUND, STALE or ERROR_LOADING, or the caller's LOADING if the persister was
     * cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist pl = null;

        this.loader = new Playlist.Persister();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent in load itself does not
                // count toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, path);
                if (!this.loader.isCancelled() && this.loader.state != Playlist.Persister.State.FAILED) {
                    long age = now - this.loader.savedAt;
                    // The age must lie between 0 and the limit inclusive. With a one-day limit of
                    // 86,400,000 ms, a file saved two hours ago has age 7,200,000 and is FRESH. A
                    // savedAt later than now gives a negative age and is STALE. A limit of 0 or
                    // less accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the loaded playlist here, before onHandleIntent
                        // makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the action prefix without its trailing dot, the same
        // name setStatus writes to. The stored string must be a PlaylistStatus name, which
        // setStatus ensures by writing name().
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    public static String getActionPrefix() {
        // Ends with a dot so action and broadcast names can be appended directly. The preferences
        // name strips that last character.
        return "com.velneto.lounesmatoub.Audio468221.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist pl) {
        Audio468221_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * Writes the playlist to an app-private file, replacing any existing one, and reports SAVED
     * with a PLAYLIST_SAVED broadcast. A null playlist, a null or empty path, or an I/O error ends
     * in ERROR_SAVING and an error broadcast carrying the path.
     */
    private void savePlaylist(Playlist pl, String path) {
        if (pl != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Persister(pl);
            if (this.loader == null)
                return;

            try {
                DataOutputStream out = null;
                // The persister's state tracks the write, so onDestroy and a cancel intent can see
                // that a save is in progress.
                this.loader.state = Playlist.Persister.State.RUNNING;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(path, MODE_PRIVATE)));
                    this.loader.write(out);
                    this.loader.state = Playlist.Persister.State.DONE;
                } catch (IOException e) {
                    this.loader.state = Playlist.Persister.State.FAILED;
                    // Rethrown after marking FAILED so the outer catch skips the success
                    // broadcast.
                    throw e;
                } finally {
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            // Close runs even if flush throws, so the stream is closed either way.
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);

                Intent msg = new Intent();
                msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME", path);
                this.broadcastManager.sendBroadcast(msg);
                // Returns here so the error path below runs only on bad arguments or a caught
                // exception.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call from another component right
                // afterwards sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status, so callers set the failure status first. The path and playlist
     * id extras are added only when non-null.
     */
    private void broadcastError(String path, String pid) {
        Intent msg = new Intent();
        msg.setAction(getActionPrefix() + "broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.STATUS", status.name());

        if (path != null)
            msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME", path);

        if (pid != null)
            msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.PLAYLIST_ID", pid);

        this.broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it answers without a running
     * service but reflects only the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus aStatus = readStatus(context);
        return (aStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus aStatus = readStatus(context);
        return (aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus aStatus = readStatus(context);
        return (aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because IntentService calls onCreate before handing any intent to
        // onHandleIntent, and every broadcast uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so its file write is not marked cancelled. A pending or
        // running load or expansion is cancelled when the service stops.
        if (this.status != PlaylistStatus.SAVING)
            if (this.loader != null && (this.loader.state == Playlist.Persister.State.PENDING || this.loader.state == Playlist.Persister.State.RUNNING))
                this.loader.state = Playlist.Persister.State.CANCELLED;
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action
     * string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME");
                // A missing extra means one day. A value of 0 or less, as createLoadIntent sends,
                // skips the age check.
                long maxAgeMillis = intent.getLongExtra("com.velneto.lounesmatoub.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (path != null && !"".equals(path)) {
                    Playlist pl = loadPlaylist(path, maxAgeMillis);

                    // Cancellation is checked after loading so that a cancel arriving mid-load
                    // wins over the result. A loaded playlist is then not made current or
                    // broadcast.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                        return;
                    }

                    if (pl != null) {
                        Intent msg = new Intent();
                        msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before listeners hear of it, so a receiver
                        // that calls getCurrentPlaylist gets this one.
                        currentPlaylist = pl;
                        msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME", path);
                        msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        this.broadcastManager.sendBroadcast(msg);
                    } else {
                        Intent msg = new Intent();
                        msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.STATUS", status.name());
                        msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME", path);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    // A null or empty file name fails at once without creating a persister.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPl = currentPlaylist;
                if (originalPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String pId = originalPl.id;
                Playlist newPl = null;

                // Each id must name a string array resource; an absent extra gives 0.
                int filesResId = intent.getIntExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.velneto.lounesmatoub.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.velneto.lounesmatoub.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.velneto.lounesmatoub.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String path = intent.getStringExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME");
                // An empty path turns saving off. A null path with the flag set still reaches
                // savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(path) && intent.getBooleanExtra("com.velneto.lounesmatoub.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPl.id);
                } else if (originalPl != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title and takes
                        // over its details, settings, metadata and extras. It then builds the new
                        // track list from the four arrays.
                        this.expander = new Playlist.Expander(originalPl.id, originalPl.title);
                        if (this.expander != null) {
                            this.expander.details = originalPl.details;
                            this.expander.settings = originalPl.settings;
                            this.expander.metadata = originalPl.metadata;
                            this.expander.extras = originalPl.extras;
                            newPl = this.expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId))
                                    .toPlaylist();
                        }
                    }
                }
                // Checked after expanding so that a cancel during expansion discards the result
                // and leaves the current playlist unchanged.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pId);
                    return;
                }
                if (newPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist before currentPlaylist
                    // switches to it.
                    AudioService.onPlaylistExpanded(newPl);

                    Intent msg = new Intent();
                    msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPl;
                    msg.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.PLAYLIST_ID", newPl.id);
                    this.broadcastManager.sendBroadcast(msg);

                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVED or ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(newPl, path);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Recorded here as well because savePlaylist sets SAVING only when its arguments
                // are valid. With no current playlist, the status goes from here straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.Persister.State.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // stopSelf stops the service, which leads to onDestroy. The CANCEL intent is still
            // passed to the superclass below, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
