/*
 * Runs one playlist screen through the activity lifecycle. onCreate builds the controls and either
 * builds the playlist from resource arrays or asks the playlist manager to load it. onStart binds
 * the two services and registers three local receivers, and onStop saves, unbinds and unregisters
 * again. On service connect, PLAYLIST_LOADED and PLAYLIST_EXPANDED, the screen's playlist and the
 * service's are reconciled so both share one Playlist instance when they hold the same list.
 * Ringtone-type actions pass a write-settings step and a storage-permission step, with
 * pendingRequestCode and pendingTrackIndex carrying the request between them.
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
 * Audio player screen for one playlist. It shows the list and binds AudioService for playback and
 * AudioCacheService for downloads. It loads, expands and saves the playlist through
 * Audio515814_PlaylistManager. Commands go to the services as intents, and state comes back
 * through local broadcasts.
 */
public class Audio515814 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Named preferences file behind getPrefs; it holds only the shuffle and repeat mode names. The
     * list position and playback state written by savePlaybackState go instead to the activity's
     * own getPreferences store, so a key must be read from the store it was written to.
     */
    private static final String AUDIO_PREFS_NAME = "com.belsavia.full.ngono.AudioActivity";
    /**
     * Written by savePlaybackState into getPreferences: the playlist's playbackState name, its
     * current index, and the first fully visible row. updateRecyclerView reads LIST_INDEX_KEY back
     * to scroll the list.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Keys in the AUDIO_PREFS_NAME file. Each holds an enum constant's name(), which
     * getSavedShuffleMode and getSavedRepeatMode turn back with valueOf, so renaming a ShuffleMode
     * or RepeatMode constant makes an old stored value throw on read.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Maximum ages in milliseconds sent with the manager's LOAD action. One day is 24 × 60 × 60 ×
     * 1000 = 86,400,000 ms. onCreate picks it on a plain start and picks the zero value when a
     * track info dialog or fetch is being restored.
     */
    private static final long PLAYLIST_REFRESH_NEVER = 0L;
    private static final long PLAYLIST_REFRESH_ONCE_PER_DAY = 24L * 60L * 60L * 1000L;
    /**
     * One playlist file is named in the manager's load, in the save after expanding, in the save
     * on stop, and in the load intent built for cache-play, so all of them refer to the same
     * stored list.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio515814_playlist.json";

    /**
     * Managed dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each menu item's id is the track index, so onContextItemSelected
     * picks the action from the group and the row from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CACHE_RESTREAM = 14;
    private static final int GROUP_AUDIO_PLAY_TRACK = 15;
    private static final int GROUP_AUDIO_PAUSE = 16;
    private static final int GROUP_AUDIO_STOP = 17;
    private static final int GROUP_AUDIO_RESTART = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * The first three are both WRITE_EXTERNAL_STORAGE request codes and the values kept in
     * pendingRequestCode. setSoundWithPermission and onRequestPermissionsResult map each to a
     * RingtoneManager type. REQUEST_CAN_WRITE_SETTINGS is the startActivityForResult code for the
     * system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

    private static boolean verboseLogging = true;
    /**
     * Shared theme checker; isParentReachable asks it whether the theme is material.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    /**
     * Last swatch colour other than -1 from onToolbarSwatchReady, painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * Text last put in the track title by setTrackTitle. It survives recreation through the
     * instance state and is compared with R.string.no_track to tell whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * Service object taken from the binder in playerConnection. Playback code checks it for null
     * because it is only set once a bind completes, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache check started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the SHOW_TRACK_INFO dialog. onCreateDialog inflates it, and onPrepareDialog
     * and onSaveInstanceState look up fields in it.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog. showTrackInfo fills them, onSaveInstanceState stores
     * them and onCreate restores them, so a recreated screen can show the same details again
     * without a new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the GETTING_TRACK_INFO dialog. Non-null means a
     * fetch is under way or about to start. It is parcelled on save and makes onCreate treat the
     * screen as busy with track info.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask asyncLoader;
    /**
     * Url of the last live stream whose status query failed with code -1 or -3. isNewHtml compares
     * against it so that url is not queried again. It is written from a task's error callback,
     * hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager instead of being built in place. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a launch without saved state that did not come from a notification. The first time a
     * playlist meets a bound service, track 0 may start, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the menu is created or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Refresh animation asked for before the menu item existed; onCreateOptionsMenu starts it once
     * the item is found.
     */
    private boolean progressVisible;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the SHOW_TRACK_INFO dialog should be up; its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource for the app label, used when no share text can be built. 0 makes
     * AppLabels.getLabel load the label from the package manager instead.
     */
    int sourceId = -1;
    /**
     * Sound request kept across the write-settings screen and the permission dialogs. -1 in both
     * means none is pending, and every path that ends a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One Toast is reused so that quick mode changes replace the shown text instead of queueing.
     */
    private Toast toast = null;
    /**
     * Tints for active and idle controls; applyThemeColors replaces both at the end of onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindingPending stops onStart from binding a second time while a bind is outstanding. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Switches for the context menu entries and the share action. Each entry is added, and each
     * action runs, only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility applied on the next blink tick; flipped each time the blinker runs.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread. Task callbacks post dialog work through it, so the
     * dialogs change on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a launch without saved state; -1 means none. The
     * service connection or updateRecyclerView, whichever first finds both a playlist and a
     * service, uses it and resets it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object comes through the binder's serviceRef, which works only because
            // the service runs in this same process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are redrawn first, from whatever playlist the screen holds right now.
            refreshPlaybackUi();

            // When this list is paused in the service, the current time blinks, as it does on a
            // Paused broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // A matching non-empty service list replaces the screen's list, so both share the
            // current index and state. An empty or missing service list is replaced by the
            // screen's list. A different non-empty list is left playing untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (rvAdapter != null)
                        {
                            rvAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index is played through playTrack. Otherwise a pending
                // auto-play starts track 0 only when the service is stopped, or is paused on
                // another list. Example: reopening the screen while this list is paused leaves it
                // paused. Both cases clear the pending flag.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are repainted from the saved modes, not from the service's.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops. audioService keeps its reference, so a later playTrack sees
            // serviceBound false and binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cache file setup runs before the sync task starts, because the task reads cache
            // entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio515814_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheTask = new CacheSyncTask();
            // The task reaches the screen through this field, so it must be set before execute.
            cacheTask.activity = Audio515814.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Marks the cache service unbound, so the next onStart binds it again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible. stopBlink stops the
     * timer and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time text to the service's position. While the service is playing
     * it schedules itself again one second later. Once playback ends it stops rescheduling, and
     * refreshPlaybackUi starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The base onCreate sets the layout, so every findViewById below sees the whole screen.
     */
    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515814_activity_title);
        // The control bar is inflated into the stub. NO_ID leaves the inflated root with the id
        // from its own layout. If inflation gives nothing, the stub is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout stay null and are skipped. Play and pause are kept in
        // fields because updatePlayPauseButtons toggles them later.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        {
            ImageButton button;
            if ((button = (ImageButton) findViewById(R.id.prev)) != null)
            {
                button.setOnClickListener(this);
            }
            if ((button = (ImageButton) findViewById(R.id.next)) != null)
            {
                button.setOnClickListener(this);
            }
            if ((button = (ImageButton) findViewById(R.id.indicator_shuffle)) != null)
            {
                button.setOnClickListener(this);
            }
            if ((button = (ImageButton) findViewById(R.id.indicator_repeat)) != null)
            {
                button.setOnClickListener(this);
            }
        }

        // The recycler is required here: the code below uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Falls back to the app's label resource for share text. AppLabels returns 0 when the
        // label is not a resource.
        if (sourceId == -1) {
            sourceId = AppLabels.getLabelId(this);
        }

        // fetchedData marks a restore into a track info dialog or into an unfinished fetch. Such a
        // restore makes the playlist load skip the daily refresh.
        boolean fetchedData = false;
        if (saved != null)
        {
            showingTrackInfo = saved.getBoolean("ShowingTrackInfo");
            fetchedData = showingTrackInfo;

            // Restores the dialog state that onSaveInstanceState wrote under the same keys.
            lastBadHtml = saved.getString("LastBad7Html");
            pendingItem = (AudioItem) saved.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                fetchedData = true;
            }
            trackInfoTitle = saved.getString("TrackInfoTitle");
            trackInfoAlbum = saved.getString("TrackInfoAlbum");
            trackInfoArtist = saved.getString("TrackInfoArtist");
            trackInfoYear = saved.getString("TrackInfoYear");
            trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
            trackInfoDescription = saved.getString("TrackInfoDescription");
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);

            // A restored title goes back into both statusText and the view through setTrackTitle.
            statusText = saved.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These flags restore the pending refresh animation, whether the refresh item shows,
            // and whether the list is expandable.
            progressVisible = saved.getBoolean("StartProgressWhenActionReady");
            needRefresh = saved.getBoolean("NeedRefreshAction");
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only when there is no saved state, so a recreated screen does not
        // replay the track.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            if (saved == null)
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only without saved state and without the fromNotification extra.
        // Example: after a rotation saved is non-null, so this is false.
        autoPlayPending = (saved == null) && !fromNotification;

        // Check to see if the Playlist Manager is loading the playlist.
        if (Audio515814_PlaylistManager.isLoading(this))
        {
            // Yes. We don't have to initiate it again.

            // Check to see if this is the first time this Activity has been run.
            if (saved == null)
            {
                // Only the first creation computes the flags; a recreation already restored them
                // from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio515814_track_types, R.array.Audio515814_track_files);
            }

            if (Audio515814_PlaylistManager.isExpanding(this))
            {
                // The playlist is expanding.
                // Display the playlist refresh menu item in progress.
                startRefreshAnimation();
            }
        }
        else
        {
            // No, load or reload the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515814_track_types, R.array.Audio515814_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a plain start passes 86,400,000 ms as the maximum age, while a restore
                // into the info dialog or an unfinished fetch passes PLAYLIST_REFRESH_NEVER.
                loadPlaylistIfStale(!showingTrackInfo && !fetchedData ? PLAYLIST_REFRESH_ONCE_PER_DAY : PLAYLIST_REFRESH_NEVER);
            }
            else
            {
                // A list that is not expandable is built here from the resource arrays, with the
                // saved modes. Its id is the class name, the same id expandPlaylist gives its
                // list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio515814/playlist_954876_820323_515814";
                expander = expander.withResources(this, R.array.Audio515814_track_files, R.array.Audio515814_track_titles, R.array.Audio515814_track_descriptions, R.array.Audio515814_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                // This branch sends nothing to the manager, so no broadcast will fill the rows;
                // they are filled now.
                updateRecyclerView();
            }
        }

        // Set the volume control buttons to control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attaches the content ad container. onDelayedAdLoad attaches it again from onPostCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // Get the initial display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read only when a default display exists; otherwise displayRotation stays
        // -1.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme. The base onPostCreate later passes -1 again
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getListeningToText(AudioItem item)
    {
        // Builds the share text. Title "Song", artist "Band" and year "1999" give "Song (Band,
        // 1999)", and a remote item then gets a space and its uri appended. With no title the uri
        // alone is used. A non-empty result is wrapped in R.string.listening_to; otherwise "" is returned.
        String listeningTo = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            listeningTo = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if (hasArtist || hasAlbum || hasYear)
            {
                listeningTo += " (";

                if (hasArtist)
                {
                    listeningTo += artist;

                    if (hasAlbum)
                    {
                        listeningTo += ", " + album;
                    }

                    if (hasYear)
                    {
                        listeningTo += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    // Without an artist, album and year are joined. Example: album "Live" and year
                    // "2001" give "Song (Live, 2001)".
                    listeningTo += album;

                    if (hasYear)
                    {
                        listeningTo += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    listeningTo += year;
                }

                listeningTo += ")";
            }

            if (item.hasUrl())
            {
                if (listeningTo.length() > 0)
                {
                    listeningTo += " ";
                }
                listeningTo += item.url;
            }
        }
        else if (item != null)
        {
            String uri = item.url;
            if ((uri != null) && (uri.length() > 0))
            {
                listeningTo = item.url;
            }
        }

        return (listeningTo.length() > 0) ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Negative indexes, such as a row with no position, are ignored.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, with the row index as each item's id. An invalid
     * index or a missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if ((playlist == null) || (!playlist.isValidIndex(index)))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise a generic header is
            // used.
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio. The notification, alarm and share entries
        // need only their switches.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the chosen item's group, with the row index taken from its id. An item without
     * an id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex;
        if ((trackIndex = item.getItemId()) != View.NO_ID)
        {
            // Set by the play-type actions, so the analytics calls run only after those actions.
            boolean trackAction = false;

            AudioItem audioItem;

            switch (item.getGroupId())
            {
                // Each sound action first checks the system write-settings permission. Without it
                // the user is sent to the settings screen, and onActivityResult then continues
                // with the storage step.
                case GROUP_RINGTONE:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }

                case GROUP_NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // permission previously given
                            setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }

                case GROUP_ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // permission previously given
                            setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                }

                // Shares the row's details. When no text can be built, it shares the listening_to
                // text with the app's name.
                case GROUP_SHARE:
                {
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String listeningTo = getListeningToText(audioItem);
                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                startActivity(sendIntent);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                case GROUP_TRACK_INFO:
                {
                    if ((playlist != null) && (audioItem = playlist.getItem(trackIndex)) != null)
                    {
                        audioItem.source.isLive();

                        pendingItem = audioItem;

                        showDialog(GETTING_TRACK_INFO);
                    }
                    break;
                }

                // Downloads a cacheable, non-live track and plays it when done. A PLAY intent for
                // AudioService is wrapped in a PendingIntent and handed to the cache service to
                // fire later.
                case GROUP_CACHE_PLAY:
                {
                    if ((playlist != null) && (audioItem = playlist.getItem(trackIndex)) != null)
                    {
                        if ((audioItem.isCacheable()) && (!audioItem.source.isLive()))
                        {
                            Intent serviceIntent;

                            // Each PendingIntent gets its own request code from IdGenerator.
                            // Intents that differ only in extras would otherwise match one
                            // PendingIntent and reuse its old extras.
                            int downloadRequestCode = IdGenerator.next();
                            Playlist listToPlay = playlist;
                            String itemTitle = audioItem.title;

                            serviceIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                            if (listToPlay != null)
                            {
                                serviceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", listToPlay.id);
                            }

                            // The play intent also carries the manager's action prefix and a
                            // PendingIntent for the manager's load of PLAYLIST_FILE_NAME.
                            serviceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio515814_PlaylistManager.getActionPrefix());

                            if ((itemTitle != null) && !itemTitle.isEmpty())
                            {
                                serviceIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio515814_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);

                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            serviceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent downloadPendingIntent = PendingIntent.getService(this, downloadRequestCode, serviceIntent, 0);

                            // Without a PendingIntent the download would have nothing to fire, so
                            // the action ends with a toast.
                            if (downloadPendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly. Otherwise the request goes
                            // out as a DOWNLOAD intent carrying the autoplay flag and the intent
                            // to fire.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, true, downloadPendingIntent);
                            }
                            else
                            {
                                serviceIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);

                                serviceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);

                                serviceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", downloadPendingIntent);

                                startService(serviceIntent);
                            }
                            trackAction = true;
                        }
                    }
                    break;
                }

                // Download only: no autoplay flag set and no PendingIntent.
                case GROUP_CACHE_DOWNLOAD:
                {
                    if ((playlist != null) && (audioItem = playlist.getItem(trackIndex)) != null)
                    {
                        if ((audioItem.isCacheable()) && (!audioItem.source.isLive()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.url);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; while it is unbound the choice does
                // nothing.
                case GROUP_CACHE_CANCEL_DOWNLOAD:
                {
                    if ((playlist != null) && (cacheService != null))
                    {
                        if ((audioItem = playlist.getItem(trackIndex)) != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                // Both choices start the row through playTrack, which hands the whole list to the
                // service.
                case GROUP_CACHE_RESTREAM:
                case GROUP_AUDIO_PLAY_TRACK:
                {
                    playTrack(trackIndex);
                    trackAction = true;
                    break;
                }

                // Pause and stop act only on the row the service is playing from this same list.
                // For any other row the choice does nothing.
                case GROUP_AUDIO_PAUSE:
                {
                    if (audioService != null)
                    {
                        boolean isFromAdapter = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)));

                        if (isFromAdapter)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case GROUP_AUDIO_STOP:
                {
                    if (audioService != null)
                    {
                        boolean isFromAdapter = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)));

                        if (isFromAdapter)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                // On the row the service is playing, restart seeks to 0 and resets the cached
                // progress. On any other row only the cached progress is reset, and only while the
                // cache service is bound. Either change redraws the rows. Example: a row at 2:30
                // that is not playing gets stored progress 0.
                case GROUP_AUDIO_RESTART:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isFromAdapter = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));

                        boolean update = isFromAdapter;
                        if (isFromAdapter)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                            update = true;
                        }

                        if (update)
                        {
                            RecyclerView.Adapter rva = recyclerView.getAdapter();
                            if (rva != null)
                            {
                                rva.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file, through the bound service or, when unbound, by a
                // DELETE intent.
                case GROUP_CACHE_DELETE:
                {
                    if ((playlist != null) && (audioItem = playlist.getItem(trackIndex)) != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFromCache(audioItem.url);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            // Only play-type actions reach the analytics calls.
            if (trackAction)
            {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the list menu. Share is removed when its switch is off, and refresh is kept only
     * when needRefresh is set. A refresh animation asked for before this point starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item;
            if ((item = menu.findItem(R.id.share)) != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base helper returns true, so the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the radio item that matches each saved mode is checked. Any
     * shuffle mode other than SEQUENTIAL checks the on item, and a repeat mode with no match
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // 'performAction' is set to true when the menu choice was handled here.
        // When false, the menu choice is passed to the base class'
        // onOptionsItemSelected method for processing.
        boolean performAction = false;

        switch (item.getItemId())
        {
            // The choice always shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                performAction = true;

                String message = getString(R.string.no_current_track);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.refresh:
            {
                // Save the player/list states, then expand the playlist again.
                savePlaybackState();
                expandPlaylist();
                performAction = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // The shuffle choices leave performAction false, so the base class also receives the
            // item after the mode is set.
            case R.id.shuffle_mode_off:
            {
                // Turn off song shuffling.

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                performAction = false;

                break;
            }
            case R.id.shuffle_mode_on:
            {
                // Turn on song shuffling.

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                performAction = false;

                break;
            }
            // The repeat choices need a loaded playlist; without one the item goes on to the base
            // class.
            case R.id.repeat_mode_off:
            {
                // Turn off song repeating.

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    performAction = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                // Turn on single song repeating.

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    performAction = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                // Turn on repeat all songs.

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    performAction = true;
                }

                break;
            }

            // The share text comes from the service's current track when it has one: its title,
            // unless that is the no-track text, then its url. Otherwise it comes from this list's
            // current item, and otherwise it is listening_to with the app's name. Example: title
            // "Song" and url "u" give listening_to("Song") + " u".
            case R.id.share:
            {
                String nowPlayingText = "";

                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String audioTitle = audioService.getTrackTitle();

                    if ((audioTitle != null) && (audioTitle.length() > 0) && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem current = playlist.getCurrentItem();

                        nowPlayingText = getListeningToText(current);
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                performAction = true;
                break;
            }

            // Sends the stop action when a service is known; the item counts as handled either
            // way.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                performAction = true;
                break;
            }
        }

        return (performAction ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Both buttons share one listener, which switches on the button pressed. Dismissing the dialog
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks whether to open the system screen that allows this package to
     * change settings. The answer comes to onActivityResult under REQUEST_CAN_WRITE_SETTINGS.
     * Declining or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                        startActivityForResult(settingsIntent, REQUEST_CAN_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancel);
    }

    /**
     * Second step of a sound request. With WRITE_EXTERNAL_STORAGE granted, the sound is set at
     * once. Otherwise the permission is requested, after an explanation dialog when the platform
     * says one is due, and onRequestPermissionsResult finishes with pendingTrackIndex.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted = (permissionResult == PackageManager.PERMISSION_GRANTED);

        if (granted)
        {
            // permission previously given
            switch (requestCode)
            {
                case REQUEST_PERMISSION_SET_RINGTONE:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_SET_ALARM:
                {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request ended here, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
        else
        {
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (show)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Uses the stored request code, which equals requestCode unless
                                // the request was cleared meanwhile.
                                ActivityCompat.requestPermissions(Audio515814.this, permissions, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, positive, cancel);
            }
            else
            {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    /**
     * Finishes a sound request for the stored row when the first result is a grant; an empty
     * result array counts as a refusal. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;

        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION:
            {
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM:
            {
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Readable name of a RingtoneManager type for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int typeName = 0;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeName);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live item, and a
     * phone radio for ringtones. The first failing check shows a toast and stops. Then
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            int messageResId = R.string.unable_to_set_no_external_storage;
            String typeName = getSoundTypeName(soundType);
            String message = getString(messageResId, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            int messageResId = R.string.error_no_playlist;
            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item == null)
        {
            int messageResId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive())
        {
            int messageResId = R.string.unable_to_set_live_stream;
            String typeName = getSoundTypeName(soundType);
            String message = getString(messageResId, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
        {
            int messageResId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
            return;
        }

        // Call the service to set the ringtone
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

        serviceIntent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(serviceIntent);
    }

    private void savePlaybackState()
    {
        // Save the first visible list position and the current track so that
        //   they can be restored later.

        if (layoutManager != null)
        {
            // NO_POSITION, which an empty list gives, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    // Player state and current track are stored only when a playlist exists; the
                    // list position is always stored.
                    if (playlist != null)
                    {
                        // Save the current track index and state.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // commit writes the values before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A managed dialog is built once per id and reused until removeDialog; onPrepareDialog fills
     * it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case SHOW_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            // Indeterminate progress while details load. Cancelling it cancels the task, drops
            // pendingItem and removes the dialog, so the next request builds a fresh one.
            case GETTING_TRACK_INFO:
            {
                ProgressDialog fetchingInfoDialog = new ProgressDialog(this);
                fetchingInfoDialog.setMessage(getString(R.string.getting_track_info));
                fetchingInfoDialog.setIndeterminate(true);

                fetchingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (asyncLoader != null)
                        {
                            asyncLoader.cancel(true);
                            asyncLoader = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = fetchingInfoDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For SHOW_TRACK_INFO it copies the stored fields into the view and hides each empty section.
     * For GETTING_TRACK_INFO it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title is replaced by the track_has_no_title text.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Each section's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise. The album, year, stream and description
                // sections below follow the same rule.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out. It restores
                        // trackInfoScrollY, which is 0 after a fresh fetch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO)
        {
            // Live items query the stream's status page. Other items read the file's tags, from an
            // asset or from the remote url.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.source.isLive())
                {
                    String itemText = item.url;

                    // A null url, or one that already failed, skips the query and shows the basic
                    // details.
                    if (!isNewHtml(itemText))
                    {
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                        return;
                    }

                    pendingItem = item;

                    StreamInfoTask.ResultListener response = new StreamInfoTask.ResultListener()
                    {
                        @Override
                        public void onResult(ShoutcastInfo info)
                        {
                            showTrackInfo(item, info, null);
                        }

                        // Other error codes leave lastBadHtml unchanged, so that url is queried
                        // again next time.
                        @Override
                        public void onError(String url, int code)
                        {
                            // -1 and -3 mean the url gives no status page, so it is not asked again.
                            if ((code == -1) || (code == -3))
                            {
                                lastBadHtml = url;
                            }
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(response);

                    asyncLoader = task;

                    task.execute(itemText);
                }
                else
                {
                    pendingItem = item;

                    TrackInfoListener response = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The dialog gets the title, the description and the file's tags.
                            showTrackInfo(item, ShoutcastInfo.empty(), info);
                        }
                    };

                    // Asset paths are relative to the playlist folder. Example: folder
                    // "Audio515814/playlist_954876_820323_515814" and url "a.mp3" open
                    // "Audio515814/playlist_954876_820323_515814/a.mp3". An empty or missing
                    // folder uses the url alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask loader = new AssetInfoTask(response);
                        asyncLoader = loader;

                        try
                        {
                            String filePath = item.url;

                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filePath);

                            loader.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch is dropped and the dialog
                            // shows the title and description only, posted through the handler.
                            e.printStackTrace();
                            asyncLoader = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                Runnable showBasicInfo = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                                    }
                                };
                                handler.post(showBasicInfo);
                            }
                        }
                    }
                    else
                    {
                        // Remote files are read from their url in the background.
                        RemoteInfoTask task = new RemoteInfoTask(response);
                        asyncLoader = task;
                        task.execute(item.url);
                    }
                }
            }
            else
            {
                // With no item there is nothing to fetch. The removal is posted to the handler
                // instead of being done inside this prepare call.
                if (handler != null)
                {
                    Runnable showNoneDialog = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    };
                    handler.post(showNoneDialog);
                }
            }
        }
    }

    /**
     * True for a non-null url other than the last one that failed.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once. Then, on the handler's thread, it replaces the progress
     * dialog with the details dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags)
    {
        asyncLoader = null;
        pendingItem = null;
        if (handler != null)
        {
            Runnable showInfoDialog = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO);
                    String shoutcastDescription = "";

                    // Stream status is used only when a real result came back, not
                    // ShoutcastInfo.empty(). Example: item "Radio" with song "Tune" gives the
                    // title "Radio", two line breaks, then "Tune". The description lists status,
                    // listeners, peak, maximum and bitrate on separate lines.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String br = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        shoutcastDescription = getString((info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastDescription += br;
                        shoutcastDescription += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastDescription += br;
                        shoutcastDescription += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastDescription += br;
                        shoutcastDescription += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastDescription += br;
                        shoutcastDescription += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastDescription;
                    // Without tags, artist, album and year become empty, which hides their
                    // sections.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top, and showingTrackInfo lets onPrepareDialog
                    // fill it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isNewHtml(item.url);
                }
            };
            handler.post(showInfoDialog);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stops the info task and the blink timer and drops the service reference; unbinding happens
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (asyncLoader != null)
        {
            asyncLoader.cancel(true);
            asyncLoader = null;
        }
        pendingItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs after the write-settings screen. If permission is now granted and a request is pending,
     * the storage step follows; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CAN_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Permission was given for Settings.System.canWrite()
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    // A set ringtone attempt may have been setup.
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * When an expandable list comes back to the screen, the manager's last status decides.
     * EXPANDED expands the list again, SAVED reloads it when older than a day, and any other
     * status leaves it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio515814_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(PLAYLIST_REFRESH_ONCE_PER_DAY);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager to expand the list again from the resource arrays and save it after
     * expanding. The refresh animation runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.belsavia.full.ngono.Audio515814.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515814_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio515814/playlist_954876_820323_515814";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();

        // The expander here sets only the folder, modes and id. The resource arrays go as ids in
        // the intent, and the built list reaches the manager through its static slot before the
        // intent is sent.
        Audio515814_PlaylistManager.setLoadedPlaylist(expander.build());

        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515814_track_files);
        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515814_track_titles);
        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515814_track_descriptions);
        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515814_track_types);

        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load PLAYLIST_FILE_NAME with the given maximum age.
     * PlaylistManagerReceiver handles the reply, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs)
    {
        Intent serviceIntent = new Intent("com.belsavia.full.ngono.Audio515814.PlaylistManager.action.LOAD", null, this, Audio515814_PlaylistManager.class);

        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(serviceIntent);
    }

    /**
     * Shows the current playlist, scrolls to the saved position, and runs any pending auto-play
     * once a service is known.
     */
    private void updateRecyclerView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as its selection and context menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515814));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // Example: AutoPlayTrack 3 plays track 3 only when the service is stopped or paused on
            // another list, and is cleared either way. Without it, a pending auto-play starts
            // track 0 under the same rule.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending, the method ends and autoPlayPending stays false.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the info dialog state and the screen flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown. Otherwise none
        // is saved, and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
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

        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Binds both services and registers the three local receivers. onStop undoes each one, and the
     * flag and null checks keep onStart from doing any of them twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        Context context = this;

        playMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending)
        {
            bindingPending = true;
            // The bind carries a START action and a player type, and BIND_AUTO_CREATE creates the
            // service when needed.
            Intent serviceIntent = new Intent("com.belsavia.full.ngono.audio.action.START", null, context, AudioService.class);
            serviceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The result of bindService is stored, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection, audioService is null, so this shows the no-track state
        // until playerConnection redraws.
        refreshPlaybackUi();
    }

    /**
     * Pause is shown only while the service plays this list; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Records the text in statusText even when the title view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * When the service plays this list, redraws the seek bar, times, title and buttons from the
     * service. Otherwise resets them to the no-track state and redraws the rows. The seek bar is
     * looked up each time because onStop releases it.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Only set the title if it doesn't already have a value.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();
                    setTotalTimeText((pos != -1) ? TimeFormat.format(pos) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each redraw. Only user drags seek, and only within this
                // list; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            // Update the current track time view
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is made visible again because the blinker may have left it hidden.
     */
    private void stopBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when a service and a playlist exist and the service's list is the same as this
     * screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf returns a constant or throws,
     * so the fallbacks below run only when getPrefs gives null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored. As with the repeat mode, the
     * fallbacks run only when getPrefs gives null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Marks the index current in this list. When the adapter has that row and a service is known,
     * it hands over the list and sends PLAY with the index. If the bind has dropped, the play
     * intent is also used to bind again.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // If the adapter was successfully obtained, get the selected audio
        //   track, then send a message to the service to play it.

        AudioItem sound;

        if (adapter == null)
        {
            sound = null;
        }
        else
        {
            sound = adapter.getItem(index);
        }

        if ((sound != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Send a message to the service to play the selected track.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // The title view is looked up again on the next update.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindingPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions count as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if ((Build.VERSION.SDK_INT >= 23) && !Settings.System.canWrite(this))
        {
            canWriteSettings = false;
        }

        return canWriteSettings;
    }

    /**
     * Without a TelephonyManager the device counts as having a phone radio.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephony != null)
        {
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * When the menu item does not exist yet, the animation stays pending in progressVisible.
     * Otherwise the refresh item's action view expands now and the flag is cleared.
     */
    private void startRefreshAnimation()
    {
        progressVisible = true;

        if (refreshMenuItem == null)
        {
            // Start it once the menu item is available.
            progressVisible = true;
        }
        else
        {
            progressVisible = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the item when it exists and drops any pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressVisible = false;
    }

    /**
     * Sets the mode on this list and on the service's list, shuffling each on SHUFFLE. The
     * service's list is shuffled separately only when it is not equal to this one, so a shared
     * list is not shuffled twice. The mode is then stored and shown, with an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.equals(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Sequential uses the plain shuffle icon with the idle tint. Shuffle keeps the current icon
     * with the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this list, repaints the indicator, stores the name
     * and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Off and all-tracks use the repeat icon and one-track uses the repeat-one icon; only off is
     * tinted idle.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist service = audioService.getPlaylist();
            if (service != null)
            {
                // A service holding this very list instance needs no index search.
                if (!service.equals(playlist))
                {
                    if (!service.isSameAs(newPlaylist))
                    {
                        // The service is playing another playlist. Leave it alone.
                        return;
                    }

                    // The service's index is kept only if its item matches the playing item.
                    // Otherwise the playing item is looked up in the new list, first as an object
                    // and then by url. Example: index 4 of the old copy no longer holds the
                    // playing item and the new list has it at 2 by url, so 2 becomes current.
                    int index = service.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The new list is handed over even when the service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving. Then it cancels the cache
     * check, unbinds both services, unregisters the receivers and releases views, so the next
     * onStart starts clean.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Audio515814_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The cache task is cancelled before the cache service is unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || bindingPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release a reference to the view.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Hands this list to the manager through its static slot and asks it to save to
     * PLAYLIST_FILE_NAME.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.belsavia.full.ngono.Audio515814.PlaylistManager.action.SAVE", null, this, Audio515814_PlaylistManager.class);

        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio515814_PlaylistManager.setLoadedPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Routes the control buttons. Prev and next go to the service only when it plays this list.
     * Otherwise they move this list's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        Intent serviceIntent;

        switch (view.getId())
        {
            // When the play button is pressed, tell the audio service
            //   to play the currently selected track.
            case R.id.play:
            {
                // Play hands this list to the service and plays its current index, or 0 when there
                // is no list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    serviceIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // When the pause button is pressed, get the audio service
            //   to pause its media player.
            case R.id.pause:
            {
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                break;
            }

            case R.id.prev:
            {
                if (isPlayingCurrentPlaylist())
                {
                    serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    // Update the UI with the new track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the UI with the new track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Toggles between sequential and shuffle, starting from the stored mode.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                String message;

                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);

                        break;
                    }

                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);

                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * -1 as the first colour keeps the controls' background. The second colour, -1 included, goes
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryDarkColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryDarkColor);
    }

    /**
     * With -1, the active tint is the toolbar theme's text colour, or stays as it was when there
     * is no toolbar theme; any other value is used as is. The idle tint is derived from it.
     * Transport buttons and texts get the active tint, and shuffle and repeat get the idle tint
     * until their indicators are updated.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachable only on a material theme.
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Called by the base onCreate before this class's onCreate goes on.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio515814_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called from the base onPostCreate; attaches the content ad again.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
    }

    /**
     * Brings each row's cache entry in line with the files on disk and with the service's
     * playback, off the main thread. It redraws the rows only if some entry changed, and reaches
     * the screen through activity.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio515814 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            Playlist playlist = activity.playlist;
            boolean updateRequired = false;

            if ((playlist != null) && (activity.cacheService != null))
            {
                boolean keepDownloaded = CacheSettings.isEnabled();
                boolean cacheQueued = CacheSettings.isQueueEnabled();

                if (activity.audioService != null)
                {
                    // Playback statuses are checked only when the service plays this same list.
                    boolean fromAudioPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() is compared in place
                    // of the current track.
                    AudioItem currentSound = (fromAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            boolean isCurrentSound = (audioItem.isSameAs(currentSound));

                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An available entry whose file is gone becomes unavailable. A
                                // downloaded entry not marked available becomes available if its
                                // file exists, and otherwise goes back to NONE.
                                if (cacheItem.available)
                                {
                                    // hasFile is false whenever CacheSettings.isEnabled() is
                                    // false, so with caching off every available entry is marked
                                    // unavailable.
                                    boolean hasFile = (keepDownloaded && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setAvailable(uri, false);
                                        updateRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = (keepDownloaded && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
                                    if (hasFile)
                                    {
                                        activity.cacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateRequired = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries restart their download when queueing is on. Rows
                                // marked playing or streaming that are not the current track
                                // become STOPPED.
                                if (cacheQueued && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive())
                                    {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!fromAudioPlaylist || !isCurrentSound)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateRequired = true;
                                    }
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. A stopped service leaves
                            // it unchanged.
                            if (fromAudioPlaylist && isCurrentSound)
                            {
                                // Update the play buttons.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateRequired = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateRequired = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only the file checks run, and playback statuses stay as
                    // stored.
                    int size = playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.url;

                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.available)
                                {
                                    boolean hasFile = (keepDownloaded && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setAvailable(uri, false);
                                        updateRequired = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = (keepDownloaded && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getPath(cacheItem.fileName)).exists());
                                    if (hasFile)
                                    {
                                        activity.cacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateRequired = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result goes to onPostExecute.
            return new Boolean(updateRequired);
        }

        /**
         * Runs on the main thread. A cancelled task, or one that changed nothing, leaves the rows
         * alone.
         */
        @Override
        protected void onPostExecute(Object updateObj)
        {
            boolean updateRequired = (Boolean) updateObj;

            if (!isCancelled() && updateRequired && (activity.recyclerView != null))
            {
                // Tell the adapter to rebuild views for all items.
                RecyclerView.Adapter rva = activity.recyclerView.getAdapter();
                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service plays
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean fromAudioPlaylist = isPlayingCurrentPlaylist();

            if (!fromAudioPlaylist)
            {
                // This activity is not displaying the playlist that generated this message.
                return;
            }

            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action))
            {
                // Extract the state from the intent.
                String stateString = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");

                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact PlaybackState name; a missing or unknown extra throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Stopped resets the bar and time, shows play, stops blinking and clears a
                    // real title.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Clear the track title.
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing shows the new title and the pause button, starting from 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Playing redraws everything, which restarts the one-second progress updates.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Paused shows play and starts the blinking time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
            else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action))
            {
                // A seek result moves the bar and the time when the bar exists.
                if (seekBar != null)
                {
                    int startPosition = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(startPosition);
                    setCurrentTimeText(TimeFormat.format(startPosition));
                }
            }
            else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows the no-track text. Any other text, while the service is
                // stopped and a real title is showing, clears the title instead.
                String title = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");

                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && !statusText.equals(getString(R.string.no_track))))
                    {
                        // Clear the track title.
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action))
            {
                // An error text replaces the title.
                String error = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's replies. A new list is adopted and synced with the service, a
     * missing one is expanded, and refresh ends on an expand or an expanding error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service when it is not playing another playlist.
                boolean needToUpdateService = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

                // The saved modes override whatever the loaded list stored.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The list arrives through the manager's static slot, not in the intent.
                Playlist loaded = Audio515814_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    shuffleMode = getSavedShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    repeatMode = getSavedRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // The adopted list is saved back at once.
                    savePlaylist();

                    // needToUpdateService was worked out before the list changed. It is true when
                    // the service has no list or holds one the same as the old screen list.
                    // Example: the service plays another screen's list, so it is false and that
                    // list keeps playing.
                    if (needToUpdateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist loader couldn't find an existing playlist.
                // Expand it.
                expandPlaylist();
            }
            else if ("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for PLAYLIST_LOADED but without the save, since the expand
                // request asked the manager to save after expanding.
                boolean needToUpdateService = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the playlist that was expanded.
                Playlist expanded = Audio515814_PlaylistManager.getLoadedPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;

                    // Use the saved settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the UI.
                    updateRecyclerView();

                    shuffleMode = getSavedShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    repeatMode = getSavedRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    if (needToUpdateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Turn off the refresh icon.
                stopRefreshAnimation();
            }
            else if ("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name comes in an extra, and only ERROR_EXPANDING stops the refresh
                // animation.
                String statusString = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:

                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
}
