/*
 * Runs playlist work in the background: queued intents are handled one at a time on a worker
 * thread, loading a playlist file, expanding the current playlist from string-array resources, or
 * saving it, and results go out as local broadcasts. setStatus writes progress both to a field and
 * to private shared preferences, so the static readStatus helpers can query it from any component.
 * The static currentPlaylist is the hand-off point: load and expand assign it before broadcasting,
 * and expand and save read it. CANCEL is handled at once in onStartCommand on the main thread by
 * setting the volatile fields the worker checks.
 */
package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529455_PlaylistManager extends IntentService {

    /**
     * Serves two uses: it is the shared preferences file name that holds the persisted status,
     * and, with a trailing dot, the prefix returned by getActionPrefix.
     */
    public static final String PLAYLIST_KEY_PREFIX = "com.belsavia.full.ngono.Audio529455.PlaylistManager";
    //Intent actions for activities to notify this service:
    public static final String ACTION_LOAD = "com.belsavia.full.ngono.Audio529455.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.belsavia.full.ngono.Audio529455.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.belsavia.full.ngono.Audio529455.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.belsavia.full.ngono.Audio529455.PlaylistManager.action.CANCEL";
    //Intent parameters:
    public static final String PARAM_FILENAME = "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME";
    public static final String PARAM_PLAYLIST_ID = "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID";
    //PLAYLIST_LOADED params: filename, playlist_id.
    //PLAYLIST_NOT_LOADED params: filename, status.
    //ERROR params: filename, playlist_id, status.
    public static final String PARAM_MAX_AGE_MILLISECS = "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource id extras are read with a default of 0 by EXPAND, so callers must supply
     * every one of them as a string-array resource id.
     */
    public static final String PARAM_FILES_RESOURCE_ID = "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RESOURCE_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RESOURCE_ID = "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RESOURCE_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus constant name, taken from the status field at the moment of
     * broadcasting.
     */
    public static final String PARAM_STATUS = "com.belsavia.full.ngono.PlaylistManager.extra.STATUS";
    //Intent actions for activities to receive notifications from this service:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.belsavia.full.ngono.Audio529455.PlaylistManager.broadcast.ERROR";
    //current Playlist = loaded or expanded Playlist available for the other classes
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
     * so callers set the status first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; the main thread marks it cancelled in onStartCommand
     * and onDestroy while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created only by an EXPAND request and cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast goes through it,
     * so delivery stays inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Read by the worker after a load and before an expansion.
     */
    private volatile boolean cancelled; //Set to true when CANCEL is received

    public Audio529455_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio529455_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0, so loadPlaylist accepts the file
     * whatever its age; without that extra the handler would apply its one-day default.
     */
    static Intent createLoadIntent(Context parent, String playlistFilename) {
        Intent loadIntent = new Intent(
                Audio529455_PlaylistManager.ACTION_LOAD,
                null,
                parent,
                Audio529455_PlaylistManager.class);
        loadIntent.putExtra(Audio529455_PlaylistManager.PARAM_FILENAME, playlistFilename);
        loadIntent.putExtra(Audio529455_PlaylistManager.PARAM_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     * Returns a playlist only if the loader finished without cancel or failure and the age check
     * passed, then marks it FRESH; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader was cancelled or failed without throwing.
     * Example: with a limit of 86400000 and a timestamp 1000 before t1, the age 1000 is in range
     * and the file is accepted; a timestamp after t1 gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String playlistFilename, long validSeconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                long t1 = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillisecs = (t1 - loader.timestamp);
                    // A non-positive maximum age accepts a file of any age
                    if (validSeconds <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= validSeconds)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent assigns currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass and the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so activities can call it with their own context; it opens the same private
     * preferences file that setStatus writes, and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_KEY_PREFIX, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf needs a constant name; setStatus only ever stores name() values.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The result is the leading part of every ACTION_ and BROADCAST_ string, but not of the PARAM_
     * keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_KEY_PREFIX + ".";
    }

    /**
     * Lets other classes replace the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; success sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns early, while bad arguments or an IOException fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist, replacing any loading loader, so a CANCEL
            // arriving now reaches this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                //Tell which file was saved:
                broadcastIntent.putExtra(PARAM_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Skips the error steps below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in another component sees
     * the new value and any broadcast sent next matches it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        //Persist the status so that readStatus() can read it from other components.
        SharedPreferences sp = getSharedPreferences(PLAYLIST_KEY_PREFIX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEdit = sp.edit();
            if (spEdit != null) {
                spEdit.putString("STATUS", newStatus.name());
                spEdit.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must expect
     * either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from components
     * holding no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load is marked cancelled, but not while the status is SAVING, so an ongoing save
     * is left to finish; a pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        //Cancel a running load and a running expansion
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isLoading() ||
                loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the intent action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(PARAM_FILENAME);
                // Default maximum age: one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING; for null the
                // broadcast carries no filename extra.
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillisecs);
                // Checked after the load returns, so a cancelled load sends an ERROR broadcast
                // with CANCELLED_LOADING instead of NOT_LOADED.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        //Set currentPlaylist BEFORE sending the intent to bound objects:
                        currentPlaylist = loadedPlaylist;
                        //Tell which file was loaded and its ID:
                        broadcastIntent.putExtra(PARAM_FILENAME, playlistFile);
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else { // loadedPlaylist == null
                    // Here the status is whatever loadPlaylist left, such as STALE or NOT_FOUND,
                    // and it is sent in PARAM_STATUS.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    //Tell status and file not loaded:
                    broadcastIntent.putExtra(PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(PARAM_FILENAME, playlistFile);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                // Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
                // one the request ends with ERROR_EXPANDING and an error broadcast with no extras.
                if (oldPlaylist != null) {
                    final int filesResId =
                            intent.getIntExtra(PARAM_FILES_RESOURCE_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(PARAM_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(PARAM_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(PARAM_TRACK_TYPES_RESOURCE_ID, 0);
                    final String oldPlaylistFile =
                            intent.getStringExtra(PARAM_FILENAME);
                    // A missing filename is null, which passes the empty-string test; with the
                    // flag set, savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !("".equals(oldPlaylistFile))
                                    && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before expansion starts stops it here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Only id and title go to the constructor; folder, description, author
                            // and image URL are copied from the old playlist so the result keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = oldPlaylist.folder;
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            //Set currentPlaylist BEFORE sending the intent to bound objects:
                            currentPlaylist = expandedPlaylist;
                            //Tell which ID was expanded:
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, oldPlaylistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist to the filename extra; savePlaylist sets SAVING again
                // itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand() for handling of synchronous CANCEL commands
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // CANCEL intents are passed on as well, and reach onHandleIntent, which does nothing with
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}
