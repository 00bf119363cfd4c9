/*
 * Shows one playlist of audio tracks with a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar, times and title), drives playback through a bound AudioService and runs
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when those need expanding, loaded, expanded and saved by Audio529471_PlaylistManager.
 * The manager's results come back as local broadcasts to PlaylistManagerReceiver, and the player
 * service reports playback changes the same way to AudioServiceReceiver, which redraws the bar.
 * CacheSyncTask brings each row's cache state in line after the cache service connects, and
 * shuffle and repeat modes live in shared preferences and are copied into both the local and the
 * service playlist. Services are bound and receivers registered in onStart and released in onStop,
 * while the menus start ringtone setting after permission steps, sharing, cache actions and a
 * track info dialog filled by background metadata tasks.
 */
package com.belsavia.full.ngono;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Acts as the click listener for the control buttons and as PlaylistAdapter's listener for row
 * taps and row context menus, so rows and buttons both end in playTrack, service intents or the
 * permission flow.
 */
public class Audio529471 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled;
    /**
     * Theme checker that isParentReachable uses to test for the "material" theme.
     */
    private static AndromoActivity.ThemeChecker compatHelper;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; saved under
     * "StatusText" and compared with no_track to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; most methods check it for
     * null because it is null before the first connection.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart and is set again on connection; cleared on
     * disconnect and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored by a posted scroll when a description is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Title for the track info dialog; an empty or null value shows track_has_no_title.
     */
    String trackInfoTitle;
    /**
     * This and the artist, year, shoutcast and description fields hide their dialog section when
     * empty or null; all are saved in instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 shows; parcelled under "GettingTrackInfo"
     * so a recreated activity fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Last stream url whose status query failed with -1 or -3; volatile so a write from the task
     * callback is visible to later reads in isNewHtml.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need expanding by the playlist manager; it picks between
     * loading through the manager and building directly, and makes onStop save and onRestart
     * reload.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both a playlist and the service are available; set only on a
     * fresh launch not opened from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as a spinner; null when the menu has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it.
     */
    private boolean progressRequested;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Whether dialog 2 is meant to be open; saved so a recreated activity reloads the playlist
     * with no age allowance.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist; replaced by the service's instance when both hold the same content, or by
     * the manager's playlist after a load or expansion.
     */
    private Playlist playlist;
    private CacheBinding serviceTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App label id, resolved in onCreate when still -1 and used for the fallback share text.
     */
    int appLabelId;
    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) waiting on a permission, and below it
     * the row it applies to; -1 when nothing waits.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast kept across calls by showToast, created on first use.
     */
    private Toast toast;
    /**
     * Colour for the play, pause, previous and next icons, the title and both times, and for
     * active shuffle and repeat indicators.
     */
    private int accentColor;
    /**
     * Muted colour for inactive shuffle and repeat indicators.
     */
    private int iconTint;
    /**
     * serviceBound is set on connection, while serviceBinding marks a bindService call made for
     * the player; onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate the matching context menu entries and actions; share action below gates the
     * share item in the options menu.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Current phase of the blinking time display, flipped on each blink tick.
     */
    private boolean timeBlinkVisible;
    /**
     * Created on the thread that builds the activity, which for activities is the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler uiHandler;
    /**
     * Default display rotation, recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Row to play from the "AutoPlayTrack" launch extra; -1 when none.
     */
    private int autoPlayTrackIndex;
    /**
     * Flashes the current time while playback is paused on this playlist.
     */
    private BlinkTimer blinkTimer;
    /**
     * Updates the seek bar and time once a second while playing.
     */
    private Runnable progressUpdater;

    /**
     * -1 marks each "not set" value: app label, pending permission, display rotation and
     * auto-play track.
     */
    public Audio529471() {
        super();
        this.appLabelId = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Starting accent colour, kept until applyThemeColors replaces it with the toolbar theme's
        // text colour or the swatch text colour.
        this.accentColor = -536870913;
        // Same starting value for the shuffle and repeat tint, also replaced in applyThemeColors.
        this.iconTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.timeBlinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        // Player binding; its callbacks reconcile the local playlist with the one the service
        // already holds and then run any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder holds a reference to the service; it is read once here, and the uses
                // below check audioService for null.
                Audio529471.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio529471.this.serviceBound = true;
                // The bar is redrawn before any auto-play, so it shows the service's state as
                // found at connection time.
                Audio529471.this.refreshPlayerUi();
                // A service already paused on this playlist gets the blinking time at once, as a
                // Paused broadcast would give it.
                if (Audio529471.this.audioService != null && Audio529471.this.isCurrentPlaylistPlaying() && Audio529471.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio529471.this.blinkTimer != null) {
                    Audio529471.this.blinkTimer.start();
                }
                if (Audio529471.this.playlist != null && Audio529471.this.audioService != null) {
                    final Playlist playlist = Audio529471.this.audioService.getPlaylist();
                    // A service with no playlist or an empty one is given the local playlist but
                    // told not to auto-start, so binding alone starts no sound.
                    if (playlist == null || playlist.size() == 0) {
                        Audio529471.this.audioService.setPlaylist(Audio529471.this.playlist);
                        Audio529471.this.audioService.startIndex = 0;
                        Audio529471.this.audioService.setAutoStart(false);
                    } else if (Audio529471.this.playlist.isSameAs(playlist)) {
                        // When the service holds a playlist with the same content, the activity
                        // adopts the service's instance, so both share one current index and
                        // playback state and the rows show the service's position; a playlist with
                        // other content is left in the service untouched.
                        Audio529471.this.playlist = playlist;
                        Audio529471.this.audioService.startIndex = 0;
                        Audio529471.this.audioService.setAutoStart(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio529471.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track from the AutoPlayTrack extra wins over the general
                    // auto-play, and both requests are cleared once it has run.
                    if (Audio529471.this.autoPlayTrackIndex >= 0) {
                        Audio529471.this.playTrack(Audio529471.this.autoPlayTrackIndex);
                        Audio529471.this.autoPlayTrackIndex = -1;
                        Audio529471.this.autoPlayPending = false;
                    } else if (Audio529471.this.autoPlayPending) {
                        // Precedence makes this isStopped() || (isPaused() && not this playlist);
                        // a service paused on another playlist starts row 0 here, while one paused
                        // on this playlist stays paused.
                        if (Audio529471.this.audioService.isStopped() || Audio529471.this.audioService.isPaused() && !Audio529471.this.isCurrentPlaylistPlaying()) {
                            Audio529471.this.playTrack(0);
                        }
                        // The request is dropped even when nothing started, so auto-play runs at
                        // most once per fresh launch.
                        Audio529471.this.autoPlayPending = false;
                    }
                }
                // Indicators follow the stored preference modes, which getShuffleMode and
                // getRepeatMode read first.
                Audio529471.this.updateShuffleIndicator(Audio529471.this.getShuffleMode());
                Audio529471.this.updateRepeatIndicator(Audio529471.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last value until the next
                // connection or onDestroy.
                Audio529471.this.serviceBound = false;
            }
        };
        // Cache binding; each connection starts a fresh CacheSyncTask.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio529471.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio529471.this.cacheBound = true;
                // Both file calls run before the sync task is started, so the task works on the
                // cache map the service holds after them.
                Audio529471.this.audioCacheService.switchFile("audio_cache.dat");
                Audio529471.this.audioCacheService.loadIfNotFound("Audio529471_cache.dat");
                // The rows' cache states are brought up to date with the cached files.
                Audio529471.this.cacheSyncTask = new CacheSyncTask();
                // doInBackground reads the playlist and both services through this reference, so
                // it must be set before execute().
                Audio529471.this.cacheSyncTask.activity = Audio529471.this;
                Audio529471.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio529471.this.cacheBound = false;
                // serviceTracker is dropped together with the cache binding.
                Audio529471.this.serviceTracker = null;
            }
        };
        // Alternates the current time between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
        // view's space, so the bar does not shift while blinking, and stopTimeBlink restores
        // VISIBLE.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio529471.this.currentTimeView != null) {
                    if (Audio529471.this.timeBlinkVisible) {
                        Audio529471.this.currentTimeView.setVisibility(0);
                    } else {
                        Audio529471.this.currentTimeView.setVisibility(4);
                    }
                    Audio529471.this.timeBlinkVisible = !Audio529471.this.timeBlinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio529471.this.audioService != null && Audio529471.this.seekBar != null) {
                    final int position = Audio529471.this.audioService.getPosition();
                    // -1 means the service has no position; the bar is given that value as is and
                    // the time shows 0:00.
                    if (position != -1) {
                        Audio529471.this.seekBar.setProgress(position);
                        Audio529471.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio529471.this.seekBar.setProgress(position);
                        Audio529471.this.setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while the service reports playing, so the loop ends by
                    // itself on pause or stop; refreshPlayerUi posts it again.
                    if (Audio529471.this.audioService.isPlaying()) {
                        Audio529471.this.seekBar.postDelayed(this, 1000L);
                        return;
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a row: the title, then artist, album and year in parentheses
     * joined by ", ", then the url when the item has one, all wrapped in listening_to. For title
     * "Song", artist "A", no album, year "1999" and url "u", the label inside listening_to is
     * "Song (A, 1999) u"; an item with no title falls back to its url alone.
     */
    private String trackLabel(final AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                label = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                }
            }
        }
        // A null item, or any empty label, gives "" without the listening_to format.
        return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * Runs a ringtone action for a row once WRITE_EXTERNAL_STORAGE is granted. The type (1
     * ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult knows which action to finish.
     */
    private void requestStoragePermission(final int type, final int track) {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can find the type
        // and track later.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // 0 is PERMISSION_GRANTED; any other result goes through the system request, after an
        // explanation dialog when the platform asks for one.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive button, which requests the permission with the type
                        // still held in the field; the negative button clears the pending action.
                        if (which == -1) {
                            ActivityCompat.requestPermissions(Audio529471.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio529471.this.pendingPermissionType);
                            return;
                        }
                        Audio529471.this.pendingPermissionType = -1;
                        Audio529471.this.pendingPermissionTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio529471.this.pendingPermissionType = -1;
                        Audio529471.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The pending values stay set here, because onRequestPermissionsResult reads the track
            // and then clears both.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission types 1, 2 and 3 map to ringtone types 1, 2 and 4.
        switch (type) {
            case 1:
                this.setRingtone(track, 1);
                break;
            case 2:
                this.setRingtone(track, 2);
                break;
            case 3:
                this.setRingtone(track, 4);
                break;
            default:
                break;
        }
        // Cleared once the ringtone is set; an unknown type does nothing and is cleared too.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks Audio529471_PlaylistManager to load the saved playlist file, whose result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while the track info dialog is
     * coming back and 86400000 ms (24 hours) otherwise; onRestart passes 24 hours.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.belsavia.full.ngono.Audio529471.PlaylistManager.action.LOAD", null, this,
                Audio529471_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529471_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. The song title reported by the stream follows
     * the playlist title after a blank line, and status, listener counts, peak, maximum and
     * bitrate each take one line of the shoutcast section; artist, album and year are emptied so
     * their sections hide.
     */
    private void fillStreamInfo(final AudioItem item, final ShoutcastInfo result) {
        String shoutcast;
        // A null result and the shared empty instance both give the title alone and no shoutcast
        // section.
        if (result != null && result != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a track info fetch and swaps the progress dialog for the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // Cleared at once, so an instance state save from here on records no pending fetch.
        this.metadataTask = null;
        this.pendingTrackItem = null;
        // The dialog switch is posted to uiHandler, so it runs on the UI thread whichever thread
        // calls this method.
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed before dialog 2 is shown, so the progress dialog is not
                    // left open under the result.
                    Audio529471.this.removeDialog(3);
                    Audio529471.this.fillStreamInfo(item, result);
                    // A new result always opens at the top of the scroll view.
                    Audio529471.this.trackInfoScrollY = 0;
                    Audio529471.this.showingTrackInfo = true;
                    Audio529471.this.showDialog(2);
                    Audio529471.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Shows the shuffle state: SHUFFLE recolours the button with the accent, while SEQUENTIAL and
     * any other value reset the shuffle icon in the muted tint. A missing button is skipped.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconTint;
                    break;
                // The drawable is not replaced for SHUFFLE, only recoloured.
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * button and stores the mode name under PLAYLIST_MODE. A non-empty message is toasted; the
     * options menu passes null, so its changes stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the local playlist at once; the service's copy is handled
                // below.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only if it is not the local list itself or there is
            // no local list. Otherwise the local shuffle is left to stand.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.equals(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // commit() writes before returning; getShuffleMode reads this key back on every later
        // call.
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain icon in the muted tint, ONE_TRACK the repeat-one
     * icon in the accent, ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode: the service is told first, then the local playlist, then the
     * button and the REPEAT_MODE preference; nothing is reordered.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument (-1 for
     * OK); dismissing by back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service reports playing and holds this playlist;
     * otherwise play shows. GONE (8) takes the hidden button out of the layout so the other takes
     * its place.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        // Both buttons are looked up lazily and cached; onCreate fills them first.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True when the cache service is bound, the file name is non-empty and the path the service
     * builds for it exists on disk; an unbound cache service counts as no file.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getPath(path)).exists();
    }

    /**
     * True when a url is given and differs from the last stream url whose status query failed, so
     * onPrepareDialog does not query that url again; a null url gives false.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Used when a ringtone action needs WRITE_SETTINGS and canWriteSettings is false. OK opens the
     * system settings screen for this package with request code 50, which onActivityResult picks
     * up; any other button or a cancel drops the pending action.
     */
    private void requestSettingsPermission(final int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                if (which == -1) {
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                    Audio529471.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio529471.this.pendingPermissionType = -1;
                Audio529471.this.pendingPermissionTrack = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio529471.this.pendingPermissionType = -1;
                Audio529471.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Shows a message in the kept Toast, created with LENGTH_SHORT (0); each call replaces its
     * text. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the control colours and applies them. -1 means no colour given: the accent becomes
     * the text colour of the toolbar theme, or keeps its value when no toolbar theme is set. The
     * muted tint is the theme's inactive colour for that accent, or the accent itself without a
     * toolbar theme; onCreate passes -1 and onToolbarSwatchReady passes the swatch text colour.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = color;
        }
        this.iconTint = this.accentColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        // Playback buttons, title and times take the accent; shuffle and repeat take the muted
        // tint until their indicators mark them active.
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, the device has telephony, stopping with a
     * long toast at the first failure. Otherwise SetRingtoneService starts with the item, the
     * playlist folder and the type, which is 1, 2 or 4 as named by ringtoneTypeName.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // ringtoneTypeName throws for any type other than 1, 2 and 4, so the
                        // failure toasts also need a mapped type.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds go ahead
                    // without it.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up lazily like the other bar views; onStop does not clear this one, so it stays
     * cached across restarts.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the given row on the service. The local current index moves even when nothing plays;
     * the service is used only when the adapter has an item at that index and a service is known.
     * recyclerView must already exist, which onCreate ensures.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            // The service gets the local playlist with auto-start off, so only the TRACK_INDEX
            // intent below decides what plays.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so the next setTrackTitle finds the title view again.
            this.titleView = null;
            // If not bound, binding with the same intent lets onServiceConnected redraw the bar;
            // once bound, the bar is redrawn right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns the fixed analytics event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, which is why permission type 3 is turned
     * into 4 before it reaches setRingtone.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is set even when the title view is missing, so onSaveInstanceState and the
     * no_track checks still see the text.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A blank playlist
     * with the folder, the stored modes and this class name as id is set as the manager's current
     * playlist before the service is started; the result is saved after expanding and comes back
     * as PLAYLIST_EXPANDED or ERROR, which stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.belsavia.full.ngono.Audio529471.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio529471_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio529471/playlist_954876_820323_529471";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio529471_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529471_track_files);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529471_track_titles);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio529471_track_descriptions);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529471_track_types);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529471_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Points the list at the current playlist and runs any waiting auto-play. The adapter is
     * created once and later only handed the new playlist, and the list scrolls to the row stored
     * as listIndex by savePlaylistState.
     */
    private void setupTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio529471));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // With no playlist or no service yet, both auto-play requests stay set, so
        // onServiceConnected can run them later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Same precedence as in onServiceConnected: stopped, or paused on a different
                // playlist; a service paused on this playlist is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                // The explicit index is cleared even when nothing played.
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in their own named file, apart from the activity's getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.belsavia.full.ngono.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. With preferences present, valueOf
     * returns a constant or throws for an unknown name, so the playlist and service fallbacks run
     * only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for shuffle, stored under PLAYLIST_MODE with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state and current index. Called from onPause and before a refresh; setupTrackList
     * reads listIndex back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist with the same content as the local one, whatever
     * its playback state; controls use it to choose between acting on the service and acting only
     * on the local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 this always returns true; from 23 on the system's WRITE_SETTINGS grant is
     * checked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 (PHONE_TYPE_NONE) means no telephony; a missing TelephonyManager is treated as
     * telephony present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a spinner; before the options menu exists the
     * request is kept in progressRequested for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressRequested = pending;
    }

    /**
     * Collapses the spinner if the item exists and drops any remembered request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRequested = false;
    }

    /**
     * Redraws the control bar from the service. Live values show only while the service holds this
     * playlist; otherwise the seek bar is disabled, both times read 0:00, the title reads
     * no_track, blinking stops and the rows redraw.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, no text was set or the text is no_track, so text set by a broadcast
                    // is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second updater, which stops itself when playing ends.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each redraw; a user drag seeks only while the service
                // still holds this playlist, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio529471.this.audioService != null) {
                            if (Audio529471.this.isCurrentPlaylistPlaying()) {
                                Audio529471.this.audioService.seekTo(progress);
                            }
                            Audio529471.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            // Rows redraw so none of them still shows a playing state.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the local playlist to the manager as its current playlist, then asks it to save to
     * Audio529471_playlist.json; the playlist is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.belsavia.full.ngono.Audio529471.PlaylistManager.action.SAVE", null, this,
                Audio529471_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529471_playlist.json");
        Audio529471_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Acts only once the time view has been found; the time is then left VISIBLE.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Row tap from PlaylistAdapter; negative positions are ignored and the rest go to playTrack.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row position, both read back by
     * onContextItemSelected; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio529471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the theme checker matches the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return compatHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the WRITE_SETTINGS screen opened by requestSettingsPermission.
     * When the grant is now present and an action is pending, it moves on to the storage
     * permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and plays the playlist's current row,
            // or row 0 without a playlist, with player type 0. Unlike playTrack it neither binds
            // nor redraws the bar here.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    currentIndex = 0;
                }
                intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local current index moves and the rows redraw, with nothing played.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
            switch (this.getRepeatMode()) {
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
            }
        }
    }

    /**
     * Runs a row's context action: the group id picks the action and the item id is the playlist
     * row. Item id -1 and unknown groups go to the base class, and cases that break without acting
     * still reach the final return true, so the item counts as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info stores the row as pendingTrackItem and shows dialog 3, whose onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLive();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm first ask for WRITE_SETTINGS when it is missing,
            // else go straight to the storage permission step, with the group id as the permission
            // type.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (!this.shareMenuEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String trackLabel = this.trackLabel(item);
                        // trackLabel gives "" for an item with neither title nor url; the app
                        // label then stands in.
                        if (trackLabel.length() == 0) {
                            trackLabel = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                        }
                        (shareIntent = new Intent("android.intent.action.SEND")).setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", trackLabel);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Download with auto-play, for cacheable non-live items only. The play intent carries
            // the row index, player type 0, the playlist id, the manager prefix, the title when
            // set and a PendingIntent that loads the playlist file.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        // Each PendingIntent takes its own IdGenerator.next() value.
                        // PendingIntents with the same request code and an equal Intent would
                        // otherwise share one instance and its extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio529471_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio529471_PlaylistManager.createLoadIntent(this, "Audio529471_playlist.json");
                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the action with an error toast.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download goes through it directly;
                        // otherwise an explicit DOWNLOAD intent carries the same url and auto-play
                        // intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.url, false, true, autoplayIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Download without auto-play, with the same item checks as above.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.url);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the case breaks out and still
            // reports handled.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            }
            // Both play groups start the row through playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop below act only on the row that is current in the service's playlist,
            // and only when that playlist matches the local one.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restart from the start: the service's current row is seeked to 0 and its stored
            // cache progress reset when the cache service is bound; any other row only has its
            // progress reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete from cache through the bound service, or else with an explicit DELETE intent
            // for the same url.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(item.url);
                            return true;
                        }
                        final Intent intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", item.url);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the control bar, restores saved state and obtains a playlist, either built here from
     * resources or through the playlist manager.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio529471_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The control layout is inflated into the stub; setInflatedId(-1), which is NO_ID,
            // leaves the inflated root with its own id, and a failed inflate hides the stub.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // playTrack, refreshPlayerUi and the receivers use recyclerView and expect it set from
        // here on.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getLabelId(this);
        }
        boolean showingTrackInfo = false;
        // After a recreation, a pending fetch parcelled by onSaveInstanceState marks the dialog as
        // showing, so the playlist below loads with no age allowance.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRequested = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (bundle == null) {
                // The auto-play track is read only on a fresh launch, never after recreation, so a
                // rotation does not replay it.
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launches not opened from a notification ask for row 0 once a playlist and the
        // service are ready, subject to the stopped-or-paused check.
        this.autoPlayPending = (bundle == null && !fromNotification);
        // When the manager is not already loading, this activity starts the work: expandable
        // resources go through the manager with a max age of 0 while the info dialog comes back
        // and 86400000 ms otherwise, and other resources are built here with the stored modes and
        // this class name as id.
        if (!Audio529471_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio529471_track_types, R.array.Audio529471_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio529471/playlist_954876_820323_529471";
                final Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio529471_track_files,
                        R.array.Audio529471_track_titles, R.array.Audio529471_track_descriptions, R.array.Audio529471_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.id = this.getClass().getName();
                this.playlist = trackExpander.build();
                // audioService is still null on a first creation because binding starts in
                // onStart, so auto-play waits for onServiceConnected.
                this.setupTrackList();
            }
        }
        else {
            // While a load is running, only the refresh menu state is set, plus the spinner during
            // an expansion; the running load's broadcast delivers the playlist.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio529471_track_types, R.array.Audio529471_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio529471_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // 3 is the music stream, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme colour until the swatch arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Two managed dialogs: 3 is the indeterminate progress shown while fetching track info and 2
     * shows the result; both are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch with interruption and discards the
                        // dialog; with no running task the cancel changes nothing here.
                        if (Audio529471.this.metadataTask != null) {
                            Audio529471.this.metadataTask.cancel(true);
                            Audio529471.this.metadataTask = null;
                            Audio529471.this.pendingTrackItem = null;
                            Audio529471.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Closing by OK or cancel clears the flag, so a later save does not bring
                        // the dialog back.
                        Audio529471.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio529471.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Inflates the options menu. Share is shown as an action (2, always) with its icon, refresh
     * stays only while refreshNeeded, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRequested) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata fetch and drops the service reference before the base class tears down,
     * so callbacks that arrive afterwards find no service.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Mode items change modes with no toast; repeat items need a playlist, and without one
            // the base class handles them.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // Share uses the service's track title, unless it is no_track, plus the current item's
            // url when the service has a track; otherwise the local playlist's current row through
            // trackLabel, and with no text at all the app label.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.trackLabel(this.playlist.getCurrentItem());
                }
                String text;
                if ((text = shareText).length() == 0) {
                    text = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the reload replaces the adapter's playlist, so
                // setupTrackList scrolls back to it.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // List position, playback state and current row are saved on each pause.
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 3 this starts the fetch that matches the pending track; for dialog 2 it fills the
     * sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem track = this.pendingTrackItem;
                if (track != null) {
                    // Live streams query the stream's status page; a url already marked bad skips
                    // straight to an empty result.
                    if (track.source.isLive()) {
                        if (this.isNewHtml(track.url)) {
                            this.pendingTrackItem = track;
                            // StreamInfoTask reports through showTrackInfo, which posts the dialog
                            // switch to uiHandler.
                            final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(final ShoutcastInfo itemResult) {
                                    Audio529471.this.showTrackInfo(track, itemResult);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // -1 and -3 mean the url gives no status page, so it is not asked again.
                                    if (code == -1 || code == -3) {
                                        Audio529471.this.lastBadUrl = url;
                                    }
                                }
                            });
                            // Stored so cancelling dialog 3 or onDestroy can stop it.
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[] { track.url });
                            return;
                        }
                        // ShoutcastInfo.empty() is compared by identity in fillStreamInfo, so this
                        // exact instance must be passed to get the empty branch.
                        this.showTrackInfo(track, ShoutcastInfo.empty());
                        return;
                    }
                    // Files and assets have their tags read, and the shared callback fills the
                    // fields the same way for both.
                    this.pendingTrackItem = track;
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo audioInfo) {
                            Audio529471.this.metadataTask = null;
                            Audio529471.this.pendingTrackItem = null;
                            Audio529471.this.removeDialog(3);
                            // A null result means no tags were read. The playlist title then
                            // stands in, and the other fields are blanked.
                            if (audioInfo != null) {
                                // An empty tag title gives way to the playlist title.
                                Audio529471.this.trackInfoTitle = audioInfo.title.length() > 0 ? audioInfo.title : track.title;
                                Audio529471.this.trackInfoArtist = audioInfo.artist;
                                Audio529471.this.trackInfoAlbum = audioInfo.album;
                                // An empty year means no year, and its section is hidden.
                                Audio529471.this.trackInfoYear = audioInfo.year;
                            }
                            else {
                                Audio529471.this.trackInfoTitle = track.title;
                                Audio529471.this.trackInfoArtist = "";
                                Audio529471.this.trackInfoAlbum = "";
                                Audio529471.this.trackInfoYear = "";
                            }
                            Audio529471.this.trackInfoShoutcast = "";
                            Audio529471.this.trackInfoDescription = track.description;
                            Audio529471.this.trackInfoScrollY = 0;
                            Audio529471.this.showingTrackInfo = true;
                            Audio529471.this.showDialog(2);
                        }
                    };
                    // Assets open at "folder/url" when the playlist has a folder, else at url;
                    // folder "a" and url "b.mp3" give "a/b.mp3". The playlist must be set here.
                    if (track.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.metadataTask = assetTask;
                        try {
                            final String url = track.url;
                            final String folder = this.playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened the fetch ends, and dialog 3 is
                            // removed in a posted runnable, which runs after the current
                            // showDialog call has returned.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio529471.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Other tracks are read from their url by RemoteInfoTask.
                    final RemoteInfoTask fileTask = new RemoteInfoTask(callback);
                    this.metadataTask = fileTask;
                    fileTask.execute(new String[] { track.url });
                    return;
                }
                // With no pending track, dialog 3 is removed the same posted way.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio529471.this.removeDialog(3);
                        }
                    });
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists; an empty
            // title shows track_has_no_title.
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackInfoTitle;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                }
                else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                textView.setText(trackInfoTitle);
            }
            // Each of the artist, album, year, shoutcast and description sections shows heading,
            // line and text only when its field is non-empty; otherwise all three are GONE (8).
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved in onSaveInstanceState.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio529471.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(checkedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the permission types from requestStoragePermission: 1, 2 and 3 set a
     * ringtone of type 1, 2 and 4 when the first result is granted (0). A denial or empty result
     * does nothing, and the pending values are cleared in every case, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionTrack, 1);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On return to the activity, an expandable playlist follows the manager's stored status:
     * EXPANDED starts a new expansion, SAVED reloads the file with a 24 hour max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio529471_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and bar text under the keys onCreate reads. The scroll offset is
     * read from the dialog view only while it is showing; otherwise the key is left out and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // Key name used as is; onCreate reads the same key.
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRequested);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with its START action unless a bind is done or under way, binds the cache
     * service, and registers the three receivers once each; onStop reverses all of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so the cache actions and the saved cache map work.
        if (!this.cacheBound) {
            // bindService's result is kept, so a failed bind leaves cacheBound false and the next
            // onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep each receiver from being registered twice; onStop unregisters and
        // clears them.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Redraws with whatever service is known now; onServiceConnected redraws again once bound.
        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and clears cached views, so onStart can set
     * everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio529471_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // The player is unbound also when only a bind is under way, and both flags are cleared so
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.stopTimeBlink();
        // titleView and seekBar are found again on the next redraw.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A swatch other than -1 colours the control bar background; the text colour then sets the
     * accent through applyThemeColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        Audio529471.enabled = true;
        Audio529471.compatHelper = new AndromoActivity.ThemeChecker();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles broadcasts from the player service; each is ignored unless the service holds this
     * playlist, which also covers an unbound service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio529471.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws for a missing or unknown state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.belsavia.full.ngono.extra.STATE"));
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Playing redraws the whole bar, which also restarts the position updater.
                    case Playing: {
                        Audio529471.this.refreshPlayerUi();
                        Audio529471.this.updatePlayPauseButtons(true);
                        Audio529471.this.stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        Audio529471.this.updatePlayPauseButtons(false);
                        if (Audio529471.this.blinkTimer != null) {
                            Audio529471.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    // Stopped zeros the position and clears the title unless it already reads
                    // no_track.
                    case Stopped: {
                        if (Audio529471.this.seekBar == null) {
                            Audio529471.this.seekBar = (SeekBar) Audio529471.this.findViewById(R.id.seekbar);
                        }
                        if (Audio529471.this.seekBar != null) {
                            Audio529471.this.seekBar.setProgress(0);
                        }
                        Audio529471.this.setCurrentTimeText("0:00");
                        Audio529471.this.updatePlayPauseButtons(false);
                        Audio529471.this.stopTimeBlink();
                        if (Audio529471.this.statusText != null && !Audio529471.this.statusText.equals(Audio529471.this.getString(R.string.no_track))) {
                            Audio529471.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new track title and the pause button, with the position
                    // back at 0.
                    case Preparing: {
                        if (Audio529471.this.audioService != null) {
                            Audio529471.this.setTrackTitle(Audio529471.this.audioService.getTrackTitle());
                        }
                        Audio529471.this.updatePlayPauseButtons(true);
                        Audio529471.this.stopTimeBlink();
                        if (Audio529471.this.seekBar != null) {
                            Audio529471.this.seekBar.setProgress(0);
                        }
                        Audio529471.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after each state change so the playing row shows its new state.
                final RecyclerView.Adapter adapter = Audio529471.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio529471.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
                    Audio529471.this.seekBar.setProgress(position);
                    Audio529471.this.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text: an empty one gives no_track, and while stopped a title other
                // than no_track is cleared instead.
                String nowPlayingText;
                if ((nowPlayingText = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT")) == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio529471.this.getString(R.string.no_track);
                }
                else if (Audio529471.this.audioService != null && Audio529471.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio529471.this.statusText != null && !Audio529471.this.statusText.equals(Audio529471.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio529471.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action)) {
                // Errors replace the title with the service's message.
                if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio529471.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each row's cache state in line with the files on disk and with
     * what the service is playing. isCancelled is checked before each row, so onStop's cancel
     * stops it between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529471 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both cache settings are read once per run.
                final boolean cacheEnabled = CacheSettings.isEnabled();
                final boolean prefetchEnabled = CacheSettings.isQueueEnabled();
                if (this.activity.audioService != null) {
                    // The current item comes from the service only when it holds this playlist;
                    // otherwise AudioItem.empty() is used for the comparisons.
                    final boolean isCurrentPlaylist = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // An available entry becomes unavailable when caching is off or
                                // its file is gone; a DOWNLOADED entry that is not available
                                // becomes available if its file is present, else drops back to
                                // NONE.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With the queue enabled, a QUEUED cacheable non-live row is sent
                                // to download; a row marked PLAYING or STREAMING that is not the
                                // service's current track becomes STOPPED.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left alone and
                            // does not count as a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only availability is reconciled, by the same rules as
                    // above.
                    final int size = playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed tells onPostExecute whether the rows need a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one, a failed load triggers an expansion, and expansion outcomes stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            PlaylistStatus playlistStatus;
            if ("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one; the service takes the new playlist only if it had none
                // or held the old content.
                final boolean serviceTakesPlaylist = Audio529471.this.audioService != null && (Audio529471.this.audioService.getPlaylist() == null || Audio529471.this.audioService.getPlaylist().isSameAs(Audio529471.this.playlist));
                // Stored modes are read first and then override the modes that came with the
                // loaded playlist.
                final Playlist.RepeatMode repeatMode = Audio529471.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio529471.this.getShuffleMode();
                final Playlist currentPlaylist = Audio529471_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio529471.this.playlist = currentPlaylist;
                    Audio529471.this.playlist.repeatMode = repeatMode;
                    Audio529471.this.playlist.shuffleMode = shuffleMode;
                    // The service's current track and state move to the new playlist before the
                    // list redraws.
                    this.syncPlaylistSafely();
                    Audio529471.this.setupTrackList();
                    Audio529471.this.updateShuffleIndicator(Audio529471.this.getShuffleMode());
                    Audio529471.this.updateRepeatIndicator(Audio529471.this.getRepeatMode());
                    // The loaded playlist is written back through the manager.
                    Audio529471.this.savePlaylist();
                    if (serviceTakesPlaylist) {
                        Audio529471.this.audioService.setPlaylist(Audio529471.this.playlist);
                        Audio529471.this.audioService.startIndex = 0;
                    }
                    Audio529471.this.refreshPlayerUi();
                    if (Audio529471.this.audioService != null && Audio529471.this.isCurrentPlaylistPlaying() && Audio529471.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio529471.this.blinkTimer != null) {
                        Audio529471.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved playlist that cannot be loaded falls back to a full expansion from the
                // resource arrays.
                Audio529471.this.expandPlaylist();
            }
            else if ("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceTakesPlaylist = Audio529471.this.audioService != null && (Audio529471.this.audioService.getPlaylist() == null || Audio529471.this.audioService.getPlaylist().isSameAs(Audio529471.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio529471.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio529471.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio529471_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio529471.this.playlist = expandedPlaylist;
                    Audio529471.this.playlist.repeatMode = repeatMode;
                    Audio529471.this.playlist.shuffleMode = shuffleMode;
                    this.syncPlaylistSafely();
                    Audio529471.this.setupTrackList();
                    Audio529471.this.updateShuffleIndicator(Audio529471.this.getShuffleMode());
                    Audio529471.this.updateRepeatIndicator(Audio529471.this.getRepeatMode());
                    if (serviceTakesPlaylist) {
                        Audio529471.this.audioService.setPlaylist(Audio529471.this.playlist);
                        Audio529471.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist came back.
                Audio529471.this.stopRefreshSpinner();
            }
            else {
                if (!"com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.belsavia.full.ngono.Audio529471.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // Only an ERROR_EXPANDING status stops the spinner; other statuses and
                        // PLAYLIST_SAVED change nothing, and valueOf throws for a status name that
                        // is not a constant.
                        final String status = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            playlistStatus = PlaylistStatus.valueOf(status);
                            switch (playlistStatus) {
                                default: {
                                    return;
                                }
                                case ERROR_EXPANDING: {
                                    Audio529471.this.stopRefreshSpinner();
                                    return;
                                }
                                case ERROR_LOADING:
                                case ERROR_SAVING:
                                    return;
                            }
                        }
                    }
                }
            }
        }

        // Carries the service's current track and state over to the freshly loaded playlist.
        private void syncPlaylistSafely() {
            // A service with no playlist simply takes the loaded one. A different object with
            // different content leaves everything unchanged; with the same content, the current
            // row comes from the service's playlist if it points at the service's current item,
            // else from a search of the loaded list by item and then by url, so a current item
            // found by url at row 4 sets index 4. The playback state is then copied and the loaded
            // playlist replaces the service's.
            final Playlist loaded = Audio529471.this.playlist;
            if (Audio529471.this.audioService != null && loaded != null) {
                final Playlist playlist = Audio529471.this.audioService.getPlaylist();
                if (playlist != null) {
                    if (!playlist.equals(loaded)) {
                        if (!playlist.isSameAs(loaded)) {
                            return;
                        }
                        int current = playlist.getCurrentIndex();
                        // -1 from the service's list, or a row that is not the service's current
                        // item, forces the search.
                        if (current == -1 || !AudioItem.areSame(playlist.getItem(current), Audio529471.this.audioService.getCurrentItem())) {
                            final AudioItem currentItem = Audio529471.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                current = loaded.indexOf(currentItem);
                                if (current == -1) {
                                    current = loaded.indexOfUrl(currentItem.url);
                                }
                            } else {
                                current = -1;
                            }
                        }
                        // An index not valid in the loaded list, such as -1 from a failed search,
                        // leaves its current index as it was.
                        if (loaded.isValidIndex(current)) {
                            loaded.setCurrentIndex(current);
                        }
                    }
                    loaded.playbackState = Audio529471.this.audioService.getPlaybackState();
                }
                Audio529471.this.audioService.setPlaylist(loaded);
                Audio529471.this.audioService.startIndex = 0;
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
