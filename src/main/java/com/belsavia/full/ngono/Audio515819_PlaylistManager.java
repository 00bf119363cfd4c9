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
 * This IntentService loads and saves playlists, and also 'expands' them with
 * values retrieved from resource arrays.
 */
public class Audio515819_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which runs before onHandleIntent, so every broadcast below can use it;
     * broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Whether a computationally expensive task has been cancelled while in
     * progress.
     */
    private volatile boolean cancelled;

    // Intent actions handled and broadcasts sent by this class.
    private final static String ACTION_LOAD = "com.belsavia.full.ngono.Audio515819.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.belsavia.full.ngono.Audio515819.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.belsavia.full.ngono.Audio515819.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.belsavia.full.ngono.Audio515819.PlaylistManager.action.CANCEL";
    public final static String BROADCAST_ERROR = "com.belsavia.full.ngono.Audio515819.PlaylistManager.broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = "com.belsavia.full.ngono.Audio515819.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.belsavia.full.ngono.Audio515819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.belsavia.full.ngono.Audio515819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.belsavia.full.ngono.Audio515819.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it is shared by every instance of the service. Load and expand replace it, expand
     * reads it as its source, and ACTION_SAVE writes it.
     */
    private static Playlist lastPlaylist;

    // Extras used with the actions and broadcasts above.
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_FILENAME = "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.belsavia.full.ngono.PlaylistManager.extra.STATUS";
    public final static String EXTRA_TITLES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_FILES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader ioTask;

    /**
     * Status associated with this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio515819_PlaylistManager() {
        super("Audio515819_PlaylistManager");
    }

    /**
     * Creates and returns an Intent to load a playlist with the specified file
     * name 'filename'.
     *
     * @param context
     *            Context in which to create the Intent.
     * @param filename
     *            Name of playlist file.
     * @return Playlist load Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio515819_PlaylistManager.class);

        // A maximum age of 0 disables the check for stale playlists.
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads the playlist with the specified filename. This will return null if
     * there is no file with the specified filename, or if the file already
     * exists, but is older than maxAgeMillisecs in milliseconds.
     *
     * Note that this is a potentially lengthy blocking operation.
     *
     * @param filename
     *            Name of playlist file.
     * @param maxAgeMillisecs
     *            Threshold in milliseconds for determining if previously saved
     *            Playlist file is too old.
     * @return Playlist loaded from file, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Each load replaces ioTask, so a cancel from onStartCommand reaches the task that is
        // currently running.
        ioTask = new Playlist.PlaylistLoader();
        if (ioTask == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so a slow load does not add to the playlist's age.
            long millisecsNow = System.currentTimeMillis();
            ioTask.load(this, filename);
            // A cancelled or failed load returns null without changing the status. The status
            // stays LOADING, as set by onHandleIntent.
            if (ioTask.isCancelled() || ioTask.hasFailed()) {
                return playlist;
            }
            // For example, now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms. That
            // is fresh under the one-day default of 86,400,000.
            long playlistAgeMillisecs = millisecsNow - ioTask.timestamp;
            // A negative age means the saved timestamp is later than now. It counts as stale, but
            // only when maxAgeMillisecs > 0.
            if (maxAgeMillisecs > 0 &&
                    (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                playlist = null;
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = ioTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists, and before onHandleIntent sends
                // its LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException ex) {

            // File to load can't be located.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            // FileNotFoundException extends IOException, so its catch must come first; this clause
            // gets every other IOException.
            ex.printStackTrace();

            // Some other kind of I/O exception occurred.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the current status associated with this service.
     *
     * @return Service status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match those in setStatus. The status lives in
        // preferences so other components can read it without a service instance.
        SharedPreferences sharedPrefs = ctxWrapper.getSharedPreferences(
                "com.belsavia.full.ngono.Audio515819.PlaylistManager", MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant, for example after a constant is renamed.
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of the actions and broadcasts used by this service.
     */
    public static String getPackagePrefix() {
        // Must match the prefix of the ACTION_ and BROADCAST_ strings above. The EXTRA_ keys use a
        // different prefix and do not start with this one.
        return "com.belsavia.full.ngono.Audio515819.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * Saves the specified playlist to the filename with the specified
     * 'filename'.
     *
     * Note that this is a potentially lengthy blocking operation.
     *
     * @param playlist
     *            Playlist to save to file.
     * @param filename
     *            Filename to which playlist is to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Nothing is written for a missing playlist or a null or empty filename. broadcastError
        // leaves out the filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the I/O starts, so onDestroy will not cancel the task partway
        // through a save.
        setStatus(PlaylistStatus.SAVING);
        ioTask = new Playlist.PlaylistLoader(playlist);
        if (ioTask == null) {
            return;
        }

        try {
            ioTask.save(this, filename);
            // SAVED is set only after save returns without an exception.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that playlist has been saved.
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();

            // If saving playlist fails for any reason, then broadcast the
            // error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the specified PlaylistManager status in package-specific Shared
     * Preferences for this Service. This status can be retrieved later using
     * the readStatus() method.
     *
     * @param status
     *            PlaylistManager status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcastError reports the new status even if preferences
        // are unavailable. commit() writes synchronously, so readStatus sees the value once this
        // returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.belsavia.full.ngono.Audio515819.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error that occurred during playlist loading, expanding or
     * saving.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the error status before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns true if the playlist manager is currently 'expanding' a playlist.
     *
     * @return Whether playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this service is currently loading a playlist.
     *
     * @return Whether service is loading a playlist.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {

        // Expanding a playlist also counts as loading.
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this service is currently saving a playlist.
     *
     * @return Whether service is saving a playlist.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {

        // Expanding a playlist also counts as saving, because the playlist may
        // be saved automatically after expanding.
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the instance of the support v4 LocalBroadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading task (unless saving) or expanding task still in
     * progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled and is left to finish. A load or expansion that is
        // running or pending is cancelled.
        if (status != PlaylistStatus.SAVING && ioTask != null) {
            boolean isBusy = (ioTask.isRunning() || ioTask.isPending());
            if (isBusy) {
                ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            boolean isBusy = (expander.isRunning() || expander.isPending());
            if (isBusy) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves a Playlist.
     *
     * @param intent
     *            Intent for loading, expanding or saving a playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Optional maximum age in milliseconds of previously loaded
            // playlists. Use 0 or a negative value to always accept the
            // loaded playlist.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms (one day);
            // this fits in an int before widening to long. createLoadIntent passes 0, so its loads
            // never go stale.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            Playlist playlist = null;

            // Check whether we have provided a filename for the playlist.
            if (filename != null && !"".equals(filename)) {

                // If 'fresh' (or no maximum age specified), this will load
                // playlist from the filesystem.
                playlist = loadPlaylist(filename, maxAge);

                // Check whether loading has been cancelled.
                boolean cancelled = this.cancelled || (ioTask != null && ioTask.isCancelled()) ||
                        (expander != null && expander.isCancelled());
                // The cancelled field is never reset within this code. Once ACTION_CANCEL sets it,
                // every later load on this instance is reported as CANCELLED_LOADING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {

                    // Broadcast that playlist has been loaded.
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before the broadcast, so receivers can read it
                        // through getLastPlaylist.
                        lastPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {

                    // Broadcast that playlist could not be loaded.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the task
                    // failed.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // Reached when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the last loaded playlist with values from the resource
            // string arrays passed in the extras.
            Playlist source = lastPlaylist;
            // Expanding needs an earlier successful load, or a call to setLastPlaylist.
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = source.id;
            // All four IDs must be supplied. 0 is never a valid resource ID, and getStringArray
            // throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because !"".equals(null) is true. savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // If a cancel came before expanding started, the resource arrays are never read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The local copy keeps every step below on the same expander, even if the
                        // volatile field is replaced.
                        Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.description = source.description;
                        currentExpander.folder = source.folder;
                        currentExpander.author = source.author;
                        currentExpander.imageUrl = source.imageUrl;
                        playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion wins over any result. The result is dropped and
            // lastPlaylist is left unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(source);

                // Broadcast that playlist has been expanded.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist becomes lastPlaylist before the broadcast, and it is the
                // source for the next expansion.
                lastPlaylist = playlist;
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);

                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast on the same thread. The status then moves
                    // from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the last load or expansion left in lastPlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Cancels ongoing playlist loading or expanding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because IntentService would otherwise
            // queue it behind the intent still running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (ioTask != null) {
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, but onHandleIntent has no branch
        // for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
