package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belsavia.full.ngono.Playlist.PlaylistExpander;
import com.belsavia.full.ngono.Playlist.PlaylistLoader;
import com.belsavia.full.ngono.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service will load, expand and save playlists, triggered by intent action
 * requests.<br /><br /> When the service stops, any pending loader or expander tasks are
 * cancelled.
 */
public class Audio515814_PlaylistManager extends IntentService
{
	/**
	 * Every ACTION_* constant starts with this prefix, which getActionPrefix() hands out to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.belsavia.full.ngono.Audio515814.PlaylistManager.";

    private static final String ACTION_CANCEL = "com.belsavia.full.ngono.Audio515814.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.belsavia.full.ngono.Audio515814.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.belsavia.full.ngono.Audio515814.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.belsavia.full.ngono.Audio515814.PlaylistManager.action.SAVE";

    private static final String BROADCAST_ERROR = "com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belsavia.full.ngono.Audio515814.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PREFERENCES_NAME = "com.belsavia.full.ngono.Audio515814.PlaylistManager";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.belsavia.full.ngono.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is readable through the static accessors
     * while the process lives.
     */
    private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	public Audio515814_PlaylistManager()
	{
		super("Audio515814_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist from the given file, without a maximum age check.
	 * 
	 * @param context						Context of the caller
	 * 
	 * @return								Intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio515814_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check. Without this extra, onHandleIntent defaults to 86400000 ms,
		// which is one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);

		return intent;
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename					  The local filename of the playlist
	 * @param maxAge					  The maximum age (in milliseconds). Any playlist that
	 *  								  has been loaded longer ago than this, will need to be
	 *  								  refreshed. Set maxAge to 0 to skip this check
	 * 
	 * @return							  The loaded playlist, or null
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before prepare(), so age is measured from when the request began.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed prepare returns null without touching status, which stays
				// LOADING as the caller set it.
				if (loader.isCancelled() || loader.hasFailed()) {
					return (playlist);
				}

				// For example, a loadTime 90000000 ms before now gives age 90000000, which is past
				// the one-day default of 86400000.
				final long age = (now - loader.timestamp);

				// A negative age means loadTime is later than now, and it is treated as stale too.
				// A stale playlist is never read.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);

					return(null);
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Called before onHandleIntent stores the playlist in loadedPlaylist and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * Static function to read the PlaylistManager's status from shared preferences.
	 * 
	 * @param context						A context
	 * 
	 * @return								The status
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// valueOf throws if the stored name is no longer a PlaylistStatus constant, so renaming
		// constants breaks statuses already persisted.
		if ((preferences != null) && preferences.contains("STATUS")) {
			value = PlaylistStatus.valueOf(preferences.getString("STATUS", value.name()));
		}

		return(value);
	}

	/**
	 * Returns the intent action prefix
	 * 
	 * @return							The prefix
	 */
	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}

	/**
	 * Set a playlist as the current playlist (not saved to preferences)
	 * 
	 * @param playlist						A Playlist
	 */
	static void setLoadedPlaylist (Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Store the current playlist to local storage.
	 * 
	 * @param playlist						The playlist
	 * @param filename						Filename to write to
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null or empty filename or a null playlist skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent successIntent = new Intent();

				successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(successIntent);

				// Returning here keeps the error path below for bad arguments and IOException
				// only.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Write out the current playlist manager status to preferences.
	 * 
	 * @param status					  The status
	 */
	private void setStatus (PlaylistStatus status)
	{
		// Set before persisting, because broadcastError and the not-loaded broadcast read this
		// field.
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// The key must match the one readStatus() looks up.
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() sees the new value at once. It
				// blocks, which is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * 
	 * @param filename					  Filename (can be null)
	 * @param playlistId				  Playlist ID (can be null)
	 */
	private void broadcastError (String filename, String playlistId)
	{
		final Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, so callers must call setStatus() before broadcastError().
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Get the most recently loaded playlist
	 * 
	 * @return							The Playlist, or null
	 */
	static Playlist getLoadedPlaylist()
	{
		return(loadedPlaylist);
	}

	/**
	 * Returns a status indicator, true if the current playlist is being expanded.
	 * 
	 * @param context					Context
	 * 
	 * @return							true if the playlist is being expanded
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		// Reads the persisted status, so it works without a running service instance.
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a status indicator, true if a playlist is being loaded or expanded.
	 * 
	 * @param context					Context
	 * 
	 * @return							true if loading is occurring
	 */
	static boolean isLoading (ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving().
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns a status indicator, true if a playlist is being saved or expanded.
	 * 
	 * @param context					Context
	 * 
	 * @return							true if saving is occurring
	 */
	static boolean isSaving (ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// All broadcasts go through this, so it must exist before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A loader is left alone while SAVING so a write in progress is not interrupted. Only
		// pending or reading loads are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isLoading())) {
			loader.state = LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent. createLoadIntent passes 0 to skip the
			// check.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
			Playlist playlist = null;

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAge);

			// Cancellation from onStartCommand overrides any playlist that was loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent successIntent = new Intent();

					successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is replaced only on a successful load.
					loadedPlaylist = playlist;
					successIntent.putExtra(EXTRA_FILENAME, filename);
					successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(successIntent);
				}
			} else {
				final Intent errorIntent = new Intent();

				errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if prepare was cancelled or failed.
				errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(errorIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expands the playlist from the last load or setLoadedPlaylist(), so one of those must
			// come first.
			final Playlist playlist = loadedPlaylist;
			String playlistId = null;
			Playlist newPlaylist = null;
			boolean save = false;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = playlist.id;

			// All four resource ids are required. getStringArray(0) throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename also passes this test, so save can be true with no filename.
			// savePlaylist then reports ERROR_SAVING.
			if (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				save = true;
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				newPlaylist = null;
				return;
			} else if (playlist == null) {
				newPlaylist = null;
			} else {
				final Resources resources = getResources();

				if (resources == null) {
					newPlaylist = null;
				} else {
					// Kept in a field so onStartCommand and onDestroy can cancel it while expand()
					// runs.
					expander = new PlaylistExpander(playlist.id, playlist.title);

					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expanded playlist inherits these settings from the source playlist.
						expander.folder = playlist.folder;
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;

						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand(), so a cancel that arrives mid-expansion takes priority over
			// its result.
			if (expander != null && expander.isCancelled())  {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			// Receives the source playlist. loadedPlaylist is replaced by newPlaylist just below.
			AudioService.onPlaylistExpanded(playlist);

			if (newPlaylist != null) {
				final Intent successIntent = new Intent();

				successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = newPlaylist;
				successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(successIntent);
			}

			// Saving follows the expanded broadcast, so status goes EXPANDED, SAVING, then SAVED
			// or ERROR_SAVING.
			if (save) {
				savePlaylist(newPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// A null loadedPlaylist or missing filename ends in ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null) {
			// Handled here, on the main thread, because onHandleIntent runs intents one at a time
			// and would only see CANCEL after the work it should stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Never reset, so every later request to this instance reports as cancelled.
				cancelled = true;

				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// CANCEL still reaches onHandleIntent, where it does nothing.
		return(super.onStartCommand(intent, flags, startId));
	}
}
