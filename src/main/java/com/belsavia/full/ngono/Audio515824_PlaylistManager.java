/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, expanding builds a Playlist.PlaylistExpander from
 * four string-array resources, and saving goes through savePlaylist, which an expand request can
 * also call. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, and the static getStatus helpers read the stored copy. The static currentPlaylist
 * is shared state: expand and save read it, and successful load and expand broadcasts replace it.
 * Cancel requests are caught in onStartCommand on the main thread, so they can flag a loader or
 * expander that is still running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio515824_PlaylistManager extends IntentService {
    /**
     * Action strings matched by onHandleIntent and onStartCommand; callers must use exactly these
     * values for a request to be handled.
     */
    private static final String ACTION_EXPAND  = "com.belsavia.full.ngono.Audio515824.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD    = "com.belsavia.full.ngono.Audio515824.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE    = "com.belsavia.full.ngono.Audio515824.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL  = "com.belsavia.full.ngono.Audio515824.PlaylistManager.action.CANCEL";
    private static final String NAME_PREFIX    = "com.belsavia.full.ngono.Audio515824.PlaylistManager";
    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so a caller has to use the
     * public EXTRA_ constants rather than build keys from the action prefix.
     */
    private static final String EXTRA_PREFIX   = "com.belsavia.full.ngono.PlaylistManager";

    private static final String BROADCAST_SAVED                = NAME_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED               = NAME_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED           = NAME_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED             = NAME_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                = NAME_PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_MAX_AGE_IN_MILLISECS     = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME                 = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                      = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status; broadcastError and broadcastLoaded put its name in their
     * intents, while the static getters read the copy stored by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every instance of the service and by other classes through the static accessors,
     * with no locking.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an intent for this service to perform action Load with the given file name,
     * accepting a stored playlist of any age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio515824_PlaylistManager.class);
        // These concatenated keys equal EXTRA_FILENAME and EXTRA_MAX_AGE_IN_MILLISECS, so
        // onHandleIntent finds them.
        intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        // Zero turns off the age check in loadPlaylist, which only applies when the maximum age is
        // above 0; without this extra the one-day default would apply.
        intent.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", (long) (0));
        return intent;
    }

    /**
     * Every broadcast action starts with this string, so a receiver can match all of this
     * service's broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return Audio515824_PlaylistManager.NAME_PREFIX + ".";
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // while an expand runs.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and STATUS key that setStatus writes; with nothing
        // stored the result stays UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belsavia.full.ngono.Audio515824.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio515824_PlaylistManager() {
        super("Audio515824_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the current job at once instead of waiting behind it; the intent is still queued, and
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a write already under way is not cut off
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            // cancel the loader unless a playlist is being saved
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoading reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age: one day
            final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result still reaches broadcastLoaded below, which then sends NOT_LOADED
            // carrying the status loadPlaylist left, such as STALE or NOT_FOUND.
            Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
            // A cancel from any source wins over the result: the service flag, the loader state,
            // or an expander left from an earlier request.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                broadcastLoaded(playlist, filename);
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlistToBeExpanded = Audio515824_PlaylistManager.getCurrentPlaylist();
            if (playlistToBeExpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistToBeExpanded.id;
            // Each resource id defaults to 0 when missing, so callers must supply all four array
            // ids; the arrays are passed to the expander together.
            final int arrayIdOfAudioFiles = intent.getIntExtra(Audio515824_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int arrayIdOfTrackTitles = intent.getIntExtra(Audio515824_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int arrayIdOfTrackDescriptions = intent.getIntExtra(Audio515824_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int arrayIdOfTrackTypes = intent.getIntExtra(Audio515824_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filenameOfResultingPlaylist = intent.getStringExtra(Audio515824_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes the empty-string test, and savePlaylist then reports
            // ERROR_SAVING for it.
            final boolean saveAfterExpanding = !"".equals(filenameOfResultingPlaylist)
                    && intent.getBooleanExtra(Audio515824_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            // Checked before reading resources, so a cancel that came in earlier skips all the
            // expansion work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlistToBeExpanded != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
                    if (expander != null) {
                        final String[] originalAudioFiles = resources.getStringArray(arrayIdOfAudioFiles);
                        final String[] originalTrackTitles = resources.getStringArray(arrayIdOfTrackTitles);
                        final String[] originalTrackDescriptions = resources.getStringArray(arrayIdOfTrackDescriptions);
                        final String[] originalTrackTypes = resources.getStringArray(arrayIdOfTrackTypes);

                        // The expander takes its id and title in the constructor and the other
                        // metadata here, so the built playlist keeps the source playlist's
                        // details.
                        expander.folder = playlistToBeExpanded.folder;
                        expander.description = playlistToBeExpanded.description;
                        expander.author = playlistToBeExpanded.author;
                        expander.imageUrl = playlistToBeExpanded.imageUrl;
                        playlist = expander.expand(originalAudioFiles, originalTrackTitles, originalTrackDescriptions, originalTrackTypes).build();
                    }
                }
            }
            // A cancel during expansion is reported even if a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist, while broadcastExpanded
                    // makes the new one current before announcing it.
                    AudioService.onPlaylistExpanded(playlistToBeExpanded);
                    broadcastExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filenameOfResultingPlaylist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at the time the request is handled, not one
            // passed in the intent.
            final Playlist playlistToBeSaved = Audio515824_PlaylistManager.getCurrentPlaylist();
            final String playlistFilename = intent.getStringExtra(Audio515824_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlistToBeSaved, playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.belsavia.full.ngono.Audio515824.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Time is taken before loading, so age is measured from the request. With a one-day
            // limit of 86400000 and a timestamp 90000000 ms before now, age exceeds the limit and
            // the result is STALE and null; a timestamp later than now gives a negative age and is
            // also stale.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // On cancel or failure null is returned without changing the status, which stays
                // at LOADING.
                return playlist;
            } else {
                long loadedAtTime = loader.timestamp;
                long age = (now - loadedAtTime);
                if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader reference, so onStartCommand and onDestroy act on this saver from
        // here on.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed; filename and playlist id are
        // added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
            // gets the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        // Nothing is sent for null; the only caller passes a non-null playlist.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

}
