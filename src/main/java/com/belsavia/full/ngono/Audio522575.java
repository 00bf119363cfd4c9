/*
 * Shows a playlist of audio tracks in a RecyclerView under a player bar (play, pause, previous,
 * next, shuffle, repeat, seek bar, times) and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloaded copies of tracks. onCreate either builds the
 * playlist directly from resource arrays or asks Audio522575_PlaylistManager to load or expand it,
 * and that result returns through PlaylistManagerReceiver broadcasts. onStart binds both services
 * and registers the three local receivers; onStop saves the playlist, unbinds and unregisters them
 * again. The activity's playlist field and the service's playlist are kept aligned through
 * isSameAs checks, and the shuffle and repeat modes persist in shared preferences. Track info,
 * ringtone setting with its permission steps, sharing and cache commands come from each row's
 * context menu.
 */
package com.belsavia.full.ngono;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * AndromoActivity that provides audio player functions and displays the
 * contents of a playlist.
 */

public class Audio522575 extends AndromoActivity
        implements PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener,
        View.OnClickListener {
    // Statics.
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the current theme matches
     * "material".
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    // Constants.
    private static final long ONE_DAY = 86400000L;  // 24 hours in milliseconds.
    /**
     * The same file name goes with load, save and expand requests, so the file the manager saves
     * after expanding is the one a later load reads.
     */
    private static final String Audio522575_PLAYLIST_JSON = "Audio522575_playlist.json";
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * showDialog and removeDialog refer to them by these values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Passed to startActivityForResult when opening the system write-settings screen and matched
     * in onActivityResult to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu groups.
    private static final int MENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as runtime-permission request
     * codes: requestStoragePermission hands them to requestPermissions and
     * onRequestPermissionsResult switches on them to pick the sound type.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    /**
     * onCreateTrackContextMenu adds the track info, ringtone, notification, alarm and share
     * groups, each with the row position as item id; onContextItemSelected switches on the group
     * and reads the row from the item id.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_PROGRESSIVE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_LOCAL = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;

    /**
     * -1 means the label id has not been looked up; onCreate fills it through AppLabels, and the
     * share commands use it for their fallback text.
     */
    int appLabelId = -1;

    // Context menu.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound command and which row are
     * waiting on a permission dialog, the write-settings screen or a permission result; -1 in
     * either means nothing is pending, and every outcome path resets both.
     */
    private int pendingTrackIndex = -1;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Single-entry array handed to ActivityCompat.requestPermissions for the external storage
     * write permission.
     */
    private static final String[] PermissionStorage = { STORAGE };
    
    // Helpers.
    private Playlist playlist;
    /**
     * A new task is created each time the cache service connects and is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /* Playlist. */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The two PREF_ keys live in the named file from getAppPreferences; PLAYER_STATE,
     * PLAYER_CURRENT_TRACK and LIST_INDEX live in the activity-private file from getPreferences.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYER_CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /* Receivers. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered with localBroadcastManager in onStart and
     * unregistered and set to null in onStop, so null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Track information dialog.
    private View trackInfoView;
    /**
     * True while the track information dialog is up; cleared by its OK button or cancel, and saved
     * in instance state so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The track info fields are written by showTrackInfo, read by onPrepareDialog to fill and hide
     * rows, and carried across recreation through the TRACK_INFO_ bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // State.
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    // Loading track information.
    AudioItem gettingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile; written in the stream info task's error callback and read by isNewHtml, so a url
     * stored here is not fetched again.
     */
    volatile String lastBadHtml;

    // Progress bar and refresh button animation.
    private static final String START_PROGRESS_WHEN_ACTION_BUTTON_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * The refresh menu item exists only after onCreateOptionsMenu; progressWhenReady records a
     * spinner request made before that, and needRefreshAction decides whether the refresh item
     * stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /* Track list and playlist. */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once the service is available; set only on a fresh start that
     * did not come from a notification and cleared after the first check.
     */
    private boolean startupAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    // Playlist display.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Audio service player.
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheLoadTask;

    // Theme colors.
    private int toolbarColor;

    // Music player UI.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private String statusText;  // Holds the text displayed on the track title view.

    /**
     * Defaults used until applyThemeColors replaces them; accentColor marks active controls and
     * tintColor inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    // Toast.
    private Toast toast = null; // Toast popup message.

    // Relationship between service and this activity.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /* Music player context menu items. */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;

    /* Blinking, updating, etc. */
    private boolean titleVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is consumed by
     * whichever of onServiceConnected or refreshPlaylistView first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /*
     * Service connection for music player service. Store the service instance
     * in audioService and set serviceBound to true to indicate that an audio
     * service is bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Adopts the connected service, redraws the controls, then reconciles playlists and
        // handles any pending auto-play request.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The binder carries a reference to the service; the code after this checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redrawn before the playlist reconciliation so the controls reflect whatever the
            // service is already doing.
            refreshPlaybackUi();
            // A service paused on this playlist makes the current time view blink.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // When the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so both share one object with its current index and
            // state; with no or an empty service playlist, ours is given to the service. In both
            // branches startIndex is reset to 0 and auto-start turned off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play is allowed when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so the user's
                // paused track is not replaced by track 0.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack row takes priority and plays without the canAutoPlay
                // check; either branch clears its request so a later reconnect does not play
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                } else if (startupAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startupAutoPlay = false;
                }
            }
            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /*
     * Service connection for the audio cache service. Store the service
     * instance in cacheService and set cacheBound to true while it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service is switched to the shared cache data file and then asked to load this
            // activity's own cache file through loadIfNotFound; the calls run in this order on
            // every connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio522575_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio522575.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the cache binding task reference along with the flag.
            cacheLoadTask = null;
        }
    };

    // Alternately shows and hides the current time view.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips titleVisible and applies the previous value, so the current time view
        // alternates between visible and invisible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has none; the bar then gets -1 and the text shows
            // 0:00.
            if (audioService != null && seekBar != null) {
                int streamPosition = audioService.getPosition();
                if (streamPosition != -1) {
                    seekBar.setProgress(streamPosition);
                    setCurrentTime(TimeFormat.format(streamPosition));
                } else {
                    seekBar.setProgress(streamPosition);
                    setCurrentTime("0:00");
                }
                // The runnable reposts itself every 1000 ms only while the service reports
                // playing, so the updates end on their own when playback pauses or stops;
                // refreshPlaybackUi starts them again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /*
     * Get the "listening to" text used to share the specified track.
     */
    private String getTrackLabel(AudioItem item) {
        // Builds "title (artist, album, year) url", dropping empty parts and separators. Example:
        // title "Song", no artist, album "A", year "Y" and a url gives "Song (A, Y) " followed by
        // the url. Without a title only the url is used.
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                label = title;
            } else if (item.url != null && item.url.length() > 0) {
                label = item.url;
            }
        }
        // An empty label returns "" instead of the formatted text, which lets the share commands
        // fall back to the app label.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Records the pending command and row before any dialog so the asynchronous paths can finish
     * the request later. Without the permission, either a rationale dialog whose OK button
     * requests it or a direct request is shown and the work continues in
     * onRequestPermissionsResult; with it, the sound is set immediately.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener  = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode as the request code so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio522575.this, PermissionStorage,
                                        pendingRequestCode);
                                break;
                            // The negative button shares this listener through
                            // showPermissionDialog and, like cancelling, drops the pending
                            // request.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
                return;
            }
            // The menu group is the request code; the pending fields stay set for
            // onRequestPermissionsResult to use.
            ActivityCompat.requestPermissions(this, PermissionStorage, type);
            return;
        }
        // Only the three sound groups act here; any other type just clears the pending state.
        switch (type) {
            case MENU_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the JSON file; the result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 instead of ONE_DAY when
     * track info was pending, and onRestart passes ONE_DAY.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio522575.PlaylistManager.action.LOAD", null, this,
                Audio522575_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", Audio522575_PLAYLIST_JSON);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /*
     * Show the information for the specified item and the information provided
     * by ShoutCast.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
        // Clearing the fetch markers first means a recreation after this point does not start the
        // fetch again; the dialog work is posted to the main-thread handler because callers
        // include task callbacks.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Stream data is used only when info is non-null and is not the
                    // ShoutcastInfo.empty() result by reference.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream song title "Tune" give "Radio",
                        // two line separators, then "Tune"; an empty song title leaves just
                        // "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;
                        // Each status value becomes its own line: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        shoutcast += getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Without a file's tags, artist, album and year are cleared so onPrepareDialog
                    // hides those rows. The scroll position resets so a new dialog opens at the top.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /*
     * Update the display of the shuffle button or other indicator to reflect
     * the value in the specified shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the accent; every other mode resets
        // the drawable and uses the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Specify the playback order: sequential or shuffle (random order). If
     * toastMessage is not null or empty, show it as a Toast to inform the user
     * of the change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The activity's playlist is reordered immediately when shuffle is chosen; choosing
        // sequential only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When the service holds this same playlist instance, equals is true and the list is not
        // shuffled a second time; a separate service list is shuffled on its own.
        Playlist servicePlaylist = (audioService != null
                ? audioService.getPlaylist()
                : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.equals(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored with commit so a later getShuffleMode reads the new value at once, even before a
        // playlist exists.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * Update the display of the repeat button or other indicator to reflect the
     * setting of the specified repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one drawable in the accent color; ALL_TRACKS and OFF both
        // show the plain repeat drawable, told apart by accent versus inactive tint.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Specify the repeat mode (RepeatOff, RepeatAll, RepeatOne). If
     * toastMessage is not null or empty, show it as a Toast to inform the user
     * of the setting.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service, the activity playlist, the icon and the preference are all updated, so
        // whichever source getRepeatMode consults agrees.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * Show a dialog asking the user for a permission.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the which argument; dismissing
        // by back or outside touch reaches cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Show either the play or the pause button depending on whether this
     * playlist is playing.
     */
    private void updatePlayControls(boolean preparing) {
        // The pause button shows only when the flag is true and the service holds this playlist;
        // otherwise play shows. Views are looked up lazily because onStop or playTrack may have
        // dropped the cached references.
        boolean playing = preparing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Return true if the string in html is valid and different than the last
     * bad web page. Return false to indicate that the web page is invalid or
     * the same as the last bad page.
     */
    private boolean isNewHtml(String html) {
        // False for null and for the url recorded as giving no status page, so the stream info
        // fetch is skipped for it.
        return html != null && !html.equals(lastBadHtml);
    }

    // Return true if the cached file at the specified path exists.

    private boolean cachedFileExists(String path) {
        // The cache service turns the stored file name into a full path; false when the service is
        // not bound or the name is null or empty.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the pending command before the dialog; OK opens the system screen for this package's
     * write-settings permission, and onActivityResult rechecks it and continues to the storage
     * permission step.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener  = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    // Show a Toast with the specified message.

    private void showToast(String message) {
        // Null or empty messages show nothing.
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

    /*
     * Apply the accent color, or the toolbar theme's text color if none is
     * given, to the music player controls.
     */
    private void applyThemeColors(int accent) {
        // -1 means no accent was supplied: the toolbar theme's text color is used, and without a
        // toolbar theme accentColor keeps its previous value.
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        // The inactive tint derives from the accent through the toolbar theme; without a toolbar
        // theme it equals the accent.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Music player controls.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /*
     * Set the specified track as ringtone, notification sound, or alarm sound
     * based on the specified ringtoneType.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Requires mounted external storage and a valid row. Live streams are refused; a ringtone
        // also requires a cellular radio, while notification and alarm sounds do not. The work is
        // handed to SetRingtoneService with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasCellularRadio()
                                || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /*
     * Display the total time. The view is looked up again if it is not yet
     * known.
     */
    private void setTotalTime(String time) {
        // The view is cached after the first successful lookup.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /*
     * Stop current playback and start the specified track.
     */
    private void playTrack(int position) {
        // The playlist's current index moves first so the adapter and service agree on the row;
        // without a service or an item nothing else happens.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist and the row index in the play intent;
            // startService keeps it running beyond the binding's lifetime.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", position);

            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle find it again.
            trackTitleView = null;
            // Binding with the same intent if not yet bound lets onServiceConnected redraw the
            // controls; an already bound service is redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /*
     * Display the current playback time. The view is looked up again if it is
     * not yet known.
     */
    private void setCurrentTime(String time) {
        // The view is cached after the first successful lookup; progressUpdater and the seek bar
        // listener update it frequently.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /*
     * Return the sound type, ringtone, notification, or alarm based on the
     * specified RingtoneManager value type.
     */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException, and setAsSound passes only those three.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    // Display the title of the track in the music player controls.

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so it is still saved and
        // compared by refreshPlaybackUi and the receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /*
     * Expand the playlist from its stored representation, a collection of
     * resource arrays, into a list of AudioItems.
     */
    private void expandPlaylist() {
        // A playlist with folder, modes and id but no tracks is built and handed to the manager
        // with setCurrentPlaylist before the service starts; the four resource array ids tell the
        // manager where the tracks come from, and it saves to the JSON file after expanding. The
        // spinner runs until PLAYLIST_EXPANDED or an expansion error.
        Intent intent = new Intent("com.belsavia.full.ngono.Audio522575.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio522575_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio522575/playlist_954876_820323_522575";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio522575_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio522575_track_files);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio522575_track_titles);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio522575_track_descriptions);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio522575_track_types);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", Audio522575_PLAYLIST_JSON);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /*
     * Update the view that displays the playlist.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // scrolls to the row saved by savePlaybackPosition, 0 when none.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio522575));
        } else {
            PlaylistAdapter castAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (castAdapter != null) {
                castAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        // Without a playlist or a service the auto-play flags are left alone for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist. The request is consumed even when it does not play.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startupAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so there is no flag to clear.
                return;
            }
            startupAutoPlay = false;
        }
    }

    /*
     * Return the preferences that hold the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        // A named file, separate from the activity-private file that getPreferences returns for
        // list position and player state.
        return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", MODE_PRIVATE);
    }

    /*
     * Return the repeat mode read from preferences if it is available, the
     * current playlist if there is one, the audio service if there is one, or
     * default otherwise.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // With preferences available the default OFF name makes mode non-null, so the playlist and
        // service fallbacks run only when no preferences object is returned. A stored name that is
        // not a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /*
     * Return the playback shuffle mode stored in preferences if it exists, the
     * current list if there is one, the audio service if it exists, or the
     * default otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as default; an unknown stored name
        // makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Save the list position and the playback state in preferences.

    private void savePlaybackPosition() {
        // The first fully visible row is stored, 0 when none is fully visible, and
        // refreshPlaylistView scrolls back to it; playback state and current index are stored only
        // when a playlist exists.
        if (layoutManager != null) {
            int firstWholeVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstWholeVisibleIndex == RecyclerView.NO_POSITION) {
                firstWholeVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstWholeVisibleIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PLAYER_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Return true if the playlist in the audio service is this playlist. Return false otherwise.

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist isSameAs this one, whatever its playback
        // state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean hasCellularRadio() {
        // A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Start the progress indicator that shows that a refresh (expanding) of the
     * playlist is under way, or remember to start it once the menu item exists.
     */
    private void startRefreshSpinner() {
        // Before onCreateOptionsMenu has produced the refresh item, the request is remembered in
        // progressWhenReady and replayed there.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /*
     * Stop the progress indicator that shows that an update of the playlist (expanding) is under way.
     */
    private void stopRefreshSpinner() {
        // progressWhenReady is cleared even without a menu item, so a later menu build does not
        // start the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /*
     * Update the display of the current track, time, and other playback information as well as the
     * playback controls.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop drops it. Without a service
        // holding this playlist, everything resets to zero, the title shows no_track and the rows
        // redraw.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // A bound service without a track leaves the bar at 0 and the times untouched.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service title replaces the displayed text only when nothing or the
                    // no_track text is shown, so a message already delivered by the receiver is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String currentTimeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    String totalTimeText;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    // Starts the once-a-second progress updates, which stop themselves when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set anew on each refresh; onStartTrackingTouch and
                // onStopTrackingTouch have no role here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags act; the service seeks only if it holds this playlist,
                        // but the time text follows the thumb in any case.
                        if (fromUser && audioService != null) {
                            if (Audio522575.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /*
     * Save the playlist through the playlist manager.
     */
    private void savePlaylist() {
        // The manager saves whatever playlist setCurrentPlaylist hands it, so the current field is
        // passed just before the service starts.
        Intent intent = new Intent("com.belsavia.full.ngono.Audio522575.PlaylistManager.action.SAVE", null, this,
                Audio522575_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", Audio522575_PLAYLIST_JSON);
        Audio522575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stop blinking the current time and show it.

    private void startTitleBlink() {
        // Needs currentTimeView to have been found already; before that the blinker is left as it
        // is.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Hand the loaded playlist to the audio service, keeping the track that is
     * currently playing selected.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // When the service holds a different instance that isSameAs the loaded list, the currently
        // playing item is located in the loaded list so its index survives the reload. Example:
        // the service's item was at row 3 and moved to row 5 after reloading; indexOf, or
        // indexOfUrl as fallback, finds 5 and loaded's current index becomes 5.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Playback state is copied from the service whenever it has a playlist, then the
                // loaded list replaces the service's list.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row; the ringtone entry also requires a cellular
        // radio, matching the check in setAsSound.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio522575_activity_title);
    }

    /*
     * Return the analytics category corresponding to this activity.
     */
    @Override
    protected final String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isDetailActivity() {
        return false;
    }

    @Override
    protected final boolean isParentReachable() {
        // Reachable only when the theme helper reports the "material" theme.
        return themeHelper.matchesTheme(this, "material");
    }

    // Return true to enable the toolbar.

    @Override
    protected final boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again; when granted and a
        // request is pending, it continues to the storage permission step, otherwise the pending
        // request is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts its current index with player type 0;
        // pause and stop send the matching service actions.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist it moves to the previous or next track
                // itself; otherwise only the local current index moves and the rows redraw,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, toasting the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*
     * Perform the command of the selected context menu item. Unknown menu
     * groups are passed on to the superclass.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 marks entries that do not belong to a row and goes
        // to the superclass.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int which = item.getGroupId();
        // The progress dialog is shown with the item stored; onPrepareDialog starts the actual
        // fetch, and a recreated activity repeats it from the saved item.
        if (which == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(listIndex);
                if (track != null) {
                    track.source.isLive();
                    gettingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (which) {
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings permission is sought before storage permission; either path
                    // finishes in setAsSound once both are granted.
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_RINGTONE, listIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, listIndex);
                    }
                    return true;
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_NOTIFICATION_SOUND, listIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, listIndex);
                    }
                    return true;
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_ALARM_SOUND, listIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM_SOUND, listIndex);
                    }
                    return true;
                }
                break;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null) {
                            // Falls back to the app label when the track offers no title or url.
                            String message = getTrackLabel(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case MENU_PLAY_PROGRESSIVE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listIndex);
                    // Builds a play intent for AudioService carrying the row, player type 0,
                    // playlist id, manager prefix, title and a PendingIntent that reloads the
                    // playlist file, and hands it as a PendingIntent to the cache download.
                    // IdGenerator supplies a new request code for each PendingIntent so earlier
                    // ones are not reused.
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = track.title;
                        Intent onCompletionIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null,
                                this, AudioService.class);
                        onCompletionIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", listIndex);
                        onCompletionIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            onCompletionIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        onCompletionIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522575_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            onCompletionIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio522575_PlaylistManager.createLoadIntent(this, Audio522575_PLAYLIST_JSON);
                        onCompletionIntent.putExtra(
                                "com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent onCompletionPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                onCompletionIntent,
                                0);
                        if (onCompletionPendingIntent != null) {
                            // A bound cache service receives the call directly; otherwise the
                            // download starts through an intent carrying the url, AUTOPLAY true
                            // and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, onCompletionPendingIntent);
                            } else {
                                intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", track.url);
                                intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                                intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", onCompletionPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listIndex);
                    // Live and non-cacheable tracks are not downloaded; without a bound cache
                    // service the request goes through a DOWNLOAD intent with AUTOPLAY false.
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.url);
                            return true;
                        }
                        intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", track.url);
                        intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(listIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_PLAY_LOCAL:
                playTrack(listIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE:
                // Pause and stop act only on the row that is the current track of the service's
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                    return true;
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                    return true;
                }
                break;
            case MENU_RESTART:
                // For the current track of the service's playlist the service seeks to 0; in every
                // case a bound cache service resets the row's stored progress to 0, and the rows
                // redraw.
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(listIndex), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(listIndex), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listIndex);
                    if (track != null) {
                        // Removes the cached copy directly when bound, otherwise through a DELETE
                        // intent.
                        if (cacheService != null) {
                            cacheService.deleteFromCache(track.url);
                            return true;
                        }
                        intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", track.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch without acting still return true, so the event is
        // consumed.
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522575_activity_title);

        // Inflate the music player controls.
        ViewStub playerContainerView = (ViewStub) findViewById(R.id.music_controls);
        if (playerContainerView != null) {
            playerContainerView.setLayoutResource(R.layout.music_controls);
            playerContainerView.setInflatedId(-1);
            View inflatedView = playerContainerView.inflate();
            if (inflatedView == null) {
                playerContainerView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip relayout of its own size when rows change.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // True if track information was being shown or fetched.
        boolean trackInfoPending = false;
        // Restores the track info dialog texts and the playlist flags; trackInfoPending records
        // whether a dialog was open or a fetch was running when the previous instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_BUTTON_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play row is read only on a fresh create, so a rotation does not play it
            // again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Startup auto-play is requested only on a fresh create that did not come from a
        // notification.
        startupAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is not loading already, an expandable list is loaded from its file
        // asynchronously and arrives through PlaylistManagerReceiver. A non-expandable list is
        // built from resources here, synchronously.
        if (!Audio522575_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio522575_track_types,
                            R.array.Audio522575_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending track info dialog passes 0 as max age instead of ONE_DAY.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio522575/playlist_954876_820323_522575";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio522575_track_files,
                        R.array.Audio522575_track_titles,
                        R.array.Audio522575_track_descriptions,
                        R.array.Audio522575_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already busy, expandability is computed only on a fresh create,
            // since recreation restored it; an expansion in progress restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio522575_track_types,
                        R.array.Audio522575_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio522575_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, container);

        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text color as accent until onToolbarSwatchReady supplies
        // a color.
        applyThemeColors(-1);
    }

    /*
     * Create the dialog that displays the information about the current track
     * including the title, album, artist, year, description, and ShoutCast
     * information, or the progress dialog shown while it is fetched.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        // Both dialogs are managed: created once per id, then filled by onPrepareDialog on each
        // showDialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and clears its markers,
                        // so the result never opens the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction the share item always shows in the toolbar with its icon; otherwise
        // it is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a refresh action is needed, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * Show the content ad once the delayed ad load completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad container is attached again once the delayed ad has loaded.
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, container);
    }

    @Override
    protected final void onDestroy() {
        // Cancels any running info fetch and stops the blinker; audioService is dropped so late
        // callbacks see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /*
     * Perform the options menu command associated with the selected option.
     * Items not handled here are passed on to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
            switch (item.getItemId()) {
                // Shows the no_current_track message in every case.
                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                case R.id.refresh:
                    // The list position is saved before the playlist is rebuilt, so
                    // refreshPlaylistView scrolls back to it.
                    savePlaybackPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Repeat menu items act only when a playlist exists.
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                case R.id.share:
                    String message = "";
                    // Sharing prefers the service's current title and url; without a track in the
                    // service the current playlist row's label is used, and the app label is the
                    // last fallback.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.url;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            message = getTrackLabel(playlist.getCurrentItem());
                        }
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, AppLabels.getLabel(
                                this, appLabelId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                    handled = true;
                    break;
                // Shuffle items leave handled false, so after the mode changes the item also goes
                // to the superclass.
                case R.id.shuffle_mode_off:
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                    break;
                case R.id.shuffle_mode_on:
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
            }
        // Unhandled items return whatever the superclass reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Saves the list position on each pause and clears the configuration change flag.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected final void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field shows its heading, divider line and text only when non-empty;
        // otherwise all three are GONE. An empty title shows the track_has_no_title text.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View rowView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                rowView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                rowView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                rowView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                rowView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description comes last; once it is shown the saved scroll offset is applied
                // in a posted runnable, after the dialog has laid out its content.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (rowView != null) {
                        rowView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                    return;
                }
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream fetches stream status unless its url was marked bad, in which case the
            // dialog opens with empty stream data; other items read file tags from an asset or a
            // remote url.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    if (isNewHtml(trackItem.url)) {
                        gettingTrackItem = trackItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(ShoutcastInfo info) {
                                // A failed fetch arrives here too, after onError, with
                                // ShoutcastInfo.empty(). showTrackInfo clears gettingTrackItem, so
                                // a rotation after completion does not start the fetch again.
                                showTrackInfo(trackItem, info, null);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // -1 and -3 mean the url gives no status page, so it is not asked again.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
                    return;
                }
                gettingTrackItem = trackItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // The dialog is filled from the AudioItem itself and the file's tags, plus
                        // empty stream data.
                        showTrackInfo(trackItem, ShoutcastInfo.empty(), info);
                    }
                };
                // Assets are opened relative to the playlist folder when it is non-empty; an
                // IOException clears the fetch state and removes the progress dialog without
                // showing track info.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = trackItem.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{trackItem.url});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted runnable, after
            // onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode, then the one matching the
        // repeat mode, with OFF as default.
        SubMenu shuffleModeMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        SubMenu repeatModeMenu;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = repeatModeMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result sets the sound for the row saved in pendingTrackIndex; a denial does
        // nothing. Pending state is cleared after every result, including those passed to the
        // superclass.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist reloads: an EXPANDED status expands again and a SAVED
        // status loads with ONE_DAY max age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio522575_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    /*
     * Set a flag to indicate that the configuration is being changed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save the track information dialog state and the playlist flags.

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The dialog's live scroll offset is saved so a reopened dialog returns to the same place.
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_BUTTON_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected final void onStart() {
        super.onStart();

        // The player service is bound with its START action and player type 0 unless a binding
        // exists or is pending.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true from the request onwards,
            // before onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for notifications from the audio service.
        if (audioServiceReceiver == null) {
            // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
            // app process reach them.
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls with whatever service state is known; onServiceConnected redraws
        // again once binding completes.
        refreshPlaybackUi();

    }

    /*
     * Save the playlist if needed, stop the cache synchronization, unbind the
     * audio service and unregister the receivers.
     */
    @Override
    protected final void onStop() {
        super.onStop();

        // Saved only when manager-backed and the manager is not already saving or expanding.
        if (playlistExpandable && !Audio522575_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A connection still pending is unbound as well, so a late connect does not arrive after
        // the activity stops.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /*
     * There is a new color for the Toolbar. Apply it as the background for the
     * music player controls and apply theme colors.
     */
    @Override
    protected final void onToolbarSwatchReady(final int bgSwatch, int titleSwatch) {
        // -1 means no background color; the title swatch is still applied as accent.
        if (bgSwatch != -1) {
            toolbarColor = bgSwatch;
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleSwatch);
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    @Override
    protected final void setContentView() {
        // Supplies the layout that AndromoActivity sets as content.
        setContentView(R.layout.audio_main);
    }

    /*
     * Receiver for notifications from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Receiver for notifications from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Action names the receiver filters on; they must match what the audio service broadcasts.
         */
        static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED";
        static final String ACTION_STATE_CHANGED = "com.belsavia.full.ngono.broadcast.STATE_CHANGED";
        static final String ACTION_POSITION_CHANGED = "com.belsavia.full.ngono.broadcast.POSITION_CHANGED";
        static final String ACTION_TRACK_CHANGED = "com.belsavia.full.ngono.broadcast.TRACK_CHANGED";
        static final String ACTION_ERROR = "com.belsavia.full.ngono.broadcast.ERROR";

        /*
         * If playback started, stopped, paused, etc., update the music player
         * controls.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this playlist. The state extra must
            // name a PlaybackState constant, since valueOf throws for null or unknown names.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title, switches to the pause button and resets time
                    // and bar to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayControls(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets bar and time and clears the title, unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the controls through refreshPlaybackUi, which restarts the
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        startTitleBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayControls(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty message shows no_track; while the service is stopped and a real title
                // is shown, the title is blanked instead.
                String message = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");
                // Error text replaces the track title when present.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Receiver for notifications that a ringtone has been set or could not be
     * set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        static final String ACTION_RINGTONE_SET = "com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET";
        static final String ACTION_ERROR = "com.belsavia.full.ngono.SetRingtoneService.ERROR";

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else {
                ACTION_ERROR.equals(action);
            }
        }
    }

    /*
     * Receiver for notifications from the playlist manager about loading,
     * saving and expanding the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Action names the receiver filters on; they must match what Audio522575_PlaylistManager
         * broadcasts.
         */
        static final String ACTION_PLAYLIST_LOADED = "com.belsavia.full.ngono.Audio522575.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String ACTION_PLAYLIST_NOT_LOADED = "com.belsavia.full.ngono.Audio522575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String ACTION_PLAYLIST_SAVED = "com.belsavia.full.ngono.Audio522575.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ACTION_PLAYLIST_EXPANDED = "com.belsavia.full.ngono.Audio522575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String ACTION_PLAYLIST_ERROR = "com.belsavia.full.ngono.Audio522575.PlaylistManager.broadcast.ERROR";

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist field is replaced: the service is updated when it
                // has no playlist or holds one isSameAs the previous playlist.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes come from preferences and override those in the loaded file, so the user's
                // last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio522575_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager after it is adopted.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on the reloaded playlist makes the time view blink again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            // When no saved file could be loaded, the playlist is rebuilt from resources.
            if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
                return;
            }
            // Expansion follows the same adoption steps as loading, except for saving, and then
            // stops the spinner.
            if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio522575_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only error broadcasts reach the status switch; an expansion error stops the spinner
            // and other statuses are ignored.
            if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Synchronize the cache states of the tracks in the playlist with the
     * cached files and with the track the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's playlist
         * and services through it off the UI thread.
         */
        Audio522575 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows redraw only when the pass changed something and the task was not cancelled.
            if (!isCancelled()
                    && updated
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound audio service each row's cache state is reconciled and the current
            // track gets its play state; without one only file availability is reconciled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean havePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = havePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem checkItem = currentPlaylist.getItem(i);
                        if (checkItem != null) {
                            String uri = checkItem.url;
                            boolean isCurrent = checkItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // An available entry whose file is gone, or whose caching is
                                // disabled, becomes unavailable; a DOWNLOADED entry not marked
                                // available becomes available if its file exists, otherwise it
                                // returns to NONE.
                                if (item.available) {
                                    if (!(cacheEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads restart when queueing is enabled; rows left in
                                // PLAYING or STREAMING that are not the service's current track
                                // become STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (checkItem.isCacheable() && !checkItem.source.isLive()) {
                                        activity.cacheService.downloadFile(checkItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!havePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is skipped unchanged.
                            if (havePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem checkItem = currentPlaylist.getItem(i);
                        if (checkItem != null) {
                            String uri = checkItem.url;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.available) {
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Unboxed in onPostExecute to decide whether the rows redraw.
            return new Boolean(changed);
        }
    }
}
