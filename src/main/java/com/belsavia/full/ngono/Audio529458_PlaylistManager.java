/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the result in a process-wide static playlist, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers can read the last status from any context even when no
 * instance is running. A cancel intent is caught in onStartCommand on the main thread, which marks
 * the flag, the loader and the expander. The worker thread checks those marks after it finishes
 * loading or expanding. Saving goes through a fresh loader wrapped around the playlist.
 */
package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio529458_PlaylistManager extends IntentService {
    /**
     * Each action string starts with the prefix that getActionPrefix returns. onHandleIntent
     * dispatches on these actions, and ACTION_CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.belsavia.full.ngono.Audio529458.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.belsavia.full.ngono.Audio529458.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.belsavia.full.ngono.Audio529458.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.belsavia.full.ngono.Audio529458.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, each sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this app process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.belsavia.full.ngono.Audio529458.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so getActionPrefix does
     * not match them. The same keys are read from request intents and written into outcome
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.belsavia.full.ngono.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS = "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_FILES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private preferences file that holds the last status under the key STATUS.
     */
    private static final String PREFERENCES_NAME = "com.belsavia.full.ngono.Audio529458.PlaylistManager";

    /**
     * Static so the loaded or expanded playlist outlives a single service instance; the expand and
     * save actions read it instead of taking a playlist in the intent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * changes it on the worker thread; setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager
    private LocalBroadcastManager broadcaster;

    // Loader and expander objects, and a flag to cancel a blocking operation
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared in this class, so once a cancel arrives, every
     * later load or expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a live field, so the answer reflects the last
     * setStatus call made by any instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return Audio529458_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING or EXPANDING only; every other status, including UNKNOWN when nothing is
     * stored yet, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio529458_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio529458_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string; for example, ACTION_LOAD is this
     * prefix followed by action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.belsavia.full.ngono.Audio529458.PlaylistManager.";
    }

    public Audio529458_PlaylistManager() {
        // IntentService gives this name to the worker thread it creates.
        super("Audio529458_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio529458_PlaylistManager.class
        );

        intent.putExtra(
                EXTRA_FILENAME,
                fileName
        );

        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a cached file of
        // any age is accepted; intents without this extra get a one-day limit instead.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L
        );

        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Default to UNKNOWN
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Try to get the saved status from the shared preferences
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The key is absent until the first setStatus call, which leaves the result as UNKNOWN.
        // Only setStatus writes this key, always with an enum name, which valueOf maps back to its
        // constant.
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store the status in the shared preferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless it is saving, and cancel the expander
        if (status != PlaylistStatus.SAVING
                && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            // The status test reads the service field, so once status is SAVING, a loader that is
            // writing a playlist is left to finish.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once even
     * while onHandleIntent is busy with an earlier request on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Monitor intents to see if we've been asked to cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set the cancelled flag
            this.cancelled = true;

            // Cancel any request to load or expand
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 60 * 60 * 24 * 1000 = 86,400,000 ms.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        60 * 60 * 24 * 1000L);
                // A missing or empty name fails at once; broadcastError leaves out the name extra
                // when the name is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the playlist from cached storage
                    Playlist tempPlaylist = this.loadPlaylist(fileName, maxAgeMilliseconds);

                    // The marks are checked only after loading finishes, so a cancel during the
                    // load discards its result. Because loader and expander persist between
                    // requests, a cancelled expander left from an earlier expand also makes this
                    // load count as cancelled.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (tempPlaylist != null) {
                            if (tempPlaylist != null) {
                                final Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on success; a failed load
                                // keeps the previous one.
                                currentPlaylist = tempPlaylist;
                                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
                                broadcaster.sendBroadcast(loadIntent);
                            }
                        } else {
                            // The status extra carries the reason set in loadPlaylist, such as
                            // STALE, NOT_FOUND or ERROR_LOADING; if the loader reported failure
                            // without throwing, the status is still LOADING.
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get a reference to the current playlist for convenience
                final Playlist calledPlaylist = getCurrentPlaylist();

                // Expansion works on the static playlist, so a load must have succeeded earlier in
                // this process; otherwise ERROR_EXPANDING is broadcast with neither a file name
                // nor an ID.
                if (calledPlaylist != null) {
                    // Get a reference to the current playlist ID for convenience
                    final String playlistId = calledPlaylist.id;

                    // Assume a default result
                    Playlist expandedPlaylist = null;

                    // Get the resource IDs of the playlist's components
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the name of the file into which to save the expanded playlist
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Save after expanding if requested and the filename isn't empty
                    final boolean keepPlaylist = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check for cancellation
                    if (cancelled) {
                        // A cancel received before expansion starts skips reading the resources
                        // altogether.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, calledPlaylist.id);
                        return;
                    } else if (calledPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Create a playlist expander
                            expander = new Playlist.PlaylistExpander(
                                    calledPlaylist.id,
                                    calledPlaylist.title);

                            // Expand the playlist using the current resources
                            if (expander != null) {
                                // Read the playlist's components from the resources
                                String[] fileUrls = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypeNames = resources.getStringArray(trackTypesResId);

                                // Fields not passed to the constructor are copied onto the
                                // expander, so the built playlist carries the same author, folder,
                                // description and image as its source.
                                expander.author = calledPlaylist.author;
                                expander.folder = calledPlaylist.folder;
                                expander.description = calledPlaylist.description;
                                expander.imageUrl = calledPlaylist.imageUrl;

                                // build turns the expander's result into the new playlist; if
                                // getResources returned null, expandedPlaylist stays null and
                                // ERROR_EXPANDING follows.
                                expandedPlaylist = expander.expand(
                                        fileUrls,
                                        titles,
                                        descriptions,
                                        trackTypeNames).build();
                            }
                        }
                    }

                    // Check for an error, or if the expansion was cancelled
                    if ((expander != null && expander.isCancelled())) {
                        // Cancellation is checked before the result, so an expansion cancelled
                        // partway is reported as cancelled even if it returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expanded playlist
                        AudioService.onPlaylistExpanded(calledPlaylist);

                        if (expandedPlaylist != null) {
                            // AudioService was handed calledPlaylist just above, before the static
                            // playlist is swapped here for the expanded one.
                            final Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }

                        // Saving after expansion moves the status on to SAVING and then to SAVED
                        // or ERROR_SAVING, so EXPANDED is not the last stored status. A null file
                        // name passes the keepPlaylist check, and savePlaylist then reports
                        // ERROR_SAVING.
                        if (keepPlaylist) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before savePlaylist runs lets onDestroy see it from the start;
                // with a null playlist or an empty name, savePlaylist changes it straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't do anything here - we cancelled above in onStartCommand

            }
        }
    }

    /**
     * Returns the playlist only when the cached file loads without being cancelled or failing and
     * is fresh enough; every other path returns null and leaves the reason in the status. For
     * example, with a limit of 86,400,000 ms and a file written 90,000,000 ms ago, cachedAge
     * exceeds the limit, the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        // Assume the default playlist result, in case we encounter an error
        Playlist result = null;

        // Create a new playlist loader
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Get the current time, and load the file from cached storage
                long currentTime = System.currentTimeMillis();
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                loader.load(this, fileName);

                // Check the loader states
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Get cached storage's age, and check it's within limits
                    long cachedAge = currentTime - loader.timestamp;

                    // Check whether the cache has gone stale
                    if (maxAgeMilliseconds > 0
                            && (cachedAge < 0 || cachedAge > maxAgeMilliseconds)) {
                        // A negative age, meaning a timestamp later than now, also counts as
                        // stale; with a limit of 0 or less, neither test runs.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the playlist from the loader
                        result = loader.getPlaylist(this);

                        // Only fresh loads reach AudioService, and they do so before
                        // onHandleIntent broadcasts the result.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service of the loaded playlist
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a new loader that replaces the loader field, so a later cancel
     * or onDestroy acts on this save's loader. Success ends in SAVED with a PLAYLIST_SAVED
     * broadcast; a null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;

        if (playlist == null || fileName == null || "".equals(fileName)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Create a playlist loader for the playlist to save
            loader = new Playlist.PlaylistLoader(playlist);

            // If the loader was created, try to save to the file
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(savedIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status extra always holds the current status name, so receivers learn which step failed;
     * the file name and ID are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Lets other code replace the static playlist directly, with no status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
}
