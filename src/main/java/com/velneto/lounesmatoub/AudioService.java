/*
 * Plays a playlist's tracks one MediaPlayer at a time. onStartCommand maps play, pause, stop, next
 * and previous to play, which records the index, asks for audio focus and calls prepare; prepare
 * builds a fresh player and prepares it asynchronously, and onPrepared starts it if the state is
 * still Preparing. Completion advances the playlist, and errors retry through onFailure. State
 * changes only through setState, which mirrors the state into the playlist, broadcasts it and
 * refreshes the foreground notification. A static instance lets onPlaylistLoaded and
 * onPlaylistExpanded, posted to the main thread, reach the running service.
 */
package com.velneto.lounesmatoub;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with the platform's MediaPlayer, in the foreground while playing,
 * and tells the screen of every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Mirrored into playlist.playerState and broadcast by name in STATE_CHANGED.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.velneto.lounesmatoub.audio.action.";
    private static final String EXTRA = "com.velneto.lounesmatoub.extra.";
    private static final String BROADCAST = "com.velneto.lounesmatoub.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * With 2, a failing track gets three attempts in all: failures at retryCount 0 and 1 retry,
     * the one at 2 stops with ERROR.
     */
    static final int MAX_RETRIES = 2;

    /**
     * Runs retries and the playlist callbacks on the main thread, whatever thread posts them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy only if it is still this service, so the static
     * callbacks find the live one or nothing.
     */
    private static AudioService instance;

    /** Retries made for the current track; the screen resets it whenever it hands a playlist over. */
    public int retryCount;

    /**
     * One id per service, so each startForeground call replaces the same notification.
     */
    private final int notificationId = NotificationUtils.generateId();
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; every player call that needs a prepared
     * player (pause, start, seek, position, duration) checks it.
     */
    private boolean prepared;
    private State state = State.Stopped;
    /** The item loaded into the player (null when stopped); it stays put while the playlist moves. */
    private AudioItem currentItem;
    /**
     * Title shown in the notification while preparing, taken from the PLAY intent; cleared once
     * prepared or halted.
     */
    private String pendingTitle;
    /**
     * Last PLAYER_TYPE extra, kept when a command lacks one and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * Playlist id awaited from a load request; pendingIndex is the track to play when it arrives,
     * -1 meaning resolve it then.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    /**
     * Whether regaining audio focus should resume playback; armed by a transient focus loss.
     */
    private boolean autoResume;
    /**
     * Cached grant, so requestFocus asks the system only when focus is not already held.
     */
    private boolean hasFocus;
    /**
     * Built once on API 26 and up and reused, since abandonAudioFocusRequest needs the same
     * request object.
     */
    private AudioFocusRequest focusRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The player is released and focus given back before the static instance is cleared.
        abandonFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing; START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        switch (action) {
        case ACTION + "PLAY":
            onPlay(intent);
            break;
        case ACTION + "PAUSE":
            // An explicit pause cancels any resume armed by a focus loss.
            autoResume = false;
            pause();
            break;
        case ACTION + "STOP":
            stop();
            break;
        case ACTION + "NEXT":
            if (playlist != null) {
                // MANUAL marks a user skip; AUTOMATIC is passed only from onCompletion.
                play(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
            break;
        case ACTION + "PREVIOUS":
            if (playlist != null) {
                play(playlist.previous());
            }
            break;
        default:
            break;
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * Chooses between loading another playlist, resuming the paused track and starting a track.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            pendingTitle = title;
        }
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist: have the manager load it; onPlaylistLoaded then plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the request is dropped and the current playlist stays.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent clears the wait, so a later onPlaylistLoaded for this id
                    // is ignored.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // No playlist and no other id to load: nothing to play.
        if (playlist == null) {
            return;
        }
        index = resolve(index);
        // Resuming keeps the paused player's position; e.g. paused on track 3, PLAY with index 3
        // resumes, index 4 calls play(4) and starts over.
        if (state == State.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            play(index);
        }
    }

    /** index, or when it is -1 the playlist's current index, or else the first in play order. */
    private int resolve(int index) {
        if (index >= 0) {
            return index;
        }
        return playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : playlist.next(Playlist.AdvanceMode.MANUAL);
    }

    /** Loads the item at index into a new player; nothing happens for an invalid index. */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Compared before currentItem is replaced, so replaying the same track sends no
        // TRACK_CHANGED.
        boolean newTrack = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        if (newTrack) {
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        // Without focus the item still becomes current, but nothing is prepared and the state
        // stays as it was.
        if (requestFocus()) {
            send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            prepare();
        }
    }

    private void prepare() {
        // Each track and each retry get a fresh player; the old one is released first so only one
        // exists.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioAttributes(attributes);
        // A partial wake lock keeps the CPU running while playing with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before the data source is opened; a pause while preparing turns it to Paused, and
        // onPrepared then leaves the player idle.
        setState(State.Preparing);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(currentItem.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference after setDataSource, so the descriptor can
                // be closed here.
                fd.close();
            } else {
                // A file path, or the URL of a remote track or live stream
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure opening the source, e.g. a missing asset, takes the same retry path as a
            // player error.
            onFailure();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A success restores the full retry budget for the next failure.
        retryCount = 0;
        pendingTitle = null;
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        } else {
            // Any other state, e.g. Paused, only refreshes the notification, which outside Playing
            // and Preparing leaves the foreground.
            updateNotification();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        // A -1 from next ends playback through stop, which also clears the now-playing text.
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onFailure();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Retries the current track up to MAX_RETRIES times, then stops with an ERROR broadcast. */
    private void onFailure() {
        // Released first, so the posted retry's check for player == null holds.
        releasePlayer();
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            // Posted so the retry runs after the current callback returns; it is skipped if the
            // user paused or stopped, or another track's player exists meanwhile.
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (player == null && (state == State.Preparing || state == State.Playing)) {
                        prepare();
                    }
                }
            });
            return;
        }
        // halt keeps currentItem, unlike stop; a track with no title is reported by its URI.
        String name = currentItem.title != null ? currentItem.title : currentItem.uri;
        halt();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, name)));
    }

    private void pause() {
        // Pausing while preparing only changes state; the prepared player then waits in
        // onPrepared's else branch.
        if (state == State.Playing || state == State.Preparing) {
            if (prepared) {
                player.pause();
            }
            setState(State.Paused);
        }
    }

    private void resume() {
        if (!requestFocus()) {
            return;
        }
        // A prepared player starts; one still preparing goes back to Preparing so onPrepared
        // starts it; with no player, e.g. after a failure released it, a new one is prepared.
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else if (player != null) {
            setState(State.Preparing);
        } else {
            prepare();
        }
    }

    private void stop() {
        // Cleared before halt, so the text broadcast afterwards is "".
        currentItem = null;
        halt();
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void halt() {
        releasePlayer();
        autoResume = false;
        pendingTitle = null;
        abandonFocus();
        setState(State.Stopped);
        // stopSelf ends the started service; clients still bound keep it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so the getters never touch a released one.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so holders of the playlist see the player's state.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        updateNotification();
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void updateNotification() {
        if (state != State.Playing && state != State.Preparing) {
            // Paused keeps the notification (false); Stopped removes it (true).
            stopForeground(state == State.Stopped);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is created on first need.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // SINGLE_TOP reuses the screen when it is already on top; fromNotification is set for the
        // screen to read.
        Intent screen = new Intent(this, Audio468221.class).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // E.g. while preparing with pendingTitle "Song", the notification shows "Song" rather than
        // the item's text.
        String title = !prepared && pendingTitle != null ? pendingTitle : getNowPlayingText();
        // Called on each update; with the same id it replaces the shown notification.
        startForeground(notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    private boolean requestFocus() {
        if (!hasFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attributes).setOnAudioFocusChangeListener(this).build();
                }
                result = audioManager.requestAudioFocus(focusRequest);
            } else {
                result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Any result other than granted leaves hasFocus false, and the callers then play
            // nothing.
            hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return hasFocus;
    }

    private void abandonFocus() {
        if (hasFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(this);
            }
            hasFocus = false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        // A transient loss pauses and arms autoResume after pause, so the later GAIN resumes
        // playback.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (state == State.Playing || state == State.Preparing) {
                pause();
                autoResume = true;
            }
            break;
        // A permanent loss pauses without auto-resume and gives focus back, so the next play must
        // request it again.
        case AudioManager.AUDIOFOCUS_LOSS:
            autoResume = false;
            pause();
            abandonFocus();
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            // Only a pause caused by a transient loss resumes; a user pause has cleared
            // autoResume.
            if (autoResume && state == State.Paused) {
                autoResume = false;
                resume();
            }
            break;
        // Ducking losses land here and are ignored.
        default:
            break;
        }
    }

    /** Arms (true) or disarms (false) resuming when audio focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A new copy of the list gets the item the player holds as its current one. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (currentItem != null && !AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem)) {
                // Linear search by isSameTrack; the first match wins, and with no match the list
                // keeps its own index.
                for (int i = 0; i < playlist.size(); i++) {
                    if (AudioItem.isSameTrack(playlist.getItem(i), currentItem)) {
                        playlist.setCurrentIndex(i);
                        break;
                    }
                }
            }
        }
    }

    public int getCurrentPosition() {
        // -1 until prepared, e.g. while a stream is still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title with what it has of album and artist, e.g. "Title (Album, Artist)"; "" when none. */
    public String getNowPlayingText() {
        if (currentItem == null || currentItem.title == null) {
            return "";
        }
        StringBuilder extra = new StringBuilder();
        for (String part : new String[] {currentItem.album, currentItem.artist}) {
            if (part != null && part.length() > 0) {
                // The separator goes only between parts: album "A" with an empty artist gives
                // "Title (A)".
                extra.append(extra.length() > 0 ? ", " : "").append(part);
            }
        }
        return extra.length() > 0 ? currentItem.title + " (" + extra + ")" : currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The manager loaded pl (maybe on its worker thread): play the pending track if pl is the awaited playlist. */
    static void onPlaylistLoaded(final Playlist pl) {
        // Posted so the service's fields are touched only on the main thread, whichever thread
        // calls.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Ignored unless the service still waits for this id, so a stale load or a
                // cancelled wait does nothing.
                if (service != null && pl != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(pl.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(pl);
                    // A pendingIndex of -1 resolves to the list's current index or else its first
                    // track.
                    service.play(service.resolve(service.pendingIndex));
                }
            }
        });
    }

    /** The service takes the expanded copy of the list it plays, with that list's modes; setPlaylist keeps its item. */
    static void onPlaylistExpanded(final Playlist expanded) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only when isSameAs matches the service's list; the modes are copied over so
                // choices made on the old copy survive.
                if (service != null && expanded.isSameAs(service.playlist)) {
                    expanded.shuffleMode = service.playlist.shuffleMode;
                    expanded.repeatMode = service.playlist.repeatMode;
                    service.setPlaylist(expanded);
                }
            }
        });
    }
}
