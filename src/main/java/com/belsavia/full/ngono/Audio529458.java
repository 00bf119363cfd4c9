/*
 * Shows one playlist in a RecyclerView above a row of player controls, and plays it through
 * AudioService, which it binds in onStart and unbinds in onStop. The list is either built at once
 * from resource arrays or, when those arrays call for expansion, loaded, expanded and saved as
 * "Audio529458_playlist.json" by Audio529458_PlaylistManager, which reports back by local
 * broadcast. The playlist field, the bound service and the static current playlist of the manager
 * are shared by all these paths, so most steps check both the service and the list for null and
 * compare lists with isSameAs before acting. Shuffle and repeat modes live in their own
 * preferences file and are read back whenever icons, menus or a new list need them, while the
 * list's scroll position and current track go to the activity's own preferences on pause.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Playlist screen that binds to AudioService for playback, follows its state through local
 * broadcasts, and loads, expands and saves its playlist through Audio529458_PlaylistManager. Rows
 * act through PlaylistAdapter callbacks, and context menu items set ringtones, share tracks or
 * drive the cache service.
 */
public class Audio529458 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Ids passed to showDialog: DIALOG_GETTING_TRACK_INFO is a progress dialog shown while tags or
     * stream details load, and it is removed and replaced by DIALOG_TRACK_INFO once the values
     * arrive.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True when the resource arrays describe a list that must be expanded; it decides whether
     * onCreate asks the manager to load, whether onStop saves, and whether onRestart reloads. It
     * is kept across recreation through the instance state bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service tries
     * to start the first track and then clears it, so playback is started at most once per launch.
     */
    private boolean autoPlayOnStart;

    /**
     * Inflated each time DIALOG_TRACK_INFO is created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;

    /**
     * -1 means no source chosen yet; onCreate replaces it with AppLabels.getLabelId before
     * first use.
     */
    int sourceId = -1;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; showRefreshProgress falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list shown in the rows. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's own object when both describe the same list, so that the screen and the
     * service then share one current index and playback state.
     */
    private Playlist playlist;

    /**
     * The track info values below back DIALOG_TRACK_INFO and are written to and read from the
     * instance state bundle, so the dialog can be rebuilt with the same text and scroll offset
     * after recreation. showingTrackInfo is true from showDialog until OK or cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is parcelled into the saved state, and a non-null
     * value in onCreate counts as a visible dialog, which changes the playlist load age to zero.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and every completion path sets it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * Url of the last stream whose status request failed with code -1 or -3; isNewFailedUrl
     * compares against it so that url is not asked again. Volatile so a write from the
     * StreamInfoTask error callback is visible to whichever thread reads it next.
     */
    volatile String lastFailedUrl;

    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * shows the progress once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Started when the cache service connects and cancelled in onStop, so a stopped screen gets no
     * row refresh from it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; callers check it for
     * null because clicks and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;

    /**
     * serviceBinding marks a bindService call whose connection has not yet arrived, so onStart
     * does not bind twice; onStop unbinds when either flag is set. cacheBound takes the return
     * value of bindService and is set again when the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * On connection, the UI is first drawn from the service's state, then the service and this
     * screen settle on one playlist object, and only then is any pending autoplay run, so
     * playTrackAt works on the list the service will play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object is read out of the binder's reference; the steps below still
            // check it for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Drawn before the playlist handoff so the controls show whatever the service already
            // plays, even if that is another list.
            updatePlaybackUi();

            // Resumes the blinking time display when reconnecting to a service that is paused on
            // this list.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this screen's list; auto start
                // is switched off so that binding alone starts no playback.
                if (serviceList == null || serviceList.size() == 0) {
                    // Provide this activity's playlist to a service that has none
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(serviceList)) {
                    // The service's object is adopted and the adapter switched to it, so a later
                    // change of index or state made by the service shows up in the rows without
                    // copying.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Autoplay may only take over a service that is stopped, or one paused on some
                // other list. For example, a service paused on this very list gives false, so the
                // paused track is not replaced by track 0.
                boolean canAutoPlay = (audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())));

                // A track index passed in the launch intent is played whether or not canAutoPlay
                // holds, and both autoplay requests are then cleared so refreshPlaylistAdapter
                // does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;

                } else if (autoPlayOnStart) {
                    // The fresh-launch flag is cleared even when canAutoPlay is false, so a later
                    // refresh does not retry.
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Icons follow the saved preferences, not the modes held by the service.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private CacheBinding serviceState;
    private AudioCacheService cacheService;
    /**
     * On connection the cache service is given its file names, and then CacheSyncTask brings each
     * row's cache record into line with the files on disk and the current playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio529458_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through this reference while
            // it runs, rather than taking copies.
            cacheSyncTask.activity = Audio529458.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // onStop calls unbindService only when cacheBound is true, so clearing it here
            // prevents a second unbind after the service went away.
            cacheBound = false;
            serviceState = null;
        }
    };

    /**
     * Index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is read only when
     * there is no saved state, so recreation does not replay it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Every receiver in onStart is registered with this local manager, and onStop unregisters them
     * with it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;

    /**
     * The sound request waiting for a permission: the request type and the row index. Both are -1
     * when nothing waits; every grant, denial, cancel and result path resets them.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * One toast reused by showToast, so quick toggles replace the shown text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Shared by all instances; isParentReachable asks it whether the activity's theme matches
     * "material".
     */
    private static AndromoActivity.ThemeChecker parentResolver = new AndromoActivity.ThemeChecker();

    private static boolean defaultFlag = true;

    /**
     * Starting icon colours; applyToolbarTheme in onCreate and onToolbarSwatchReady replaces them
     * before the icons are tinted, and inactiveIconColor is derived from activeIconColor there.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private int toolbarColor;

    /**
     * Feature switches for the context menu entries and the share icon; they are all set to true
     * here and nothing shown changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; only one of the two buttons is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    /**
     * Flipped on every blink tick to alternate the current time between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggled only when the time view exists, so a missing view does not desynchronise
                // the phase for later ticks.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so task callbacks post dialog changes through
     * it to run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays and writes position and time text into the
     * seek bar; updatePlaybackUi starts it, and it reschedules itself only while playback
     * continues.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position to report, so the time
                    // text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The loop ends by itself once playback stops; a later updatePlaybackUi call
                    // restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * seekBar is looked up again on every updatePlaybackUi and set to null in onStop; the two time
     * views are looked up lazily by their setters.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private int rotation = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Turns AudioService broadcasts into updates of the seek bar, time texts, title, play and
     * pause buttons and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays a list other than this screen's, so
            // these controls only follow their own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state arrives as an enum constant name and is parsed with valueOf, which throws
            // IllegalArgumentException for a name that is not a PlaybackState.
            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // On stop the title is blanked, unless it already shows the no_track text,
                        // which is then kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // While preparing, the new track's title is shown, the pause button comes up
                    // and the position restarts at "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0); 
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    // A pause swaps the pause button for play and starts the time blinking;
                    // Stopped, Preparing and Playing all stop it again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after each state change so their per-track indicators match the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek report from the service moves the seek bar and the time text to the same
                // position in one step.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");    // May be empty

                // Empty text becomes the no_track string. While the service is stopped, a
                // non-empty text is instead blanked whenever the title currently shows something
                // other than no_track; for example, a stopped service announcing "Song" over an
                // old title "Song" clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action)) {
                // A service error message is shown in the title slot; a broadcast without a
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for the two SetRingtoneService results; neither result changes
     * anything on screen.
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
     * Follows Audio529458_PlaylistManager. A list loaded from the saved file or newly expanded
     * replaces the activity's playlist, and a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list at all or still plays the old one. For example, a service playing another
                // screen's list gives false, and that service keeps its own list.
                boolean playlistIsPlaying = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The saved modes are put onto the new list so a reload never undoes the user's
                // shuffle and repeat choice.
                Playlist.RepeatMode rm = loadRepeatMode();
                Playlist.ShuffleMode sm = loadShuffleMode();
                Playlist newList = Audio529458_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // The service is given the new list first, then the rows, the icons and the
                    // saved file are updated, so the saved copy already carries the current modes.
                    attachPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();

                    // A service that had no list, or the old one, switches to the new object so
                    // that it and the rows share one list.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redrawn after the switch, and the paused blink is restarted because the
                    // redraw stopped it when it found nothing of this list playing.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays; the
                // EXPANDED broadcast then follows.
                expandPlaylist();

            } else if ("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist asks the manager to save after expanding, and the refresh
                // progress is hidden even when no list arrives.
                boolean playlistIsPlaying = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode rm = loadRepeatMode();
                Playlist.ShuffleMode sm = loadShuffleMode();
                Playlist newList = Audio529458_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    attachPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();

            } else if ("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as an enum constant name; valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only a failed expansion changes the screen, by hiding the refresh progress
                    // that expandPlaylist showed; load and save errors are left silent.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
        
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background over every track of the activity's list, correcting cache records
     * whose files vanished or reappeared, restarting queued downloads and setting playback states;
     * it returns whether any record changed so onPostExecute knows to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio529458 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reads the activity's fields on the background thread; the result starts false and turns
         * true on every record change.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Read once, so a list replaced during the run does not affect the rest of the loop.
            Playlist list = activity.playlist;

            if (list != null && activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isEnabled();
                final boolean queueProcessingEnabled = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    // When the service plays some other list, the comparison is made against
                    // AudioItem.empty(), so no row here is treated as the current track.
                    boolean playlistIsPlaying = list.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = list.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each track so the cancel in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = list.getItem(i);

                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            // Only tracks that the cache service reports as downloaded have
                            // records to correct here.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A record marked available is turned off when caching is disabled
                                // or its file is missing; for example, with caching off every such
                                // record is set unavailable and result becomes true.
                                if (cacheItem.available) {
                                    boolean available = (cachingEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getPath(cacheItem.fileName))).exists());

                                    if (!available) {
                                        activity.cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record not yet marked available becomes
                                    // available when its file exists, and otherwise falls back to
                                    // NONE; either way the rows need a redraw.
                                    boolean available = (cachingEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getPath(cacheItem.fileName))).exists());

                                    if (available) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // The state is taken from the record fetched above, before the
                                // updates made in this pass.
                                CacheItem.CacheState cs = cacheItem.state;

                                // With queue processing on, a queued download is restarted, but
                                // only for cacheable, non-live tracks.
                                if (queueProcessingEnabled && cs == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.cacheService.downloadFile(track.url);
                                    }

                                } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                    // A leftover PLAYING or STREAMING record that is not the
                                    // service's current track is set to STOPPED.
                                    if (!playlistIsPlaying || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left alone
                            // otherwise.
                            if (playlistIsPlaying) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {                    
                    // With no service connected, only the availability checks run and no playback
                    // states are set.
                    int trackCount = list.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = list.getItem(i);

                        if (track != null) {
                            String uri = track.url;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.available) {
                                    boolean available = (cachingEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getPath(cacheItem.fileName))).exists());

                                    if (!available) {
                                        activity.cacheService.setAvailable(uri, false);
                                        result = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = (cachingEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getPath(cacheItem.fileName))).exists());

                                    if (available) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns an Object, which onPostExecute casts back to
            // Boolean.
            return new Boolean(result);
        }

        /**
         * Runs on the main thread after the background pass and redraws all rows when any record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean needsUpdate = ((Boolean) result).booleanValue();

            // A cancelled task leaves the rows alone, since the activity may already be stopped.
            if (!isCancelled()) {
                if (needsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529458_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when the shared theme checker finds that this activity's theme matches "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission, which opens the system write
     * settings page. Back from it, a granted permission continues the waiting sound request, which
     * still needs the storage permission, and a refusal drops that request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control row buttons by view id; ids it does not know are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
    
            int id = view.getId();

            if (id == R.id.play) {
                // Start playing with current playlist at selected or saved index.

                if (audioService != null) {
                    // The list is handed over on every play press, so the service switches to this
                    // screen's list even if it was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the list's current index, or index 0 when there is no
                    // list.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    serviceIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    buildEventName();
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
                // When the service plays this list, previous goes to the service; otherwise only
                // the list's selection moves and the rows are redrawn, with a toast when there is
                // no list.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previousIntent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);

                } else if (playlist != null) {
                    // Moves the selection forward as a manual step without starting playback.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode

                Playlist.ShuffleMode sm = loadShuffleMode();

                // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, each
                // with its own toast text.
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode

                Playlist.RepeatMode rm = loadRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each press.
                switch (rm) {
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

    /**
     * Handles the row context menu: the group id selects the action and the item id gives the row
     * index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu puts the row position in the item id and the action in the group
        // id. An id of -1 therefore belongs to some other menu and goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1, 2, 3, 4 and 6 are added by onCreateTrackContextMenu; groups 11 to 19 are
        // handled here as well, and any other group goes to super.
        switch (item.getGroupId()) {
            case 1: {
                // Set as ringtone

                if (ringtoneEnabled) {
                    // Setting a sound needs write settings access first, which is granted by
                    // default below API 23, and then the storage permission checked in
                    // applySoundWithPermission.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }

            case 2: {
                // Set as notification sound

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;
            }

            case 3: {
                // Set as alarm sound

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // The alarm request keeps code 3 while waiting for permission and becomes
                        // sound type 4 when the service is started.
                        applySoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;
            }

            case 4: {
                // Share "Now playing info" with other apps

                if (shareEnabled) {
                    // The send intent is built only when the row's item exists; every failure
                    // leaves it null and shows a toast instead.
                    Intent i = null;
                    AudioItem info;

                    if (playlist != null) {
                        info = playlist.getItem(trackIndex);

                        if (info != null) {
                            String trackInfo = buildNowPlayingText(info);
                            // An item with neither title nor url gives empty text, so the app
                            // label is shared instead.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }

                break;
            }

            case 6: {
                // Show track information
                AudioItem track;

                if (playlist != null) {
                    track = playlist.getItem(trackIndex);

                    if (track != null) {
                        track.source.isLive();

                        // Stored before showDialog, so onPrepareDialog finds the track and starts
                        // fetching its details.
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case 11: {
                // Stream now
                // Note: Caching does not have to be enabled

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    // Only cacheable, non-live tracks can be streamed this way; other rows are
                    // ignored without a message.
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // Two request codes are taken from IdGenerator so the play intent and the
                        // playlist load intent become separate PendingIntents rather than one
                        // replacing the other.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String trackTitle = track.title;
                        // The play action is named in full because audioService may not be bound
                        // yet.
                        Intent serviceActionIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class);

                        serviceActionIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
                        serviceActionIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            serviceActionIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", list.id);
                        }

                        // The playlist id and the manager's action prefix go with the play
                        // request, so the service can tell which list and manager it belongs to.
                        serviceActionIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio529458_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceActionIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", trackTitle);
                        }

                        // Builds a manager request that loads the saved playlist file.
                        Intent listIntent = Audio529458_PlaylistManager.createLoadIntent(this, "Audio529458_playlist.json");

                        // The wrapped intent loads the same "Audio529458_playlist.json" file that
                        // loadPlaylist and savePlaylist use.
                        serviceActionIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));

                        // The play request is wrapped so the cache service can start it later;
                        // when the system gives no PendingIntent, a toast reports that the audio
                        // service cannot start.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, serviceActionIntent, 0);

                        if (pi != null) {
                            // The connected cache service takes the download and the play request
                            // directly; otherwise a DOWNLOAD intent carries the url, an autoplay
                            // flag and the same request.
                            if (cacheService != null) {
                                // AudioCacheService is connected
                                cacheService.download(track.url, false, true, pi);

                            } else {
                                // AudioCacheService is not connected
                                // Use an Intent to start and pass commands to the AudioCacheService, instead.
                                Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", pi);

                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: {
                // Queue for download

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // Queued downloads take the same path as streaming, except that autoplay
                        // is false and no play request goes along.
                        if (cacheService != null) {
                            // AudioCacheService is connected
                            cacheService.downloadFile(track.url);

                        } else {
                            // AudioCacheService is not connected
                            // Use an Intent to start and pass commands to the AudioCacheService, instead.
                            Intent downloadIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            case 13: {
                // Cancel download

                if (playlist != null && cacheService != null) {
                    // Cancelling only works while the cache service is bound; there is no intent
                    // fallback for it.
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }

                break;
            }

            case 14:
            case 15: {
                // Play selected track
                // Note: Caching does not have to be enabled

                playTrackAt(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case 16: {
                // Pause selected track

                if (audioService != null) {
                    // Pause applies only when the service plays this list and this row is its
                    // current track; other rows are ignored.
                    boolean playlistIsPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    if (playlistIsPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }

            case 17: {
                // Stop selected/playing track

                if (audioService != null) {
                    boolean playlistIsPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    if (playlistIsPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }

            case 18: {
                // Reset selected playing track

                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = false;
                    // Resetting the current track also seeks the service to 0; for other rows only
                    // the stored progress in the cache service is set back to 0.
                    boolean isPlayingTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                    if (isPlayingTrack) {
                        playlistIsCurrent = true;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String itemUri = playlist.getUrl(trackIndex);
                            cacheService.setProgress2(itemUri, 0);
                        }
                    } else if (cacheService != null) {
                        // A row that is not playing can only be reset while the cache service is
                        // bound; otherwise nothing changes and no redraw happens.
                        String itemUri = playlist.getUrl(trackIndex);
                        cacheService.setProgress2(itemUri, 0);
                        playlistIsCurrent = true;
                    }

                    if (playlistIsCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {
                // Delete download

                if (playlist != null) {
                    // Deletion goes through the bound cache service, or else through a DELETE
                    // intent that starts it.
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        if (cacheService != null) {
                            // AudioCacheService is connected
                            cacheService.deleteFromCache(track.url);

                        } else {
                            // AudioCacheService is not connected
                            // Use an Intent to start and pass commands to the AudioCacheService, instead.
                            Intent deleteIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: views and the RecyclerView must exist before any playlist path calls
     * refreshPlaylistAdapter, and the saved state must be read before choosing the load age and
     * autoplay flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529458_activity_title);

        // Lazy-load the controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub; -1 is View.NO_ID, so the inflated root keeps
        // whatever id its layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set handlers for any controls in the stub view
        if (playButton == null) {
            // The controls layout may lack any of these buttons, so each is wired up only if
            // found.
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

        // Improve performance by indicating the list size does not change
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; the share paths use it to name the app when a track gives no text.
        if (sourceId == -1) {
            sourceId = AppLabels.getLabelId(this);
        }

        boolean trackInfoVisible = false;

        // Restores the dialog, status and refresh state written by onSaveInstanceState; the keys
        // must match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoVisible = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means the progress dialog was open, so the load age below
            // drops to zero.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                trackInfoVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved status is put back into the title view and into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so a refresh in progress across rotation is still shown once the options
            // menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        boolean fromNotification = false;

        if (activityIntent != null) {
            // The autoplay index is read only on a fresh start, so a rotation does not replay it.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // For example, a rotation, or a launch carrying "fromNotification" true, gives false, so
        // only a plain fresh launch autoplays track 0.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is idle, the list is built here; while it is busy, its broadcast will
        // deliver the list later.
        if (!Audio529458_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529458_track_types, R.array.Audio529458_track_files);

            if (playlistExpandable) {
                // The refresh item is kept for expandable lists only; the saved file may be at
                // most a day old, or the age is zero while track info is shown or pending.
                needRefreshAction = true;

                // The interval of 24 hours (86400000 milliseconds)
                long maxAgeMillis = (!showingTrackInfo && !trackInfoVisible ? 86400000L : 0L);

                loadPlaylist(maxAgeMillis);

            } else {
                // This app has a single, static playlist

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same folder string is used by expandPlaylist and as the asset path fallback
                // in onPrepareDialog, so these three must match.
                expander.folder = "Audio529458/playlist_954876_820323_529458";

                Playlist.PlaylistExpander pe = expander.withResources(
                    this, R.array.Audio529458_track_files,
                    R.array.Audio529458_track_titles,
                    R.array.Audio529458_track_descriptions,
                    R.array.Audio529458_track_types);

                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = loadShuffleMode();       // Shuffle
                pe.repeatMode = loadRepeatMode();         // Repeat mode
                // Both build paths give the list the class name as its id, the same id used by
                // expandPlaylist.
                pe.id = getClass().getName();

                // A static list is ready at once, so the adapter is filled without waiting for any
                // broadcast.
                playlist = pe.build();
                refreshPlaylistAdapter(); // Update the UI
            }

        } else {
            // On a fresh start with the manager busy, expandability is worked out here; after
            // recreation it comes from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529458_track_types, R.array.Audio529458_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Progress is shown only while expanding, and the EXPANDED or ERROR broadcast hides it
            // again.
            if (Audio529458_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the content layout; onDelayedAdLoad attaches them again later.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Stays -1 when the default display cannot be read.
            rotation = display.getRotation();
        }

        // Apply color of toolbar to "player controls"
        applyToolbarTheme(-1);
    }

    /**
     * DIALOG_TRACK_INFO is built around a freshly inflated info view, and onPrepareDialog fills it
     * on every show. The progress dialog's cancel stops the metadata task and removes the dialog,
     * but only while a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Ok" button
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog forces the next showDialog to build a new progress dialog
                        // with a new cancel listener.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is shown as an action with its own icon or removed; the refresh item stays
     * only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which puts share on the toolbar instead of
                // the overflow menu.
                shareItem.setShowAsAction(2);
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The item is kept so showRefreshProgress can expand it, and progress requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Clearing the field makes showRefreshProgress fall back to progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ads loaded after a delay are attached again to the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the metadata task, the blink timer and the service reference are released here;
     * unbinding and receivers are handled in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items not marked consumed, including the shuffle items, go on to super, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;

        switch(menuItem.getItemId()) { 
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                consumed = true;
                break;

            // The item only shows a toast and selects nothing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position and current track are saved before the list is rebuilt, so
                // refreshPlaylistAdapter can restore them.
                savePlaybackState();
                expandPlaylist();

                // Log event for refreshing list
                buildEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }

            case R.id.share: {
                // Share "Now playing info" with other apps
                String text = "";

                // Text comes first from the service's track, title and url, then from the list's
                // selected item, and finally from the app label when both give nothing.
                if (audioService != null && audioService.hasTrack()) {
                    // Audio is currently playing on this device
                    String trackInfo = audioService.getTrackTitle();

                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackInfo);
                    }

                    AudioItem info = audioService.getCurrentItem();

                    if (info != null && info.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += info.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A sound source is selected
                    AudioItem info = playlist.getCurrentItem();
                    // buildNowPlayingText already wraps the text in listening_to, so it is not
                    // wrapped again.
                    text = buildNowPlayingText(info);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                consumed = true;
                break;
            }

            // Shuffle items leave consumed false, so super also sees them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items count as handled only when a list exists.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saving on every pause keeps the scroll position and track for the next
     * refreshPlaylistAdapter.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared here and set to true in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. The info dialog shows every one of its five sections only when its
     * value is non-empty. The progress dialog starts one of three fetches for pendingTrack, or
     * just dismisses itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Filled only while showingTrackInfo is true and the view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The heading, separator line and text of a section are shown or hidden together,
                // so an empty section leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; an
                            // earlier scroll would be clipped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams ask the remote status page, asset tracks read tags from a file
            // descriptor, and everything else reads tags from the url. Each path ends by removing
            // the progress dialog and showing the info dialog.
            final AudioItem track = pendingTrack;

            if (track != null) {
                // For example, when a stream's last status request failed with -3, isNewFailedUrl
                // gives false and the dialog shows just the track's own title and description.
                if (track.source.isLive()) {
                    // This is a remote stream
                    if (isNewFailedUrl(track.url)) {
                        // Get details about the track from the remote stream, but only if this is a new url
                        pendingTrack = track;

                        // A successful result opens the info dialog; an error records the url,
                        // when the code is -1 or -3, but leaves the progress dialog up until the
                        // user cancels it.
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // -1 and -3 mean the url gives no status page, so it is not asked again.
                                if (code == -1 || code == -3) {
                                    lastFailedUrl = url;
                                }
                            }
                        });

                        // Stored so cancel and onDestroy can stop it.
                        metadataTask = streamTask;
                        streamTask.execute(track.url);
                        return;
                    }

                    // Do not get details about the url as we already tried
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                // This is a local file or one we intend to download
                pendingTrack = track;

                // Shared by the asset and remote paths; it clears the task fields at once and
                // posts the dialog swap to the main thread through the handler.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file that could not be read gives no tags.
                        final String title = (info != null ? info.title : "");
                        final String album = (info != null ? info.album : "");
                        final String artist = (info != null ? info.artist : "");
                        final String year = (info != null ? info.year : "");
                        metadataTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // An empty tag title falls back to the playlist title; the
                                    // stream section is blanked because file tags have none.
                                    trackInfoTitle = (title != null && title.length() > 0 ? title : track.title);
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Asset tracks are read from the APK through a file descriptor; tracks that are
                // not assets fall through to the remote reader.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    metadataTask = assetTask;

                    try {
                        String url = track.url;
                        String wd = (playlist != null) ? playlist.folder : "Audio529458/playlist_954876_820323_529458";
                        // For example, folder "F" and url "a.mp3" give "F/a.mp3", while an empty
                        // folder leaves just "a.mp3".
                        String path = (wd != null && !"".equals(wd) ? wd + "/" + url : url);

                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the task state and only dismisses the progress
                        // dialog, so no info dialog appears.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This will dismiss the "getting track info" dialog and show nothing
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // This is a file we intend to download
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                metadataTask = remoteTask;
                remoteTask.execute(track.url);
                return;
            }

            // With no pending track, for example after a cancel, the progress dialog is removed
            // straight away.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This will dismiss the "getting track info" dialog and show nothing
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu items matching the saved shuffle and repeat modes on each menu opening.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                int modeId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode sm = loadShuffleMode();

                // Any mode other than SEQUENTIAL ticks the shuffle on item.
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                }

                MenuItem checkableItem = shuffleMenu.findItem(modeId);

                if (checkableItem != null) {
                    checkableItem.setChecked(true); // Note: This will have no effect unless the items are checkable
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
    
            if (repeatMenu != null) {
                Playlist.RepeatMode rm = loadRepeatMode();
                int modeId = R.id.repeat_mode_off;

                // Any mode other than ALL_TRACKS and ONE_TRACK ticks repeat off.
                switch (rm) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem checkableItem = repeatMenu.findItem(modeId);

                if (checkableItem != null) {
                    checkableItem.setChecked(true); // Note: This will have no effect unless the items are checkable.
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound request type passed to requestPermissions, so codes 1, 2 and 3
     * start ringtone, notification and alarm types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, 1);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, 2);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The waiting request is dropped after every result, granted or not, including the codes
        // handed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen refreshes the ads and then rebuilds or reloads an expandable
     * list, depending on what the manager last did.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio529458_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, the same one day used in onCreate.
                loadPlaylist(1000 * 60 * 60 * 24);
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
     * Keys written here must match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // The failed url is kept so a recreated screen still skips that stream's status page.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * redraws so the controls are correct before any broadcast arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere applies when returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to AudioService
        if (!serviceBound) {
            // serviceBinding stays true until onStop, so repeated starts before the connection
            // arrives do not bind twice.
            if (!serviceBinding) {
                serviceBinding = true;

                Intent audioIntent = new Intent("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);
                audioIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Connect to AudioCacheService
        if (!cacheBound) {
            // bindService's result is kept, so a failed bind is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receivers

        // Audio Service
        if (audioReceiver == null) {
            // Action names must match those the service broadcasts and those tested in
            // AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Playlist manager
        if (playlistReceiver == null) {
            // Action names must match those tested in PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Draws the controls from the service's current state if it is already bound; otherwise
        // they are reset until the connection arrives.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves the list, stops the cache pass, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so a running job is not
        // overlapped.
        if (playlistExpandable) {
            if (!Audio529458_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so the task stops before its cache service goes away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect from the AudioService
        if (serviceBound || serviceBinding) {
            // Unbinds when a bind is pending too, because bindService was already called for it.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Destroy receivers

        // Audio Service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Ringtone service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Playlist manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next lookup finds the views of the current layout.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls bar colour alone; the text colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the base class sets as content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below API 23 there is no write settings permission to check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void applyToolbarTheme(int textColor) {
        // -1 means no toolbar text colour was given, so the toolbar theme's text colour is used
        // when the theme is found.
        if (textColor == -1) {
            // Use color set by theme
            int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (tt != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tt));
            }

        } else {
            // Use color from the toolbar tile
            activeIconColor = textColor;
        }

        // Inactive defaults to the active colour and becomes the theme's inactive shade when a
        // toolbar theme is found.
        inactiveIconColor = activeIconColor;

        int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (tt != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tt), activeIconColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // change them when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    /**
     * Keeps the request as pending, then asks for the storage permission or, when already granted,
     * starts the sound service at once. resultType doubles as the permission request code so
     * onRequestPermissionsResult can tell the three sound types apart.
     */
    private void applySoundWithPermission(int resultType, int index) {
        pendingRequestCode = resultType;
        pendingTrackIndex = index;

        // When the system says a rationale is due, a confirm dialog explains first and asks again
        // on OK; otherwise the request is made straight away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                // The stored request type is used as the request code, matching
                                // the direct request below.
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // try again

                                    ActivityCompat.requestPermissions(Audio529458.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, resultType);
            }

        } else {
            // Permission has been granted
            switch (resultType) {
                // Types 1 and 2 pass through unchanged, and type 3 becomes 4; any other type
                // starts nothing.
                case 1: {
                    startSetSoundService(index, 1);
                    break;
                }

                case 2: {
                    startSetSoundService(index, 2);
                    break;
                }

                case 3: {
                    startSetSoundService(index, 4);
                    break;
                }

                default:
                    break;
            }

            // Cleared after starting, since no permission result will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text, for example title "Song", artist "A" and album "B" give "Song (A,
     * B)". Link items get their uri appended, and a track without a title uses its uri instead.
     * A non-empty result is wrapped in the listening_to string; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem info) {
        // Worked example with only a year: title "Song" and year "2001" give "Song (2001)", then
        // any url is appended after a space.
        String trackInfo = "";

        if (info != null) {
            if (info.title != null && info.title.length() > 0) {
                // The track has a title
                String title = info.title;
                String artist = info.artist;
                String album = info.album;

                String year = info.year;

                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album and year is
                // present.
                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";

                    if (gotArtist) {
                        title += artist;

                        if (gotAlbum) {
                            title += ", " + album;
                        }
                        if (gotYear) {
                            title += ", " + year;
                        }

                    } else if (gotAlbum) {
                        title += album;
                        if (gotYear) {
                            title += ", " + year;
                        }

                    } else if (gotYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (info.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += info.url;
                }

                trackInfo = title;

            } else if (info.url != null && info.url.length() > 0) {
                // The track does not have a title, so show the url or file name
                trackInfo = info.url;
            }
        }

        // listening_to is filled with the built text, so callers can test the result for
        // emptiness.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * False for a null url and for the last failed url; for example, with lastFailedUrl "u", "u"
     * gives false and "v" gives true.
     */
    private boolean isNewFailedUrl(final String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * The manager reads the saved file when it is no older than maxAgeMillis and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.belsavia.full.ngono.Audio529458.PlaylistManager.action.LOAD", null, this, Audio529458_PlaylistManager.class);

        loadIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529458_playlist.json");
        loadIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Stores the request, then asks the user before opening the system write settings page for
     * this package; the answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestType, int sourceIndex) {
        DialogInterface.OnClickListener listener;

        pendingRequestCode = requestType;
        pendingTrackIndex = sourceIndex;

        listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Only OK opens the settings page; cancel and any other button drop
                            // the waiting request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),

            listener,

            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands the passed Playlist to the service, keeping the service's current track selected
     * when the service already plays the same list.
     */
    private void attachPlaylist(Playlist list) {
        if (audioService != null) {
            if (list != null) {
                Playlist oldList = audioService.getPlaylist();

                if (oldList != null) {
                    // The service's list is compared with the playlist field, not the argument.
                    // When the service plays some unrelated list, the method returns without
                    // touching the service.
                    if (!oldList.equals(playlist)) {
                        if (!oldList.isSameAs(list)) {
                            return;
                        }

                        // The old index is kept when it still points at the service's current
                        // item; otherwise that item is searched in the new list, first as an item
                        // and then by url, giving -1 when absent.
                        int index = oldList.getCurrentIndex();

                        if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                index = list.indexOf(currentItem);
                                if (index == -1) {
                                    index = list.indexOfUrl(currentItem.url);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index not valid in the new list leaves the new list's own current
                        // index unchanged.
                        if (list.isValidIndex(index)) {
                            list.setCurrentIndex(index);
                        }
                    }
        
                    // The playback state is copied into the new list whenever the service already
                    // had a list.
                    list.playbackState = audioService.getPlaybackState();
                }

                // Reached when the service had no list, played this screen's list, or played one
                // the same as the new list.
                audioService.setPlaylist(list);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * True only when a service is bound and its list matches this screen's list by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 

        // If tm is null, we will return true because, otherwise, we would be forced
        // to surmise that the device has no telephone hardware/service, which would
        // make it incompatible with ringtone use. It is better to avoid this being
        // an issue.

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The refresh item's action view is expanded to show progress.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // The refresh action is not ready yet; show progress once the menu is created
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending also stops onCreateOptionsMenu from showing progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Looks up the seek bar if needed, then puts both the bar and the time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The argument alone is not enough: for example, a true value while the service plays another
     * list still shows the play button.
     */
    private void updatePlayPauseButtons(boolean pause) {
        // Show the pause button only while this activity's playlist is playing
        boolean isPlaying = (pause && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The timer is only stopped when the time view exists, so the view is always left visible
     * afterwards.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up once, then reused until the activity is recreated.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Draws the controls from the service when it plays this list, including duration, position,
     * title and seek listener; otherwise every control is reset and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The user is either listening or paused
                    int maxPosition = audioService.getDuration();
                    // The bar's range is the track duration, so position values map to the bar one
                    // to one.
                    seekBar.setMax(maxPosition);

                    // The service title only replaces an empty, missing or no_track title, so an
                    // error or status message already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    String timeString;

                    // -1 means no position is known yet, so the bar and time text start from zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);

                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);
                    // The same variable now holds the duration, with -1 shown as "0:00".
                    position = audioService.getDuration();

                    if (position != -1) {
                        timeString = TimeFormat.format(position);
                    } else {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        // Music is playing; begin polling for progress
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // The user is not currently listening; reset the progress indicators
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; user drags seek the service only while
                // it plays this list, but the time text follows the drag while any service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not needed
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not needed
                    }
                });

                // The final button state follows the service's playing flag at the moment of the
                // call.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                // Reached when no service is bound or it plays another list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name; the list itself is handed to the manager through
     * setCurrentPlaylist just before the request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.belsavia.full.ngono.Audio529458.PlaylistManager.action.SAVE", null, this, Audio529458_PlaylistManager.class);

        saveIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529458_playlist.json");
        Audio529458_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Writes the first fully visible row, or 0 when none is, plus the list's playback state and
     * current index, to this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Remember the list's scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes at once, so the values are on disk before the activity goes
                    // away.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first call and later only swaps its list, then scrolls back to the
     * saved row and runs any autoplay still pending.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Set an adapter for the RecyclerView
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529458));
        } else {
            // Update an existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaybackState, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // Unlike onServiceConnected, a requested track here only plays when the service is
            // stopped, or paused on another list; the request is dropped either way.
            if (autoPlayTrackIndex >= 0) {
                // A specific track was requested for autoplay

                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    // Start playing this track if we are stopped, or paused but on a different playlist
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;

            } else if (autoPlayOnStart) {
                // Fresh launch: start playing the first track

                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                // For example, a service paused on this list gives false, so the paused track is
                // not replaced by track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    // Start playing this track if we are stopped, or paused but on a different playlist
                    playTrackAt(0);
                }

            } else {
                // Nothing was pending, so the flags are left as they are.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * A named file, so the modes are shared with any code opening the same name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved name, defaulting to SEQUENTIAL; a stored name that is no enum constant makes
     * valueOf throw IllegalArgumentException. The fallbacks below run only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * Same rules as loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }

        return value;
    }

    /**
     * SEQUENTIAL gets the shuffle drawable in the inactive colour; SHUFFLE keeps the current
     * drawable and only turns it to the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            int color;

            switch (sm) {
                case SEQUENTIAL: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeIconColor;
                    break;
                }

                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK gets its own drawable, while OFF and ALL_TRACKS share the plain repeat drawable
     * and differ in colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int color;

            switch (rm) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                }

                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                }

                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This tint is replaced by the active colour filter set after the switch.
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                }

                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); // Off
                    iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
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
     * One listener serves OK and cancel; it tells them apart by the button argument, and backing
     * out goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio529458.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sets the mode on this screen's list and on the service's list, shuffling each when turned
     * on, then updates the icon, saves the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String message) {
        if (playlist != null) {
            playlist.shuffleMode = sm;

            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When both point to the same object, the list is shuffled only once, by the step above.
        Playlist list = (audioService != null ? audioService.getPlaylist() : null);

        if (list != null) {
            list.shuffleMode = sm;

            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's list unless it matches this activity's list
                if (playlist == null || !list.equals(playlist)) {
                    list.shuffle();
                }
            }
        }

        updateShuffleIcon(sm);

        // Saved last, so the next loadShuffleMode returns this mode.
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the list, updates the icon, saves the mode and shows the
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }

        if (playlist != null) {
            playlist.repeatMode = rm;
        }

        updateRepeatIcon(rm);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item exists and is not live, and for ringtones that the device has phone service; the first
     * failed check shows a toast and stops.
     */
    private void startSetSoundService(int sourceIndex, int type) {
        Intent i;
        AudioItem info;

        boolean hasService;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        info = null;

        // An invalid index leaves info null, which gets the same toast as a missing item.
        if (playlist.isValidIndex(sourceIndex)) {
            info = playlist.getItem(sourceIndex);
        }

        if (info == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (info.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        hasService = hasPhoneService();

        // Only the ringtone type needs phone service; notification and alarm sounds are set
        // anyway.
        if (!hasService && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, its folder and the sound type go to SetRingtoneService, which reports back
        // through the broadcasts SetRingtoneReceiver listens for.
        i = new Intent(this, SetRingtoneService.class);

        i.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", info);
        i.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", type);

        startService(i);
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch(type) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                // unknown type
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Log event
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row even when no service is bound, then hands the list to the service and sends
     * play for that index; when unbound it binds with the same intent, and the UI is redrawn on
     * connection.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The track is read from the adapter, so a position outside its list starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? adapter.getItem(position) : null);

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Cleared so the title view is looked up again on the next update.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds an empty list with this screen's folder, modes and id, hands it to the manager, and
     * asks the manager to fill it from the resource arrays and save it afterwards.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.belsavia.full.ngono.Audio529458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio529458_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.folder = "Audio529458/playlist_954876_820323_529458";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = loadShuffleMode();       // Shuffle
        pe.repeatMode = loadRepeatMode();         // Repeat mode
        pe.id = getClass().getName();

        Playlist p = pe.build();
        // Set before the request starts, since the intent carries only resource ids and the file
        // name.
        Audio529458_PlaylistManager.setCurrentPlaylist(p);

        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio529458_track_files);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio529458_track_titles);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio529458_track_descriptions);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio529458_track_types);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio529458_playlist.json");
        // The saving is left to the manager, which is why the EXPANDED branch of the receiver does
        // not save.
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Expand the playlist
        startService(i);
        // The receiver hides the progress on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        showRefreshProgress();
    }

    /**
     * Fills the info fields for a stream. With details, a track "Radio" playing "Tune" gets the
     * title "Radio", two line separators and "Tune", followed by five lines for status, listeners,
     * peak, maximum and bitrate.
     */
    private void setStreamTrackInfo(AudioItem track, ShoutcastInfo info) {
        String separator = System.getProperty("line.separator");
        String details = "";

        // The empty info is recognised by reference, so only the object from ShoutcastInfo.empty()
        // counts as no details.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = track.title;
        } else {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            details += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            details += separator;

            details += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            details += separator;

            details += getString(R.string.metadata_peak_listeners, info.peakListeners);
            details += separator;

            details += getString(R.string.metadata_max_listeners, info.maxListeners);
            details += separator;

            details += getString(R.string.metadata_bitrate, info.bitrate);
        }

        // Artist, album and year are cleared because streams do not supply them.
        trackInfoShoutcast = details;
        trackInfoArtist = "";

        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = track.description;
    }

    /**
     * The task fields are cleared at once, and the dialog swap is posted so it runs on the main
     * thread.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(track.url);
                }
            });
        }
    }

    /**
     * The row position goes into each item's id and the action into its group id, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem info = playlist.getItem(position);

        if (info != null) {
            // The track info entry is only offered when the row has an item; otherwise a generic
            // header is shown.
            menu.setHeaderTitle(info.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean hasService = hasPhoneService();

        // The ringtone entry also needs phone service, matching the check in startSetSoundService.
        if (ringtoneEnabled && hasService) {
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
