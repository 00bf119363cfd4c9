/*
 * Runs playlist work sent as intents: loading a playlist file, expanding the current playlist with
 * tracks from resource string arrays, and saving it. LOAD, EXPAND and SAVE intents are handled one
 * at a time on the IntentService worker thread, and outcomes are reported through local broadcasts
 * carrying the filename, playlist id or status. Progress is kept in a status field and mirrored
 * into shared preferences, so the static query methods can read it without a service instance. The
 * loaded or expanded playlist lives in a static field, and a CANCEL intent seen in onStartCommand
 * flags and stops the active loader or expander.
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

public class Audio515837_PlaylistManager extends IntentService {
	
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy run on the main thread
     * and cancel them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a CANCEL intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled = false;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * Static, so the playlist outlives a service instance; it is replaced only after a successful
     * load or expansion, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the status, read by broadcastError and the NOT_LOADED broadcast; setStatus
     * keeps it in step with the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    /**
     * Builds a LOAD intent for this service with a max age of 0, which makes loadPlaylist skip the
     * file-age check; a LOAD intent without that extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(
                "com.belsavia.full.ngono.Audio515837.PlaylistManager.action.LOAD", null, context,
                Audio515837_PlaylistManager.class);
        serviceIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra(
                "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return serviceIntent;
    }
    
    public Audio515837_PlaylistManager() {
        super("Audio515837_PlaylistManager");
        
    }
    
    /**
     * Reads the status last stored by setStatus from the private preferences file, so any
     * component with a context can query progress; it stays UNKNOWN if nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		"com.belsavia.full.ngono.Audio515837.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String sValue = prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(sValue);
        }
        return ps;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes both isLoading and isSaving true, since an expansion replaces the current
     * playlist and may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
    	return "com.belsavia.full.ngono.Audio515837.PlaylistManager.";
    }

    /**
     * Updates the field and commits synchronously, so getStatus called from another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.belsavia.full.ngono.Audio515837.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found the file too
     * old, or threw; each outcome except cancel or silent failure also sets a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistFileAgeInMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward its age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without changing the status, which stays
            // LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long delta = now - loader.timestamp;
            // Example: with the 24-hour default of 86,400,000 ms, a file stamped 25 hours ago
            // gives delta 90,000,000, over the limit, so the result is STALE and null; a timestamp
            // later than now (negative delta) is stale too. A max age of 0 or less turns the check
            // off.
            if (maxPlaylistFileAgeInMilliSecs > 0 &&
                    (delta < 0 || delta > maxPlaylistFileAgeInMilliSecs)){
                // File's too old.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Only here is the status set to FRESH and AudioService told of the playlist; the
            // caller makes it current afterwards.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast; a successful save sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared loader field; with the status at SAVING, onDestroy leaves this loader
        // alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name, so setStatus must run first for receivers to see why the work
     * failed; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.belsavia.full.ngono.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate because the service context is attached only by then; every
        // broadcast in this class goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless the status is SAVING, and a pending
        // or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.action.LOAD".equals(action)) {

                // Load the selected playlist.

                setStatus(PlaylistStatus.LOADING);

                // Without the extra, the max age defaults to 86,400,000 ms (24 hours); intents
                // from createLoadIntent carry 0 instead.
                String filename =
                        intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
                long maxPlaylistFileAgeInMilliSecs = intent.getLongExtra(
                        "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // = 24 hours.

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxPlaylistFileAgeInMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING through an ERROR broadcast even when a playlist came back.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // The playlist has been loaded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before PLAYLIST_LOADED is sent, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {                        
                        // The playlist has not been loaded.
                        Intent broadcast = new Intent();
                        // Reached when loadPlaylist returned null; the status extra tells
                        // receivers whether the file was STALE, NOT_FOUND, unreadable, or still
                        // LOADING after a silent failure.
                        broadcast.setAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.belsavia.full.ngono.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.action.EXPAND".equals(action)) {

                // Expand the current playlist by adding tracks from
                // the specified resources.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current playlist; with none, it fails with
                // ERROR_EXPANDING and no playlist id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    saveAfterExpanding = false;
                    String savePlaylistAs = null;
                    String playlistId = playlist.id;

                    // Resource ids of four string arrays holding files, titles, descriptions and
                    // track types; each is 0 when its extra is missing.
                    int resIdFiles = intent.getIntExtra(
                            "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra(
                            "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra(
                            "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTrackTypes = intent.getIntExtra(
                        "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    savePlaylistAs =
                            intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
                    // The save flag is read unless the filename is empty; a null filename passes
                    // this test, and a later save then reports ERROR_SAVING.
                    if (!"".equals(savePlaylistAs)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                String[] resFiles = resources.getStringArray(
                                        resIdFiles);
                                String[] resTitles = resources.getStringArray(
                                        resIdTitles);
                                String[] resDescriptions = resources.getStringArray(
                                        resIdDescriptions);
                                String[] resTrackTypes = resources.getStringArray(
                                    resIdTrackTypes);
                                // Metadata is copied from the current playlist, so the expanded
                                // playlist keeps its description, author, folder and image.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.folder = playlist.folder;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander
                                        .expand(
                                                resFiles,
                                                resTitles,
                                                resDescriptions, 
                                                resTrackTypes
                                        )
                                        .build();
                            }
                        }
                    }

                    // An expander cancelled while it ran ends with CANCELLED_EXPANDING instead of
                    // a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belsavia.full.ngono.Audio515837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before PLAYLIST_EXPANDED is
                            // broadcast with its id.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                    "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                     
                        // The save runs last, after the EXPANDED status and broadcast, and moves
                        // the status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savePlaylistAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.action.SAVE".equals(action)) {
                // Writes the current playlist to the intent's filename; with no current playlist,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME"));
            } else if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind a running LOAD or EXPAND; the intent is still passed to super and
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.belsavia.full.ngono.Audio515837.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
