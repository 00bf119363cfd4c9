/*
 * Runs playlist load, expand, save and cancel requests on a background worker thread, and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the action. A load reads a
 * file through a PlaylistLoader and checks its age. An expand builds a new playlist from four
 * string-array resources through a PlaylistExpander. A save writes the static current playlist
 * back through a new loader. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences, so the static isLoading, isExpanding and isSavingOrExpanding checks can read
 * it from any context. Cancel requests are caught in onStartCommand on the main thread, where they
 * set a flag and mark the active loader and expander as cancelled.
 */
package com.belsavia.full.ngono;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515826_PlaylistManager extends IntentService
{
    /**
     * Serves two purposes: it names the shared-preferences file that holds the status, and it is
     * the root of every action and broadcast name below.
     */
    private static final String PREFS_NAME = "com.belsavia.full.ngono.Audio515826.PlaylistManager";

    /**
     * Both fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel these objects while the worker thread is using them. Each load or save replaces
     * loader with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate and used for every result broadcast, so results reach only receivers
     * registered with this app's LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PREFS_NAME + ".action.";

    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";

    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.belsavia.full.ngono.PlaylistManager.extra.";

    /**
     * Carried in load and save requests and echoed back in result broadcasts, so receivers can
     * match a result to its file.
     */
    public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Gives the load age limit in milliseconds. Zero or a negative value accepts the file whatever
     * its timestamp; when the extra is absent, onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Holds the status name, attached to error and not-loaded broadcasts so receivers learn why
     * the work stopped.
     */
    public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";

    /**
     * In-memory copy of the status that setStatus keeps in step with preferences. broadcastError
     * and the not-loaded broadcast read it, so status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never cleared in this class, so every later load or expand
     * handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance. It is set by a successful load or expand
     * and by setCurrentPlaylist, and expand and save act on whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audio515826_PlaylistManager()
    {
        super("Audio515826_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for this service with a max age of 0, so loadPlaylist takes the
     * branch that accepts any successfully read playlist without checking its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio515826_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long)0);
        return intent;
    }    

    /**
     * Returns a playlist only when the loader finishes without cancellation or failure and, for a
     * positive max age, the saved timestamp falls within that age. Otherwise it returns null, with
     * status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING when the loader
     * reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before load runs, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                if (maxAgeInMilliseconds <= 0) {
                    playlist = loader.getPlaylist(Audio515826_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // Example: with a one-day limit of 86400000 ms and a timestamp 90000000 ms
                    // old, age exceeds the limit, so the status becomes STALE and null is
                    // returned. A negative age means a timestamp in the future, which is also
                    // treated as stale.
                    long age = now - loader.timestamp;
                    if ((age < 0) || (age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored. The stored string is always written by
     * setStatus as an enum name, so valueOf reads it back as the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching the loader. Otherwise the playlist is wrapped in a new loader and written,
     * then SAVED and a saved broadcast carrying the filename follow.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Storing the save loader in the shared field lets onDestroy see it; onDestroy skips
        // cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Counts EXPANDING as loading as well, so callers waiting on either kind of work see true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status)
               || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * commit() writes synchronously, so the new status is in storage before any broadcast that
     * follows, and getStatus callers elsewhere see it once they receive that broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the current field value, so callers set status first. The filename and
     * playlist id are attached only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop unfinished work, but let a save in progress complete
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here on the IntentService worker thread one at a time, so a load, expand
        // and save never overlap. Each branch writes its status first so the static checks reflect
        // the work at once.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, AlarmManager.INTERVAL_DAY);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked after the load returns, and any of the three signals
                    // turns the result into CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null) {
                            Intent resultsIntent = new Intent();
                            resultsIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            resultsIntent.putExtra(EXTRA_FILENAME, filename);
                            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultsIntent);
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader stopped without an exception.
                        Intent resultsIntent = new Intent();
                        resultsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultsIntent.putExtra(EXTRA_STATUS, status.name());
                        resultsIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultsIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    
                        // Each resource id defaults to 0 when its extra is absent, so expand
                        // requests are expected to supply all four.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving after expansion requires the extra to be true and the filename
                        // not to be the empty string.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else if (playlist != null) {
                        Resources res = getResources();
                                                
                        if (res != null) {
                          // The expander is given only the id and title; description, folder,
                          // author and image URL are copied onto it so the expanded playlist keeps
                          // them.
                          expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                          if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);                                
                                expander.description = playlist.description;
                                expander.folder = playlist.folder;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;                
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // expansion wins even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (expandedPlaylist != null) {
                            Intent resultsIntent = new Intent();
                            resultsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist with the expanded one means a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultsIntent);
                        }
                        
                        // The save runs on the same worker thread before the next queued intent,
                        // moving the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds; savePlaylist sets SAVING again
                // and rejects a null playlist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent is delivered, ahead of queued work,
        // so a cancel can reach a loader or expander that is still running. The intent is still
        // passed to super, so it is queued and later ignored by onHandleIntent.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
