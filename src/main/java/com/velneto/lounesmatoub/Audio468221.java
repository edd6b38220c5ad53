/*
 * Hosts an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it intents, while a second binding to
 * AudioCacheService tracks downloaded files. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so the service fields are only
 * live between those calls. Playlist loading and expansion run in Audio468221_PlaylistManager,
 * which reports back through PlaylistManagerReceiver, and playback changes come back through
 * AudioServiceReceiver to update the seek bar, buttons and title. Shuffle and repeat modes persist
 * in shared preferences, and a track info dialog fetches metadata in background tasks.
 */
package com.velneto.lounesmatoub;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with playlist indexes rather than views.
 */
public class Audio468221 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Ids for the managed dialog path of showDialog, onCreateDialog and onPrepareDialog:
	 * D_GETTING_TRACK_INFO shows a progress dialog whose prepare step starts the metadata lookup,
	 * and the lookup's result replaces it with D_TRACK_INFO.
	 */
	private static final int D_TRACK_INFO = 2;
	private static final int D_GETTING_TRACK_INFO = 3;

	/**
	 * Request code given to startActivityForResult for the system write-settings screen;
	 * onActivityResult matches on it to continue the parked ringtone, notification or alarm
	 * action.
	 */
	private static final int WRITE_SETTINGS_CALLBACK_CODE = 50;

	/**
	 * Each value serves both as the permission request code and as the pending action type, so
	 * requestSavePermission and onRequestPermissionsResult can map it back to the matching
	 * RingtoneManager type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Context menu group ids; onContextItemSelected dispatches on the group, while the item id
	 * carries the playlist index of the long-pressed row.
	 */
	private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
	private static final int ALARM_CONTEXT_MENU_GROUP = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected, while onCreateItemContextMenu here
	 * adds only the track info, ringtone, notification, alarm and share groups.
	 */
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP = 11;
	private static final int DOWNLOAD_CONTEXT_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
	private static final int PLAY_CONTEXT_MENU_GROUP = 14;
	private static final int RESUME_CONTEXT_MENU_GROUP = 15;
	private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
	private static final int STOP_CONTEXT_MENU_GROUP = 17;
	private static final int RESET_CONTEXT_MENU_GROUP = 18;
	private static final int DELETE_DOWNLOADED_CONTEXT_MENU_GROUP = 19;

	private static boolean enabled = true;
	/** Helper object to interact with activity state */
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

	/** Toolbar color of entire activity */
	private int toolbarColor;

	/** Text currently shown as track title */
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and set to null in onDestroy; methods check it
	 * for null because it is absent until the first connection completes.
	 */
	private AudioService audioService;
	/** Activity's broadcast receiver for receiving broadcast from {@link AudioService} */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from cacheConnection's onServiceConnected until onStop unbinds; onStop relies on it to
	 * call unbindService only once per binding.
	 */
	private boolean cacheBound;
	/**
	 * Taken from the cache binder; the download, delete and cancel menu actions fall back to
	 * starting AudioCacheService with an intent whenever this is null.
	 */
	private AudioCacheService audioCacheService;
	/** Activity's broadcast receiver for receiving broadcast from {@link SetRingtoneService} */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Activity's broadcast receiver for receiving broadcast from {@link Audio468221_PlaylistManager} */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate; onStart registers and onStop unregisters every receiver through it, so
	 * it has to exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	/** Task synchronizing cache states of playlist items */
	private CacheStatusTask cacheTask;
	/** View of the track info dialog */
	private View trackInfoView;

	/**
	 * Content of the track info dialog: filled by setTrackInfo or the metadata callback, read by
	 * onPrepareDialog, and written to and read from the saved state so the dialog can be rebuilt
	 * after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** Holds track info to be seen in track info dialog on screen orientation change */
	AudioItem pendingTrack;
	/** A reference to active {@link TrackInfoTask} to be shown in progress dialog */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose lookup produced ShoutcastInfo.empty(); isNewHtml compares
	 * against it so that stream is not queried again, and onSaveInstanceState carries it across
	 * recreation.
	 */
	volatile String lastHtml;

	/** Whether or not the playlist can be expanded */
	private boolean playlistExpandable;
	/** Whether or not a track should be played as soon as the service is bound */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingConfig;

	/** A recyclerview instance */
	protected RecyclerView recyclerView;

	/** This is the actual recyclerview linear layout render manager */
	protected LinearLayoutManager layoutManager;

	/** A reference to the refresh action available in tool bar */
	private MenuItem refreshItem;

	/** Whether or not to start progress when refresh action is available */
	private boolean refreshPending;

	/** If refresh action will be displayed on toolbar */
	private boolean refreshAvailable;

	/**
	 * True while the track info dialog should be on screen; cleared by the dialog's OK and cancel
	 * handlers, saved across recreation, and required by onPrepareDialog before it fills the view.
	 */
	boolean showingTrackInfo;

	/** A representation of playlist of this activity */
	private Playlist playlist;

	/** A reference to an active {@link AudioCacheApi} object */
	private AudioCacheApi cacheRequest;

	/**
	 * View references are looked up lazily with findViewById by their setters; onStop clears
	 * seekBar and trackTitleView so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Index of this activity in activity_000_classes */
	int activityIndex = -1;

	/**
	 * -1 means no request is pending. pendingPermissionIndex holds the playlist index of the item.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index parked while a permission request or the write-settings screen is
	 * outstanding, because the answer arrives in a later callback; reset to -1 once the request
	 * completes or is refused.
	 */
	private int pendingPermissionIndex = -1;

	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown toast instead
	 * of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Active and inactive control tints; applyColorTheme replaces both, first at the end of
	 * onCreate and again when onToolbarSwatchReady delivers a swatch text color.
	 */
	private int tintColor = -536870913;
	private int inactiveTintColor = -536870913;
	/** Returns true if the activity is bound to {@link AudioService} */
	private boolean serviceBound = false;
	/** Returns true if the activity is binding to {@link AudioService} */
	private boolean serviceBinding = false;

	/**
	 * Gates for the context menu entries and the share toolbar action; the context menu flags are
	 * checked both when the menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/** A reference to what time displays currently (on or off) */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity; showTrackInfo and the asset failure path
	 * post to it so dialog changes run after the current callback returns.
	 */
	private final Handler handler = new Handler();

	/** The initial orientation of the Activity display */
	private int displayRotation = -1;

	/** Index of the {@link Playlist} item to start playing when the activity binds to {@link AudioService} */
	private int autoPlayTrack = -1;

	/**
	 * Listener for connecting and disconnecting from the {@link AudioService}
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceReference, and the result may come out
			// null, which the checks further down allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateUi();
			// A reconnecting screen shows a paused session of this same playlist by blinking the
			// time display.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				startBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds a playlist that isSameAs this one, the
					// activity adopts the service's instance so both sides share one object with
					// its current index and state; a different non-empty service playlist is left
					// untouched.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// An empty or absent service playlist is replaced by this activity's playlist,
					// with the retry count reset and auto-resume off.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// A track index from the launch intent wins over autoPlayPending, and either one
				// is consumed here so later reconnections do not start playback again. Example:
				// AutoPlayTrack 3 plays item 3 and resets autoPlayTrack to -1.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its old reference until onDestroy
			// or the next connection.
			serviceBound = false;
		}
	};

	/** 
	 * Listener for connecting and disconnecting from the {@link AudioCacheService}
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Runs on every bind from onStart, so the cache selection and sync task below repeat
			// each time the screen is started.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Makes audio_cache.dat the cache selected in the service: if a different named file
			// is current, its cache is registered and saved before switching. The second argument
			// to selectCache is true only when a cache object exists but no file name is recorded
			// for it.
			if ("audio_cache.dat".length() > 0)
			{
				if (audioCacheService.currentCache != null)
				{
					if (!"audio_cache.dat".equals(audioCacheService.currentFile))
					{
						final boolean newFile = audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0;
						if (newFile)
						{
							// There isn't any cache loaded, select the requested one
							audioCacheService.selectCache("audio_cache.dat", true);
						}
						else
						{
							// Add current cache to list of caches and select another one
							AudioCacheService.registerCache(audioCacheService.currentFile, audioCacheService.currentCache);
							audioCacheService.saveCache(audioCacheService.currentFile);
							audioCacheService.selectCache("audio_cache.dat", false);
						}
					}
				}
				else
				{
					// There isn't any cache loaded, select the requested one
					audioCacheService.selectCache("audio_cache.dat", false);
				}
			}
			// The per-activity cache file is merged into the selected cache by AudioCacheLoader,
			// with MERGE_AND_DELETE set, unless the service recorded it as not found or it is
			// already the current file.
			String activityCacheFile = "Audio468221_cache.dat";
			if (activityCacheFile.length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, activityCacheFile)
					&& !activityCacheFile.equals(audioCacheService.currentFile))
			{
				Intent loadCacheIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				loadCacheIntent.putExtra("com.velneto.lounesmatoub.extra.FILENAME", activityCacheFile);
				loadCacheIntent.putExtra("com.velneto.lounesmatoub.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(loadCacheIntent);
			}
			// A new CacheStatusTask reconciles playlist items with the cache on each connection;
			// onStop cancels it if it is still running.
			cacheTask = new CacheStatusTask();
			cacheTask.activity = Audio468221.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{	
			// cacheRequest is dropped with the flag, while audioCacheService keeps its reference.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/** A handler runnable for blinking the current time view while paused */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggle visibility
			if (currentTimeView != null)
			{
				// Each run flips currentTimeView between visible and invisible; blinkVisible holds
				// the visibility to apply on the next run, so two runs make one full blink.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** A progress update runnable */
	private Runnable progressRunnable = new Runnable()
	{

		// Refreshes the seek bar and time label from the service and reschedules itself one second
		// later only while the service reports playing, so it stops on its own after a pause or
		// stop. updateUi starts it again.
		@Override
		public final void run()
		{
			// Stop if the service is no longer there
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 is still written to the seek bar, but the label shows 0:00
					// instead of a formatted negative time.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeUtils.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					// Use progress update recursively
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/** Builds the text shared for the given track */
	private String buildNowPlayingText(AudioItem currentTrack) {
		String nowPlaying = "";
		if (currentTrack != null)
		{
			String trackTitle = currentTrack.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String album = currentTrack.album;
				String artist = currentTrack.artist;
				String genre = currentTrack.genre;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showGenre = genre != null && genre.length() > 0;

				// Present parts are joined with a comma and space inside one pair of parentheses.
				// Example: title Song, no album, artist Ann, genre Pop gives 'Song (Ann, Pop)';
				// with all three empty the title stands alone.
				if (showAlbum || showArtist || showGenre)
				{
					trackTitle += " (";
					if (showAlbum)
					{
						trackTitle += album;
						if (showArtist)
						{
							trackTitle += ", " + artist;
						}
						if (showGenre)
						{
							trackTitle += ", " + genre;
						}
					}
					else if (showArtist)
					{
						trackTitle += artist;
						if (showGenre)
						{
							trackTitle += ", " + genre;
						}
					}
					else if (showGenre)
					{
						trackTitle += genre;
					}
					trackTitle += ")";
				}
				// Remote tracks also carry their uri after a space, so the shared text includes
				// the address of the stream or file.
				if (currentTrack.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += currentTrack.uri;
				}
				nowPlaying = trackTitle;
			}
			else
			{
				// Without a title the uri stands alone; if that is empty too, nowPlaying stays
				// empty and listening_to is formatted with an empty string.
				String uri = currentTrack.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = currentTrack.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Runs a ringtone, notification or alarm action once storage write permission is held. The
	 * type (1 to 3) doubles as the permission request code, and onRequestPermissionsResult
	 * switches on it. The item index is parked in pendingPermissionIndex because the grant arrives
	 * asynchronously.
	 */
	private void requestSavePermission(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingPermissionIndex = itemIndex;
		// Without storage permission the action is deferred: the result arrives in
		// onRequestPermissionsResult, which reads the index parked above.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, an explanation dialog comes first; only its OK
			// button issues the request, while the negative button and cancel clear the pending
			// fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio468221.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
									return;
								default:
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// Permission already held: the action runs now, and the pending fields are cleared because
		// no callback will follow.
		switch (type) {
		case RINGTONE_PERMISSION_REQUEST:
			setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_PERMISSION_REQUEST:
			setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_PERMISSION_REQUEST:
			setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Asks Audio468221_PlaylistManager to load the saved playlist JSON, passing maxFileAge as the
	 * maximum age in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * in PlaylistManagerReceiver, and the not-loaded case rebuilds the list through
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxFileAge) {
		Intent loadIntent = new Intent("com.velneto.lounesmatoub.Audio468221.PlaylistManager.action.LOAD", null, this,
				Audio468221_PlaylistManager.class);
		loadIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME", "Audio468221_playlist.json");
		loadIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(loadIntent);
	}

	/** Fills the track info fields from the given item and its stream information */
	private void setTrackInfo(AudioItem item, ShoutcastInfo results) {
		String shoutcast;
		// Identity comparison with ShoutcastInfo.empty() treats that shared instance as no stream
		// info. Otherwise the stream's song title goes below the item title after a blank line,
		// and the status, listener counts, peak, maximum and bitrate are joined one per line.
		if (results != null && results != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = results.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + results.getSongTitle() : item.title;
			shoutcast = getString(results.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, results.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, results.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, results.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared because this path has no tag metadata;
		// onPrepareDialog hides every section whose text is empty.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The pending fields are cleared at once, while the dialog swap waits for the handler. An
	 * empty lookup result stores the uri in lastHtml, so isNewHtml skips a repeat query for that
	 * stream and the next request shows the info straight away.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo results) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(D_GETTING_TRACK_INFO);
					setTrackInfo(track, results);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(D_TRACK_INFO);
					if (results == ShoutcastInfo.empty() && isNewHtml(track.uri)) {
						lastHtml = track.uri;
					}
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon with
	 * the active tint; any other value resets the icon to the inactive tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveTintColor;
				break;
			case SHUFFLE:
				color = tintColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and separately to the service's playlist, which
	 * can be a different object, then updates the button, stores the mode name under PLAYLIST_MODE
	 * and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// For SHUFFLE the service copies the activity's freshly shuffled order when the sizes
		// match or the service has no items, so both lists play in one order. Example: two 10-item
		// lists share the copy; 10 versus 12 items makes the service shuffle on its own.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				if (playlist != null && playlist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// Keep the same shuffle order in the service
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getShuffleMode reads this name back through valueOf, so it must stay a
				// ShuffleMode constant name.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon with the inactive tint; ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both with the active tint. The colorPrimary filter set for
	 * ALL_TRACKS is replaced by the final setColorFilter call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveTintColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = tintColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = tintColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its own setRepeatMode, while the activity's playlist field
	 * is set directly; the mode is also stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both OK and Cancel; callers tell them apart by the which argument,
	 * checking for BUTTON_POSITIVE.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while the service plays this screen's
	 * playlist, play in every other case, including playback of another playlist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean mainAppPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (mainAppPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (mainAppPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the cached file for the given path exists */
	private boolean isCachedFileAvailable(String path) {
		// Maps the cache entry path through the service's getCacheFilePath and checks the file on
		// disk; a null service, null path or empty path gives false without touching the file
		// system.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * True only for a non-null uri that differs from the last stream whose lookup gave nothing. A
	 * null uri never counts as new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Used when Settings.System.canWrite is false: after the explanation, OK opens the system
	 * write-settings screen for this package, and onActivityResult continues the parked action if
	 * access was granted; the negative button and cancel drop it.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingPermissionIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							settingsIntent.setData(Uri.parse("package:com.velneto.lounesmatoub"));
							startActivityForResult(settingsIntent, WRITE_SETTINGS_CALLBACK_CODE);
							return;
						}
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	/** Hands the new playlist to the audio service, keeping the current track */
	private void migratePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				boolean samePlaylist = true;
				// samePlaylist holds when the activity's playlist is the service's own object or
				// matches it field by field through ObjectUtils.equal; only when they differ is
				// the playing track carried over to newPlaylist.
				if (playlist != currentPlaylist) {
					// The instanceof test is false only for a null playlist, which counts as
					// different.
					if (playlist instanceof Playlist) {
						final Playlist that = playlist;
						samePlaylist = ObjectUtils.equal(currentPlaylist.name, that.name) &&
								ObjectUtils.equal(currentPlaylist.id, that.id) &&
								ObjectUtils.equal(currentPlaylist.ownerClassName, that.ownerClassName) &&
								ObjectUtils.equal(currentPlaylist.folder, that.folder) &&
								ObjectUtils.equal(currentPlaylist.shuffleMode, that.shuffleMode) &&
								ObjectUtils.equal(currentPlaylist.loadMode, that.loadMode) &&
								ObjectUtils.equal(currentPlaylist.repeatMode, that.repeatMode) &&
								ObjectUtils.equal(currentPlaylist.source, that.source) &&
								ObjectUtils.equal(currentPlaylist.items, that.items) &&
								ObjectUtils.equal(currentPlaylist.shuffleOrder, that.shuffleOrder);
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					// Migrate current track state to the new playlist
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						// A service playlist that is not isSameAs the new one ends the method
						// here, so the service keeps its own playlist and setPlaylist is skipped.
						return;
					}
					// The service's current index is trusted only if its item is the track
					// actually playing; otherwise the track is searched for in the new list, first
					// by equals and then by uri ignoring case. Example: a playing 'A.mp3' found at
					// position 4 by uri makes 4 the new current index.
					int newIndex = currentPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem media = audioService.getCurrentItem();
						newIndex = -1;
						if (media != null) {
							// Try to find the index of current track using ID
							if (newPlaylist.items != null) {
								for (int f = 0, count = newPlaylist.items.size(); f < count; f++) {
									if (media.equals(newPlaylist.items.get(f))) {
										newIndex = f;
										break;
									}
								}
							}
							if (newIndex == -1) {
								// Try to find the index of the current track using file name
								String mediaFile = media.uri;
								if (newPlaylist.items != null && mediaFile != null) {
									for (int f = 0, count = newPlaylist.items.size(); f < count; f++) {
										if (mediaFile.equalsIgnoreCase(newPlaylist.items.get(f).uri)) {
											newIndex = f;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 fails isValidIndex, so the new playlist keeps whatever
					// current index it was built with.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied even when the playlists match, so the new list
				// reflects what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no explicit color: the tint is taken from the toolbar theme's control
	 * color, and if that theme attribute resolves to 0 the previous tintColor is kept. The
	 * inactive tint is derived from the same theme and the tint; transport controls and time texts
	 * get the active tint, shuffle and repeat the inactive one.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		inactiveTintColor = tintColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), tintColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(tintColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(tintColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and for a ringtone a phone radio; each failure shows a long toast and returns. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and
	 * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.velneto.lounesmatoub.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.velneto.lounesmatoub.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.velneto.lounesmatoub.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Sets the index on the activity's playlist but reads the item through the adapter's playlist;
	 * nothing is sent unless that item exists and audioService is set. trackTitleView is cleared
	 * so the title view is looked up again; if the connection is not yet marked bound it binds,
	 * and onServiceConnected then refreshes the UI, otherwise updateUi runs at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem mediaItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
		if (mediaItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.velneto.lounesmatoub.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updateUi();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Any value other than the three RingtoneManager types throws IllegalArgumentException;
	 * setRingtone passes only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}

	/**
	 * statusText keeps the title even when the view is missing; it is saved in onSaveInstanceState
	 * and compared with no_track by updateUi and AudioServiceReceiver.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Publishes a skeleton playlist to the manager through its static slot, then asks it to build
	 * the items from the four track resource arrays and save the result as JSON. The refresh
	 * action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.velneto.lounesmatoub.Audio468221.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio468221_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = "Audio468221/playlist_896388_437239_468221";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio468221_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468221_track_files);
		expandIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468221_track_titles);
		expandIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio468221_track_descriptions);
		expandIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio468221_track_types);
		expandIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME", "Audio468221_playlist.json");
		expandIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or hands it the current playlist, then scrolls to the row
	 * saved by savePlaybackState. With the service connected, a pending auto-play starts only if
	 * the service is stopped or paused on another playlist, and the request is consumed either
	 * way. Example: service paused on this playlist with autoPlayTrack 2: nothing plays and
	 * autoPlayTrack becomes -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int audioIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(audioIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// No track index and no pending auto-play: the method ends without clearing
				// anything.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name, separate from the activity's
	 * own getPreferences file that savePlaybackState and refreshList use.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.velneto.lounesmatoub.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, defaulting to OFF when absent; the playlist and service
	 * fallbacks apply only if getPrefs returned null. valueOf throws IllegalArgumentException if a
	 * stored name matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, plus the player
	 * state name and current index when a playlist exists. Nothing is written without a layout
	 * manager.
	 */
	private void savePlaybackState() {
		// Save last item that is playing and list scroll index to preference
		if (layoutManager != null)
		{
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == -1) {
				scrollIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist matching this one by isSameAs, whatever the play
	 * state; callers pair it with isPlaying or a State check when playback matters.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so earlier versions report the access as
	 * held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE hides the ringtone
	 * menu entry and blocks setting a ringtone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Until the menu item exists, refreshPending remembers the request and onCreateOptionsMenu
	 * replays it.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshPending = pending;
	}

	/**
	 * Used on a Stopped broadcast to put the bar and the label back to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Clears refreshPending even without a menu item, so a stored request is not replayed later.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * When the service holds this playlist, the seek bar is enabled and, once the player is
	 * prepared, filled from duration and position, with the one-second poll started while playing.
	 * Otherwise the bar is disabled and times, title, buttons and blink reset to the no-track
	 * state. A new seek listener is attached on each call.
	 */
	private void updateUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is known yet,
					// no title is set or it still reads no_track, so a newer broadcast text is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTimeText;

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeUtils.formatTime(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					setCurrentTime(currentTimeText);

					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeUtils.formatTime(totalTime) : "0:00");

					// Use progress update recursively
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Hook up seekBar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by the poll and by
						// broadcasts; the seek reaches the service only while it holds this
						// playlist, but the label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeUtils.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			// Force UI refresh
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot rather than the
	 * intent, so setCurrentPlaylist has to run before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.velneto.lounesmatoub.Audio468221.PlaylistManager.action.SAVE", null, this,
				Audio468221_PlaylistManager.class);
		saveIntent.putExtra("com.velneto.lounesmatoub.PlaylistManager.extra.FILENAME", "Audio468221_playlist.json");
		Audio468221_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The running flag stops a second call from queuing another blink while one is active.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Skipped entirely while currentTimeView has not been looked up, leaving the running flag as
	 * it was; otherwise pending blinks are removed and the time is made visible again.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			// Reset visibility
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative tags are rejected; any other tag is taken as the playlist index to play.
	 */
	@Override
	public final void onItemClick(int mediaTag) {
		if (mediaTag < 0) {
			// Invalid tag
			return;
		}
		playTrack(mediaTag);
	}

	/**
	 * Every entry uses the row's playlist index as its item id so onContextItemSelected can find
	 * the item again; track info is added only when the item exists, and the ringtone entry also
	 * needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int mediaIndex) {
		if (playlist != null && playlist.isValidIndex(mediaIndex)) {
			final AudioItem mediaItem = playlist.getItem(mediaIndex);
			if (mediaItem != null) {
				menu.setHeaderTitle(mediaItem.title);
				menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, mediaIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhone()) {
				menu.add(RINGTONE_CONTEXT_MENU_GROUP, mediaIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, mediaIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_CONTEXT_MENU_GROUP, mediaIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_CONTEXT_MENU_GROUP, mediaIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio468221_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * onCreate searches the same array to work out activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: with access now granted, the parked action moves
	 * on to the storage permission step; without it, the pending fields are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_CALLBACK_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestSavePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		// Handle player buttons
		if (view != null) {
			final int viewId = view.getId();

			switch (viewId) {
			// Play hands the service this playlist and its current index, or 0 with no playlist,
			// so pressing play switches the service over to this list.
			case R.id.play:
			{
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.velneto.lounesmatoub.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.velneto.lounesmatoub.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
				break;
			}

			case R.id.pause:
			{
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// Prev and next go through the service only when it holds this playlist; otherwise
			// they only move the local current index and redraw the list, without starting
			// playback.
			case R.id.prev:
			{
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next:
			{
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			// Shuffle flips between the two modes, reading the current one from the stored
			// preference.
			case R.id.indicator_shuffle:
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step
			// with a toast.
			case R.id.indicator_repeat:
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * The item id is the playlist index set in onCreateItemContextMenu; an id of -1 and unknown
	 * groups fall through to the superclass, while handled groups return true even when nothing
	 * could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Re-route context item selections
		int mediaIndex = menuItem.getItemId();
		if (mediaIndex != -1) {
			switch (menuItem.getGroupId()) {

			// Only parks the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the actual lookup.
			case TRACK_INFO_CONTEXT_MENU_GROUP: {
				if (playlist != null) {
					final AudioItem mediaItem = playlist.getItem(mediaIndex);
					if (mediaItem != null) {
						pendingTrack = mediaItem;
						showDialog(D_GETTING_TRACK_INFO);
					}
				}
				return true;
			}

			// Ringtone, notification and alarm first need write-settings access, then storage
			// permission; each step parks the type and index in the pending fields.
			case RINGTONE_CONTEXT_MENU_GROUP: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSavePermission(RINGTONE_PERMISSION_REQUEST, mediaIndex);
					} else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, mediaIndex);
					}
				}
				return true;
			}

			case NOTIFICATION_CONTEXT_MENU_GROUP: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSavePermission(NOTIFICATION_PERMISSION_REQUEST, mediaIndex);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, mediaIndex);
					}
				}
				return true;
			}

			case ALARM_CONTEXT_MENU_GROUP: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSavePermission(ALARM_PERMISSION_REQUEST, mediaIndex);
					} else {
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, mediaIndex);
					}
				}
				return true;
			}

			// The share text comes from the chosen row through buildNowPlayingText, falling back
			// to the activity title if it is empty.
			case SHARE_CONTEXT_MENU_GROUP: {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(mediaIndex);
						if (mediaItem != null) {
							String nowPlayingTitle = buildNowPlayingText(mediaItem);
							if (nowPlayingTitle.length() == 0) {
								nowPlayingTitle = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}

			// A play intent carrying the index, playlist id, manager prefix, title and a pending
			// load intent for the saved playlist is wrapped in a PendingIntent and handed to the
			// cache service as the autoplay target of the download. Request codes come from
			// NotificationUtils.generateId.
			case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP: {
				if (playlist != null) {
					final AudioItem mediaItem = playlist.getItem(mediaIndex);
					if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
						int playRequestCode = NotificationUtils.generateId();
						String title = mediaItem.title;
						Intent playIntent = new Intent("com.velneto.lounesmatoub.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.velneto.lounesmatoub.extra.TRACK_INDEX", mediaIndex);
						playIntent.putExtra("com.velneto.lounesmatoub.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.velneto.lounesmatoub.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.velneto.lounesmatoub.extra.PLAYLIST_MANAGER_PREFIX",
								Audio468221_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.velneto.lounesmatoub.extra.TITLE", title);
						}
						Intent loadIntent = Audio468221_PlaylistManager.createLoadIntent(this, "Audio468221_playlist.json");
						playIntent.putExtra("com.velneto.lounesmatoub.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationUtils.generateId(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(mediaItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.velneto.lounesmatoub.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", mediaItem.uri);
								downloadIntent.putExtra("com.velneto.lounesmatoub.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.velneto.lounesmatoub.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}

			// Plain download: the bound service queues it directly, otherwise a DOWNLOAD intent
			// with AUTOPLAY false goes to AudioCacheService.
			case DOWNLOAD_CONTEXT_MENU_GROUP: {
				if (playlist != null) {
					final AudioItem mediaItem = playlist.getItem(mediaIndex);
					if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadDefault(mediaItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.velneto.lounesmatoub.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", mediaItem.uri);
						downloadIntent.putExtra("com.velneto.lounesmatoub.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			}

			// Cancelling applies only while the current cache reports the uri QUEUED or
			// DOWNLOADING; the FileDownloader cancel intent names the uri, a timestamp and the
			// current cache file.
			case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem mediaItem = playlist.getItem(mediaIndex);
					if (mediaItem != null) {
						String uri = mediaItem.uri;
						if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = audioCacheService.currentCache.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.velneto.lounesmatoub.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.velneto.lounesmatoub.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.velneto.lounesmatoub.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
								audioCacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				return true;
			}

			// Play and resume share one path through playTrack.
			case PLAY_CONTEXT_MENU_GROUP:
			case RESUME_CONTEXT_MENU_GROUP: {
				playTrack(mediaIndex);
				return true;
			}

			// Pause and stop act only when the chosen row is the current item of the playlist the
			// service holds.
			case PAUSE_CONTEXT_MENU_GROUP: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrent(mediaIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				return true;
			}

			case STOP_CONTEXT_MENU_GROUP: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrent(mediaIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				return true;
			}

			// Rewinds the service to 0 when the row is the one playing, and stores progress 0 for
			// the row's uri whenever the cache service is bound; the list redraws only if either
			// happened.
			case RESET_CONTEXT_MENU_GROUP:
			{
				// If contextual item is playing, also change progress for audio service
				boolean updateUi = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(mediaIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getItemUri(mediaIndex), 0);
						}
						updateUi = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getItemUri(mediaIndex), 0);
						updateUi = true;
					}
					if (updateUi)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}

			// The bound cache service deletes the file directly; otherwise a DELETE intent with
			// the uri goes to AudioCacheService.
			case DELETE_DOWNLOADED_CONTEXT_MENU_GROUP: {
				if (playlist != null)
				{
					final AudioItem mediaItem = playlist.getItem(mediaIndex);
					if (mediaItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(mediaItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.velneto.lounesmatoub.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.velneto.lounesmatoub.extra.FROM_URI", mediaItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			}

			default:
				break;
			}
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Setup ActionBar
		setToolbarTitle(R.string.Audio468221_activity_title);

		ViewStub musicControlsView = findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			// An inflated id of View.NO_ID lets the inflated layout keep its own id.
			musicControlsView.setLayoutResource(R.layout.music_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View inflated = musicControlsView.inflate();
			if (inflated == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields for updatePlayButtons; prev, next, shuffle and repeat
		// are looked up only here to make this activity their click listener.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		// Setup button click listener
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		// Setup button click listener
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);

		// Setup button click listener
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);

		// Setup button click listener
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		// Setup button click listener
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		// Setup button click listener
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// Find a reference to the recycler view and setup recyclerview layout manager to maintain its list size
		recyclerView = findViewById(R.id.recycler);
		// recyclerView is used without a null check here and by many methods, so the layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		// Next, we define a layout manager controlling its list style
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// activityIndex is the position of the entry in activity_000_classes that, prefixed with
		// the package and a dot, equals this class name, or -1 if none matches. Example: entry 2
		// matching gives activityIndex 2.
		if (activityIndex == -1)
		{
			final Resources res = getResources();
			final String[] activities = res.getStringArray(R.array.activity_000_classes);
			final String packageName = getPackageName();
			final String myClassName = getClass().getName();
			int index = -1;
			String activityName;
			final String packagePrefix = packageName + ".";
			for (int c = 0, count = activities.length; c < count; c++)
			{
				activityName = packagePrefix + activities[c];
				if (myClassName.equals(activityName))
				{
					index = c;
					break;
				}
			}
			activityIndex = index;
		}

		// Restore the state saved before a configuration change
		boolean startProgress;
		// Restores the dialog and toolbar state from onSaveInstanceState; a saved pendingTrack
		// means the progress dialog was open, so startProgress becomes true and the playlist load
		// below uses age 0.
		if (savedInstanceState != null)
		{
			startProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = startProgress;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				startProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Update status UI
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			startProgress = false;
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack selects a track to start once playlist and service are both ready;
			// without it, autoPlayPending asks for track 0 on a fresh launch that did not come
			// from a notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded from its saved file and any
		// other playlist is built at once from the four resource arrays; when it is busy,
		// PlaylistManagerReceiver delivers the result later.
		if (!Audio468221_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				// Start or attach to loading of the playlist
				refreshAvailable = true;
				// A saved playlist is kept for one day. A value of 0 is passed while a track-info
				// dialog is being restored.
				loadPlaylist(!showingTrackInfo && !startProgress ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Create playlist manually
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = "Audio468221/playlist_896388_437239_468221";
				playlistBuilder.source = Playlist.Builder.Source.RESOURCES;
				final Resources res = getResources();
				final String[] tracks = res.getStringArray(R.array.Audio468221_track_files);
				final String[] titles = res.getStringArray(R.array.Audio468221_track_titles);
				final String[] descriptions = res.getStringArray(R.array.Audio468221_track_descriptions);
				final String[] types = res.getStringArray(R.array.Audio468221_track_types);
				playlistBuilder.setTracks(tracks, titles, descriptions, types);
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start both flags take the same value; after recreation they keep what
				// onSaveInstanceState stored.
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio468221_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Tints come from the toolbar theme for now; onToolbarSwatchReady may replace them with
		// the swatch text color.
		applyColorTheme(-1);
	}

	/**
	 * D_TRACK_INFO keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset; both its OK button and cancel clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case D_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}

		// Cancelling the progress dialog cancels a running lookup and removes the dialog, so the
		// next showDialog builds it afresh; with no task running, cancel leaves the pending fields
		// alone.
		case D_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(D_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned as an always-shown action or removed; refresh is kept only for an expandable
	 * playlist, and a refresh requested before the menu existed starts now. The superclass's
	 * three-argument onCreateOptionsMenu completes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the lookup task keeps its callback from opening dialogs on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled;
		switch (item.getItemId()) {
		// This entry only reports no_current_track in a toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// Saves the scroll position and playback state, then rebuilds the playlist from resources
		// through the manager.
		case R.id.refresh: {
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		}
		// Repeat choices apply only with a playlist; without one the item falls through to the
		// superclass.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// Prefers the service's now-playing text while it is prepared, adding the uri for remote
		// items; otherwise the playlist's current item; otherwise the activity title.
		case R.id.share: {
			String nowPlayingTitle = "";
			if (audioService != null && audioService.isPrepared())
			{
				String mediaTitle = audioService.getNowPlayingText();
				if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(getString(R.string.no_track)))
				{
					nowPlayingTitle = getString(R.string.listening_to, mediaTitle);
				}
				AudioItem mediaItem = audioService.getCurrentItem();
				if (mediaItem != null && mediaItem.isRemote())
				{
					if (nowPlayingTitle.length() > 0)
					{
						nowPlayingTitle += " ";
					}
					nowPlayingTitle += mediaItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlayingTitle = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingTitle.length() == 0)
			{
				nowPlayingTitle = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		// Shuffle choices are applied but reported as unhandled, so the superclass also receives
		// the item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop: {
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		default:
			handled = false;
			break;
		}

		if (!handled) {
			// Re-route menu item selections if needed
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saving on every pause lets refreshList scroll back to the same row later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * D_TRACK_INFO fills the kept view from the track info fields; D_GETTING_TRACK_INFO starts the
	 * lookup for pendingTrack each time the progress dialog is prepared, including after
	 * recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each section, artist, album, year, stream info and description, is shown with its
		// heading and divider only when its text is non-empty; the title falls back to
		// track_has_no_title.
		case D_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				// Set title
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(trackTitle);
				}

				// Set artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Show references views
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide reference views
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Set album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					// Show references views
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide reference views
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// Set year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					// Show references views
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide reference views
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Set Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					// Show references views
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide reference views
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Set description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					// Show references views
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Restore the scroll position, since dialogs are reused after configuration changes
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// Hide reference views
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Chooses the lookup: live streams query the stream server unless isNewHtml says that uri
		// already gave nothing, in which case the info shows at once; assets are read from their
		// file descriptor; other tracks go through MetadataTask on the uri.
		case D_GETTING_TRACK_INFO:
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					// Ask the stream server for its current information
					if (isNewHtml(track.uri))
					{
						pendingTrack = track;
						// The stream task reports through onHTML, which goes to showTrackInfo
						// whatever the result holds.
						ShoutcastInfoTask.DoneHandler handlerNetwork = new ShoutcastInfoTask.DoneHandler() {
							@Override
							public void onHTML(ShoutcastInfo results) {
								showTrackInfo(track, results);
							}
						};
						ShoutcastInfoTask infoTask = new ShoutcastInfoTask(handlerNetwork);
						pendingTask = infoTask;
						infoTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}
				// pendingTrack stays set while the task runs, so onSaveInstanceState stores it and
				// onCreate can restore it.
				pendingTrack = track;
				TrackInfoTask.DoneHandler doneHandler = new TrackInfoTask.DoneHandler() {
					@Override
					public void onMetadata(String title, String album, String artist, String year) {
						// The callback clears the pending fields, swaps the progress dialog for
						// the info dialog and resets the scroll position.
						pendingTask = null;
						pendingTrack = null;
						removeDialog(D_GETTING_TRACK_INFO);
						// A metadata title replaces the playlist title only when it is non-empty.
						trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(D_TRACK_INFO);
					}
				};
				if (track.isAsset())
				{
					// Extract metadata from asset file
					AssetMetadataTask assetTask = new AssetMetadataTask(doneHandler);
					pendingTask = assetTask;
					try
					{
						String fileName = track.uri;
						String subPath = playlist.folder;
						// Example: folder 'music' and uri 'a.mp3' open 'music/a.mp3'; a null or
						// empty folder opens 'a.mp3'.
						String path = subPath != null && !"".equals(subPath) ? subPath + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(track, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				// Extract metadata from local file
				MetadataTask fileTask = new MetadataTask(doneHandler);
				pendingTask = fileTask;
				fileTask.execute(new String[]{track.uri});
				return;
			}
			// No parked track means nothing to look up, so the progress dialog is removed after
			// this callback returns.
			if (handler != null)
			{
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(D_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Is the shuffle submenu being shown?
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleOptionResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleOptionItem = shuffleSubMenu.findItem(shuffleOptionResId);
				if (shuffleOptionItem != null) {
					shuffleOptionItem.setChecked(true);
				}
			}
		}

		// Is the repeat submenu being shown?
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeResId;
				switch (repeatMode) {
				case ALL_TRACKS: {
					repeatModeResId = R.id.repeat_mode_all;
					break;
				}

				case ONE_TRACK: {
					repeatModeResId = R.id.repeat_mode_single;
					break;
				}

				default: {
					repeatModeResId = R.id.repeat_mode_off;
					break;
				}
				}

				MenuItem repeatOptionItem = repeatSubMenu.findItem(repeatModeResId);
				if (repeatOptionItem != null) {
					repeatOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted result runs the ringtone action for the parked index; every path, including other
	 * request codes passed to the superclass, clears the pending fields afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case NOTIFICATION_PERMISSION_REQUEST:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case ALARM_PERMISSION_REQUEST:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clean up
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * For an expandable playlist the manager's status decides: EXPANDED runs expansion again,
	 * SAVED reloads a file up to a day old, and other states leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio468221_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is carried across a configuration change; the next onPause resets
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Besides the fields read back in onCreate, the open info dialog's scroll offset is captured
	 * here so onPrepareDialog can restore it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * AudioService is bound only when neither bound nor binding, which keeps one connection; the
	 * cache service is bound on each start and unbound in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.velneto.lounesmatoub.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.velneto.lounesmatoub.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
		}
		ConnectivityUtil.init(this);
		bindService(new Intent("com.velneto.lounesmatoub.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Register Activity's view broadcast receiver (for updating the play button)
		if (audioServiceReceiver == null) {
			// Receivers are registered here and unregistered in onStop, so broadcasts are handled
			// only while the screen is started.
			IntentFilter intentFilter = new IntentFilter("com.velneto.lounesmatoub.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velneto.lounesmatoub.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velneto.lounesmatoub.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velneto.lounesmatoub.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velneto.lounesmatoub.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		// Register ringtone broadcast receiver
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velneto.lounesmatoub.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velneto.lounesmatoub.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio468221_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancel cache synchronization task if it wasn't already finished when activity stops
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbind from service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Stop listening for updates from Audio Service
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for ringtone set completion
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks these views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch color of -1 leaves the control bar background alone; the text color always goes to
	 * applyColorTheme, where -1 again means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives broadcasts from {@link SetRingtoneService}
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velneto.lounesmatoub.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velneto.lounesmatoub.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives broadcasts from {@link Audio468221_PlaylistManager}
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// On PLAYLIST_LOADED the manager's list replaces the activity's, takes the stored
			// modes, inherits the playing track through migratePlaylist, refreshes the list and is
			// saved again.
			if ("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Set a flag indicating whether or not the service should get the new playlist
				boolean updatePlaylist = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio468221_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					migratePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					// Save the new list
					savePlaylist();
					// updatePlaylist was computed before the swap: true when a service exists and
					// holds no playlist or one matching the old list, so a service playing another
					// playlist is left alone.
					if (updatePlaylist)
					{
						// Commit new playlist to AudioService
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Set a flag indicating whether or not the service should get the new playlist
				boolean updatePlaylist = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				// Same handling as a load, except nothing is saved here, because expandPlaylist
				// already asked the manager to save, and the refresh progress is hidden.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio468221_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					migratePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (updatePlaylist)
					{
						// Commit new playlist to AudioService
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velneto.lounesmatoub.Audio468221.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error changes the screen, by hiding the refresh progress;
				// valueOf throws if STATUS names no PlaylistStatus.
				final String stringStatus = intent.getStringExtra("com.velneto.lounesmatoub.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from {@link AudioCacheService}
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcasts from {@link AudioService}
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist, so playback
			// of another list leaves these controls alone.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.velneto.lounesmatoub.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.velneto.lounesmatoub.extra.STATE");
				// valueOf throws if the STATE extra is missing or names no State.
				switch (AudioService.State.valueOf(state)) {
				// Preparing shows the new title and the pause button and puts the position back to
				// 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped resets the bar and clears a real title to empty, leaving no_track as it
				// is.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateUi();
					updatePlayButtons(true);
					stopBlink();
					break;
				// Paused keeps the position and blinks the time; every handled state then redraws
				// the list.
				case Paused:
					updatePlayButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.velneto.lounesmatoub.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.velneto.lounesmatoub.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeUtils.formatTime(position));
				}
				return;
			}
			if ("com.velneto.lounesmatoub.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.velneto.lounesmatoub.extra.NOW_PLAYING_TEXT");
				// A non-empty text that arrives after the service stopped becomes an empty title
				// unless the title already reads no_track; a missing or empty text shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR reaches the title update; TRACK_CHANGED is received but changes nothing
			// here.
			if (!"com.velneto.lounesmatoub.broadcast.TRACK_CHANGED".equals(action)
					&& "com.velneto.lounesmatoub.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.velneto.lounesmatoub.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the files and the player
	 */
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Set before execute; the background loop reads the activity's playlist and service fields
		 * through it from the worker thread.
		 */
		Audio468221 activity;

		/**
		 * Walks the playlist and corrects each cache entry: downloaded entries whose file is gone
		 * lose the keep flag, entries marked DOWNLOADED gain it or fall back to NONE, QUEUED
		 * entries resume downloading when online, and stale PLAYING or STREAMING marks become
		 * STOPPED. The current item of the service's playlist is then marked STREAMING, PLAYING or
		 * PAUSED. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// Read-only mounted storage also counts as available.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean connected = ConnectivityUtil.isConnected();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// With the service on another playlist, samePlaylist is false, which
						// already blocks the current-item marking below whatever this empty item
						// holds.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent;
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								// Uris are compared after normalizeUri and without case, so the
								// same track written in different case still counts as current.
								isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							} else {
								isCurrent = false;
							}
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
										activity.audioCacheService.setKeepFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setKeepFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								if (connected && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadDefault(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								CacheItem.Status status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.Status.STREAMING;
									} else {
										status = CacheItem.Status.PLAYING;
									}
								} else {
									// Any state other than playing or paused leaves the current
									// item's status untouched.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									status = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run, and play statuses are left as
					// they are.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setKeepFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.audioCacheService.setKeepFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
