/*
 * Drives an audio player screen that lists a playlist in a RecyclerView, binds to AudioService to
 * play, pause, seek and step through tracks, and binds to AudioCacheService so each row's download
 * state matches the files on disk. The playlist is either built straight from resource arrays or,
 * when expandable, requested from Audio524372_PlaylistManager through load, expand and save
 * intents. The manager answers through local broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver turns playback broadcasts into seek bar, time, title and button changes,
 * but only while the service holds a list that isSameAs this one. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service playlist. A per-track
 * context menu sets a track as ringtone, notification or alarm sound through a write-settings then
 * storage permission chain, shares it, manages its cached copy, or fetches its metadata into a
 * dialog.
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
 * The activity is itself the click listener for the control bar and the selection and context-menu
 * listener for PlaylistAdapter, so buttons and rows all route back into the methods below.
 */
public class Audio524372
extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * This flag and the three below gate both the matching entries added in
     * onCreateTrackContextMenu and their handlers in onContextItemSelected; all four start true
     * and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queuing a second one.
     */
    private Toast toast = null;

    /**
     * Background color taken from the toolbar swatch and applied to the controls bar; it stays 0
     * until onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor;

    /**
     * Tint for playback buttons, text and mode icons that are switched on; applyThemeColors
     * overwrites it from the swatch text color or from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Tint for shuffle and repeat icons that are switched off; applyThemeColors first copies
     * activeColor into it, then dims it from the toolbar theme when one is set.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop, so it only listens while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if (!"com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service
     * consumes it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Set on a fresh launch that did not come from the notification; it asks for track 0 to start
     * once playlist and service are both ready, unless the service is already busy.
     */
    private boolean playFirstPending = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Also compared with the no_track placeholder to decide whether a title still needs filling,
     * and saved in the instance state so onCreate can restore it.
     */
    private String statusText;    // Currently playing track.

    /**
     * Built with the default constructor while the activity is created, so runnables posted from
     * the info-task callbacks run on that thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up again on every updatePlayerUi and cleared in onStop, so it is null between stop
     * and the next start; progressUpdater and the broadcast handlers check for that.
     */
    private SeekBar seekBar;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the position.
     */
    private View trackInfoView;

    /**
     * The three label views are found lazily by their setters. trackTitleView is also dropped
     * after playTrack and in onStop, so the next setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * bindPending marks that bindService was called but onServiceConnected may not have run yet.
     * onStart checks both flags so it never binds twice, and onStop unbinds when either one is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;

    /**
     * Holds the return value of bindService, so it turns true when the bind is accepted, before
     * cacheConnection reports the connection, and is set true again on connect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible while the player is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it through startRefreshSpinner, and stopRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
     * set and removes it otherwise. Saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays need expansion through the playlist manager; it decides loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Stays -1 until onCreate looks the id up; the share paths pass it to AppLabels.getLabel for
     * the fallback text.
     */
    int appLabelId = -1;

    /**
     * The list shown in the view. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's loaded or expanded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connection for AudioService. On connect it refreshes the UI, hands the local playlist to an
     * empty service or adopts the service's instance when both are the same list, and then runs
     * any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Called when the connection to the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Because we have bound to an explicit service that is
            // running in our own process,
            // we can cast its IBinder to a concrete class and
            // directly access it.
            ServiceBinder binder =
                (ServiceBinder) service;
            // The code below treats a null result from the reference as no service, which is why
            // every use of audioService in this method is guarded.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Done before the playlist handover, so the seek bar, title and buttons first reflect
            // whatever the service is already doing.
            updatePlayerUi();

            if (audioService != null)
            {
                // A service paused on this same list makes the current time blink, matching the
                // Paused branch of AudioServiceReceiver.
                if (isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null &&
                audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list or an empty list gets this one attached, with startIndex
                // 0 and autostart off, so attaching alone starts no playback.
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0)
                {
                    // Attach this playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                else
                {
                    // When both refer to the same list, the service's instance replaces the local
                    // one and is handed to the adapter, so rows and current index come from the
                    // live player. A different non-empty list on the service is left as it is.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter listAdapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                        if (listAdapter != null)
                            listAdapter.setPlaylist(
                                servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack wins over playFirstPending; both are cleared here so
                // neither fires again on a later reconnect.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }

                else if (playFirstPending)
                {
                    // Track 0 starts only when the service is stopped, or paused on some other
                    // list; a service playing anything is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying()))
                        playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons are redrawn from the stored modes on every connection, since getShuffleMode
            // and getRepeatMode read preferences before the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected it selects the cache index files and starts
     * a CacheSyncTask to bring row states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection to the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Because we have bound to an explicit service that is
            // running in our own process,
            // we can cast its IBinder to a concrete class and
            // directly access it.
            ServiceBinder binder =
                (ServiceBinder) service;
            // As in audioConnection, the service is taken from the binder's reference; here the
            // result is used without a null check.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;

            // switchFile runs before loadIfNotFound, both with fixed file names, and the sync task
            // started below works on whatever entries these calls leave loaded.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio524372_cache.dat");

            // The rows' cache states are brought up to date with the cached files.
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reaches the playlist and
            // both services only through it.
            cacheSyncTask.owner = Audio524372.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheSession is dropped together with the flag; audioCacheService keeps its
            // reference, so isCachedFile can still call it.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };


    /**
     * Aligns seek bar, time labels, title and play/pause buttons with the service. Only when the
     * service holds this same list is the bar enabled and filled from it; otherwise every control
     * goes back to an idle state, blinking stops and the rows are redrawn.
     */
    private void updatePlayerUi()
    {
        seekBar =
            (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null &&
                isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Max and progress both come from the service in the same units, which is why
                    // TimeFormat.format can be applied to either value.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is known yet or the
                    // placeholder is still shown, so a title already set by a broadcast is kept.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int currentPosition = audioService.getPosition();

                    // getPosition returns -1 when there is no position yet; the bar and label then
                    // show the start, 0:00, and a -1 duration likewise shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));

                    else
                        setTotalTimeText("0:00");

                    // progressUpdater reposts itself every 1000 ms only while the service plays,
                    // so this first post starts the loop; a paused or stopped service gets no
                    // ticks.
                    if (audioService.isPlaying())
                    {
                        // Post the first run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every refresh; setOnSeekBarChangeListener replaces
                // the previous one, so only one listener is active at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (!fromUser || audioService == null)
                            // We're not interested in programmatically generated changes to
                            // the progress bar's position.
                            return;

                        if (isCurrentPlaylistPlaying())
                            // Only seek if the playlist is playing.
                            audioService.seekTo(progress);

                        // The label follows the thumb even when no seek is sent, so dragging
                        // always shows the time under the finger.
                        setCurrentTimeText(TimeFormat.format(progress));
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

                // Passing isPlaying lets updatePlayPauseButtons show pause only while audio
                // actually plays on this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
            {
                // Idle state: no seeking, 0:00 on both labels, the no_track placeholder as title,
                // and the play button visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Rows are redrawn so they no longer reflect the service's state for this list.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick toggles the current-time label. It is started when the player is paused on this
     * list and stopped through stopBlinking, which also leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                    timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // seekBar progress update
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Returning without reposting ends the polling loop, for example after onStop has set
            // seekBar to null.
            if (audioService == null ||
                seekBar == null)
                return;

            int currentPosition = audioService.getPosition();

            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormat.format(currentPosition));
            }

            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            // The next tick is scheduled only while playing, so a pause or stop ends the loop at
            // its next run.
            if (audioService.isPlaying())
            {
                // Post the next run.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Forces the label back to VISIBLE, because the blinker may have stopped on a tick that hid
     * it.
     */
    private void stopBlinking()
    {
        if (blinker != null &&
            currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is stored even when the view is not found yet, so onSaveInstanceState and the
     * placeholder comparisons still see the latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView =
                (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView =
                (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView =
                (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private static boolean defaultEnabled = true;

    /**
     * One ThemeChecker shared by all instances and created in the static block; isParentReachable
     * asks it whether this activity's theme matches "material".
     */
    private static AndromoActivity.ThemeChecker parentChecker;

    static
    {
        parentChecker = new AndromoActivity.ThemeChecker();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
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

    // No matter what soundTypeCode is, it always needs to be unique, so that
    // the requestPermission callback can distinguish.
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * The three request codes also act as the pending action that onActivityResult replays after
     * the write-settings screen, so they must stay distinct from each other and from other codes
     * this activity uses.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * These two carry the chosen sound type and row across the rationale dialog, the settings
     * screen and the permission callback; -1 in either means nothing is pending. Each end of the
     * chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last link before setting a sound. With storage write permission already granted it calls
     * setTrackAsSound at once; otherwise it requests the permission, after a rationale dialog when
     * the platform asks for one, and onRequestPermissionsResult finishes the job from the pending
     * fields.
     */
    private void requestStorageThenSetSound(final int requestCode,
                                            final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio524372.this,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // True when the user refused before without choosing not to be asked again; the dialog
            // explains the request first and only its OK button requests.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio524372.this,
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain the permission request.

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // I'm serious.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is used here rather than requestCode;
                                    // both hold the same value, set at the top of this method
                                    // before the dialog was shown.
                                    ActivityCompat.requestPermissions(Audio524372.this,
                                        new String[]
                                        { Manifest.permission.
                                            WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                // I wuss out.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel and any other button drop the pending request without
                                    // asking for the permission.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }

            else
            {
                ActivityCompat.requestPermissions(Audio524372.this,
                    new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }

        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset here because no permission callback follows in this branch.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage request started by requestStorageThenSetSound: on a grant it sets the
     * pending track as the sound type matching the request code; an empty result array, which a
     * cancelled request yields, sets nothing. Other codes go to the superclass, and the pending
     * fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order, each failure ending with a long toast: external storage mounted, a playlist
     * present, a valid index with an item, not a live stream, and, for ringtones only, a telephony
     * device. If all pass, the item, the playlist folder and the type go to SetRingtoneService
     * through startService.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An index that isValidIndex rejects leaves item null and ends in the could-not-get-item
        // toast instead of a lookup.
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);

        if (item == null)
        {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no fixed file to copy, so it cannot become a sound; the toast names
        // the sound type from getSoundTypeName.
        if (item.source.isLive())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds are allowed on any device.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // The three extras are the whole request; SetRingtoneService reports back with a local
        // broadcast for SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameRes;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameRes);
    }

    /**
     * Builds a shell playlist with the asset folder, automatic expand mode, the current modes and
     * the class name as id, puts it in the manager's static slot, then starts the manager with the
     * resource array ids to fill it. The manager saves the result to Audio524372_playlist.json and
     * answers with PLAYLIST_EXPANDED or ERROR; the refresh spinner runs until one arrives.
     */
    private void expandPlaylist()
    {
        Intent explodeIntent =
            new Intent("com.belsavia.full.ngono.Audio524372.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(),
                       Audio524372_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.folder =
            "Audio524372/playlist_954876_820323_524372";

        expander.expandMode =
            Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // onCreate's direct build sets the same class-name id, so both ways of producing the list
        // give it one id.
        expander.id = getClass().getName();

        Playlist playlistToExpand = expander.build();
        // The shell is stored before startService so it is already in place when the manager
        // handles the intent.
        Audio524372_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        explodeIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Audio524372_track_files);

        explodeIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Audio524372_track_titles);

        explodeIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio524372_track_descriptions);

        explodeIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio524372_track_types);

        explodeIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
                               "Audio524372_playlist.json");

        explodeIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(explodeIntent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillisecs along; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent =
            new Intent("com.belsavia.full.ngono.Audio524372.PlaylistManager.action.LOAD", null,
                       this, Audio524372_PlaylistManager.class);

        loadIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
                                "Audio524372_playlist.json");

        loadIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * As in expandPlaylist, the list travels through the manager's static slot and the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
            new Intent("com.belsavia.full.ngono.Audio524372.PlaylistManager.action.SAVE", null,
                        this, Audio524372_PlaylistManager.class);

        saveIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
                                "Audio524372_playlist.json");

        Audio524372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then restores the saved scroll row and, when a service is bound, runs any pending autoplay
     * or play-first request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter listAdapter = new PlaylistAdapter(Audio524372.this,
                    this, this, playlist,
                R.layout.audio_list_row_audio524372);

            recyclerView.setAdapter(listAdapter);
        }

        else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // listIndex is the first fully visible row saved by savePlaybackState; 0 when nothing
            // was saved yet.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending autoplay starts only if the service is stopped, or is paused on some
        // other playlist. A service already playing, or paused on this same list, is left as it
        // is.
        if (playlist != null &&
            audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))
                    playTrack(autoPlayTrack);

                // Cleared whether or not it played, so a later call does not try it again.
                autoPlayTrack = -1;
            }

            else
            {
                // With nothing pending the method returns here, before the playFirstPending reset
                // below.
                if (!playFirstPending)
                    return;

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame))
                    playTrack(0);
            }

            playFirstPending = false;
        }
    }

    /**
     * SHUFFLE only retints the drawable already shown with activeColor; SEQUENTIAL and any other
     * mode reload the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIconImage =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIconImage != null)
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIconImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIconImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIconImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF, ALL_TRACKS and unknown modes use the plain
     * repeat drawable, with ALL_TRACKS tinted active and the others inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIconImage =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIconImage != null)
            switch (repeatMode)
            {
                case OFF:
                    repeatIconImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIconImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIconImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconImage.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIconImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIconImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * The stored PLAYLIST_MODE name wins, and a missing key gives SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException on an unknown name instead of returning null, so the playlist,
     * service and SEQUENTIAL fallbacks below are reached only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences playerPrefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (playerPrefs != null)
            shuffleMode =
                Playlist.ShuffleMode.valueOf(
                    playerPrefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local list and to the service's list, reshuffling on SHUFFLE, then
     * updates the icon, stores PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // When the service's list equals the local one it was already shuffled above, so it is
            // not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.equals(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences playerPrefs = getPrefs();

        if (playerPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = playerPrefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away,
                // for example in the icon refresh after reconnecting.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Same lookup order as getShuffleMode, reading REPEAT_MODE with OFF as the stored default; an
     * unknown stored name throws rather than falling back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences playerPrefs = getPrefs();

        if (playerPrefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                playerPrefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter instead of by writing a
     * field of its playlist; the local list field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences playerPrefs = getPrefs();

        if (playerPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = playerPrefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());

                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The player modes live in this named file, whereas the scroll row and playback state use
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.belsavia.full.ngono.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * A true argument still gives the paused look unless the service holds this playlist, so
     * playback of some other list never shows a pause button here. Once both buttons are found,
     * exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
            playing = isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton =
                (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);

            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton =
                (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);

            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Extra key for the track index sent with play intents; AudioService reads the index from it.
     */
    private static final String TRACK_INDEX = "com.belsavia.full.ngono.extra.TRACK_INDEX";

    /**
     * Marks the index current in the local list; then, if the adapter has an item there and a
     * service exists, attaches this list to the service and sends its play action with the index.
     * With no service nothing is sent. If the service is known but not bound, the same intent
     * binds it again, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter listAdapter =
            (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem trackToPlay = null;

        if (listAdapter != null)
            trackToPlay = listAdapter.getItem(trackIndex);

        if (trackToPlay != null)
        {
            if (audioService != null)
            {
                // Attach this playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                               this, audioService.getClass());

                intent.putExtra(TRACK_INDEX, trackIndex);
                startService(intent);
                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }

                else
                    updatePlayerUi();
            }
        }
    }

    /**
     * Empty and null messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
        if (message != null &&
            message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The parent screen counts as reachable only when the activity's theme matches "material" by
     * the shared checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean parentReachable =
            parentChecker.matchesTheme(Audio524372.this,
                                      "material");

        return parentReachable;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; a back press or outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder=
            new android.support.v7.app.AlertDialog.Builder(Audio524372.this);

        builder.setMessage(title)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * State of the info dialog, kept in fields and in the saved-instance bundle so onPrepareDialog
     * can rebuild the dialog after the activity is recreated.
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
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved and
     * restored, and a restored value makes onCreate treat the info dialog as showing.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This is written by the stream task's error callback and read in `isNewUrl`. `volatile` makes
     * the latest value visible to whichever thread reads it.
     */
    volatile String lastBadUrl;

    /**
     * `ShoutcastInfo.empty()` marks "no stream details", and it is compared by identity. Artist,
     * album and year are the tags that onTrackInfo stored in the item; a stream has none.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Stream branch: the title gets the current song after a blank line, for example item
        // title "Radio", two line separators, then the song title; the Shoutcast block lists
        // status, current and unique listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String newLine = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine +
                    newLine + info.getSongTitle();

            else
                trackInfoTitle = item.title;

            trackInfoShoutcast = getString(
                info.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, info.bitrate);
        }

        else
        {
            // Anything else shows the plain title and an empty Shoutcast string, which
            // onPrepareDialog then hides together with its heading.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URL other than the last one that failed, so a stream whose info fetch
     * failed is not fetched again until some other URL fails. A null URL counts as not new.
     */
    private boolean isNewUrl(String url)
    {
        if (url != null && !url.equals(lastBadUrl))
            return true;

        return false;
    }

    /**
     * Called from the task callbacks: it clears the task fields at once and posts the dialog
     * switch to the handler, which replaces the progress dialog with the info dialog scrolled to
     * the top.
     */
    private void showTrackInfoUi(final AudioItem item,
                                 final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_INFO);
                    isNewUrl(item.url);
                }
            });
    }

    /**
     * Receivers exist only between onStart and onStop; a null field tells onStart to create and
     * register a new one.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheSyncTask;

    /**
     * Handles the service's local broadcasts while this list is the service's list. TRACK_CHANGED
     * is in the filter but matches no branch below, so it passes the playlist check and changes
     * nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                // Ignore its signals if it's not playing our playlist.
                return;

            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                // valueOf accepts only exact PlaybackState names; a missing state extra makes it
                // throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // updatePlayerUi restarts the progress loop, since it posts progressUpdater
                    // whenever the service is playing.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Only the buttons and blinking change; the seek bar keeps its last position,
                    // and progressUpdater ends on its next tick because the service no longer
                    // plays.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // The pause button shows during preparation as it does while playing; the
                    // total time is left for updatePlayerUi, which sets it when Playing arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        // Don't set the total time text yet.
                        break;

                    // The seek bar is looked up if missing, because this broadcast can arrive
                    // before updatePlayerUi has found it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar =
                                (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is blanked while the no_track placeholder is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }

            else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions pushed by the service update the bar and label directly, between the
                // one-second polls of progressUpdater.
                if (seekBar != null)
                {
                    int seekPosition =
                        intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }

            else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no_track placeholder; a real text is
                // replaced with an empty one when the service is already stopped and a title other
                // than the placeholder is shown, matching the Stopped branch.
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);

                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }

            else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action))
            {
                // A non-null error message takes the title's place, so failures show in the
                // controls bar.
                String errorMessage = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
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

    /**
     * Takes the manager's answers: LOADED and EXPANDED install the manager's current playlist with
     * the stored modes, NOT_LOADED falls back to expansion, and ERROR stops the spinner only when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the audio service is currently playing this
                // playlist, then surreptitiously swap in this
                // playlist without resetting the audio player.
                boolean updateAudioPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, so the new list takes the user's stored
                // settings rather than those it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                    Audio524372_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncToCurrentList copies the service's current track and playback state onto
                    // the new list and attaches it to the service.
                    syncToCurrentList(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Resave the playlist to preserve the state.
                    savePlaylist();

                    // updateAudioPlaylist was computed against the old list before the swap, so it
                    // tells whether the service held this list, or none, beforehand.
                    if (updateAudioPlaylist)
                    {
                        // Attach this playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            else if ("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the list is rebuilt through the manager's
                // expansion, which also starts the refresh spinner.
                expandPlaylist();
            }

            else if ("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED but without savePlaylist, since the expand
                // intent asked the manager to save after expanding.
                boolean updateAudioPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                    Audio524372_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncToCurrentList(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateAudioPlaylist)
                    {
                        // Attach this playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshSpinner();
            }

            else if ("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra(
                            "com.belsavia.full.ngono.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf accepts only exact PlaylistStatus names; loading and saving errors
                    // are ignored here, and only ERROR_EXPANDING needs the spinner stopped.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu; otherwise its action view is expanded at once and the stored request is
     * cleared.
     */
    private void startRefreshSpinner()
    {
        boolean needStart = true;

        if (refreshMenuItem != null)
        {
            needStart = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = needStart;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state name and current index, in this activity's own preferences. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePos =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisiblePos);

                    if (playlist != null)
                    {
                        edit.putString("playerState",
                                    playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list isSameAs this one, in any playback state, including
     * paused or stopped; false with no service or no local list.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if (audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()))
            return true;

        return false;
    }

    /**
     * Before Android M, API 23, WRITE_SETTINGS needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First link when WRITE_SETTINGS is missing: after the rationale dialog, OK opens the system
     * manage-write-settings screen for this package with request code 50, and onActivityResult
     * checks the grant before continuing with requestStorageThenSetSound.
     */
    private void requestWriteSettingsThenSetSound(final int requestCode,
                                                  final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain the permission request.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        // I'm serious.
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");

                            intent.setData(Uri.parse(
                                "package:com.belsavia.full.ngono"));

                            // 50 only ties this launch to the check in onActivityResult; that
                            // method does not read resultCode or data for it.
                            startActivityForResult(intent, 50);
                            break;
                        }

                        // I wuss out.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The write-settings grant is read with canWriteSettings rather than from resultCode. A grant
     * continues with the storage step; a refusal drops the pending request. Every code also goes
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending fields must still be set; a dialog cancel between the two steps
                // would have reset them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * True only when the cache service is present, the name is non-empty, and the path it resolves
     * exists on disk; the sync task uses this to decide whether a cache entry may stay available.
     */
    private boolean isCachedFile(String fileName)
    {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Walks the playlist off the main thread and reconciles each downloaded cache entry with the
     * disk, and, when the player is known, marks the service's current item as playing, streaming
     * or paused. It returns whether anything changed, and onPostExecute redraws the rows only
     * then. Cancellation stops the loop between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio524372 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean updated = false;
            // Read once through owner, so the loop works on the list as it was when the task
            // started even if the activity swaps in another one.
            Playlist playlist = owner.playlist;

            if (playlist != null &&
                owner.audioCacheService != null)
            {
                // Sync all items in the playlist to the cache.
                boolean cacheEnabled = CacheSettings.isEnabled();
                // cacheEnabled decides whether existing files may stay available; downloadEnabled
                // whether QUEUED entries get downloaded now, which happens only in the branch with
                // a known player.
                boolean downloadEnabled = CacheSettings.isQueueEnabled();

                if (owner.audioService != null)
                {
                    boolean isCurrent = playlist.isSameAs( owner.audioService.getPlaylist());
                    // `AudioItem.empty()` stands in when the service is on another list, so no item
                    // matches it as current.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for (int p = 0, count = playlist.size();
                         p < count && !isCancelled(); ++p)
                    {
                        AudioItem item = playlist.getItem(p);

                        if (item != null)
                        {
                            String fromUri = item.url;
                            // Compared against AudioItem.empty() when the service is on another
                            // list, so in that case no row counts as current.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.audioCacheService.isDownloaded( fromUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem( fromUri);

                                // An available entry stays available only while caching is on and
                                // its file exists. For example, caching off with the file present
                                // still gives keepItem false, so the entry is marked unavailable.
                                if (cacheItem.available)
                                {
                                    boolean keepItem = cacheEnabled && owner.isCachedFile( cacheItem.fileName);

                                    if (!keepItem)
                                    {
                                        owner.audioCacheService.setAvailable( fromUri, false);
                                        updated = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but unavailable entry becomes available again
                                    // when caching is on and its file exists; otherwise its state
                                    // falls back to NONE.
                                    if (cacheEnabled && owner.isCachedFile( cacheItem.fileName))
                                        owner.audioCacheService.setAvailable( fromUri, true);

                                    else
                                        owner.audioCacheService.setStatus( fromUri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads start only when queueing is enabled and the
                                // item is cacheable and not a live stream.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                        owner.audioCacheService.downloadFile( item.url);
                                }

                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything but the current item
                                    // of this list is reset to STOPPED, for example after the
                                    // service moved on to another track or list.
                                    if (!isCurrent || !isCurrentItem)
                                    {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // This runs for the current item whether or not it is downloaded, so a
                            // streamed track also gets its playing mark.
                            if (isCurrent && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    owner.audioCacheService.setStatus(fromUri,
                                       owner.audioService.isStreaming() ?
                                           CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                    updated = true;
                                }

                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }

                else
                    for (int p = 0, count = playlist.size();
                         p < count && !isCancelled(); ++p)
                    {
                        // Without a player only availability is reconciled; the continue
                        // statements skip the updated flag for entries that already match the
                        // disk.
                        AudioItem item = playlist.getItem(p);

                        if (item != null)
                        {
                            String fromUri = item.url;

                            if (owner.audioCacheService.isDownloaded( fromUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem( fromUri);

                                if (cacheItem.available)
                                {
                                    boolean keepItem = cacheEnabled && owner.isCachedFile( cacheItem.fileName);

                                    if (!keepItem)
                                        owner.audioCacheService.setAvailable( fromUri, false);

                                    else
                                        continue;
                                }

                                else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                else if (cacheEnabled && owner.isCachedFile(cacheItem.fileName))
                                    owner.audioCacheService.setAvailable(fromUri, true);

                                else
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                                updated = true;
                            }
                        }
                    }
            }

            // Boxed because the raw AsyncTask passes its result as Object; onPostExecute casts it
            // back.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updates = (Boolean) result;

            // A cancelled task, as onStop leaves it, changes no views; the rows are redrawn only
            // when some entry changed.
            if (!isCancelled() &&
                updates)
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();

                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
        }
    }

    /**
     * Dispatches the control bar. Play, pause and stop go to the service as intents whenever it
     * exists; prev and next reach the service only if it holds this list, otherwise they move the
     * local list's current index and redraw the rows, or toast when there is no list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
            switch (view.getId())
            {
                case R.id.play:
                {
                    // Play attaches this list first, so pressing play also moves a service that
                    // held another list onto this one; the index sent is the local current index,
                    // or 0 without a list.
                    if (audioService != null)
                    {
                        // Attach this playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());

                        intent.putExtra(TRACK_INDEX,
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                       this, audioService.getClass());

                        startService(pauseIntent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                // Previous and next need isCurrentPlaylistPlaying to be true before touching the
                // service, which also guarantees audioService is non-null here.
                case R.id.prev:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent intent =
                            new Intent(audioService.getPrevAction(), null,
                                   this, audioService.getClass());

                        startService(intent);
                    }

                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }

                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    break;
                }

                case R.id.next:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent intent =
                            new Intent(audioService.getNextAction(), null,
                                   this, audioService.getClass());

                        startService(intent);
                    }

                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }

                    else
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state; any
                // mode other than SEQUENTIAL counts as on.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    String toastMessage = null;

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastMessage = getString(R.string.audio_shuffle_is_on);
                    }

                    else
                    {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastMessage = getString(R.string.audio_shuffle_is_off);
                    }

                    setShuffleMode(shuffleMode, toastMessage);
                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                    // with its own toast.
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));

                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));

                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));

                            break;

                        default:
                            break;
                    }

                    break;
                }
            }
    }

    /**
     * Keeps share as an always-shown icon when enabled, keeps refresh only for expandable lists
     * and then replays a spinner request made earlier, and finally lets the superclass add its own
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is reassigned on every inflation, so the spinner helpers always act on
        // the item of the current menu.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshSpinner();
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Repeat entries count as handled only when a playlist exists; the shuffle entries leave
     * handled false, so the superclass also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent =
                        new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll row is saved first, so refreshPlaylistView can restore it once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

            handled = true;
            break;

            // The text prefers the service's track title and URL, then the local current item
            // through getNowPlayingText, and finally the app label. For example, title "Song" and
            // URL u give listening_to applied to "Song", a space, then u.
            case R.id.share:
            {
                String shareText = "";

                if (audioService != null &&
                    audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to,
                                              title);

                    AudioItem currentItem =
                        audioService.getCurrentItem();

                    if (currentItem != null &&
                        currentItem.hasUrl())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";

                        shareText = shareText + currentItem.url;
                    }
                }

                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1)
                {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText =
                        getString(R.string.listening_to, AppLabels.getLabel( this, appLabelId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Only a toast is shown for this entry, and the item counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; a repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // We need to check the current setting here.
                MenuItem checkedItem =
                    shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                // We need to check the current setting here.
                MenuItem checkedItem =
                    repeatMenu.findItem(menuItemId);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * -1 in either color means the swatch gave no value: a missing background leaves the controls
     * bar as it is, and a missing text color makes applyThemeColors read the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Derives activeColor from the given text color or, when it is -1, from the toolbar theme's
     * text color, keeping the old value when no theme is set. inactiveColor starts equal to it and
     * is dimmed from the theme when possible. Buttons and labels take the active tint; the mode
     * icons start inactive until updateShuffleIcon and updateRepeatIcon retint them.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeRes != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = textColor;
            }
        }

        else
            activeColor = textColor;

        inactiveColor = activeColor;

        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);

        ImageView imageView =
            (ImageView) findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView =
            (ImageView) findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView =
            (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(activeColor);

        textView =
            (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(activeColor);

        imageView =
            (ImageView) findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView =
            (ImageView) findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView =
            (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView =
            (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Saves the info dialog's content and scroll, the last failed stream URL, the spinner and
     * refresh flags, and the title text, all read back in onCreate. The scroll position is read
     * from the view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Ids for the managed-dialog API: showDialog creates each dialog once through onCreateDialog
     * and calls onPrepareDialog on every show, while removeDialog discards the instance.
     */
    private static final int DIALOG_SHOW_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * The info dialog wraps an inflated layout with an OK button; the progress dialog is
     * indeterminate. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_SHOW_INFO:
            {
                LayoutInflater inflater =
                    LayoutInflater.from(this);

                trackInfoView = inflater.inflate( R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this);

                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,int id)
                    {
                        // Closing by OK or by cancel clears the flag, so a recreated activity does
                        // not bring the dialog back.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the dialog so the next request builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section's heading, divider line and text show only when its field
     * is non-empty. For the progress dialog this is where the fetch starts: streams query stream
     * status unless that URL failed before, assets are read through their file descriptor, and
     * other items go to RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_INFO)
        {
            if (showingTrackInfo &&
                trackInfoView != null)
            {
                TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty or missing title shows the track_has_no_title text instead.
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView =
                    trackInfoView.findViewById(R.id.artist_heading);

                View lineView =
                    trackInfoView.findViewById(R.id.artist_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView =
                    trackInfoView.findViewById(R.id.album_heading);

                lineView =
                    trackInfoView.findViewById(R.id.album_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView =
                    trackInfoView.findViewById(R.id.year_heading);

                lineView =
                    trackInfoView.findViewById(R.id.year_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);

                lineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView =
                    trackInfoView.findViewById(R.id.description_heading);

                lineView =
                    trackInfoView.findViewById(R.id.description_line);

                textView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll restore is posted so it runs after the dialog is laid out; it
                        // sits in the description branch, so without a description the saved
                        // position is not applied.
                        if (scrollView != null)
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

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_GETTING_INFO)
        {
            final AudioItem item = gettingTrackInfoItem;

            if (item != null)
            {
                if (item.source.isLive())
                {
                    // Only a URL that has not failed before is fetched; the result listener then
                    // shows the dialog through showTrackInfoUi.
                    if (isNewUrl(item.url))
                    {
                        gettingTrackInfoItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            public void onResult(final ShoutcastInfo info)
                            {
                                // A failed fetch arrives here too, after onError, with
                                // `ShoutcastInfo.empty()`, and is shown without Shoutcast details.
                                showTrackInfoUi(item, info);
                            }

                            public void onError(String url, int code)
                            {
                                // Remembering the failed URL is what makes the next request for
                                // the same stream skip the network fetch. -1 and -3 mean the URL
                                // gives no status page.
                                if (code == -1 || code == -3)
                                    lastBadUrl = url;
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.url });
                        return;
                    }

                    // A URL that failed before gets title-only info at once, without another
                    // network request.
                    showTrackInfoUi(item, ShoutcastInfo.empty());
                    return;
                }

                gettingTrackInfoItem = item;

                TrackInfoListener listener = new TrackInfoListener()
                {
                    public void onTrackInfo(TrackInfo info)
                    {
                        if (info != null)
                        {
                            // Only non-empty fetched values overwrite the item's fields, so an
                            // empty tag never erases known metadata. A file's tags are never
                            // null, so `length()` can be called on them.
                            item.album = info.album.length() > 0 ? info.album : item.album;
                            item.artist = info.artist.length() > 0 ? info.artist : item.artist;
                            item.year = info.year.length() > 0 ? info.year : item.year;

                            showTrackInfoUi(item, ShoutcastInfo.empty());
                        }

                        else
                        {
                            gettingTrackInfoItem = null;
                            trackInfoTask = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        }
                    }
                };

                // Asset path example: folder "F" and url "a.mp3" give "F/a.mp3"; a null or empty
                // folder uses the url alone.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;

                    try
                    {
                        String url = item.url;
                        String folder = playlist.folder;
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    }

                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the task is dropped, the progress dialog
                        // is removed and no info dialog appears.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_INFO);
                                }
                            });
                    }

                    return;
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { item.url });
            }

            else if (handler != null)
            {
                // With no item to fetch, the progress dialog is removed instead of waiting for a
                // result that will not come.
                handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.belsavia.full.ngono.R.string.Audio524372_activity_title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll row and playback state on every pause, so a later refreshPlaylistView can
     * restore the row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Reads the player type, binds both services and registers the three local receivers, each
     * only when not already done, then refreshes the player UI. The audio bind uses a START action
     * intent; BIND_AUTO_CREATE creates the service when it is not running.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            Intent startIntent = new Intent("com.belsavia.full.ngono.audio.action.START", null,
                    this, AudioService.class);

            startIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);

        // Look for any audio service signals as well as signals to refresh the display.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter =
                new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcast.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                "com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // audioService may still be null here, in which case the idle state shows;
        // onServiceConnected runs updatePlayerUi again.
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is saving or expanding it,
     * cancels the sync task, unbinds both services, unregisters the receivers and drops cached
     * views while stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
            !Audio524372_PlaylistManager.isSavingOrExpanding( this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // bindPending alone is enough to unbind, since bindService was already called even if the
        // connection never arrived.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared views are looked up again on the next start; the spinner is collapsed because
        // its menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int lastRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists only: an already expanded list is expanded again, while a saved one is
     * reloaded with a maximum age of 1000 * 60 * 60 * 24 = 86,400,000 ms, that is 24 hours.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status =
                Audio524372_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    /**
     * Read by onCreateOptionsMenu to keep or remove the share item; refreshMenuItem is the refresh
     * item of the current menu, or null.
     */
    boolean showShareAction = true;

    MenuItem refreshMenuItem;

    // Carries the player state and current track over to the newly loaded playlist.
    private void syncToCurrentList(Playlist newPlaylist)
    {
        if (audioService != null &&
            newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                // When the service holds this very list object, only its playback state is copied.
                // When it holds another object, that object must be isSameAs the new list, or the
                // method returns without attaching anything.
                if (!currentPlaylist.equals(playlist))
                {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;

                    int currentTrack = currentPlaylist.getCurrentIndex();

                    // The service's current item is looked up in the new list, first by item and
                    // then by URL, unless the old index already points at it. For example, old
                    // index 3 with the item now at 5 gives 5 through indexOf.
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(currentTrack),
                                               audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                        }

                        else
                            currentTrack = -1;
                    }

                    // An index the new list rejects, such as -1, leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Attach this playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private CacheBinding cacheSession;

    /**
     * Inflates the control bar, wires buttons and list, restores dialog and title state, reads the
     * launch extras, then obtains the playlist: expandable lists are loaded through the manager,
     * others built directly from resource arrays. While the manager is still loading or expanding,
     * no request is sent and only the spinner is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart registers all three receivers through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524372_activity_title);

        ViewStub bottomViewStub =
            (ViewStub) findViewById(R.id.music_controls);

        if (bottomViewStub != null)
        {
            bottomViewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared inside music_controls, so findViewById still finds
            // R.id.music_controls in onToolbarSwatchReady.
            bottomViewStub.setInflatedId(View.NO_ID);
            View infusedView = bottomViewStub.inflate();

            if (infusedView == null)
                bottomViewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton =
                (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton =
                (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton =
            (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton =
            (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton =
            (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView =
            (RecyclerView) findViewById(R.id.recycler);

        // Row content changes do not resize the RecyclerView itself, which lets it skip relayout
        // on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager =
            new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelId( this);

        // The local copy also turns true when a fetch was in progress, while the field keeps only
        // the saved flag; both feed the load age below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = showingTrackInfo;

            lastBadUrl =
                savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh launch, so recreating the activity does not
            // replay it.
            if (savedInstanceState == null)
                autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            // A fresh launch that did not come from the notification plays the first track.
            playFirstPending = savedInstanceState == null &&
                !intent.getBooleanExtra("fromNotification", false);
        }

        if (!Audio524372_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.isExpandable( this, R.array.Audio524372_track_types,
                    R.array.Audio524372_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, 24 hours, normally, and 0 when the info dialog
                // was showing or being fetched, that is when either flag is true.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }

            else
            {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.folder =
                    "Audio524372/playlist_954876_820323_524372";

                expander = expander.withResources( this, R.array.Audio524372_track_files,
                        R.array.Audio524372_track_titles,
                        R.array.Audio524372_track_descriptions,
                        R.array.Audio524372_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();

                refreshPlaylistView();
            }
        }

        else
        {
            // Restored state already carries the expandable and refresh flags; only a fresh launch
            // computes them here.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable( this, R.array.Audio524372_track_types,
                                           R.array.Audio524372_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running keeps the spinner going until PLAYLIST_EXPANDED or
            // ERROR arrives.
            if (Audio524372_PlaylistManager.isExpanding( this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(Audio524372.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take the text color from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(Audio524372.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, stops the blinker and drops the service reference before the
     * superclass tears down the activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Context-menu group ids: the item id carries the row position, so onContextItemSelected reads
     * the row from getItemId and the action from getGroupId. onCreateTrackContextMenu adds only
     * the info, ringtone, notification, alarm and share groups.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_WHEN_CACHED = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_LOCAL = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Negative positions are ignored; any other position plays through playTrack.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Only valid rows get a menu; the info entry needs an item, and the ringtone entry also needs
     * telephony, matching the check in setTrackAsSound.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,
                                      int position)
    {
        if (playlist != null &&
            playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // An id of -1 carries no row and goes straight to the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {
            case GROUP_PLAY:
            case GROUP_PLAY_LOCAL:
                playTrack(position);
                break;

            // Pause and stop act only when the row is the current index of the service's own list;
            // otherwise the item is consumed without effect.
            case GROUP_PAUSE:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    // Still attach to service.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                   this, audioService.getClass());

                    startService(intent);
                }

                return true;

            case GROUP_STOP:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    // Still attach to service.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass());

                    startService(intent);
                }

                return true;

            // The row's saved progress in the cache goes to 0 in both branches; the live seek to 0
            // happens only for the service's current row. Rows are redrawn only when something
            // changed.
            case GROUP_REWIND:
            {
                if (audioService != null &&
                    playlist != null)
                {
                    boolean handled = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        // Still attach to service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUrl( position), 0);

                        handled = true;
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2( playlist.getUrl( position), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }
                }

                return true;
            }

            // showDialog puts up the progress dialog, and onPrepareDialog starts the fetch for
            // gettingTrackInfoItem.
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null)
                    {
                        selectedItem.source.isLive();
                        gettingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }

                return true;

            // Write-settings permission is checked first, then storage; each of the three sound
            // groups starts whichever link is missing.
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSetSound(
                            PERMISSION_REQUEST_SET_RINGTONE, position);

                    else
                        requestWriteSettingsThenSetSound(
                            PERMISSION_REQUEST_SET_RINGTONE, position);
                }

                return true;

            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSetSound(
                            PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);

                    else
                        requestWriteSettingsThenSetSound(
                            PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                }

                return true;

            case GROUP_SET_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSetSound(
                            PERMISSION_REQUEST_SET_ALARM_SOUND, position);

                    else
                        requestWriteSettingsThenSetSound(
                            PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                }

                return true;

            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null &&
                    audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.url);
                }

                return true;

            // Builds a PendingIntent that will play this row, with the playlist id, the manager
            // prefix and a PendingIntent to reload the saved playlist, then asks the cache to
            // download the file with that autoplay intent. Distinct request codes from IdGenerator
            // keep the PendingIntents from matching and replacing one another.
            case GROUP_PLAY_WHEN_CACHED:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null &&
                        selectedItem.isCacheable() &&
                        !selectedItem.source.isLive())
                    {
                        int activityId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = selectedItem.title;

                        Intent playIntent =
                            new Intent("com.belsavia.full.ngono.audio.action.PLAY", null,
                                       this, AudioService.class);

                        playIntent.putExtra(TRACK_INDEX, position);
                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID",
                                                currentPlaylist.id);

                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio524372_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", itemTitle);

                        Intent fileLoadIntent = Audio524372_PlaylistManager.createLoadIntent(this,
                            "Audio524372_playlist.json");

                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                fileLoadIntent, 0));

                        // A null PendingIntent ends the request with a toast before any download
                        // is asked for.
                        PendingIntent autoPlayIntent = PendingIntent.getService(Audio524372.this, activityId, playIntent, 0);

                        if (autoPlayIntent == null)
                        {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the call is direct; otherwise the same
                        // request goes out as a DOWNLOAD intent carrying the autoplay
                        // PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.download( selectedItem.url, false, true, autoPlayIntent);

                        else
                        {
                            Intent cacheIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", selectedItem.url);
                            cacheIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }

                        // This break, unlike the returns elsewhere, leads to the lines after the
                        // switch before returning true.
                        break;
                    }
                }

                return true;
            }

            // Plain download without autoplay, for cacheable items that are not live; as above, an
            // unbound cache service gets an intent instead of a call.
            case GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null &&
                        selectedItem.isCacheable() &&
                        !selectedItem.source.isLive())
                    {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile( selectedItem.url);

                        else
                        {
                            Intent cacheIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", selectedItem.url);
                            cacheIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                return true;
            }

            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteFromCache( selectedItem.url);

                        else
                        {
                            Intent cacheIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", selectedItem.url);
                            startService(cacheIntent);
                        }
                    }
                }

                return true;
            }

            // Shares the row's text from getNowPlayingText, or the app label when that is empty; a
            // missing item or playlist gives a toast instead.
            case GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            String shareText = getNowPlayingText(selectedItem);

                            if (shareText.length() == 0)
                                shareText =
                                    getString(R.string.listening_to, AppLabels.getLabel( this, appLabelId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds "title (album, artist, year) url" from the parts that are present, then wraps it in
     * listening_to. For example, title "T", no album, artist "A", year "1999" and URL u give "T
     * (A, 1999) u". An item with no title uses its URL alone.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String title = "";
        String album = "";
        String artist = "";
        String year = "";

        if (item != null)
        {
            title = item.title;

            if (title != null &&
                title.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                year = item.year;

                boolean hasAlbum =
                    album != null && album.length() > 0;

                boolean hasArtist =
                    artist != null && artist.length() > 0;

                boolean hasYear =
                    year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }

                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                            title += ", " + year;
                    }

                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (item.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.url;
                }
            }

            else
            {
                // An item without a title and without a URL yields an empty string, which is
                // returned as it is.
                title = item.url;

                if (title == null ||
                    title.length() == 0)
                    title = "";
            }
        }

        // An empty result stays empty, so callers can fall back to the app label text.
        if (title.length() > 0)
            title =
                getString(R.string.listening_to, title);

        return title;
    }
}
