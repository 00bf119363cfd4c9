/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, sends playback requests to a bound AudioService and sends
 * downloads to a bound AudioCacheService. Playback state comes back through local broadcasts,
 * which AudioServiceReceiver turns into seek bar, time, title and play/pause updates.
 * PlaylistManagerReceiver swaps in playlists that Audio515813_PlaylistManager loads, expands or
 * saves in the background. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so most handlers treat a
 * null service or playlist as not ready yet. Shuffle and repeat modes are kept in a preferences
 * file and pushed to both the local playlist and the service's playlist.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is the click listener for the transport buttons and implements both PlaylistAdapter
 * callbacks, so rows report taps and context-menu creation straight back here. The playlist, the
 * two service references, the cached views and the receiver fields are shared by the lifecycle
 * methods, the two ServiceConnections, the broadcast receivers and CacheSyncTask. CacheSyncTask is
 * the one reader that runs off the main thread.
 */
public class Audio515813 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Returns the class names stored in the string-array resource activity_000_classes; the base
     * activity declares this hook.
     */
    @Override
    public String [] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * A single static checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only when ThemeChecker reports that this
        // activity's theme matches "material".
        return parentChecker.matchesTheme(this, "material");
    }

    /**
     * PLAYLIST_FILENAME is the file name passed to the playlist manager for load, save and expand
     * requests, and to createLoadIntent when a track should play after caching.
     */
    private static final String PLAYLIST_FILENAME = "Audio515813_playlist.json";
    /**
     * CACHE_FILENAME is passed to loadIfNotFound right after the cache service is switched to
     * "audio_cache.dat" in cacheConnection.
     */
    private static final String CACHE_FILENAME = "Audio515813_cache.dat";
    /**
     * -1 means the app label id has not been looked up yet; onCreate fills it from AppLabels, and
     * the share actions use it for their fallback text.
     */
    int appLabelId = -1;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     * STATE_START_PROGRESS_WHEN_READY holds refreshSpinning, so a pending refresh spinner survives
     * recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * These three keys live in the activity's own preferences (getPreferences) and are written by
     * savePlaybackState; refreshPlaylistAdapter reads listIndex back to restore the scroll
     * position.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * The shuffle and repeat keys are stored through getAppPreferences, a named preferences file
     * rather than the per-activity one. Their values are enum names parsed back with valueOf.
     */
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    private static boolean defaultFlag = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Set by onToolbarSwatchReady and painted onto the music_controls bar, so the controls match
     * the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and,
     * while a player is bound, with the live playback state. doInBackground reports whether any
     * entry was rewritten, and onPostExecute then redraws the list once on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(), because doInBackground dereferences it with no null
         * check; cacheConnection sets it just before starting the task.
         */
        Audio515813 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            // The playlist reference is read once, so a playlist swapped in by a broadcast mid-run
            // does not change which rows this pass walks.
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null)
            {
                // autoClean gates the on-disk file check below. With it off, cacheFileFound is
                // false for every entry, and the branches treat the file as absent.
                boolean autoClean = CacheSettings.isEnabled();
                // autoDownload decides whether QUEUED entries are started by this pass.
                boolean autoDownload = CacheSettings.isQueueEnabled();

                // With a bound player the pass also rewrites playing, streaming and paused states.
                // Without one, the else branch only reconciles availability.
                if (activity.audioService != null)
                {
                    // When the service plays a different playlist, the empty item is compared
                    // instead. Every later use of isCurrentItem is combined with
                    // isCurrentPlaylist, so rows are never tied to another playlist's track.
                    boolean isCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled() is checked on every step, so the cancel(true) issued in onStop
                    // ends the walk early.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Only URLs the cache service reports as downloaded get their availability
                        // and state checked; the now-playing update further down applies to any
                        // row.
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // An entry marked available stays so only when its file is confirmed
                            // at getPath(fileName). An empty or null fileName also counts as
                            // missing, and the entry is then flagged unavailable.
                            if (cacheItem.available)
                            {
                                boolean cacheFileFound = autoClean && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                if (!cacheFileFound)
                                {
                                    activity.audioCacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheFileFound = autoClean && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                if (cacheFileFound)
                                    activity.audioCacheService.setAvailable(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            // The state read here belongs to the CacheItem fetched before the
                            // updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are downloaded only if the item is cacheable and its
                            // source is not live, so live streams are never fetched into the
                            // cache.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                    activity.audioCacheService.downloadFile(item.url);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    !(isCurrentPlaylist && isCurrentItem))
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's state is copied from the service. Playing becomes
                        // STREAMING or PLAYING depending on isStreaming(), and paused becomes
                        // PAUSED. A stopped player leaves the entry as it is.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(url, (activity.audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same availability rules as above without a player. The continue statements
                    // skip the changed flag for entries that needed no update. For example, an
                    // available entry whose file exists, or an unavailable one not in DOWNLOADED
                    // state, leaves changed untouched.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.available)
                            {
                                boolean cacheFileFound = autoClean && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                if (!cacheFileFound)
                                    activity.audioCacheService.setAvailable(url, false);
                                else
                                    continue;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheFileFound = autoClean && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();

                                if (cacheFileFound)
                                    activity.audioCacheService.setAvailable(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;

                            changed = true;
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can unwrap it from the raw AsyncTask's Object result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread. The whole adapter is redrawn only when something changed
            // and the task was not cancelled, which avoids touching views after onStop.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Holds the sync task started on each cache-service connection, so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The track-info dialog's content view, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Track-info texts produced by handleTrackInfoLoaded. They are saved and restored with the
     * instance, so the info dialog can be redrawn after recreation without another lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown and
     * read by onPrepareDialog to start the lookup. It is cleared when results arrive or the lookup
     * is cancelled, and a non-null value restored in onCreate marks a carried-over request.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup, kept so that onDestroy and the progress dialog's cancel
     * listener can cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * URL of the last failed info lookup. isNewBadUrl compares against it so the same live stream
     * is not queried again. It is saved under STATE_LAST_BAD_7_HTML.
     */
    volatile String lastBadUrl;
    /**
     * -1 means no request is pending. Both fields carry the chosen sound type and the row across
     * the write-settings screen and the storage-permission prompt, and every exit path resets them
     * to -1.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one already shown.
     */
    private Toast toast = null;
    /**
     * Placeholder tints; applyThemeColors replaces both from the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from
     * onServiceConnected until disconnect or onStop. Together they stop onStart and playTrackAt
     * from binding twice and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Each flag gates one context-menu entry and its handler; all of them start enabled.
     */
    private boolean ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * playlistExpandable routes playlist loading through the playlist manager and triggers a save
     * in onStop. autoPlayFirst asks for track 0 on a fresh launch that did not come from a
     * notification. retainingInstance is set when a non-configuration instance is retained and
     * cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayFirst, retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is null until the options menu exists. refreshSpinning remembers a spinner
     * requested before that point. needRefreshAction keeps the refresh item only for expandable
     * playlists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning, needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; saved across recreation and cleared
     * by its OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so the cursor and state are shared.
     */
    private Playlist playlist;
    private CacheBinding cacheProxy;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Local broadcasts only. The three receivers are registered on it in onStart and unregistered
     * in onStop.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the main thread, so posting to it moves dialog work onto the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Negative indexes from the adapter are ignored. A valid one plays that row.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index < 0)
            return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();

        return;
    }

    /**
     * Moves the local cursor to index, then asks the service to play that row. It does nothing
     * more while the service is not connected or the adapter has no item at index.
     */
    private void playTrackAt(int index)
    {
        Playlist p = playlist;
        if (p != null)
            p.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            AudioService svc = audioService;
            if (svc != null)
            {
                // The service is given this activity's playlist before the play request, so
                // TRACK_INDEX refers to these rows.
                svc.setPlaylist(playlist);
                svc.startIndex = 0;
                svc.setAutoStart(false);
                Intent intent = new Intent(svc.getPlayAction(),
                        null, this, svc.getClass());
                intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", index);
                // The play request goes through startService, so playback does not depend only on
                // the binding.
                startService(intent);
                // Clearing the cached title view makes the next updateControls re-read the track
                // title from the service instead of keeping the old text.
                trackTitleView = null;

                // When not bound yet, the same intent is used to bind, and onServiceConnected
                // refreshes the controls once the binder arrives.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateControls();
            }
        }

        return;
    }

    /**
     * Each entry uses the action constant as its group id and the row position as its item id;
     * onContextItemSelected decodes both. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        Playlist p = playlist;
        AudioItem item = null;

        if (p != null && p.isValidIndex(position))
            item = p.getItem(position);
        else
            return;

        // A null item still gets the generic header and the sound and share entries, but no
        // track-info entry.
        if (item != null)
        {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry appears only on devices whose TelephonyManager reports a phone type.
        if (ringtoneEnabled && hasPhone())
            menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);

        return;
    }

    /**
     * Decodes the row position from the item id and the action from the group id. Any case that
     * breaks out of the switch still returns true, so the menu is treated as handled even when the
     * action could not run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case MENU_TRACK_INFO:
            {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    audioItem.source.isLive();
                    // Remembering the item before showDialog lets onPrepareDialog of the progress
                    // dialog start the lookup for it.
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }

                return true;
            }
            // Ringtone, notification and alarm actions share one flow. First write-settings access
            // (API 23 and up), then storage permission, and only then setRingtoneFromItem with the
            // pending row.
            case MENU_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, position);

                    return true;
                }

                break;
            }
            case MENU_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, position);

                    return true;
                }

                break;
            }
            case MENU_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        handleStoragePermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, position);

                    return true;
                }

                break;
            }
            // Pause and stop are sent only when this row is the current index of the playlist the
            // service is playing; otherwise the case breaks.
            case MENU_PAUSE:
            {
                AudioService svc = audioService;
                boolean isCurrentPlaylist = (svc != null && playlist != null) ?
                        playlist.isSameAs(svc.getPlaylist()) && playlist.isCurrentIndex(position) : false;

                if (isCurrentPlaylist)
                {
                    svc.startIndex = 0;
                    svc.setAutoStart(false);
                    Intent intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
                    startService(intent);
                    return true;
                }

                break;
            }
            case MENU_STOP:
            {
                AudioService svc = audioService;
                boolean isCurrentPlaylist = (svc != null && playlist != null) ?
                        playlist.isSameAs(svc.getPlaylist()) && playlist.isCurrentIndex(position) : false;

                if (isCurrentPlaylist)
                {
                    svc.startIndex = 0;
                    svc.setAutoStart(false);
                    Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                    startService(intent);
                    return true;
                }

                break;
            }
            case MENU_SHARE:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // describeItem returns "" when the item has neither title nor URL, and
                            // the app-label sentence is used in its place.
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(Audio515813.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Audio515813.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            }
            // Caching is offered only for cacheable, non-live items. Without a bound cache
            // service, a DOWNLOAD intent with AUTOPLAY false starts the service to do the
            // download.
            case MENU_CACHE:
            {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                {
                    if (audioCacheService != null)
                        audioCacheService.downloadFile(audioItem.url);
                    else
                    {
                        Intent startIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                        startIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
                        startService(startIntent);
                    }

                    return true;
                }

                break;
            }
            // Aborting needs the bound cache service; without it audioItem stays null and the case
            // breaks.
            case MENU_ABORT:
            {
                AudioItem audioItem = null;
                if (playlist != null && audioCacheService != null)
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.url);
                    return true;
                }

                break;
            }
            // Deletes through the bound service when available; otherwise a DELETE intent with the
            // URL starts the cache service.
            case MENU_DELETE_CACHED:
            {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    if (audioCacheService != null)
                        audioCacheService.deleteFromCache(audioItem.url);
                    else
                    {
                        Intent startIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                        startService(startIntent);
                    }

                    return true;
                }

                break;
            }
            // Both play entries simply play the row; whether the cached copy is used is left to
            // the service.
            case MENU_PLAY:
            case MENU_PLAY_FROM_CACHE:
            {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            // Queues a download and hands the cache service a PendingIntent that starts playback
            // of this row once caching completes. The play intent carries the row index, the
            // playlist id, the playlist manager prefix, the title and a nested PendingIntent that
            // reloads PLAYLIST_FILENAME, so the service can rebuild the playlist if this activity
            // is gone.
            case MENU_PLAY_AFTER_CACHING:
            {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                {
                    // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                    // PendingIntents that differ only in extras would otherwise match and reuse
                    // one another.
                    int requestCode = IdGenerator.next();
                    Playlist p = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.belsavia.full.ngono.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                    if (p != null)
                        playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", p.id);

                    playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio515813_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.belsavia.full.ngono.extra.TITLE", title);

                    Intent loadIntent = Audio515813_PlaylistManager.
                            createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));

                    PendingIntent pending = PendingIntent.getService(this, requestCode,
                            playIntent, 0);

                    // A null PendingIntent means playback could not be scheduled; the toast
                    // reports it and the case returns.
                    if (pending != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, true, pending);
                        else
                        {
                            Intent startIntent = new Intent("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", audioItem.url);
                            startIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", pending);
                            startService(startIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                break;
            }
            // Restarting the service's current track seeks it to 0 and resets its stored progress.
            // Any other row only has its stored progress reset, which needs the cache service. The
            // list is redrawn so the row shows the reset.
            case MENU_RESTART:
            {
                AudioService svc = audioService;
                if (svc != null && playlist != null)
                {
                    boolean done = false;

                    if (playlist.isSameAs(svc.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        svc.startIndex = 0;
                        svc.setAutoStart(false);
                        svc.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        done = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        done = true;
                    }

                    if (done)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }
            default: return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts. Any other value
     * throws IllegalArgumentException, so callers pass only those three types.
     */
    private String getRingtoneTypeName(final int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on devices
     * without telephony, returns false.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that the storage state string equals "mounted", that a playlist and a valid row
     * exist, that the row is not a live stream and, for ringtones, that the device has a phone.
     * Each failed check shows a toast and returns. Otherwise the item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService, which does the work off this screen.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
            }
            else
            {
                Toast.makeText(Audio515813.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null)
            {
                if (audioItem.source.isLive())
                {
                    Toast.makeText(Audio515813.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(Audio515813.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(Audio515813.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(Audio515813.this, SetRingtoneService.class);
            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(Audio515813.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }

        return;
    }

    /**
     * Below API 23 settings are writable without asking. From 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(Audio515813.this))
                canWriteSettings = false;
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending request before showing the dialog, because the answer arrives later
     * through onActivityResult. OK opens the system write-settings screen for this package, and
     * Cancel or dismissing the dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system screen takes a package: URI naming the app whose
                                // permission is being changed.
                                intent.setData(Uri.parse("package:com.belsavia.full.ngono"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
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

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

        return;
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, runs the sound change at once and clears the pending values. When a rationale is
     * due, a confirm dialog comes first, and its OK button requests the permission with
     * pendingRequestCode. The result then comes back through onRequestPermissionsResult.
     */
    private void handleStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio515813.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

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

                                return;
                            }
                        };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 select ringtone, notification and alarm; other codes run
            // nothing but still clear the pending values.
            switch (requestCode)
            {
                case REQUEST_CODE_PERMISSION_RINGTONE:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_PERMISSION_ALARM_SOUND:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        return;
    }

    /**
     * Only the first grant result is checked, since each request asks for a single permission. The
     * track comes from pendingTrackIndex, and the pending values are cleared after every result,
     * including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions,
                                           int [] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_PERMISSION_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_CODE_PERMISSION_ALARM_SOUND:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

        return;
    }

    /**
     * Returning from the write-settings screen re-checks canWrite. On success the flow continues
     * to the storage step with the stored request, but only if both pending values are still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_MANAGE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
            default: break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * One listener serves both buttons, and callers switch on the which argument to tell OK from
     * Cancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();

        return;
    }

    /**
     * Cancels any metadata lookup and stops the blink timer so neither touches the destroyed
     * activity. The service binding itself is released earlier, in onStop.
     */
    @Override
    protected void onDestroy()
    {
        trackInfoItem = null;
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Scroll position is read from the live dialog only while the info dialog is showing.
     * Otherwise the last stored trackInfoScrollY is not written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        AudioItem temp = trackInfoItem;

        if (temp != null)
            savedState.putParcelable(STATE_TRACK_INFO_ITEM, temp);

        savedState.putString(STATE_LAST_BAD_7_HTML, lastBadUrl);
        savedState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(STATE_START_PROGRESS_WHEN_READY, refreshSpinning);
        savedState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATE_STATUS_TEXT, statusText);

        return;
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Sets up the views and restores saved state, then gets a playlist in one of two ways. An
     * expandable playlist is requested from the playlist manager and arrives later by broadcast. A
     * fixed one is built synchronously from string-array resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio515813_activity_title);

        final android.view.ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            android.view.View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // buttons only need their listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler. Later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio515813.this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelId(Audio515813.this);

        boolean savedRotation = false;

        // Restores the fields onSaveInstanceState wrote. A restored trackInfoItem sets
        // savedRotation, which later chooses a zero max age for the playlist load.
        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUrl = savedState.getString(STATE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (trackInfoItem != null)
                savedRotation = true;
            trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The saved status text is shown again right away, so the title does not flash back to
            // its default after rotation.
            statusText = savedState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // AutoPlayTrack is honoured only on a fresh start, so recreating the activity does not
            // replay the requested track.
            if (savedState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from the launcher gives autoPlayFirst true, while a launch
        // from the playback notification or any recreation gives false.
        autoPlayFirst = (savedState == null) && !fromNotification;

        // When the manager is not already busy, the track-type and file arrays decide whether the
        // playlist must be expanded and loaded through the manager or can be built locally.
        if (!Audio515813_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515813_track_types,
                    R.array.Audio515813_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // maxAge is 0 when a track-info request or dialog was carried over, and 24 × 3600
                // × 1000 = 86,400,000 ms, one day, otherwise; the manager applies it to the saved
                // playlist file.
                long maxAgeMillisecs = (savedRotation || showingTrackInfo) ? 0 : 24 * 3600 * 1000;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // Builds the fixed playlist from the files, titles, descriptions and types arrays
                // in the folder below. The stored shuffle and repeat modes are applied, and the
                // class name is used as the id, the same id expandPlaylist gives.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.folder = "Audio515813/playlist_954876_820323_515813";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio515813_track_files,
                        R.array.Audio515813_track_titles,
                        R.array.Audio515813_track_descriptions,
                        R.array.Audio515813_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A load is already running, so only the flags are set. On recreation they came from
            // the bundle, so they are recomputed only on a fresh start.
            if (savedState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515813_track_types,
                        R.array.Audio515813_track_files);
            }

            // The spinner request is remembered until the options menu exists, because
            // refreshMenuItem is still null here.
            if (Audio515813_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(Audio515813.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) Audio515813.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no swatch color yet, so the tints come from the toolbar theme.
        applyThemeColors(-1);
        return;
    }

    /**
     * Refreshes the player type, binds both services if not already bound, registers the three
     * local receivers, and draws the controls in their idle state until the player connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio515813.this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The player is only bound here, not started, with the START action and player type 0.
            Intent startIntent = new Intent("com.belsavia.full.ngono.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheServiceBound)
        {
            // bindService's return value is kept, so a refused bind is not unbound later in
            // onStop.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts that AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            // Results of the ringtone service; SetRingtoneReceiver receives both actions.
            IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belsavia.full.ngono.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager results for load, load failure, save, expansion and errors.
            IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateControls();
        return;
    }

    /**
     * Both references are null until their connections deliver binders; handlers that use them
     * check for null first.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ImageButton playButton, pauseButton;

    /**
     * Reconciles the bound player with the shown playlist and runs any pending auto-play. If the
     * service has no tracks it is given this playlist. If it already plays the same playlist, this
     * activity adopts the service's instance so both share one cursor and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service that may yield null, which the checks
            // below handle.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null)
            {
                // Re-arms the blinking time display when the player is paused on this playlist,
                // matching the Paused broadcast handling.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    BlinkTimer blink = blinker;
                    if (blink != null)
                        blink.start();
                }
            }

            Playlist p = playlist;
            AudioService svc = audioService;
            if (p != null && svc != null)
            {
                final Playlist servicePlaylist = svc.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    svc.setPlaylist(p);
                    svc.startIndex = 0;
                    svc.setAutoStart(false);
                }
                else if (p.isSameAs(servicePlaylist))
                {
                    p = servicePlaylist;
                    playlist = p;
                    svc.startIndex = 0;
                    svc.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack index plays regardless of player state. Track 0 is
                // played only when the player is stopped, or paused on another playlist. Both
                // requests are consumed once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    if (svc.isStopped() || (svc.isPaused() && !isPlayingCurrentPlaylist()))
                        playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are drawn from the stored modes, not from the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Switches the cache service to "audio_cache.dat" and then loads CACHE_FILENAME if it
            // is not already present, before the sync pass reads any entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNotFound(CACHE_FILENAME);

            // The rows' cache states are brought up to date with the cached files.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio515813.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The service reference is kept; only the bound flag and cacheProxy are reset.
            cacheServiceBound = false;
            cacheProxy = null;
        }
    };

    /**
     * True when a service is bound and its playlist matches the shown one by isSameAs, whatever
     * the playback state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null && playlist != null) ?
                playlist.isSameAs(audioService.getPlaylist()) : false);
    }

    /**
     * Each tick flips the current-time label between visible and invisible while playback is
     * paused. Starting from blinkOn false, the first tick hides it and the second shows it.
     * stopBlink makes it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * -1 means no auto-play request. Otherwise it holds the track index from the AutoPlayTrack
     * extra until it is played.
     */
    private int autoPlayTrack = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Mirrors the title text. It survives recreation and, compared with the no_track string,
     * decides whether service titles may overwrite it.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean trackIsPlaying = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (trackIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (trackIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

        return;
    }

    /**
     * Moves the seek bar and time once, then reposts itself every 1000 ms as long as the service
     * is playing. The chain ends when playback stops or the seek bar is gone.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the time then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Views are looked up lazily and cached, since the stub-inflated controls may be missing.
     * Setting text is skipped when a view is not found.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and compared later.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Dispatches the control buttons. Play restarts the shown playlist at its current row. Prev
     * and next go to the service when it is on this playlist, and otherwise only move the local
     * cursor. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                AudioService svc = audioService;
                if (svc != null)
                {
                    // Play always hands this playlist to the service first, so pressing play
                    // switches the player over from another playlist.
                    svc.setPlaylist(playlist);
                    svc.startIndex = 0;
                    Intent intent = new Intent(svc.getPlayAction(),
                            null, this, svc.getClass());
                    intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                AudioService svc = audioService;
                if (svc != null)
                {
                    Intent intent = new Intent(svc.getPauseAction(), null,
                            this, svc.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                AudioService svc = audioService;
                if (svc != null)
                {
                    Intent intent = new Intent(svc.getStopAction(), null,
                            this, svc.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // With no active playback of this playlist, only the local cursor moves and
                    // the rows are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Audio515813.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Audio515813.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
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
                    default: break;
                }
            }
        }

        return;
    }

    /**
     * Restores visibility only when both the timer and the label exist.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        return;
    }

    /**
     * Re-finds the seek bar each time, since onStop clears it. Without one it returns early. If
     * the service is missing or on another playlist, every control is reset to idle. Otherwise the
     * bar, times and title are synced from the service, the progress updater is posted, and a seek
     * listener is installed.
     */
    private void updateControls()
    {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        int position = 0;

        seekBar.setEnabled(true);
        // Without a loaded track the bar stays enabled at 0 and the times are not touched.
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the current text only when the title view was reset,
            // nothing is stored yet, or it shows no_track. A now-playing text received by
            // broadcast is therefore not overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getTrackTitle());
            }
            position = audioService.getPosition();
            String text;
            if (position != -1)
            {
                seekBar.setProgress(position);
                text = TimeFormat.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                text = "0:00";
            }

            setCurrentTime(text);
            // position is reused for the duration; -1 again shows 0:00.
            position = audioService.getDuration();
            if (position != -1)
                text = TimeFormat.format(position);
            else
                text = "0:00";

            setTotalTime(text);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);

        // Each call installs a new listener, replacing the previous one. Only drags by the user
        // seek, and only while the service still plays this playlist; the time label follows the
        // drag regardless.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar bar) { }
            public void onStartTrackingTouch(SeekBar bar) { }
            public void onProgressChanged(SeekBar bar, int progress,
                                          boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());

        return;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync and
     * releases both bindings and all receivers. Cached title and seek views are dropped so they
     * are found again after restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio515813_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // An unfinished bind is undone too, since bindService was already called.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the scroll row and track state current even if the process
        // is killed while in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, with -1, meaning no fully visible row, becoming 0. The
     * playlist's playback state name and current index are stored as well when a playlist exists.
     * commit() writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREFERENCE_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

        return;
    }

    private SharedPreferences getAppPreferences()
    {
        // One named preferences file holds the shuffle and repeat modes, so they outlive this
        // activity's own preferences.
        return getSharedPreferences("com.belsavia.full.ngono.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, persists it, and
     * shows message when it is non-empty; menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        AudioService svc = audioService;
        if (svc != null)
            svc.setRepeatMode(repeatMode);

        Playlist p = playlist;
        if (p != null)
            p.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

        return;
    }

    /**
     * The stored name is the source of truth and defaults to OFF. valueOf throws
     * IllegalArgumentException for a name that matches no constant. The playlist and service are
     * consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            Playlist p = playlist;
            if (p != null)
                repeatMode = p.repeatMode;
            else
            {
                AudioService svc = audioService;
                repeatMode = (svc != null) ? svc.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The local list is reshuffled first. The service's list is reshuffled only when
     * it is not the local list object itself (equals), which avoids a second shuffle of
     * matching content. The mode is persisted even when neither list exists.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist p = playlist;
        if (p != null)
        {
            p.shuffleMode = shuffleMode;
            // Switching to SEQUENTIAL only changes the field; no reorder call is made here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                p.shuffle();
        }

        AudioService svc = audioService;
        Playlist servicePlaylist = (svc != null) ? svc.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((p != null) ? !servicePlaylist.equals(p) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

        return;
    }

    /**
     * Mirrors getRepeatMode. The stored name defaults to SEQUENTIAL, and the playlist and service
     * are consulted only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCE_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            Playlist p = playlist;
            if (p != null)
                shuffleMode = p.shuffleMode;
            else
            {
                AudioService svc = audioService;
                shuffleMode = (svc != null) ? svc.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returning to an expandable playlist refreshes the ad and acts on the manager's last status.
     * EXPANDED re-runs the expansion, and SAVED reloads with a one-day maximum age. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio515813_PlaylistManager.
                    readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 3600 * 1000);
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent(
                "com.belsavia.full.ngono.Audio515813.PlaylistManager.action.LOAD",
                null, Audio515813.this,
                Audio515813_PlaylistManager.class);

        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);

        return;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.belsavia.full.ngono.Audio515813.PlaylistManager.action.SAVE",
                null, Audio515813.this,
                Audio515813_PlaylistManager.class);

        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through a static setter before the service starts, so the
        // SAVE request finds it.
        Audio515813_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

        return;
    }

    /**
     * Builds an empty playlist shell with the folder, modes and id, hands it to the manager, and
     * passes the resource ids so the manager fills it in the background. SAVE_AFTER_EXPANDING
     * stores the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.belsavia.full.ngono.Audio515813.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio515813_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.folder = "Audio515813/playlist_954876_820323_515813";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Playlist p = expander.build();

        Audio515813_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515813_track_files);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515813_track_titles);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515813_track_descriptions);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515813_track_types);

        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the shown one,
     * keeps the stored modes, is synced with the service and redrawn. A failed load starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean resumePlaying = false;
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist loadedPlaylist;

                AudioService svc = audioService;
                // For example, a null service gives false, a service with no playlist gives true,
                // and otherwise the result says whether the service's list matches the playlist
                // about to be replaced.
                resumePlaying = ((svc != null) ?
                        ((svc.getPlaylist() != null) ?
                                svc.getPlaylist().isSameAs(playlist) : true) : false);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio515813_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored modes override whatever the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once with the modes just applied.
                    savePlaylist();

                    if (resumePlaying)
                    {
                        // resumePlaying implies a service was present a moment ago; audioService
                        // is read again before use.
                        svc = audioService;
                        svc.setPlaylist(playlist);
                        svc.startIndex = 0;
                    }

                    updateControls();

                    svc = audioService;
                    if (svc != null)
                    {
                        if (isPlayingCurrentPlaylist() && svc.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            BlinkTimer blink = blinker;
                            if (blink != null)
                                blink.start();
                        }
                    }
                }
            }
            else if ("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the load path, but without the save, the control refresh and the blink,
                // because the manager saves after expanding.
                Playlist loadedPlaylist;

                AudioService svc = audioService;
                resumePlaying = ((svc != null) ?
                        ((svc.getPlaylist() != null) ?
                                svc.getPlaylist().isSameAs(playlist) : true) : false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio515813_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resumePlaying)
                    {
                        svc = audioService;
                        svc.setPlaylist(playlist);
                        svc.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belsavia.full.ngono.Audio515813.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // An unknown STATUS name makes valueOf throw; only ERROR_EXPANDING has a
                    // visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    // Carries the service's current track position over to a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        AudioService svc = audioService;
        if (svc != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = svc.getPlaylist();
            if (servicePlaylist != null)
            {
                // Callers have just assigned playlist to loadedPlaylist, so this branch runs when
                // the service holds a different object. If the service's list is a different
                // playlist altogether, the method returns and the service keeps playing its own
                // list.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own cursor is trusted only if its row is the service's current
                    // item. Otherwise the current item is looked up in the loaded list, first as
                    // an item and then by URL. For example, if item C sits at row 5 of the loaded
                    // list, the cursor becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), svc.getCurrentItem()))
                    {
                        AudioItem current = svc.getCurrentItem();
                        if (current != null)
                        {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUrl(current.url);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or out of range leaves the loaded list's cursor as it was.
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied whenever the service has a list, so rows show
                // playing or paused correctly.
                loadedPlaylist.playbackState = svc.getPlaybackState();
            }

            // The loaded list goes to the service even when the service had no list before.
            svc.setPlaylist(loadedPlaylist);
            svc.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both listener callbacks, or points
     * the existing adapter at the current playlist. It then restores the saved scroll row and runs
     * any pending auto-play once.
     */
    private void refreshPlaylistAdapter()
    {
        android.support.v7.widget.RecyclerView recycler = recyclerView;
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(Audio515813.this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio515813));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        Playlist p = playlist;
        AudioService svc = audioService;

        if (p != null && svc != null)
        {
            // Unlike onServiceConnected, an explicit track here plays only when the player is
            // stopped, or paused on another playlist; either way the request is consumed.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = p.isSameAs(svc.getPlaylist());
                if (svc.isStopped() || (svc.isPaused() && !isCurrentPlaylist))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean isCurrentPlaylist = p.isSameAs(svc.getPlaylist());
                if (svc.isStopped() || (svc.isPaused() && !isCurrentPlaylist))
                    playTrackAt(0);

                autoPlayFirst = false;
            }
        }

        return;
    }

    /**
     * Clears the task and request fields at once, so a re-prepared progress dialog does not start
     * a second lookup. The dialog swap is posted to the main-thread handler, since results may be
     * delivered off the UI thread.
     */
    private void handleTrackInfoLoaded(final AudioItem audioItem,
                                       final ShoutcastInfo shoutcastInfo,
                                       final TrackInfo tags)
    {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    Audio515813.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String text;
                    // Without stream info, the dialog shows the item title and description, and a
                    // file's tags. Without tags, artist, album and year are blanked here.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        // Compared by identity with ShoutcastInfo.empty(), so only that exact
                        // empty value takes this branch.
                        trackInfoTitle = audioItem.title;
                        text = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A stream song title is shown under the station title after one blank
                        // line, as in "Station", a blank line, then "Song".
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        text = getString((shoutcastInfo.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoShoutcast = text;
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    // A fresh result always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio515813.this.showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Builds share text such as "Song (Artist, Album, 1999)", omitting empty parts. Title "Song"
     * with only year "1999" gives "Song (1999)". Remote items get the URL appended after a space.
     * With no title, the text is only the URL. A non-empty result is wrapped in the listening_to
     * string; an empty one is returned as "".
     */
    private String describeItem(AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                message = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    message = title + " (";
                    if (hasArtist)
                    {
                        message += artist;
                        if (hasAlbum)
                        {
                            message += ", ";
                            message += album;
                        }
                        if (hasYear)
                        {
                            message += ", ";
                            message += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        message += album;
                        if (hasYear)
                        {
                            message += ", ";
                            message += year;
                        }
                    }
                    else if (hasYear)
                        message += year;

                    message += ")";
                }

                if (audioItem.hasUrl())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += audioItem.url;
                }
            }
            else
            {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    message = audioItem.url;
            }
        }

        // Wrapping happens once, after both the title and URL parts are assembled.
        if (message.length() > 0)
            message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * A color of -1 means no swatch, so the controls bar keeps its background. The icons are still
     * re-tinted, with applyThemeColors falling back to the toolbar theme when foregroundColor is
     * -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            android.widget.LinearLayout box;
            if ((box = (LinearLayout) findViewById(R.id.music_controls)) != null)
                box.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must provide the recycler, the music_controls stub and the ad
        // container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    // Without a refresh menu item yet, the animation is remembered and started once the menu is created.
    protected void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Once expanded, nothing is pending, so the flag is cleared.
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;

        return;
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * start a spinner that is no longer wanted.
     */
    protected void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being recreated with retained state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title and type use the activity title resource and the fixed type "Audio".
        return getString(R.string.Audio515813_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Overridden with an empty body, so the base class's handling does not run when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Dialog ids for showDialog and onCreateDialog, then request codes. The permission codes 1 to
     * 3 must match the switch cases in handleStoragePermission and onRequestPermissionsResult, and
     * 50 is the result code of the write-settings screen.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. onCreateTrackContextMenu adds track info, ringtone, notification,
     * alarm and share, and onContextItemSelected handles all of them.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_STOP = 17;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE = 12;
    private static final int MENU_ABORT = 13;
    private static final int MENU_DELETE_CACHED = 19;
    private static final int MENU_RESTART = 18;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_AFTER_CACHING = 11;
    private static final int MENU_PLAY_FROM_CACHE = 15;

    /**
     * ALL_TRACKS and OFF both use the plain repeat icon, ONE_TRACK uses the repeat-one icon, and
     * only OFF is tinted with the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // setColorFilter replaces any earlier filter, so the SRC_IN filter with
                    // activeColor set right after decides the final tint.
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(Audio515813.this, R.attr.colorPrimary));

                    repeatIndicator.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatIndicator.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
                case OFF:
                default:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }

        return;
    }

    /**
     * SHUFFLE only re-tints the current drawable. SEQUENTIAL also resets the drawable to the
     * shuffle icon before tinting it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }

        return;
    }

    /**
     * activeColor comes from the argument or, for -1, from the toolbar theme's text color when
     * that attribute resolves. inactiveColor is derived from it through the theme, or equals it
     * without a theme. Transport buttons and time and title texts get the active color, while both
     * mode indicators start inactive until updateShuffleIndicator and updateRepeatIndicator
     * re-tint them by mode.
     */
    private void applyThemeColors(int foregroundColor)
    {
        if (foregroundColor != -1)
            this.activeColor = foregroundColor;
        else
        {
            int ref = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (ref != 0)
            {
                Context theme = ThemeUtils.getThemedContext(this, ref);
                foregroundColor = ThemeUtils.getTextColor(theme);
                this.activeColor = foregroundColor;
            }
        }

        this.inactiveColor = this.activeColor;
        int ref = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (ref != 0)
        {
            Context theme = ThemeUtils.getThemedContext(this, ref);
            this.inactiveColor = ThemeUtils.getInactiveColor(theme, this.activeColor);
        }

        ImageView button;

        if ((button = (ImageView) findViewById(R.id.play)) != null)
        {
            button.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        if ((button = (ImageView) findViewById(R.id.pause)) != null)
        {
            button.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        if ((text = (TextView) findViewById(R.id.track_title)) != null)
            text.setTextColor(activeColor);

        if ((text = (TextView) findViewById(R.id.time_current)) != null)
            text.setTextColor(activeColor);

        if ((button = (ImageView) findViewById(R.id.prev)) != null)
        {
            button.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        if ((button = (ImageView) findViewById(R.id.next)) != null)
        {
            button.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        if ((button = (ImageView) findViewById(R.id.indicator_shuffle)) != null)
        {
            button.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        if ((button = (ImageView) findViewById(R.id.indicator_repeat)) != null)
        {
            button.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        if ((text = (TextView) findViewById(R.id.time_total)) != null)
            text.setTextColor(activeColor);

        return;
    }

    /**
     * The share action is always shown with its icon. The refresh item is kept only for expandable
     * playlists and is otherwise removed. A spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;
        if (shareMenuEnabled)
        {
            if ((menuItem = menu.findItem(R.id.share)) != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is inflated here, so the base class is called in the form that receives the
        // inflater and menu, with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Re-attaches the ad to the same container used in onCreate once a delayed ad is ready.
        AdManager.attach(Audio515813.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the info dialog and the progress dialog; both are filled or started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progress;
        android.support.v7.app.AlertDialog.Builder builder;
        LayoutInflater inflater;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                inflater = LayoutInflater.from(Audio515813.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(Audio515813.this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Leaving the dialog by OK or back clears the flag, so it is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                        return;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                        return;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                progress = new ProgressDialog(Audio515813.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes the dialog, so the next request
                        // builds and prepares a new one.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                        return;
                    }
                });

                dialog = progress;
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
     * Info dialog: fills the title, with track_has_no_title when it is empty, and shows each
     * heading, divider and text group only when its value is non-empty. Progress dialog: starts
     * the metadata lookup that matches the item, because preparing runs each time the dialog is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleText;
                View titleHeadingView;
                View titleLineView;

                // trackInfoView is inflated without a parent, so findViewById searches only the
                // dialog's own layout.
                if ((titleText = (TextView) trackInfoView.findViewById(R.id.title_text)) != null)
                {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                titleHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                titleLineView = trackInfoView.findViewById(R.id.artist_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.VISIBLE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.VISIBLE);

                    if (titleText != null)
                    {
                        titleText.setText(trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.GONE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.GONE);

                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                titleHeadingView = trackInfoView.findViewById(R.id.album_heading);
                titleLineView = trackInfoView.findViewById(R.id.album_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.VISIBLE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.VISIBLE);

                    if (titleText != null)
                    {
                        titleText.setText(trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.GONE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.GONE);

                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                titleHeadingView = trackInfoView.findViewById(R.id.year_heading);
                titleLineView = trackInfoView.findViewById(R.id.year_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.VISIBLE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.VISIBLE);

                    if (titleText != null)
                    {
                        titleText.setText(trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.GONE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.GONE);

                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                titleHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.VISIBLE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.VISIBLE);

                    if (titleText != null)
                    {
                        titleText.setText(trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.GONE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.GONE);

                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                titleHeadingView = trackInfoView.findViewById(R.id.description_heading);
                titleLineView = trackInfoView.findViewById(R.id.description_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.VISIBLE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.VISIBLE);

                    if (titleText != null)
                    {
                        titleText.setText(trackInfoDescription);
                        titleText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known; otherwise scrollTo could land short of the saved
                            // offset.
                            scrollView.post(new Runnable()
                            {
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
                    if (titleHeadingView != null)
                        titleHeadingView.setVisibility(View.GONE);

                    if (titleLineView != null)
                        titleLineView.setVisibility(View.GONE);

                    if (titleText != null)
                        titleText.setVisibility(View.GONE);
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    // Live streams are queried for stream info only when their URL is not the last
                    // one that failed; a known bad URL goes straight to the dialog with empty
                    // info.
                    if (audioItem.source.isLive())
                    {
                        if (isNewBadUrl(audioItem.url))
                        {
                            trackInfoItem = audioItem;
                            final AudioItem temp = audioItem;
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                            {
                                public void onResult(ShoutcastInfo info)
                                {
                                    handleTrackInfoLoaded(temp, info, null);
                                }

                                public void onError(String url, int code)
                                {
                                    // Remembering the failing URL makes the next request for the
                                    // same stream skip the query. The empty result follows.
                                    if (code == -1 || code == -3)
                                        lastBadUrl = url;
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.url});
                        }
                        else
                            handleTrackInfoLoaded(audioItem, ShoutcastInfo.empty(), null);
                    }
                    else
                    {
                        // Files and remote tracks are read for tags instead; the listener always
                        // passes empty stream info.
                        trackInfoItem = audioItem;
                        final AudioItem temp = audioItem;
                        TrackInfoListener infoListener = new TrackInfoListener()
                        {
                            public void onTrackInfo(TrackInfo info)
                            {
                                handleTrackInfoLoaded(temp, ShoutcastInfo.empty(), info);
                            }
                        };

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            metadataTask = assetTask;
                            try
                            {
                                String path = audioItem.url;
                                // An asset path is prefixed with the playlist folder. For example,
                                // folder "a/b" and url "x.mp3" give "a/b/x.mp3", while an empty
                                // folder leaves the url as is.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;

                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, its URL is remembered as bad and
                                // the dialog still opens, showing only the item's own fields.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            lastBadUrl = temp.url;
                                            handleTrackInfoLoaded(temp, ShoutcastInfo.empty(), null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else
                {
                    // Nothing to fetch, for example after a restart without a pending item, so the
                    // progress dialog is removed after the current prepare step.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
            default: break;
        }

        return;
    }

    private boolean isNewBadUrl(String url)
    {
        // A null URL is never new. With lastBadUrl null, any non-null URL counts as new.
        return ((url != null)) ? !url.equals(lastBadUrl) : false;
    }

    private void showToast(String message)
    {
        // Empty messages are dropped, which is how setRepeatMode and setPlaylistMode stay silent
        // for menu selections.
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Actions not handled here, and the shuffle items, which are applied and still passed on, go
     * to the base class. Handled actions return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only reports that no current track is available.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                AudioService svc = audioService;
                if (svc != null)
                {
                    Intent intent = new Intent(svc.getStopAction(), null,
                            this, svc.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat choices need a loaded playlist; without one they are passed to the base
                // class.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Stores the scroll row before re-expanding, so refreshPlaylistAdapter can restore it
            // when the new playlist arrives.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
            {
                String message = "";
                AudioService svc = audioService;

                // The service's title is used unless it equals the no_track text, followed by the
                // current item's URL. Without a loaded track, the shown playlist's current row is
                // described instead, and the app-label sentence covers anything still empty.
                if (svc != null && svc.hasTrack())
                {
                    String title = svc.getTrackTitle();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = svc.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = describeItem(playlist.getCurrentItem());

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        else
            return true;

        return false;
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; OFF is the fallback repeat choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subMenuItem;
        SubMenu subMenu;
        MenuItem item;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null && (subMenu = subMenuItem.getSubMenu()) != null)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            if ((item = subMenu.findItem(id)) != null)
                item.setChecked(true);
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null && (subMenu = subMenuItem.getSubMenu()) != null)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;

            switch (repeatMode)
            {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }

            if ((item = subMenu.findItem(id)) != null)
                item.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ignores every playback broadcast unless a service is bound and playing this playlist by
     * isSameAs. It then updates the controls for state, position, now-playing text and error
     * messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.belsavia.full.ngono.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
                intent.getIntExtra("com.belsavia.full.ngono.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is found again before resetting. The title
                        // is blanked unless it already shows no_track.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default: break;
                }

                // Rows are redrawn after every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.belsavia.full.ngono.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.belsavia.full.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.belsavia.full.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.belsavia.full.ngono.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the player is
                // stopped blanks the title instead, unless it currently shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.belsavia.full.ngono.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belsavia.full.ngono.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text; a missing message leaves it as it is.
                String text = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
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
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * have empty bodies, so the results change nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.belsavia.full.ngono.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
