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
 * Receives clicks from the transport buttons and the PlaylistAdapter's row selection and
 * context-menu callbacks; refreshPlaylistView builds the adapter with this activity passed as all
 * three listeners.
 */
public class Audio515824 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Ids for the managed dialogs: the "track info" context item shows DIALOG_PROGRESS, whose
     * onPrepareDialog starts the lookup, and the lookup's result removes it and shows
     * DIALOG_TRACKINFO.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the codes 1 to 3 that name the sound type in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the current theme matches "material".
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    private static boolean enabled = true;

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
    protected boolean isParentReachable()
    {
        return parentChecker.matchesTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Label id used in share-text fallbacks; -1 means not yet fetched, and onCreate looks it up
     * once through AppLabels.
     */
    int appLabelId = -1;

    /**
     * Toolbar color from onToolbarSwatchReady, applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Sound type chosen from the context menu (1 ringtone, 2 notification, 3 alarm, the menu group
     * ids) and the track it applies to, kept while the write-settings screen or a permission
     * dialog is open; -1 means nothing pending, and every outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The activity's playlist, shown by the adapter and compared with the service's playlist; it
     * is replaced when the service already holds a playlist that isSameAs it, and whenever
     * PlaylistManager broadcasts a loaded or expanded list.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; comparisons
     * with the no_track string decide whether a new title may overwrite it, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Default ARGB tints until applyThemeColors runs; controlColor marks active controls and
     * indicatorColor the dimmed state of the shuffle and repeat indicators.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * serviceBound is set only in onServiceConnected; bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind a second time while the connection is
     * pending; onStop clears both. cacheBound holds bindService's result for the cache service.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;

    /**
     * Switches checked both when the track context menu is built and again when one of its items
     * is chosen; shareInActionBar decides whether the share menu item is pinned or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Phase of the paused-time blink; the blink runnable shows the time when it is true, hides it
     * otherwise, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run there; the
     * info lookups use it to get back to the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService cacheService;
    private CacheBinding cacheLoader;
    /**
     * Started each time the cache service connects and cancelled in onStop, so it does not keep
     * calling the cache service after the unbind.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Root of the inflated track-info dialog; onPrepareDialog fills it from the trackInfo fields
     * below and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by displayTrackMetadata or setStreamTrackInfo and
     * saved in the instance state so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog of DIALOG_PROGRESS reads it to pick a
     * lookup, and the result callbacks clear it together with infoTask, the running lookup kept so
     * cancelling the progress dialog or destroying the activity can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Stream URL whose last info lookup failed with code -1 or -3; isDifferentFromLast compares
     * against it so that stream is not queried again. It is volatile because the stream lookup's
     * error callback writes it.
     */
    volatile String lastFailedUrl;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation; -1 means none. Whichever of onServiceConnected and refreshPlaylistView first has
     * both a playlist and a service plays it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable tells whether the list comes through PlaylistManager load and expand
     * instead of being built straight from resources; autoPlayPending is true on a fresh launch
     * not coming from the notification and asks for track 0 once the service is idle.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the activity is kept across a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the menu exists or when the menu has no refresh action;
     * startProgressWhenReady remembers a stopRefreshIndicator call made before then, and
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; saved so a recreated activity can restore the
     * dialog, and it makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; any other binder type throws ClassCastException here.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist is reconciled, so they first reflect
            // whatever the service was already playing.
            updateControls();

            // A service paused on this activity's playlist restarts the blinking time display
            // shown before the screen was left.
            if(audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Three cases: a service with no or an empty playlist is given ours without
            // auto-start; a service holding a playlist that isSameAs ours lends its instance to
            // the activity and adapter so both share the current index and state; a service
            // playing a different playlist is left alone.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if(playlist.isSameAs(servicePlaylist))
                {
                    // Use the playlist from the service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins. Otherwise the pending
                // auto-play starts track 0 only if the service is stopped, or paused on another
                // playlist, since && binds tighter than ||; a service already playing or paused on
                // this list keeps its track.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    if(audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying())
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // switchFile selects the shared cache file before loadIfNotFound is called with this
            // activity's own file name, and both happen before the sync task reads cache states.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio515824_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio515824.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips it,
     * so with blinkVisible starting false the first tick hides the time and the second shows it.
     * stopBlinking stops the timer and forces the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text once a second; it reposts itself
     * only while the service is playing, so pausing ends the loop, and updateControls starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // -1 means the service has no position, and the text then shows 0:00.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio515824_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Maps the sound-type codes used by setSoundFromTrack (1 ringtone, 2 notification, 4 alarm) to
     * display strings. Any other value, including the menu code 3, throws
     * IllegalArgumentException, so callers convert 3 to 4 first.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;

        switch(soundType)
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
        }

        return getString(id);
    }

    private void setTrackTitle(String title)
    {
        // The text is stored before the view lookup, so it survives even when the view is not yet
        // inflated. The view is looked up once and cached; playTrack and onStop clear the cache so
        // the next call finds it again.
        statusText = title;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time)
    {
        // Same cached lookup as setTrackTitle; progress updates, the seek listener and broadcasts
        // all write through here.
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and the service holds this activity's
        // playlist; for example, a service playing another screen's list leaves the play button
        // visible here.
        boolean servicePlaying = playing && isPlaylistPlaying();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(servicePlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(servicePlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void resetPosition()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Does nothing until currentTimeView has been looked up, since the text is forced back to
        // visible only when the view exists.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True when the service's playlist isSameAs ours, whatever the playback state; a stopped or
     * paused service on this list still counts. Most control decisions in this class hinge on it.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23 changing system sounds needs the user-granted write-settings access; earlier
        // versions are treated as already allowed.
        if(Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a device reporting PHONE_TYPE_NONE lacks telephony; a missing TelephonyManager
        // counts as having it. This gates the ringtone menu entry and setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFile(String path)
    {
        // False when the cache service is unbound or the name is null or empty; otherwise the
        // cache service resolves the name to a path and that file must exist on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    private void stopRefreshIndicator()
    {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // kept in startProgressWhenReady, and onCreateOptionsMenu repeats this call once
        // refreshItem is set.
        boolean pending;

        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void startRefreshIndicator()
    {
        // Collapses the refresh action view and drops any pending request, so a menu created later
        // does not expand it.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void playTrack(int index)
    {
        // The current index is set first, even when the track cannot be played below, so the row
        // highlight and a later play start from it.
        if(playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Playback needs both an adapter row at this index and a service reference; without either
        // nothing is sent.
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The play request goes through startService with the track index, so the service is
            // started and not only bound; the same intent is reused for binding below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // When the service is not yet connected, the controls are updated by
            // onServiceConnected instead of here.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void updateControls()
    {
        // The seek bar is looked up again on each call, since onStop clears the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // Live state is shown only when the service holds this activity's playlist; otherwise
            // the whole bar resets to no_track below.
            if(audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Replaces the title only when no title is shown yet or it is the no_track
                    // placeholder, so newer now-playing text from broadcasts is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int pos = audioService.getPosition();
                    String time;

                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-a-second updater; it stops itself when playback stops.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is attached anew on each update; fromUser filters out the
                // setProgress calls made by the updater and by broadcasts, so only drags seek, and
                // only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: disabled bar at zero, play button, zero times, the no_track title and a
            // steady time display; rows are redrawn so none still looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void applyThemeColors(int color)
    {
        // 0xffffffff is a marker meaning "take the color from the toolbar theme". onCreate passes
        // it before any swatch exists; if the theme attribute does not resolve, controlColor keeps
        // its previous value.
        if(color == 0xffffffff)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }

        // indicatorColor starts equal to controlColor and becomes ThemeUtils' inactive variant of
        // it when a toolbar theme exists; the shuffle and repeat indicators use it for their off
        // state.
        indicatorColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), controlColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(controlColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(controlColor);
    }

    @Override
    public void onTrackSelected(int index)
    {
        // Negative indexes are ignored.
        if(index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id carries the track index; onContextItemSelected reads both back.
        // An invalid index adds nothing, not even a header.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;

        int id = view.getId();

        if(id == R.id.play)
        {
            // Play hands this activity's playlist to the service and starts at the playlist's
            // current index, or 0 without a playlist; nothing happens before the service connects.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if(id == R.id.prev)
        {
            // When the service plays this list, prev and next go to the service; otherwise only
            // the local current index moves and rows are redrawn, so the next play starts from the
            // new track.
            if(isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, with a toast for each change.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            switch(getRepeatMode())
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are track indexes set by the track context menu; -1 marks an item not built
        // that way and goes to the base class.
        final int index = item.getItemId();

        if(index == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            // Stores the item and opens the progress dialog; onPrepareDialog picks and starts the
            // lookup from pendingItem.
            case 6: // track info
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if(audioItem != null)
                    {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            // Setting a sound runs in stages: write-settings access first (through the system
            // screen when missing), then storage permission, then setSoundFromTrack. The menu
            // codes 1 to 3 travel through those stages.
            case 1: // ringtone
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermissionAndSet(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                return true;
            case 2: // notification sound
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermissionAndSet(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                return true;
            case 3: // alarm sound
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermissionAndSet(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                return true;
            case 4: // share
                if(shareEnabled)
                {
                    int resId;
                    String message;
                    Intent intent = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null)
                        {
                            // An item that yields no text falls back to listening_to with the app
                            // label.
                            message = describeItem(audioItem);
                            if(message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            // Download-and-play: live streams and items that are not cacheable are skipped. A PLAY
            // intent for this track, wrapped in a PendingIntent, is handed to the cache download
            // so playback can start when the file arrives.
            case 11: // download and play
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so two
                        // downloads do not share one PendingIntent; the system reuses a
                        // PendingIntent whose request code and intent match an existing one.
                        int intentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio515824_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);
                        }

                        // Carries a second PendingIntent that reloads this activity's playlist
                        // file through PlaylistManager, so the service can obtain the playlist
                        // without this activity.
                        Intent loadIntent = Audio515824_PlaylistManager.createLoadIntent(this, "Audio515824_playlist.json");
                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, intentId, playIntent, 0);

                        if(pending == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with AUTOPLAY set.
                        if(cacheService != null)
                        {
                            cacheService.download(audioItem.url, false, true, pending);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", pending);
                            startService(serviceIntent);
                        }
                        // break, not return, so the shared end of the method runs for this case.
                        break;
                    }
                }
                return true;
            case 12: // download
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Plain download without auto-play: a direct call when bound, else a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if(cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.url);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                        serviceIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one the item is consumed and
                // nothing happens.
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;
            // Both groups play the chosen track and then, like group 11, reach the end of the
            // method.
            case 14:
            case 15:
                playTrack(index);
                break;
            case 16: // pause
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; otherwise they are consumed silently.
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            case 17: // stop
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            case 18: // reset progress
                // For the current track the service seeks to 0 and the stored progress is zeroed;
                // for another track only the stored progress is zeroed, which needs the cache
                // service. Rows are redrawn when anything changed.
                if(audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if(cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUrl(index), 0);
                        }
                        refresh = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUrl(index), 0);
                        refresh = true;
                    }

                    if(refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19: // delete
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        // Delete goes to the bound cache service directly, otherwise as a DELETE
                        // intent to AudioCacheService.
                        if(cacheService != null)
                        {
                            cacheService.deleteFromCache(audioItem.url);
                            return true;
                        }

                        Intent serviceIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from the cases that end with break: 11 after starting a download, 14 and
        // 15.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then appends " uri" for URL
     * items. With no title only the uri is used. Example: title "A", artist "B", year "1999" gives
     * "A (B, 1999)". A non-empty result is wrapped in listening_to, and an empty one is returned as
     * it is.
     */
    private String describeItem(AudioItem audioItem)
    {
        String result = "";

        if(audioItem != null)
        {
            String title = audioItem.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if(hasTitle)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if(hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    // Parts inside the parentheses follow the order album, artist, year, joined by
                    // ", "; e.g. title "A", album "X" and year "2001" without artist give "A (X,
                    // 2001)".
                    if(hasAlbum)
                    {
                        title += album;
                        if(hasArtist)
                            title += ", " + artist;
                        if(hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if(hasArtist)
                        {
                            title += artist;
                            if(hasYear)
                                title += ", " + year;
                        }
                        else if(hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if(audioItem.hasUrl())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.url;
                }

                result = title;
            }
            else
            {
                String url = audioItem.url;

                if(url != null && url.length() > 0)
                {
                    result = audioItem.url;
                }
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    private void requestStoragePermissionAndSet(int requestCode, int trackIndex)
    {
        // The code and index are stored first because the rationale dialog and the permission
        // result arrive later and read them from the fields.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage access is
        // missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When Android asks for a rationale, the permission is requested only after the user
            // confirms; declining or cancelling clears the pending state. The request reuses the
            // menu code, which onRequestPermissionsResult switches on.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if(which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Audio515824.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                }
                                else
                                {
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already held: the menu code maps to the sound type, 3 becoming 4 for the
        // alarm, and the pending state is cleared right away.
        switch(requestCode)
        {
            case 1:
                setSoundFromTrack(trackIndex, 1);
                break;
            case 2:
                setSoundFromTrack(trackIndex, 2);
                break;
            case 3:
                setSoundFromTrack(trackIndex, 4);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Saved first so onActivityResult can continue with the same track after the settings
        // screen returns.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if(which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // Opens the system screen for granting this package write-settings
                            // access; the result returns to onActivityResult under
                            // REQUEST_CODE_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        }
                        else
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which value; cancelling by
        // back or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // soundType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setSoundFromTrack(int index, int soundType)
    {
        // Checks run in order, and the first failing one shows a toast and stops: storage not
        // mounted, no playlist, invalid index or missing item, live stream, and ringtone on a
        // device without telephony.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if(audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(audioItem.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if(!hasTelephony() && soundType == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the sound type; its outcome
        // comes back as broadcasts to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks PlaylistManager to load the saved JSON list with an age limit in milliseconds:
        // 86400000 is 24 hours, and 0 is passed when a track-info dialog is being restored. The
        // reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.belsavia.full.ngono.Audio515824.PlaylistManager.action.LOAD", null, this,
                Audio515824_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515824_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio515824.PlaylistManager.action.SAVE", null, this,
                Audio515824_PlaylistManager.class);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515824_playlist.json");
        // The playlist is handed over through the manager's static current playlist before the
        // service starts, since the intent carries only the file name.
        Audio515824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belsavia.full.ngono.Audio515824.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515824_PlaylistManager.class);

        // Seeds the manager with a playlist built with only folder, modes and id set; the intent
        // passes the resource array ids for files, titles, descriptions and types and asks for a
        // save once expanded. The result arrives as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio515824/playlist_954876_820323_515824";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio515824_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515824_track_files);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515824_track_titles);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515824_track_descriptions);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515824_track_types);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", "Audio515824_playlist.json");
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Expands the refresh action view, or defers it until the menu exists; PLAYLIST_EXPANDED
        // or ERROR_EXPANDING collapses it.
        stopRefreshIndicator();
    }

    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;

        // The adapter is created once; later calls only swap in the current playlist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515824));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the scroll position stored by saveListPosition in this activity's own
        // preferences.
        SharedPreferences prefs = getPreferences(0);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Mirrors onServiceConnected for when the playlist arrives after the service.
        // autoPlayTrack plays only if the service is stopped, or paused on another list, and is
        // reset either way; without it and with nothing pending, the method returns early.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if(!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // -1 means no row is fully visible and is stored as 0. Besides the scroll row, the
            // playback state name and current track are saved; commit writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(0);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded playlist to the service while keeping its place. When the service
        // holds another object that isSameAs the new list, its current index is kept if it still
        // points at the service's current item; otherwise that item is searched in the new list,
        // first as an item, then by URL. Example: the service plays URL u, which the new list
        // holds at index 5, so index 5 becomes current.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                if(!servicePlaylist.equals(playlist))
                {
                    // A service playing a different playlist is left untouched, not even given the
                    // new list.
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Whenever the service holds a playlist, its playback state is copied so the rows
                // show the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist yet, which simply gives it the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515824_activity_title);

        // The controls stub is inflated before the button lookups below, which would otherwise
        // find nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with whatever id its layout gives it.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if(stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        // The layout must contain R.id.recycler: this and many later calls use recyclerView
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appLabelId == -1)
        {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean showingInfo = false;
        // Restores the dialog and title state saved by onSaveInstanceState; a pending lookup item
        // also counts as showing info, which makes the load below pass 0 instead of 86400000.
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");

            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                showingInfo = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if(intent != null)
        {
            // Auto-play is read only on fresh creation, so a recreated activity does not restart
            // playback.
            if(bundle == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing is pending after a recreation or when the activity was opened from the
        // notification.
        autoPlayPending = (bundle == null && !fromNotification);

        // If PlaylistManager is already loading, for example since before a recreation, no second
        // load starts; only the flags are restored and the refresh indicator resumes while
        // expanding.
        if(!Audio515824_PlaylistManager.isLoading(this))
        {
            // An expandable playlist is loaded from the saved file and arrives later by broadcast;
            // a plain one is built directly from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515824_track_types, R.array.Audio515824_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio515824/playlist_954876_820323_515824";
                expander = expander.withResources(this, R.array.Audio515824_track_files,
                        R.array.Audio515824_track_titles,
                        R.array.Audio515824_track_descriptions,
                        R.array.Audio515824_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio515824_track_types, R.array.Audio515824_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio515824_PlaylistManager.isExpanding(this))
                stopRefreshIndicator();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Uses the theme marker, since no toolbar swatch is known yet; onToolbarSwatchReady
        // applies the real colors.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor)
    {
        // 0xffffffff means no swatch color and leaves the controls background unchanged;
        // controlColor is passed on even then, and the same marker makes applyThemeColors fall
        // back to the theme.
        if(toolbarColor != 0xffffffff)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsView != null)
                controlsView.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START action and player type 0; bindRequested prevents a
        // second bind while the first is pending.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.belsavia.full.ngono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!cacheBound)
        {
            // Stores whether binding succeeded, so onStop unbinds only a real binding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
        // process, and only between onStart and onStop.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Shows the idle state until the service connects and onServiceConnected updates again.
        updateControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The info dialog's scroll position is captured only while it is showing; the other fields
        // are saved as they are, nulls included.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop unless a save is already running.
        if(playlistExpandable && !Audio515824_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it calls that
        // service from the background.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(serviceBound || bindRequested)
        {
            // A pending bind is released as well, so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart, and the refresh
        // action view is collapsed.
        trackTitleView = null;
        seekBar = null;
        startRefreshIndicator();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List position and playback state are saved on each pause.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist the manager's status decides: EXPANDED re-expands from
        // resources, SAVED reloads the file with the 24-hour limit, other statuses do nothing. Ads
        // are refreshed only on this path.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio515824_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        // Running info lookups are cancelled and their state dropped before the base class
        // finishes destruction.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if(blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if access was granted and a sound request is
        // pending, the storage step follows; otherwise the request is dropped.
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(permissionRequestCode,
                            permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the menu codes used as permission request codes, and 3 maps to sound
        // type 4. grantResults[0] == 0 is PERMISSION_GRANTED; an empty array, as for an
        // interrupted request, sets nothing. Pending state is cleared in every case.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setSoundFromTrack(permissionTrackIndex, 1);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setSoundFromTrack(permissionTrackIndex, 2);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setSoundFromTrack(permissionTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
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

        // The refresh item is kept only when needRefreshAction is set; a stopRefreshIndicator call
        // that came before the menu existed is replayed now.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                stopRefreshIndicator();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";

                // Share text prefers the service's current track: listening_to with its title,
                // plus its URL after a space. Without a service track it describes the playlist's
                // current item, and an empty result falls back to the app label.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    if(title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if(audioItem != null && audioItem.hasUrl())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            // The shuffle items change the mode but leave handled false, so the superclass is also
            // offered them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if(item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch(mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch(dialogId)
        {
            case DIALOG_TRACKINFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is inflated with each dialog creation and kept in trackInfoView
                // for onPrepareDialog; both closing paths clear showingTrackInfo.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog so the next showDialog
                // builds it anew; without a running task the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        TextView textView;

        switch(dialogId)
        {
            case DIALOG_TRACKINFO:
                // Filled only while showingTrackInfo is set. The title shows a placeholder when
                // empty; each of artist, album, year, stream status and description hides its
                // heading, divider and text when empty.
                if(showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);

                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the view is laid out with its
                            // new text; the position is the saved one, or 0 for a new dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Prepare starts the lookup for pendingItem: StreamInfoTask for live streams,
                // AssetInfoTask for bundled assets, RemoteInfoTask otherwise. Each result path
                // clears infoTask and pendingItem and posts the display to the handler.
                final AudioItem item = pendingItem;

                if(item != null)
                {
                    if(item.source.isLive())
                    {
                        // A stream whose last lookup returned nothing is not asked again. Its info
                        // is shown as ShoutcastInfo.empty().
                        if(isDifferentFromLast(item.url))
                        {
                            pendingItem = item;
                            StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    if(code == -1 || code == -3)
                                    {
                                        // Remember the stream so its info is not requested again
                                        lastFailedUrl = url;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                        else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // A file that could not be read (null) falls back to the playlist
                                // item's fields.
                                final TrackInfo metadata = info != null ? info : new TrackInfo(item.title, item.artist, item.album, item.year);
                                infoTask = null;
                                pendingItem = null;

                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            displayTrackMetadata(item, metadata);
                                        }
                                    });
                                }
                            }
                        };

                        if(item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String filename = item.url;
                                // The asset path joins the playlist folder and the item's url;
                                // e.g. folder "F" and url "a.mp3" give "F/a.mp3", and a null or
                                // empty folder uses the url as is.
                                String assetPath = playlist.folder;
                                if(assetPath != null && !"".equals(assetPath))
                                    filename = assetPath + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch(IOException exception)
                            {
                                exception.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            displayTrackMetadata(item, new TrackInfo(item.title, item.artist, item.album, item.year));
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // Without a pending item the progress dialog is removed through the handler,
                    // after this prepare call has returned.
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    private void displayTrackMetadata(AudioItem item, TrackInfo metadata)
    {
        // Removes the progress dialog, then fills the fields: an empty metadata title falls back
        // to the item title, the stream section is emptied and so hidden, the description comes
        // from the playlist item, and scrolling starts at the top.
        removeDialog(DIALOG_PROGRESS);

        trackInfoTitle = (metadata.title != null && metadata.title.length() > 0) ? metadata.title : item.title;
        trackInfoAlbum = metadata.album;
        trackInfoArtist = metadata.artist;
        trackInfoYear = metadata.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(DIALOG_TRACKINFO);
    }

    private boolean isDifferentFromLast(String stream)
    {
        // Also false for a null URL, so such a stream is shown with empty info without a lookup.
        return stream != null && !stream.equals(lastFailedUrl);
    }

    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;

        // ShoutcastInfo.empty() is compared by identity. With real info the title becomes the item
        // title, two line separators and the current song, and the status block lists online
        // state, current and unique listeners, peak, maximum and bitrate, one per line.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String lineEnd = System.getProperty("line.separator");

            if(info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Stream items carry no artist, album or year; empty strings hide those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Task state is cleared at once; the dialog change is posted to the handler so it runs on
        // the activity's thread.
        infoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isDifferentFromLast(item.url);
                }
            });
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        // Stored under "REPEAT_MODE" in the getPrefs file, default OFF. valueOf never returns
        // null, so the playlist and service fallbacks run only when getPrefs returns null; a
        // stored name that is no constant throws IllegalArgumentException.
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            String selection = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(selection);
        }
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        // Same scheme as getRepeatMode under "PLAYLIST_MODE", default SEQUENTIAL.
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            String selection = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(selection);
        }
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private SharedPreferences getPrefs()
    {
        // A named file, unlike the activity-private getPreferences(0) used for the list position,
        // so the modes are not tied to this activity class.
        return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", 0);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The mode goes to the service, the playlist, the indicator and the preferences, in that
        // order; a toast appears only for a non-empty message, which the menu paths pass as null.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Selecting SHUFFLE reshuffles the activity's playlist; the service's playlist is shuffled
        // too only when it is a different object, so a shared instance is not shuffled twice.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist == null || !servicePlaylist.equals(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showToast(String message)
    {
        // One Toast is reused, so quick toggles replace its text instead of queueing new toasts.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        int color;
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(imageButton != null)
        {
            // SEQUENTIAL shows the shuffle icon in the dimmed indicatorColor; SHUFFLE keeps the
            // current drawable tinted with controlColor.
            switch(mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        int color;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if(imageView != null)
        {
            // OFF shows the repeat icon dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
            // the repeat icon, both ending tinted with controlColor.
            switch(mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;

            if("com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, so the comparison uses the previous
                // playlist: the new list is not pushed when there is no service or the service
                // holds a playlist that is not the same as the old one.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                // Stored modes are applied to the loaded list, then the service index is synced,
                // rows redrawn, indicators updated and the list saved again before the controls
                // refresh.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio515824_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if(audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if("com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing saved list leads to a full expansion from resources.
                expandPlaylist();
                return;
            }

            if("com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio515824_PlaylistManager.getCurrentPlaylist();

                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator collapses whether or not a playlist arrived.
                startRefreshIndicator();
                return;
            }

            // Only the ERROR action passes this test. Its status ERROR_EXPANDING collapses the
            // refresh indicator, loading and saving errors do nothing, and PlaylistStatus.valueOf
            // throws on an unknown name.
            if(!"com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belsavia.full.ngono.Audio515824.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");

                if(status != null)
                {
                    switch(PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshIndicator();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays some other playlist, so this screen's
            // controls stay idle.
            if(!isPlaylistPlaying())
                return;

            if("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                // Preparing shows the pause button and zeroes the position; Stopped resets the
                // position, shows play and clears a real title; Playing reruns updateControls,
                // which restarts the progress updater; Paused shows play and starts blinking. Rows
                // are redrawn after each state.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The broadcast position replaces the bar and text directly; a missing extra
                    // reads as 0.
                    int position = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            if("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track placeholder; real text is blanked while
                // the service is stopped and a real title is already showing.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Only ERROR passes this test; its message, when present, replaces the title.
            if(!"com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belsavia.full.ngono.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Raw AsyncTask that reconciles each playlist row's cache entry with files on disk and with
     * the service's playback; activity must be set before execute. It returns a Boolean that is
     * true when any entry changed, and onPostExecute then redraws the rows unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio515824 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean isSynced = (Boolean)obj;

            if(!isCancelled() && isSynced && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reads the playlist, both services and the files from the background thread through
            // the activity's fields.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if(currentPlaylist != null && activity.cacheService != null)
            {
                // A DOWNLOADED entry counts as available only when CacheSettings.isEnabled() and
                // its file exists; isQueueEnabled() allows QUEUED downloads to be requested again.
                boolean forceMp3 = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();

                if(activity.audioService != null)
                {
                    boolean playlistMatched = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and playlistMatched keeps the current-track branch below from
                    // running.
                    AudioItem currentItem = playlistMatched ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    for(int idx = 0; idx < count && !isCancelled(); ++idx)
                    {
                        AudioItem item = currentPlaylist.getItem(idx);

                        if(item == null)
                        {
                            continue;
                        }

                        String uri = item.url;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if(activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // An available entry whose file is gone, or with the setting off, is
                            // marked unavailable; a DOWNLOADED but unavailable entry becomes
                            // available if its file exists and the setting is on, else it is reset
                            // to NONE.
                            if(cacheItem.available)
                            {
                                if(!forceMp3 || !activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setAvailable(uri, false);
                                    modified = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(forceMp3 && activity.isCachedFile(cacheItem.fileName))
                                {
                                    activity.cacheService.setAvailable(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED entries are requested again when queueing is on and the item
                            // is cacheable and not live; PLAYING or STREAMING entries that are not
                            // the service's current track of this list are marked STOPPED.
                            if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.source.isLive())
                                {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            }
                            else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if(!playlistMatched || !currentTrack)
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The service's current track of this list gets STREAMING, PLAYING or
                        // PAUSED from the service state; a stopped service leaves its entry
                        // unchanged and does not count as a change.
                        if(playlistMatched && currentTrack)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                if(!activity.audioService.isPaused())
                                    continue;

                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            modified = true;
                        }
                    }
                }
                else
                {
                    // No audio service: only sync the cached files
                    int count = currentPlaylist.size();

                    for(int idx = 0; idx < count && !isCancelled(); ++idx)
                    {
                        AudioItem item = currentPlaylist.getItem(idx);

                        if(item != null)
                        {
                            String uri = item.url;

                            if(activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if(cacheItem.available)
                                {
                                    if(!forceMp3 || !activity.isCachedFile(cacheItem.fileName))
                                    {
                                        activity.cacheService.setAvailable(uri, false);
                                        modified = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isAvailable = forceMp3 && activity.isCachedFile(cacheItem.fileName);
                                    if(isAvailable)
                                    {
                                        activity.cacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }
    }
}
