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
 * Acts as click listener for the transport and mode buttons and as the adapter's track-selection
 * and context-menu callback, so taps on buttons and rows all route back into onClick, playTrack
 * and onContextItemSelected.
 */
public class Audio529485 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackSelectedListener,
               PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as
     * pendingRequestCode values; setAsSoundWithPermission and onRequestPermissionsResult map each
     * one back to a RingtoneManager type (ringtone, notification, alarm).
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from 1 to 3, so the activity-result path and the permission-result path cannot be confused.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    private static boolean sInitialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity's theme matches the
     * material theme.
     */
    private static AndromoActivity.ThemeChecker sThemeChecker = new AndromoActivity.ThemeChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels, and both share paths use it for
     * the fallback text when a track gives no share text.
     */
    int appNameRes = -1;

    /**
     * Last text passed to setTrackTitle; it survives rotation under the StatusText key and is
     * compared against the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * pendingRequestCode and pendingTrackIndex hold the sound type and row while a rationale
     * dialog, the system permission prompt or the write-settings screen is open; -1 means nothing
     * is pending, and each accept, cancel and result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set only by playerConnection; null until the first bind completes and again after onDestroy,
     * so each use is guarded. onServiceDisconnected and onStop leave it set.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so that rapid shuffle or repeat taps replace the visible message instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * applyThemeColors overwrites both tints in onCreate; updateShuffleIcon and updateRepeatIcon
     * then pick between them to show whether a mode is on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean serviceBound = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from bindService's return value in onStart, so it is already true before cacheConnection
     * reports the connection; onStop unbinds on that basis.
     */
    private boolean cacheBound;
    /**
     * serviceBound becomes true only in onServiceConnected, while this flag marks a bindService
     * call already made, so onStart does not bind twice and onStop still unbinds a bind that has
     * not connected yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Feature switches read by onCreateTrackContextMenu, onContextItemSelected and
     * onCreateOptionsMenu; all start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text of the track-info dialog, written by showTrackInfo and saved and restored with the
     * instance state so the dialog can be refilled after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info text, captured in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; it is parceled across
     * rotation so the restored progress dialog's onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 has data to show; onPrepareDialog fills the dialog only when it is set,
     * and the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL whose status request failed with code -1 or -3, written from the StreamInfoTask
     * error callback; isNewUrl compares against it so that URL is not queried again.
     */
    volatile String lastFailedUrl;

    /**
     * Gets a PlaylistAdapter in updateRecyclerView; several handlers cast its adapter to
     * PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It may become the very object the service holds, because
     * onServiceConnected adopts the service's copy when isSameAs matches.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;
    private CacheBinding cacheMonitor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Non-null only while the refresh action exists in the options menu; startRefreshAnimation
     * falls back to refreshSpinning when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spin requested before the menu item existed; onCreateOptionsMenu starts
     * the spin when it builds the item, and the flag is saved across rotation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * restored from the saved state.
     */
    private boolean needsRefresh;
    /**
     * Visibility the blink runnable applies next to the current-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created with the activity, so posts run on the looper of the thread that constructs it; used
     * to remove and show dialogs outside dialog callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    // Track index requested through the launching intent, -1 if none.
    private int autoPlayTrack = -1;

    /**
     * Binds the activity to AudioService; on connection it reconciles the two playlists and
     * performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The view is refreshed before reconciling, so it already reflects whatever the
            // service was doing when the bind completed.
            updatePlayerView();

            // A paused service holding this playlist makes the current time blink, matching the
            // Paused case of AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Three cases: an empty service playlist takes ours; a service playlist that isSameAs
            // ours replaces our copy, so both share one current index and playback state; any
            // other playlist is left alone so playback of a different list keeps running.
            if (playlist != null && audioService != null) {
                Playlist savedPlaylist = audioService.getPlaylist();

                if (savedPlaylist == null || savedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(savedPlaylist)) {
                    playlist = savedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The cast relies on updateRecyclerView having installed a PlaylistAdapter; a
                    // null adapter just skips the swap.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(savedPlaylist);
                    }
                }

                // An explicit AutoPlayTrack extra wins over general autoplay and clears both;
                // general autoplay starts track 0 only when the service is stopped, or paused on
                // another playlist. Example: launched with AutoPlayTrack 2, row 2 plays here
                // whatever the service is doing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences rather than the service's own modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, which
            // is why playTrack can still see a service while serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService and, once connected, selects its cache files and refreshes every
     * row's cache state in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio529485_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheTask = new CacheRefreshTask();
            // The task reads the playlist and both services of the activity from its background
            // thread, so it is handed the outer instance explicitly.
            cacheTask.activity = Audio529485.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Nothing happens until setCurrentTime has looked up the view; stopBlinking sets
            // VISIBLE again after stopping the timer.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * True only on a fresh launch not coming from a notification; cleared by onServiceConnected or
     * updateRecyclerView, whichever first finds both playlist and audioService non-null.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays need expanding through Audio529485_PlaylistManager; it
     * enables the asynchronous load in onCreate, the re-sync in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Builds the share text for one track inside the listening_to string. Without a title the URL
     * alone is used. With a title, artist, album and year follow in parentheses, comma
     * separated. A shareable track also gets its URL appended after a space. For example, title
     * "Song", artist "A", year "Y" and no album give "Song (A, Y)", or "Song (A, Y) <url>"
     * when shareable. A null item, or one with neither title nor URL, gives an empty string, not
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            } else {
                nowPlayingText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // More worked cases: no artist, album "B" and year "Y" give "Song (B, Y)"; only a
                // year gives "Song (Y)"; none of the three leaves just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", ";
                            nowPlayingText += album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    String trackUrl = item.url;

                    nowPlayingText += trackUrl;
                }
            }
        }

        // The text goes into listening_to as its format argument; an empty result stays empty, so
        // callers can substitute the app-name fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Sets the track as a system sound once external-storage write permission is held; otherwise
     * it asks for it and finishes later in onRequestPermissionsResult. requestCode 1, 2 or 3
     * selects ringtone, notification or alarm; any other code only clears the pending values.
     */
    private void setAsSoundWithPermission(final int requestCode, int trackIndex) {
        // Stored first so the dialog callbacks and the permission result can still find the type
        // and row after this method returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If we have never been granted permission to write to external storage
        // then request permission to do so.
        if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the request waits behind a confirm dialog:
            // OK requests the permission with the pending code, while Cancel, back or an outside
            // touch clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio529485.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale due the system prompt appears directly, and its outcome
                // arrives in onRequestPermissionsResult with this requestCode.
                ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            }

            // Returns without clearing the pending values, which the asynchronous permission
            // result still needs.
            return;
        }

        switch (requestCode) {
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        // Cleared after the direct path so a later permission result cannot reuse a stale row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * app; the outcome returns to onActivityResult with request code 50, which continues with the
     * stored pending values. Cancel, back or an outside touch drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI opens this app's own entry in the system
                            // write-settings list.
                            intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                            startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Checks in order: mounted storage, a loaded playlist, a valid row, a non-live source and, for
     * ringtones only, telephony; the first failing check shows a long toast and returns. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type, and reports back
     * through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // "mounted" is the Environment state for writable external storage; read-only or absent
        // media stop here.
        if (! "mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An index outside the playlist leaves item null and ends at the could-not-get-item toast.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        // Live sources are refused for every sound type, with the sound name in the message.
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need a phone; notification and alarm sounds are still allowed on devices
        // without telephony.
        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
        // The folder travels with the item, as asset paths in this class are resolved relative to
        // it.
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the alarm, ringtone and notification types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMilliSecs
     * as the allowed age of the saved copy; onCreate passes 0 when a track-info fetch is being
     * restored and one day otherwise. PlaylistManagerReceiver gets PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio529485.PlaylistManager.action.LOAD", null,
            this, Audio529485_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
            "Audio529485_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is set; every other mode also
     * resets the drawable to the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE, updates the icon and shows the optional toast. Shuffle mode reorders each
     * playlist once; a null message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist savedPlaylist = null;

        if (audioService != null) {
            savedPlaylist = audioService.getPlaylist();
        }

        if (savedPlaylist != null) {
            savedPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service's playlist equals ours it was already shuffled above, so it is
                // not shuffled a second time.
                if (playlist == null || !savedPlaylist.equals(playlist)) {
                    savedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode sees the new mode immediately
                // afterwards.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only by active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then stores it under
     * REPEAT_MODE; the service still gets it when playlist is null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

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
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service holds this playlist, so playback of another list leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        // Looked up once and cached; a failed lookup is retried on the next call.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL other than lastFailedUrl; null counts as not new, so a live item
     * without a URL takes the empty-info path in onPrepareDialog.
     */
    private boolean isNewUrl(String url) {
        if (url == null) {
            return false;
        }

        return !url.equals(lastFailedUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's resolved
     * path exists on disk; CacheRefreshTask treats false as an unusable cached file.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
               new File(audioCacheService.getPath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track
    // selected in it when both describe the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // A null service playlist skips the index matching and only hands the new playlist over.
        Playlist svcPlaylist = audioService.getPlaylist();

        if (svcPlaylist != null) {
            // If the service still holds the old local playlist, only its playback state is
            // carried over. Otherwise the service's list must be the same as the new one, or the
            // service keeps its own playlist and nothing changes.
            if (! svcPlaylist.equals(playlist)) {
                if (! svcPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // The service's index is trusted only when the item at it matches the service's
                // current item; otherwise the current item is looked up in the new playlist, by
                // item first and then by URL. Example: the index says 3 but the current item sits
                // at 5 in the new list, so 5 is selected.
                int index = svcPlaylist.getCurrentIndex();

                if (index == -1 || ! AudioItem.areSame(
                    svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem nowItem = audioService.getCurrentItem();

                    // Try to find actual service track
                    if (nowItem != null) {
                        index = newPlaylist.indexOf(nowItem);

                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(nowItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                // A lookup that found nothing (-1) leaves the new playlist's own current index
                // untouched.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // startIndex is reset to 0 with each handover, as after every setPlaylist call in this
        // class.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Play, pause and stop send actions to the service, and the mode buttons cycle the stored
     * shuffle and repeat modes; prev and next step the service when it holds this playlist, and
     * otherwise only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the service this playlist and starts at its current index, or at 0
            // without a playlist, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist is true only with a non-null service, so audioService cannot
            // be null in this branch.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Without playback here the selection moves locally, and the adapter redraws
                    // to mark the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode rather than the playlist, so the icon and the next
            // tap agree across restarts.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context-menu items carry the row position as item id and the action as group id; id -1 and
     * unknown groups go to the superclass. Every handled group returns true even when a guard
     * stops the action, so the menu event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId) {
        case 1:
            if (!ringtoneEnabled) {
                return true;
            }
            // Setting a system sound needs write-settings access first; only when that is held
            // does the storage-permission step run, otherwise the settings screen is requested
            // with the same code and row.
            if (canWriteSettings()) {
                setAsSoundWithPermission(
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
            } else {
                requestWriteSettingsPermission(
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
            }
            return true;
        case 2:
            if (!notificationEnabled) {
                return true;
            }
            if (canWriteSettings()) {
                setAsSoundWithPermission(
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
            } else {
                requestWriteSettingsPermission(
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
            }
            return true;
        case 3:
            if (! alarmEnabled) {
                return true;
            }
            if (canWriteSettings()) {
                setAsSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
            } else {
                requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
            }
            return true;
        case 4:
            if (! shareEnabled) {
                return true;
            }

            // Builds the same text as the options-menu share, but for the long-pressed row; an
            // empty result falls back to listening_to with the app name.
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);

                if (track != null) {
                    String textToShare = buildNowPlayingText(track);

                    if (textToShare.length() == 0) {
                        textToShare = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appNameRes));
                    }

                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", textToShare);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).
                        show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
                startActivity(intent);
            }

            return true;
        // Track info: the row is remembered and progress dialog 3 opens; onPrepareDialog then
        // starts the fetch that ends in dialog 2.
        case 6:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);

                if (track != null) {
                    track.source.isLive();

                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }

            return true;
        // Download then play: a PendingIntent wrapping a PLAY intent for this row, carrying the
        // playlist id, title and a second PendingIntent that reloads the saved playlist, is passed
        // to the cache download as its autoplay intent.
        case 11:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);

                if (track != null && track.isCacheable() && !track.source.isLive()) {
                    // Fresh request codes keep these PendingIntents apart from earlier ones,
                    // because an equal intent with an equal request code would return the existing
                    // PendingIntent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY",
                        null, this, AudioService.class);

                    playIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio529485_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio529485_PlaylistManager.createLoadIntent(this,
                        "Audio529485_playlist.json");
                    playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (autoplayIntent == null) {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With the cache service bound the download is requested directly; otherwise a
                    // DOWNLOAD intent starts the service with the same URL and autoplay intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(track.url, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI",
                            track.url);
                        downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            return true;
        // Download only, without autoplay; live or non-cacheable tracks are ignored.
        case 12:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);

                if (track != null && track.isCacheable() && !track.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(track.url);
                    } else {
                        intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI",
                            track.url);
                        intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
                        startService(intent);
                    }

                    return true;
                }
            }

            return true;
        // Cancelling needs the bound cache service; with it unbound the request is dropped.
        case 13:
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
            }

            return true;
        // Groups 14 and 15 both play the row.
        case 14:
        case 15:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause (16) and stop (17) act only when the row is the current track of the service's
        // playlist, so a long press on another row cannot pause playback.
        case 16:
            if (audioService != null && playlist != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean isReachable = isServicePlaylist && playlist.isCurrentIndex(position);

                if (isReachable) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
        case 17:
            if (audioService != null && playlist != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean isReachable = isServicePlaylist && playlist.isCurrentIndex(position);

                if (isReachable) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
        // Restart: for the current service track it seeks to 0 and clears the saved cache
        // progress; for any other row only the saved progress is cleared, and only while the cache
        // service is bound. The list redraws after either.
        case 18:
            if (audioService != null && playlist != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean isUpdateNeeded = false;

                if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        String urlToPlay = playlist.getUrl(position);

                        audioCacheService.setProgress2(urlToPlay, 0);
                    }

                    isUpdateNeeded = true;
                } else {
                    // Reset the saved position of the track in the cache.
                    if (audioCacheService != null) {
                        String url = playlist.getUrl(position);

                        audioCacheService.setProgress2(url, 0);
                        isUpdateNeeded = true;
                    }
                }

                if (isUpdateNeeded) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // Deletes the row's cached copy, directly or through a DELETE intent when the cache
        // service is not bound.
        case 19:
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);

                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(track.url);
                    } else {
                        intent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI",
                            track.url);

                        startService(intent);
                    }
                }
            }

            return true;
        default:
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Share is forced into the toolbar when enabled and removed otherwise. The refresh item stays
     * only when needsRefresh is set, and a spin requested earlier through refreshSpinning starts
     * as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() { return sThemeChecker.matchesTheme(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Attaches ads to the content ad layout again once the superclass has run its delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and the blink timer before dropping the service reference; unbinding
     * itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        if (blinkController != null) {
            blinkController.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    /**
     * Returning to an expandable playlist re-syncs it: EXPANDED status runs expansion again, SAVED
     * reloads the saved copy, and any other status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio529485_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // One day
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog text and scroll, the pending fetch item, the failed stream URL, the
     * refresh flags and the status line; onCreate reads each one back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            // Only a fetch still in progress is saved; onCreate then forces a fresh playlist load,
            // and the restored progress dialog's onPrepareDialog restarts the fetch.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each step only
     * when not already done, so repeated starts do not double them; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel with the bind intent.
            Intent intent = new Intent("com.belsavia.full.ngono.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (! cacheBound) {
            // bindService returns false when the service cannot be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes from whatever audioService holds from an earlier binding; a fresh bind
        // refreshes again in onServiceConnected.
        updatePlayerView();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds both services and unregisters the receivers. The cached title view
     * and seek bar are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Playlist should be saved when this Activity is no longer visible
        // regardless of whether it is being destroyed or not.
        if (playlistExpandable && ! Audio529485_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A bind that has not connected yet is unbound too, since serviceBindRequested alone means
        // bindService was called.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
     * loads. Managed dialogs are created once and reused, so their content is set in
     * onPrepareDialog.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                return alertBuilder.setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and forgets the item;
                // removeDialog discards the instance so the next showDialog(3) builds and prepares
                // a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default:
        }

        return super.onCreateDialog(id);
    }

    /**
     * Handled items return true and unhandled ones go to the superclass. Refresh saves state and
     * expands the playlist; goto_current_track only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                itemHandled = true;
                // List position and playback state are saved before expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                itemHandled = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track:
                itemHandled = true;
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.share: {
                itemHandled = true;

                String textToShare = "";

                // With a service track, the text uses the service's title unless it is the
                // no_track placeholder, plus the item URL when it has one; otherwise the screen's
                // current row goes through buildNowPlayingText. Empty text falls back to
                // listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 &&
                        ! title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }

                        textToShare += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        textToShare = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                        AppLabels.getLabel(this, appNameRes));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");

                intent.putExtra("android.intent.extra.TEXT", textToShare);
                startActivity(intent);
                break;
            }
            default:
        }

        if (! itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return itemHandled;
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section and hides heading, line and text together when a value is
     * empty. For dialog 3 it starts the matching info task: stream status for live sources, tags
     * read from the asset for asset tracks, or tags from the URL otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id) {
            case 2: {
                // Skipped unless showTrackInfo has data waiting; a dialog shown without data stays
                // as inflated.
                if (! showingTrackInfo || trackInfoView == null) {
                    return;
                }

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText((trackInfoTitle != null &&
                                      trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View separator = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section follows the same pattern: heading, line and text all
                // visible for a non-empty value, all three GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // text; scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                final AudioItem item = pendingTrackInfoItem;

                // With no pending item the progress dialog is closed; the removal is posted
                // instead of being done during preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                if (item.source.isLive()) {
                    // This is a shoutcast stream
                    if (! isNewUrl(item.url)) {
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                        return;
                    }

                    pendingTrackInfoItem = item;

                    StreamInfoTask.ResultListener onFinished =
                        new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                showTrackInfo(item, result, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // -1 and -3 mean the url gives no status page, so it is not asked again.
                                if (code == -1 || code == -3) {
                                    lastFailedUrl = url;
                                }
                            }
                        };

                    // Kept in trackInfoTask so cancelling dialog 3 or destroying the activity can
                    // cancel the request.
                    StreamInfoTask dialogHost = new StreamInfoTask(onFinished);

                    trackInfoTask = dialogHost;
                    dialogHost.execute(new String[]{item.url});
                } else {
                    // This is a regular file
                    pendingTrackInfoItem = item;

                    TrackInfoListener onFinished =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                showTrackInfo(item, ShoutcastInfo.empty(), result);
                            }
                        };

                    // Asset tracks are opened from the app's assets, prefixed by the playlist
                    // folder. Example: folder "A" and url "b.mp3" open "A/b.mp3"; an empty or null
                    // folder leaves "b.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetHost = new AssetInfoTask(onFinished);

                        trackInfoTask = assetHost;

                        try {
                            String url = item.url;
                            String folder = playlist.folder;

                            if (folder != null && ! "".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            assetHost.execute(
                                new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask fileHost = new RemoteInfoTask(onFinished);

                        trackInfoTask = fileHost;
                        fileHost.execute(new String[]{item.url});
                    }
                }

                break;
            }
            default:
        }
    }

    /**
     * Clears the pending fetch, then on the handler closes the progress dialog, builds the title
     * and status text and opens dialog 2. tags supplies artist, album and year and is null for
     * streams, which makes those sections empty and hidden.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result, final TrackInfo tags) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by identity and yields the title only, with
                    // no status block.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String status = getString(result.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoTitle = item.title;

                        // The current song follows the item title after a blank line: title "A"
                        // and song "B" give "A", an empty line, then "B".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine;
                            trackInfoTitle += result.getSongTitle();
                        }

                        // The status block starts with online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        status += newLine;
                        status += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
                        status += newLine;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        status += newLine;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners);
                        status += newLine;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = status;
                    }

                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes; an unmatched repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemToCheck = null;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();

            if (modeSubMenu != null) {
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = modeSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    itemToCheck = modeSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        itemToCheck = null;

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu modeSubMenu = repeatModeItem.getSubMenu();

            if (modeSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                case OFF:
                default:
                    itemToCheck = modeSubMenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    itemToCheck = modeSubMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    itemToCheck = modeSubMenu.findItem(R.id.repeat_mode_all);
                    break;
                }

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs setAsSound for the stored row when the first result is granted (0); an empty result
     * array means the request was cancelled. Pending values are cleared on every path, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == 0) {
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

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending, the
     * storage-permission step continues with the stored type and row; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls stub, wires the buttons, restores saved track-info and refresh state,
     * decides autoplay from the intent, and either starts an asynchronous load of an expandable
     * playlist or builds a fixed playlist at once. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529485_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        // With setInflatedId(NO_ID) the inflated controls keep the id from their own layout; an
        // inflation that returns null hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton imageButton = null;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppLabels.getLabelId(this);
        }

        // The local copy also turns true when a fetch was pending at save time, which forces a
        // fresh load (age 0) below; the field keeps only the saved dialog flag.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            if (savedInstanceState == null) {
                // AutoPlayTrack is honored only on a first creation, so a rotation does not replay
                // the row.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only autoplay first time activity is started...
        autoPlayPending = (savedInstanceState == null && ! fromNotification);

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the refresh flag and spinner are set here.
        if (! Audio529485_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio529485_track_types,
                                        R.array.Audio529485_track_files);

            if (playlistExpandable) {
                // The playlist is loaded asynchronously; the refresh action is shown meanwhile.
                needsRefresh = true;
                loadPlaylist(showingTrackInfo ? 0L : 86400000L); // One day expiration
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored modes; its id is the class name, the same id expandPlaylist gives the
                // playlist it seeds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Audio529485/playlist_954876_820323_529485";
                expander = expander.withResources(this, R.array.Audio529485_track_files,
                                                      R.array.Audio529485_track_titles,
                                                      R.array.Audio529485_track_descriptions,
                                                      R.array.Audio529485_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                // Update RecyclerView that represents the current playlist.
                updateRecyclerView();
            }
        } else {
            // After a rotation the restored flags stay; only on a first creation are they computed
            // here.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio529485_track_types,
                        R.array.Audio529485_track_files);
                needsRefresh = playlistExpandable;
            }

            // If the playlist is expanding as the Activity is created,
            // start the refresh animation right away.
            if (Audio529485_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff is the int -1, so applyThemeColors takes its theme-color path here.
        applyThemeColors(0xffffffff);
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds per-row actions with the row position as item id and the action as group id, the pair
     * onContextItemSelected reads back. Track info appears only for an existing item, and the
     * ringtone item also needs telephony; invalid positions get no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes,
     * reconcile it with the service and redraw; LOADED also saves it and restores pause blinking,
     * while EXPANDED stops the spinner. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service counts as showing this screen's
                // list when it is bound and its playlist is null or the same as the old one.
                boolean isServicePlaylist = true;

                if (audioService == null) {
                    isServicePlaylist = false;
                } else {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    if (svcPlaylist != null && ! svcPlaylist.isSameAs(playlist)) {
                        isServicePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio529485_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Saving writes the adopted playlist back through the manager, which also sets
                    // it as the manager's current playlist.
                    savePlaylist();

                    // The playlist loaded into the service must match the
                    // playlist in the RecyclerView.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerView();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = true;

                if (audioService == null) {
                    isServicePlaylist = false;
                } else {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    if (svcPlaylist != null && ! svcPlaylist.isSameAs(playlist)) {
                        isServicePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio529485_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The playlist loaded into the service must match the
                    // playlist in the RecyclerView.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No need to do anything right now
            } else if ("com.belsavia.full.ngono.Audio529485.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, as valueOf throws
                // otherwise; only an expansion error stops the spinner.
                String playlistStatusString =
                    intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus) {
                    default:
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Everything depends on the seek bar being present. With the service on this playlist it
     * enables seeking, takes max and position from the service, fills times and title and
     * schedules progressRunnable while playing; otherwise it shows a disabled bar, 0:00 times and
     * the no_track title, and stops blinking.
     */
    private void updatePlayerView() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the status only when none is shown yet or it is
                    // the no_track placeholder, so an error message stays visible.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 from the service means no position yet, so the bar shows 0 and the label
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Each call posts another progressRunnable, which then reposts itself every
                    // second while playing.
                    if (audioService.isPlaying()) {
                        // 1000 ms = 1 second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; only user drags seek, and only while this
                // playlist is in the service, while the time label follows the drag whenever the
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With the refresh item present its action view expands at once; otherwise refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio529485.PlaylistManager.action.SAVE", null,
                                   this, Audio529485_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
                        "Audio529485_playlist.json");
        Audio529485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both the timer and the view must exist; the view is forced visible because the timer may
     * stop on an invisible phase.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the state from the service to update the UI elements that
            // indicate the status of what is playing now.
            String action = intent.getAction();
            String message;

            // Broadcasts while the service holds another playlist are ignored entirely, leaving
            // this screen's controls as they were.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on null or unknown
                // text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                // Preparing already shows pause and resets the position before the service reports
                // Playing.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                // Playing runs a full updatePlayerView, which also restarts the progress loop.
                case Playing:
                    updatePlayerView();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // On stop the title is cleared unless it already shows the no_track
                    // placeholder.
                    if (statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text becomes the no_track placeholder; non-empty text is
                // blanked when the service has stopped and a real title is already shown.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            } else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action)) {
                message =
                    intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");

                // Errors replace the title line with the message; a missing message leaves the
                // title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Background pass over the playlist that reconciles each row's cache record with the files on
     * disk and with the service's playback, returning whether any record changed so onPostExecute
     * redraws only then. Both loops stop early once the task is cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio529485 activity;

        @Override protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean isDataChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean isServicePlaylist =
                        playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentServiceItem = null;

                    // For a different playlist every row is compared against AudioItem.empty(), so
                    // no row counts as current.
                    if (isServicePlaylist) {
                        currentServiceItem = activity.audioService.getCurrentItem();
                    } else {
                        currentServiceItem = AudioItem.empty();
                    }

                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrentItem = item.isSameAs(currentServiceItem);

                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // An available record whose file is missing, or whose caching is
                            // disabled, is marked unavailable. A DOWNLOADED record not yet
                            // available becomes available when its file exists and drops back to
                            // NONE otherwise.
                            if (cacheItem.available) {
                                boolean isFileUsable = cacheEnabled &&
                                    activity.isCachedFileAvailable(cacheItem.fileName);

                                if (! isFileUsable) {
                                    // Mark any files that are not available for
                                    // playing as such.
                                    activity.audioCacheService.setAvailable(url, false);
                                    isDataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isFileUsable = cacheEnabled &&
                                    activity.isCachedFileAvailable(cacheItem.fileName);

                                if (isFileUsable) {
                                    activity.audioCacheService.setAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.NONE);
                                }

                                isDataChanged = true;
                            }

                            CacheItem.CacheState itemCurrentState = cacheItem.state;

                            // Start downloading queued items when queuing is enabled.
                            if (queueEnabled && itemCurrentState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && ! item.source.isLive()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if (itemCurrentState == CacheItem.CacheState.PLAYING ||
                                       itemCurrentState == CacheItem.CacheState.STREAMING) {
                                // Only the service's current track may be shown as playing.
                                if (! isServicePlaylist || ! isCurrentItem) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    isDataChanged = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state leaves the record
                        // and the change flag alone.
                        if (isServicePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            isDataChanged = true;
                        }
                    }
                } else {
                    // Only check whether the files marked as downloaded actually exist.
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.available) {
                                boolean isFileUsable = cacheEnabled &&
                                    activity.isCachedFileAvailable(cacheItem.fileName);

                                if (isFileUsable) {
                                    continue;
                                }

                                activity.audioCacheService.setAvailable(url, false);
                                isDataChanged = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isFileUsable = cacheEnabled &&
                                    activity.isCachedFileAvailable(cacheItem.fileName);

                                if (isFileUsable) {
                                    activity.audioCacheService.setAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.NONE);
                                }

                                isDataChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(isDataChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean isDataChanged = (Boolean)result;

            // A cancelled task never touches the list, so a task cancelled in onStop does not
            // redraw a stopped screen.
            if (! isCancelled() && isDataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Updates the bar and current time from the service once a second and reposts itself only
     * while playing, so pausing or stopping ends the loop; a null service or seek bar ends it too.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // 1000 ms = 1 second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * statusText is stored even when the view is missing, so later comparisons and the saved state
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Empty or null messages show nothing; the toast is built once and reused.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Seeds the manager's current playlist from a builder without resource arrays, carrying
     * folder, modes and id, then asks the manager to expand the four resource arrays and save the
     * result. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio529485.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio529485_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.folder = "Audio529485/playlist_954876_820323_529485";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio529485_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio529485_track_files);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio529485_track_titles);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio529485_track_descriptions);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio529485_track_types);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
            "Audio529485_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs or updates the adapter, restores the saved scroll position, then performs any
     * pending autoplay, mirroring the check in onServiceConnected so it happens whichever of
     * playlist and service is ready last.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio529485));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is private to this activity; listIndex is written by
        // savePlaybackState.
        SharedPreferences settings = getPreferences(0);

        if (settings != null) {
            int listPosition = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());

                // Autoplay never interrupts playback of this playlist: it plays only when the
                // service is stopped, or paused on a different list.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (! autoPlayPending) {
                    return;
                }

                boolean isServicePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! isServicePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index, then starts the service's play action for that row after handing it
     * this playlist. Without a bound service or an adapter item, only the index changes. The title
     * view is looked up afresh after starting.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());

            intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", position);

            startService(intent);
            trackTitleView = null;

            // serviceBound is false here with audioService still set after a disconnect or onStop,
            // which clear the flag but not the field; binding with the play intent reconnects.
            if (! serviceBound) {
                serviceBindRequested = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerView();
            }
        }
    }

    // Saves the list position and the playlist's playback state.
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 when no row is completely visible, as with an empty list, is saved as 0.
            int listBoundedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listBoundedPosition == -1) {
                listBoundedPosition = 0;
            }

            SharedPreferences settings = getPreferences(0);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listBoundedPosition);

                    if (playlist != null) {
                        // Playback state and current row are saved only with a playlist; listIndex
                        // is saved regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds the same playlist, whatever its playback state; any null
     * side gives false.
     */
    private boolean isPlayingThisPlaylist() {
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise phone type 0, no phone radio,
     * means none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", 0);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned. A stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            shuffleMode =
                Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                                       Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            repeatMode =
                Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE",
                                       Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * -1 means no swatch: the active color then comes from the toolbar theme's text color when
     * that theme is set, and otherwise stays. inactiveColor is derived from activeColor through
     * the toolbar theme. Transport buttons and texts take the active color, shuffle and repeat the
     * inactive one until their update methods retint them.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // Fall back to the toolbar theme's primary color.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                int colorPrimary = ThemeUtils.getTextColor(themedContext);

                swatchColor = colorPrimary;
                activeColor = colorPrimary;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);

            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A real swatch colors the controls' background; the header color then drives the icon and
     * text tints, with -1 selecting the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int headerColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(headerColor);
    }
}
