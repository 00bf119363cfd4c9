/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls. It drives playback through a bound AudioService and keeps each row's download state in
 * step through a bound AudioCacheService. The playlist either comes from
 * Audio515837_PlaylistManager, which loads, expands and saves it in a background service and
 * answers with local broadcasts, or is built directly from resource arrays. onStart binds both
 * services and registers the receivers, and onStop undoes all of it. The fields playlist,
 * audioService and cacheService are shared by the receivers, the service connections and the click
 * handlers, and each of them checks for null. Setting a track as ringtone, notification or alarm
 * sound can pass through two permission steps, and the pending request fields carry the request
 * across them.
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
import android.support.v4.view.MenuItemCompat;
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
 * Plays three roles itself: row selection listener, row context menu listener and click listener
 * for the control buttons. refreshAdapter passes the activity three times to the PlaylistAdapter
 * constructor, and onCreate registers it on each control button.
 */
public class Audio515837 extends AndromoActivity
    implements PlaylistAdapter.OnTrackSelectedListener,
               PlaylistAdapter.OnTrackContextMenuListener,
               View.OnClickListener {
    /**
     * The list on screen. It is null until it is built in onCreate or delivered by a manager
     * broadcast. When the service already plays an equivalent list, it can be replaced by the
     * service's own instance, and then both sides share current index and modes.
     */
    private Playlist                        playlist;
    private CacheBinding                    pendingRequest;
    private AudioService                    audioService;
    /**
     * Set true in playerConnection when the service connects and cleared on disconnect or in
     * onStop. It is read before starting or binding playback.
     */
    private boolean                         serviceBound      = false;
    /**
     * Set true just before bindService is called so that onStart does not bind twice while a
     * connection is pending. Only onStop clears it, and onStop unbinds when either flag is set.
     */
    private boolean                         serviceBinding    = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context menu
     * and their handlers in onContextItemSelected. shareMenuEnabled decides whether the options
     * menu keeps its share item.
     */
    private boolean                         ringtoneEnabled   = true;
    private boolean                         notificationEnabled = true;
    private boolean                         alarmEnabled      = true;
    private boolean                         shareEnabled      = true;
    private boolean                         shareMenuEnabled  = true;
    /**
     * Holds the last text given to setTrackTitle, even when no view was found, so it survives in
     * the instance state bundle. Several handlers compare it with the no_track string before they
     * overwrite the title.
     */
    private String                          statusText;
    /**
     * -1 means no request is waiting. Otherwise it is 1, 2 or 3 for ringtone, notification or
     * alarm, and the same number doubles as the permission request code.
     * onRequestPermissionsResult and onActivityResult consume it together with pendingTrackIndex.
     */
    private int                             pendingRequestType  = -1;
    private int                             pendingTrackIndex   = -1;

    /**
     * Reference delivered by cacheConnection. It is not cleared on disconnect, so code that uses
     * it also checks cacheServiceBound or null.
     */
    private AudioCacheService               cacheService;
    /**
     * Set from bindService's return value in onStart, so a failed bind leaves it false and onStop
     * skips unbindService.
     */
    private boolean                         cacheServiceBound   = false;

    /**
     * Views are looked up lazily and cached. onStop clears trackTitleView and progressBar so they
     * are looked up again after a restart, and playTrackAt clears trackTitleView as well.
     */
    private TextView                        trackTitleView;
    private TextView                        currentTimeView;
    private TextView                        totalTimeView;
    private SeekBar                         progressBar;
    private ImageButton                     playButton;
    private ImageButton                     pauseButton;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen.
     */
    private Toast                           toast               = null;

    private int                             toolbarColor;
    /**
     * activeColor and inactiveColor start out equal. applyToolbarTheme overwrites both, and the
     * shuffle and repeat indicators read them on every update.
     */
    private int                             activeColor         = 0xDFFFFFFF;
    private int                             inactiveColor       = 0xDFFFFFFF;

    private LocalBroadcastManager           localBroadcastManager;
    private SetRingtoneReceiver             ringtoneReceiver;
    private PlaylistManagerReceiver         playlistReceiver;
    private AudioServiceReceiver            audioServiceReceiver;

    /**
     * Created with the activity on the main thread. Runnables posted from task callbacks therefore
     * run on the UI thread, where dialogs may be removed and shown.
     */
    private final Handler                   uiHandler           = new Handler();
    /**
     * Requests auto-play of the first row. onCreate sets it only for a fresh start that is not
     * from the notification. Whichever of refreshAdapter and playerConnection first has both a
     * playlist and a service consumes it.
     */
    private boolean                         autoPlayOnStart;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra. -1 means none. It is reset
     * to -1 once consumed.
     */
    private int                             autoPlayTrackIndex  = -1;
    /**
     * True when the resource arrays describe a list that must be expanded by the manager. It then
     * drives loading, saving in onStop and reloading in onRestart.
     */
    private boolean                         playlistExpandable;
    /**
     * Toggled on every blink tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean                         blinkVisible        = false;

    private static boolean                  sessionActive       = true;
    /**
     * Static, so every instance of the activity shares one checker.
     */
    private static AndromoActivity.ThemeChecker activityHelper  = new AndromoActivity.ThemeChecker();
    /**
     * The refresh action item, found in onCreateOptionsMenu. It stays null when the menu has no
     * refresh item or has not been created yet.
     */
    private MenuItem                        refreshItem;
    protected LinearLayoutManager           layoutManager;
    protected RecyclerView                  playlistView;
    /**
     * Remembers that the refresh indicator should spin once the menu exists. startRefreshing sets
     * it when refreshItem is still null, and onCreateOptionsMenu replays it. It is also saved
     * across recreation.
     */
    private boolean                         refreshSpinning;
    /**
     * Display rotation read in onCreate. -1 means it was not read.
     */
    private int                             rotation            = -1;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean                         retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true whenever the
     * playlist is expandable and is restored from the bundle.
     */
    private boolean                         needRefreshAction;

    /**
     * The inflated body of the track info dialog, with id 2. onCreateDialog creates it, and
     * onPrepareDialog and onSaveInstanceState read it.
     */
    private View                            trackInfoView;
    /**
     * The text for the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and
     * the instance state bundle keeps it so a recreated activity can show the same dialog again.
     */
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    /**
     * The row whose info is being fetched while the progress dialog, with id 3, is up. It is saved
     * as a parcelable. When it comes back in onCreate, the playlist is loaded with a max age of 0.
     */
    AudioItem                               pendingTrackItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask                           trackInfoTask;
    boolean                                 showingTrackInfo;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it.
     */
    int                                     trackInfoScrollY;
    /**
     * The address of the last live stream whose status lookup failed with code -1 or -3, kept so
     * it is not asked again. It is written by the stream task's error callback and read by
     * isNewHtml, and volatile makes a write from one thread visible to the other.
     */
    volatile String                         lastBadHtml;

    /**
     * The running cache sync. onServiceConnected of cacheConnection replaces it, and onStop
     * cancels it.
     */
    private CacheSyncTask                   cacheSyncTask;
    /**
     * -1 until onCreate looks up the label id through AppLabels. The share fallbacks read it.
     */
    int                                     appLabelId          = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType                      playerType          = PlayerType.STREAM;

    /**
     * Reconciles each row's cache entry with the files on disk and with the player's state, off
     * the UI thread. It returns a Boolean that tells onPostExecute whether the list must be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground reads the playlist and both services
         * through it.
         */
        Audio515837 owner;

        protected final void onCancelled () {
        }

        /**
         * Redraws only when the pass reported a change, the task was not cancelled and the list
         * view exists.
         */
        protected final void onPostExecute(Object state) {
            Boolean listChanged = (Boolean) state;

            if (!isCancelled() && listChanged && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Works in one of two ways. With a bound audio service it also moves rows between the
         * PLAYING, STREAMING, PAUSED and STOPPED states. Without one it only checks the files.
         */
        protected final Object doInBackground(Object [] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean listChanged = false;

            if (currentPlaylist != null && (owner.cacheService != null)) {

                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next run.
                boolean cacheFlag = CacheSettings.isEnabled();
                boolean autoFlag = CacheSettings.isQueueEnabled();

                if (owner.audioService != null) {
                    // currentList tells whether the service plays this list. When it does not,
                    // every row is compared with AudioItem.empty(), so "current" can only hold
                    // when the service plays this list.
                    boolean currentList = currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem audioItem = currentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    // The loop checks isCancelled on every row, so onStop can end a long pass
                    // early. After a cancel, AsyncTask calls onCancelled instead of onPostExecute.
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = currentPlaylist.getItem(n);
                        if (item != null) {
                            String uri = item.url;
                            boolean current = item.isSameAs(audioItem);
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // An entry marked available is checked against its file. When
                                // caching is disabled, fileExists stays false, so every available
                                // entry is marked unavailable. For example, cacheFlag false and an
                                // available "a.mp3" lead to setAvailable(uri, false) and a redraw.
                                if (cacheItem.available) {
                                    boolean fileExists = false;

                                    if (cacheFlag)
                                        fileExists = owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setAvailable(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (cacheFlag)
                                        fileExists = owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // The state is read from the entry fetched above. It decides
                                // between starting a queued download and stopping a row that looks
                                // active.
                                CacheItem.CacheState status = cacheItem.state;

                                // A queued entry starts downloading only when queueing is enabled
                                // and the item is cacheable and not a live source.
                                if (autoFlag && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive())
                                        owner.cacheService.downloadFile(item.url);
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING is set to STOPPED unless
                                    // it is the service's current item in this same list.
                                    if (!currentList || !current) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The service's current row takes its state from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. In
                            // any other state the row is left as it is. This runs whether or not
                            // the row was downloaded.
                            if (currentList && current) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    listChanged = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the file checks from the first branch run.
                    // Playback states and queued downloads are left alone.
                    int size = currentPlaylist.size();

                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem item = currentPlaylist.getItem(n);
                        if (item != null) {
                            String uri = item.url;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = false;

                                    if (cacheFlag)
                                        fileExists = owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setAvailable(uri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (cacheFlag)
                                        fileExists = owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        owner.cacheService.setAvailable(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {

            }

            return new Boolean(listChanged);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection () {
        // switchFile runs before loadIfNotFound, and the sync task starts only after cacheService
        // is assigned, because doInBackground reads owner.cacheService.
        public void onServiceConnected (ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio515837_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio515837.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and pendingRequest. The cacheService reference itself stays
        // assigned.
        public void onServiceDisconnected (ComponentName name) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the service, redraws the controls and restarts the blink if this list is paused.
        // Then it reconciles the lists. If the service has none, it is given this one. If it holds
        // an equivalent list, the activity adopts the service's instance. If the lists differ, the
        // service keeps its own. Pending auto-play is consumed last.
        public void onServiceConnected (ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();

                // An empty service list is treated like no list: this playlist is handed over
                // without auto-start.
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(nowPlaying)) {
                    // Adopting the service's instance keeps the current index and playback state
                    // in one object. The adapter is switched to the same instance.
                    playlist = nowPlaying;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(nowPlaying);
                }

                // An index from the intent is played here unconditionally. refreshAdapter, by
                // contrast, plays it only when the service is stopped or paused on another list.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // Plays the first row only when the service is stopped, or paused on a
                    // different list. A paused session of this list is left paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service can report its
            // own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        public void onServiceDisconnected (ComponentName name) {
            serviceBound = false;
        }
    };

    // This object is used to blink the "currentTimeView" when the current item is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current time label. stopBlinking makes it visible again, so
        // a stop never leaves it hidden.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once. It posts itself again after 1000 ms only while
     * the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null)
                return;

            if (progressBar != null) {
                int position = audioService.getPosition();

                // -1 means the service has no position, so the label shows "0:00".
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Rows report negative positions, such as RecyclerView.NO_POSITION, when they are no longer
     * bound. Those are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        // Nothing is added for an invalid position, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a phone radio, which hasTelephony checks.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
       }
    }

    /*
     * Returns true if the stream info at this address has not been found bad before.
     */

    private boolean isNewHtml (String html) {
        // A null address never counts as new, so a live item without a URL goes straight to the
        // empty-info path in onPrepareDialog.
        return (html != null && !html.equals(lastBadHtml));
    }

    /*
     * Returns true if the cached file at the given path exists.
     */

    private boolean cachedFileExists (String path) {
        // The stored file name is turned into a full path by the cache service. A missing service,
        // or a null or empty name, gives false without touching the file system.
        return cacheService != null && path != null && path.length() > 0 &&
               new File(cacheService.getPath(path)).exists();
    }

    /**
     * Can be called from a task callback. It clears the task fields at once, then does all the
     * view work in a runnable posted to uiHandler. There it removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog, id 2.
     */
    private void showTrackInfo (AudioItem item, ShoutcastInfo result, TrackInfo tags) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // The comparison is by reference with ShoutcastInfo.empty(), which the
                    // non-live paths pass.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // With a song title, the title gains two line separators and the song. For
                        // example, "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder shoutcast = new StringBuilder();

                        // The station text has five parts joined by line separators: online
                        // status, current and unique listeners, peak, maximum and bitrate.
                        shoutcast.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = shoutcast.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's tags, and are cleared without them.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of its text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "2000" give
     * "Song (A, 2000)", followed by " " and the uri when the item has one. With no title only the
     * uri is used. A null item gives empty text, which is returned as "" and not wrapped.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title, artist, album, year;

            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parts go inside one pair of parentheses, joined by ", ", in the order
                // artist, album, year. For example, no artist, album "B" and year "1999" give
                // "Song (B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                        title += year;
                    title += ")";
                }
                // In this branch the title is never empty, so the URL is always preceded by a
                // space.
                if (item.hasUrl())
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                else
                    text = title;
            }
            else if (item.url != null && item.url.length() > 0)
                text = item.url;
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Expects playlistView to be set, since it is dereferenced right away. The position is
     * resolved through the adapter. The whole playlist goes to the service, and the play intent
     * carries only the row index in TRACK_INDEX. Nothing is sent when there is no item or no
     * service.
     */
    private void playTrackAt (int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent svc = new Intent (audioService.getPlayAction(), null, this,
                                     audioService.getClass());

            svc.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", position);
            startService(svc);
            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            // Binding here only happens when an unbound service was still reachable. Otherwise the
            // controls are redrawn right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshControls();
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Throws for any type but the three RingtoneManager constants. The callers in this class pass
     * only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Asks the manager service to load the saved JSON file, with maxAge in milliseconds. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent i = new Intent("com.belsavia.full.ngono.Audio515837.PlaylistManager.action.LOAD",
                              null, this,
                              Audio515837_PlaylistManager.class);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515837_playlist.json");
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /*
     * Expand the playlist and save it.
     */

    private void expandPlaylist () {
        // The skeleton playlist, with the current shuffle and repeat modes, is placed in the
        // manager with setCurrentPlaylist before the EXPAND intent is sent. The intent carries the
        // four resource array ids and asks for a save afterwards. The spinner started here stops
        // on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        Intent i = new Intent("com.belsavia.full.ngono.Audio515837.PlaylistManager.action.EXPAND",
                              null, getApplicationContext(),
                              Audio515837_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);

        expander.folder = "Audio515837/playlist_954876_820323_515837";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio515837_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515837_track_files);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515837_track_titles);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515837_track_descriptions);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515837_track_types);
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515837_playlist.json");
        i.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshing();
    }

    /*
     * Places the playlist in the adapter.
     */

    private void refreshAdapter() {
        // Without a list view, neither the adapter, the scroll position nor auto-play can be
        // handled yet.
        if (playlistView == null)
            return;
        // The first call creates the adapter. Later calls only swap the playlist, so the view
        // keeps its adapter instance.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515837));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The first visible row that savePlaybackState stored is restored. 0 is used when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        // Without both a playlist and a service, the auto-play flags stay set so playerConnection
        // can consume them later.
        if (playlist== null || audioService == null)
            return;
        // Auto-play here happens only when the service is stopped, or is paused on a different
        // playlist. A paused session of this same list is left paused. autoPlayTrackIndex is
        // consumed whether or not a track is started.
        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
        else if (autoPlayOnStart) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
        }
        else {
            return;
        }
        autoPlayOnStart = false;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position and player
     * state go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", 0);
    }

    /*
     * Returns the repeat mode to use.
     */

    private Playlist.RepeatMode getRepeatMode () {
        // The stored name is always used when the preferences exist, with OFF as the default. The
        // playlist and service fallbacks apply only when getSharedPreferences returns null. An
        // unknown stored name makes valueOf throw IllegalArgumentException.
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = preferences != null ?
                                         Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                                                                                           Playlist.RepeatMode.OFF.name())) :
                                         null;

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /*
     * Sets the repeat mode for the playlist and audio service. Saves the mode as a preference.
     */

    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the local list, redraws the indicator and stores the
        // name with a synchronous commit. A toast appears only for a non-empty message, and the
        // options menu passes null.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF, and any other value, uses the plain repeat icon in the inactive color. ONE_TRACK uses
     * the repeat-one icon and ALL_TRACKS the plain icon, both ending in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Returns the shuffle mode to use.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        // Same pattern as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
                                           Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                                           null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /*
     * Sets the shuffle mode for the playlist and audio service. Also saves the mode as a
     * preference.
     */

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when equals says it is not this playlist. When
            // they are the same list, it was already shuffled just above, so it is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.equals(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only recolors the button and keeps its current drawable. The other modes also reset
     * the icon.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Saves the list position and playback state.
     */

    private void savePlaybackState() {
        // Stores the first fully visible row, with 0 when none is, plus the playlist's playback
        // state name and current index. refreshAdapter reads listIndex back. Nothing is stored
        // before the layout manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Returns true if the audio service is playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Uses isSameAs and not identity, so a reloaded copy of the same list still counts.
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (playlist.isSameAs(audioPlaylist))
                return true;
        }
        return false;
    }

    private void updatePlayPauseButtons(boolean forceVisible) {
        // The pause button shows only when the caller asks for it and the service plays this list.
        // In every other case the play button shows. For example, a call with true while the
        // service plays another list still shows play.
        boolean visible = forceVisible && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /*
     * Returns true if the app may write system settings.
     */

    private boolean canWriteSettings() {
        // Write-settings permission is a runtime check only from API 23 (M). Older versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /*
     * Ask user for permission to write system settings; the sound is set once that has been
     * granted.
     */

    private void ensureWriteSettingsAndSet (final int requestType, int trackIndex) {
        // OK opens the system write-settings screen for this package with request code 50.
        // onActivityResult checks the permission again and continues with ensureStorageAndSet.
        // Cancel, back or any other button clears the pending request.
        final DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          requestListener,
                          new DialogInterface.OnCancelListener () {
                              public void onCancel (DialogInterface dialog) {
                                  pendingRequestType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /*
     * Sets the ringtone or notification sound or alarm sound of the specified type to the
     * track at the given index.
     */

    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Checks, in this order, that external storage is mounted, that a playlist exists, that
        // the index gives an item, that the item is not live, and that a phone radio exists when
        // the type is a ringtone. Each failure shows a long toast and stops. Otherwise the item,
        // the folder and the type go to SetRingtoneService.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist == null) {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item == null) {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                return;
            }

            if (item.source.isLive()) {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                               Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                return;
            }

            // Set the ringtone on a service thread.

            Intent intent = new Intent (this, SetRingtoneService.class);

            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Requests storage permission if needed, then sets the sound.
     */
    private void ensureStorageAndSet (final int requestType, int trackIndex) {
        // The pending fields are set before any prompt. The request type also serves as the
        // permission request code, so onRequestPermissionsResult can tell 1, 2 and 3 apart. When
        // the permission is already granted, the sound is set at once and the pending fields are
        // cleared.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Check whether the app should show a rationale to inform the user for this
            // permission.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the rationale, OK asks for the permission with the stored request type as
                // its code. Any other answer clears the pending request.
                DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio515837.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  requestListener,
                                  new DialogInterface.OnCancelListener() {
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;
            }
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestType);
            return;
        }
        // A type other than 1, 2 or 3 does nothing, but the pending request is still cleared.
        switch (requestType) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void savePlaylist() {
        Intent intent = new Intent ("com.belsavia.full.ngono.Audio515837.PlaylistManager.action.SAVE",
                                    null, this,
                                    Audio515837_PlaylistManager.class);

        // setCurrentPlaylist runs before startService, so the playlist is already in the manager
        // when the SAVE intent is sent.
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515837_playlist.json");
        Audio515837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony () {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * With the menu item present, its action view is expanded and no replay is needed. Without it,
     * the request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshing () {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The seek bar is looked up on every call. When no service plays this list, the controls are
     * disabled and reset to "0:00" and no_track, and the list is redrawn. Otherwise the bar's
     * maximum, position, times and title come from the service, and the progress loop restarts if
     * it plays. This path expects playlistView to be set.
     */
    private void refreshControls() {
        String pauseText;

        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's title is used only when no real status text is shown yet, so
                    // text from a NOW_PLAYING_TEXT_CHANGED broadcast is not replaced.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        pauseText = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                        pauseText = "0:00";
                    }
                    setCurrentTimeText(pauseText);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                } else
                    progressBar.setProgress(0);
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by code, as in
                        // progressUpdater, is ignored. A drag while the service plays another list
                        // moves the label but not the playback.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button shows only while the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * The label is made visible again even if a blink tick had just hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which value. Back and
        // outside taps go to cancelListener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Broadcast receiver for messages from SetRingtoneService.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /*
     * Broadcast receiver for messages from PlaylistManager.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the five manager broadcasts. LOADED and EXPANDED install the
         * delivered playlist, applying the stored modes. NOT_LOADED starts an expansion. ERROR
         * only stops the spinner for ERROR_EXPANDING.
         */
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist nowPlaying = audioService != null ? audioService.getPlaylist() : null;
                // Computed before playlist is replaced, so it compares against the old list. It is
                // also true when the service has no list.
                boolean isSamePlaylist = audioService != null &&
                                         (nowPlaying == null || nowPlaying.isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Audio515837.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio515837.this.getShuffleMode();
                Playlist loadedPlaylist = Audio515837_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupAudioPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again here. The EXPANDED path skips this because the
                    // expand intent already asked for a save.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // When this list is paused in the service, the blink resumes after the redraw.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist nowPlaying = audioService != null ? audioService.getPlaylist() : null;
                boolean isSamePlaylist = audioService != null &&
                    (nowPlaying == null || nowPlaying.isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Audio515837.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio515837.this.getShuffleMode();
                Playlist loadedPlaylist = Audio515837_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupAudioPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshing();
            }
            else if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /*
         * Hands the new playlist to the audio service, keeping the service's current track where
         * possible.
         */

        private void setupAudioPlaylist(Playlist newPlaylist) {
            // Hands newPlaylist to the service. When the service has no playlist, newPlaylist is
            // passed on as is. The caller has already assigned `playlist = newPlaylist`, so the
            // equals() test below compares the service's list with the new one. If they differ
            // and isSameAs also fails, the method returns and leaves the service's list alone.
            if (audioService == null || newPlaylist == null)
                return;

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first with indexOf
                    // and then by URL. For example, if the item's URL "u" sits at index 5 of the
                    // new list, index 5 becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUrl(nowPlaying.url);
                        } else
                            currentIndex = -1;
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state, so rows show the right
                // state after a reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }

    }

    /*
     * Broadcast receiver for messages from AudioService.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service plays this list, so another list's
         * playback never changes these controls.
         */
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                // The state is sent by its enum name and parsed back with valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        // While preparing, the pause button shows, the title comes from the
                        // service and the time is reset to "0:00".
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared only if it shows something other than
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so the row icons follow the state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int currentPosition = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            }
            else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local variable shadows the field, which is reached as
                // Audio515837.this.statusText.
                String statusText = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is dropped when the service is
                // stopped and a real title is already shown, so the stop handler's cleared title
                // is not filled again.
                if (statusText == null || statusText.length() == 0)
                    statusText = getString(R.string.no_track);
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Audio515837.this.statusText != null &&
                            !Audio515837.this.statusText.equals(getString(R.string.no_track)))
                        statusText = "";
                }
                setTrackTitle(statusText);
            }
            else if ("com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action)) {
                // An error message with a value replaces the title. A null message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Broadcast receiver for messages from AudioCacheService.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive (Context context, Intent intent) {
        }
    }

    /*
     * Colors the music controls.
     */

    private void applyToolbarTheme(int activeColor) {
        ImageView playButton;
        ImageView pauseButton;
        ImageView prevButton;
        ImageView nextButton;
        ImageView indicator;
        TextView titleText;
        TextView timeText;
        int themeResId;

        // -1 means "take the color from the toolbar theme". If that theme id is 0, activeColor
        // keeps its previous value.
        if (activeColor == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeColor = activeColor;
            }
        }
        else
            this.activeColor = activeColor;
        // The inactive color equals the active one unless the toolbar theme can derive a dimmer
        // version from it.
        inactiveColor = this.activeColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                                                    this.activeColor);
        }
        // The transport buttons and the time and title text use the active color. The shuffle and
        // repeat indicators start inactive and are recolored by their update methods.
        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(this.activeColor);
        timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(this.activeColor);
        prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null)
            timeText.setTextColor(this.activeColor);
    }

    @Override
    public void onClick (View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent play = new Intent(audioService.getPlayAction(),
                                             null, this, audioService.getClass());
                    play.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", playlist != null ?
                                                             playlist.getCurrentIndex() : 0);
                    play.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getPauseAction(),
                                                null, this,
                                                audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getStopAction(),
                                                null, this,
                                                audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent (audioService.getPrevAction(),
                                                null, this,
                                                audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // The service is not told. Only the highlighted row changes until play is
                    // pressed.
                    playlist.previous();
                    RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();

                    if (playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent (audioService.getNextAction(),
                                                null, this,
                                                audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();

                    if (playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL))
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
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
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected boolean isParentReachable () {
        // True only when the activity's theme matches "material".
        return activityHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio515837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onToolbarSwatchReady (int menuColor, int titleColor) {
        // A menuColor of -1 leaves the controls' background as it is. The title color always goes
        // to applyToolbarTheme.
        if (menuColor != -1) {
            toolbarColor = menuColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515837_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setOnClickListener(this);
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size, so the view skips full relayouts when rows
        // are updated.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelId(this);

        // Restore saved state

        Intent intent = null;
        boolean restoring = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was being fetched when the activity was destroyed forces a load
            // with max age 0 further down.
            if (pendingTrackItem != null)
                restoring = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Parse activity intent

        boolean fromNotification = false;

        intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does
            // not start the track again.
            if (savedInstanceState == null)
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is off after recreation and when the activity was opened from the
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        if (!Audio515837_PlaylistManager.isLoading(this)) {

            // Determine if playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio515837_track_types,
                                                       R.array.Audio515837_track_files);

            // An expandable list comes from the manager, and its answer reaches
            // PlaylistManagerReceiver. The refresh item is kept for it.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load without an age limit if the track info is being shown or restored.

                long maxAge = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || restoring)
                    maxAge = 0;
                startPlaylistLoad(maxAge);
            }
            else {
                // A list that needs no expansion is built at once from the four resource arrays
                // with the stored modes, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Audio515837/playlist_954876_820323_515837";
                expander = expander.withResources(this, R.array.Audio515837_track_files,
                                                  R.array.Audio515837_track_titles,
                                                  R.array.Audio515837_track_descriptions,
                                                  R.array.Audio515837_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {

            // PlaylistManager is still loading.  Determine whether the playlist is expandable if
            // the activity is not being recreated, and show the progress indicator while expanding.

            if (savedInstanceState == null) {
                // During a load already running, the expandable check is redone only for a fresh
                // start. After recreation the bundle values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio515837_track_types, R.array.Audio515837_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio515837_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current device rotation.

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display can be null, and rotation then stays -1.
        Display display = window.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Ensure that control buttons, seek label, and status label are all colored correctly.

        applyToolbarTheme(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The parent class names come from the activity_000_classes string array.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                MenuItem shuffleMode = shuffleModeMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleMode != null)
                    shuffleMode.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                }
                MenuItem item = repeatModeMenu.findItem(resourceId);

                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is always shown as an action with the share icon. Otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when a refresh is possible. A spin asked for before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshing();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean result;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                Audio515837.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                Audio515837.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    Audio515837.this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    Audio515837.this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    Audio515837.this.setRepeatMode(repeatMode, null);
                    result = true;
                }
                else
                    result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String shareText = "";

                // Uses the service's title and URL when it has a track. Otherwise it uses the
                // current row of this list through buildTrackText. For example, title "Song" and
                // URL "u" give the listening_to text for "Song" followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackText(playlist.getCurrentItem());
                }
                // With nothing to share, the text names the app label instead.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                Audio515837.this.startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the list is expanded again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String [] permissions, int [] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by ensureWriteSettingsAndSet. If the
        // permission is now granted, the stored request moves on to the storage check. Otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    ensureStorageAndSet(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio515837_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent ("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Configure receivers for broadcasts from the audio service and SetRingtoneService.

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");

            broadcastFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");

            broadcastFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
        }

        // Configure a receiver to accept broadcasts about playlist loading, expansion and saving
        // from PlaylistManager.

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_LOADED");

            broadcastFilter.addAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
        }

        refreshControls();
    }

    @Override
    protected void onStop () {
        super.onStop();

        if (playlistExpandable && !Audio515837_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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

        trackTitleView = null;
        progressBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        Intent intent;

        switch (groupId) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // The write-settings check comes first. The storage check follows in
                    // ensureStorageAndSet, either at once or after the settings screen returns.
                    if (canWriteSettings())
                        ensureStorageAndSet(1, trackIndex);
                    else
                        ensureWriteSettingsAndSet(1, trackIndex);
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        ensureStorageAndSet(2, trackIndex);
                    else
                        ensureWriteSettingsAndSet(2, trackIndex);
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        ensureStorageAndSet(3, trackIndex);
                    else
                        ensureWriteSettingsAndSet(3, trackIndex);
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String text = buildTrackText(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                            intent = new Intent (Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Only the item is stored here. onPrepareDialog starts the fetch when the
                        // progress dialog, id 3, is shown.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem running = playlist.getItem(trackIndex);

                    if (running != null && running.isCacheable() && !running.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and equal request codes would
                        // otherwise be merged, because extras such as the track index are not part
                        // of that comparison.
                        int streamId = IdGenerator.next();
                        Playlist folder = playlist;
                        String title = running.title;
                        Intent svc = new Intent ("com.belsavia.full.ngono.audio.action.PLAY", null, this,
                                                 AudioService.class);

                        svc.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
                        svc.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                        if (folder != null)
                            svc.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", folder.id);
                        svc.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                     Audio515837_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            svc.putExtra("com.belsavia.full.ngono.extra.TITLE", title);

                        Intent loadIntent = Audio515837_PlaylistManager.createLoadIntent(this, "Audio515837_playlist.json");
                        // Besides the play request, the service gets a PendingIntent that can
                        // reload the saved playlist file.
                        svc.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, streamId, svc, 0);

                        if (pending != null) {
                            // With a bound cache service the download is asked for directly.
                            // Otherwise an intent starts the service with the same URL and the
                            // play PendingIntent.
                            if (cacheService != null)
                                cacheService.download(running.url, false, true, pending);
                            else {

                                // Without a bound cache service, start the download through an intent.

                                intent = new Intent ("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
                                                     getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", running.url);
                                intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                                intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    // Only cacheable, non-live items are downloaded. The others are silently
                    // ignored.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.url);
                        else {
                            intent = new Intent ("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
                                                 getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;
            }
            case 14: // Play
            // Groups 14 and 15 both play the row.
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop apply only when the service plays this list and the row is its
                // current index.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent (audioService.getPauseAction(), null, this,
                                         audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent (audioService.getStopAction(), null, this,
                                         audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: { // Reset
                if (audioService != null && playlist != null) {
                    boolean allowed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean refresh = false;

                    // The current row is also rewound in the player. For any row, a bound cache
                    // service resets the stored progress to 0, and the list is redrawn.
                    if (allowed) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: { // Delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteFromCache(audioItem.url);
                        else {
                            intent = new Intent ("com.belsavia.full.ngono.AudioCache.action.DELETE", null,
                                                 getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                            startService(intent);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The title always shows, with track_has_no_title for an empty one. Artist, album,
            // year, station and description each hide their heading, divider and text together
            // when empty.
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text is laid out.
                                // It is reapplied only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Getting track info
                // Three fetch paths: live streams use StreamInfoTask unless the URL failed before,
                // asset files use AssetInfoTask, and other files use RemoteInfoTask. Every path
                // ends in showTrackInfo, or in removing the progress dialog.
                final AudioItem audioItem = pendingTrackItem;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A URL already recorded as bad shows the dialog at once with empty
                        // station info.
                        if (isNewHtml(audioItem.url)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.ResultListener host = new StreamInfoTask.ResultListener() {
                                public void onResult(ShoutcastInfo result) {
                                    showTrackInfo(audioItem, result, null);
                                }

                                public void onError(String url, int code) {
                                    // -1 and -3 mean the url gives no status page, so it is not asked again.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = url;
                                }
                            };

                            trackInfoTask = new StreamInfoTask (host);
                            trackInfoTask.execute(new String [] { audioItem.url });
                        }
                        else
                            showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                    }
                    else {
                        pendingTrackItem = audioItem;

                        TrackInfoListener host = new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo info) {
                                // The dialog gets the title, the description and the file's tags.
                                showTrackInfo(audioItem, ShoutcastInfo.empty(), info);
                            }
                        };

                        if (audioItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(host);
                            try {
                                String uri = audioItem.url;
                                String folder = playlist.folder;

                                // Asset paths are prefixed with the playlist folder. For example,
                                // folder "Audio515837/playlist_954876_820323_515837" and URL
                                // "a.mp3" open "Audio515837/playlist_954876_820323_515837/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException exc) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog is removed.
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            trackInfoTask = new RemoteInfoTask(host);
                            trackInfoTask.execute (new String [] { audioItem.url });
                        }
                    }
                }
                else {
                    // With no pending item, the progress dialog is just removed. The removal is
                    // posted, not done inline, because the dialog is still being prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setView(trackInfoView)
                                                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                          public void onClick (DialogInterface dialog, int which) {
                                                              showingTrackInfo = false;
                                                          }
                                                      })
                                                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                          public void onCancel (DialogInterface dialog) {
                                                              showingTrackInfo = false;
                                                          }
                                                      })
                                                      .create();
                break;
            case 3: // Getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);

                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running. When the task has already
                        // been cleared, the dialog closes without changing the other fields.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

}
