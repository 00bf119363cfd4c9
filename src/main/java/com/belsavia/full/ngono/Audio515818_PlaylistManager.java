package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.belsavia.full.ngono.Playlist.PlaylistExpander;
import com.belsavia.full.ngono.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages contents of current playlist asynchronously.
 * Extends {@link IntentService}.
 */
public class Audio515818_PlaylistManager extends IntentService {
	/** Types of actions passed in an {@link Intent}. */
	private static final String
		ACTION_PREFIX = "com.belsavia.full.ngono.Audio515818.PlaylistManager.",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Name of the shared preferences holding the status. */
	private static final String PREFS_NAME = "com.belsavia.full.ngono.Audio515818.PlaylistManager";
	/** Broadcast subtypes. */
	public static final String
		BROADCAST_ERROR = "broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	/** Types of extras that may be passed in an intent. */
	public static final String
		EXTRA_FILENAME = "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", 
		EXTRA_MAX_AGE_MILLISECS = "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_STATUS = "com.belsavia.full.ngono.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Extra keys for shared preferences.
	public final static String PREF_STATUS = "STATUS";
    
	/** Volatile object in memory referencing the current playlist. */
	private static Playlist currentPlaylist = null;
	/** Broadcast manager (support library v4). */
	private android.support.v4.content.LocalBroadcastManager
		broadcastManager;
	/** Used to stop the loading of a playlist file if canceled. */
	private volatile PlaylistLoader loader;
	/** Used to stop the expanding of a playlist if canceled. */
	private volatile PlaylistExpander expander;
	/** Current status of the {@link Audio515818_PlaylistManager}. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Used to quit the playlist manager if canceled. */
	private volatile boolean cancelled;
	
	/**
	 * Creates and returns an {@link Intent} to load a playlist file
	 * asynchronously.
	 * 
	 * @param c The context 
	 * @param filename The name of the file to be loaded 
	 * @return The intent
	 */
	static Intent createLoadIntent(Context c, String filename) {
        // Built as an explicit intent so only this service handles it.
        Intent intent = new Intent(ACTION_LOAD,null,c,Audio515818_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
        // accepted; the one-day default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0);
		return intent;
	}
    
	/**
	 * Loads the playlist by deserializing the playlist file from internal
	 * storage.
	 * 
	 * @param filename The name of the file to load the playlist from
	 * @param maxAge If nonzero, makes sure that the playlist is not older
	 * than this many milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so age counts from the start of the load. A
				// savedTime later than now gives a negative age, which counts as stale whenever
				// maxAge is set.
				long now = System.currentTimeMillis();
				loader.load(this,filename);
				// If the loader reports cancellation or an error without throwing, the status is
				// left as it was and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// No exception while loading the playlist
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 with savedTime 90,000,000 ms before now is stale.
					// Zero or negative maxAge accepts any age.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						// No, playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Yes, playlist is fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				// A missing file gets its own status, and no stack trace is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last saved status. Such info is not discarded
	 * when the application process ends, because it is kept in
	 * shared preferences.
	 * 
	 * @param c The context
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// UNKNOWN is used when the key was never written. valueOf throws IllegalArgumentException
		// if the stored text is not a constant name; setStatus only ever writes s.name().
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME,0);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			String value = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(value);
		}
		return s;
	}

	/**
	 * Returns the prefix to use within more specific actions.
	 * 
	 * @return The prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param p The new current playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audio515818_PlaylistManager.currentPlaylist = p;
	}
	
	/**
	 * Saves the playlist by serializing it to a file in internal
	 * storage.
	 * 
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		// A null playlist, or a null or empty filename, skips saving and leads straight to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			error = false;
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				// save() may throw IOException without declaring it
				if (false) {
					// Never executed. It only lets the compiler accept the IOException catch
					// below, which is an error for a checked exception the try block cannot throw.
					throw (IOException) null;
				}
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				// Signal that the playlist has been saved
				Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			// No object written
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	/**
	 * Sets the status locally and in persistent memory.
	 * 
	 * @param s The new status of the {@link Audio515818_PlaylistManager}
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is set first, then the preferences. commit() writes synchronously, so the
		// static is* checks see the new status once this returns.
		status = s;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Signals that an error has occurred.
	 * 
	 * @param filename The name of the file being used for loading/saving
	 * @param playlistId The id of the playlist involved, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the last status set, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @see #currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio515818_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * @return Whether the playlist manager is currently expanding
	 * files in the current playlist into actual tracks.
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reads the persisted status, so it works without a running instance. The value outlives
		// the process, so it stays EXPANDING until some later status is written.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return Whether the playlist manager is currently loading
	 * or expanding files in the current playlist into actual tracks.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return	(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return Whether the playlist manager is currently saving
	 * or expanding files in the current playlist into actual tracks.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return	(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	public Audio515818_PlaylistManager() {
		super("Audio515818_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this application's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only while it is loading or saving and the status is not SAVING,
		// so a save in progress runs to completion.
		boolean doNotDispose =
			(status == PlaylistStatus.SAVING) ||
			(loader == null) ||
			(!(loader.isLoading() || loader.isSaving()));
		if (!doNotDispose) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (
				expander.isPending() ||
				expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before
			// widening.
			long
				// Default: up to 1 day of max age
				maxAgeMillis =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						1000 * 60 * 60 * 24);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			} else {
				Playlist playlist = loadPlaylist(filename,maxAgeMillis);
				// Cancel only sets flags, so it is checked after the load returns. A cancelled
				// load reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				} else {
					if (playlist != null) {
						// Signal that the playlist has been loaded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							Audio515818_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Signal that the playlist has not been loaded
						// successfully
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left behind: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader stopped without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			// Expansion works on the playlist that is current at this point.
			Playlist p = currentPlaylist;
			if (p != null) {
				playlistId = p.id;
				Playlist pExpanded = null;
				boolean save;
				Resources r = null;
				// Each id defaults to 0 when its extra is missing. getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so all four extras are
				// needed.
				int 
					filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off. A null filename still requests a save,
				// which savePlaylist rejects with ERROR_SAVING.
				save = !("".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,p.id);
					return;
				} else if (p != null && (r = getResources()) != null) {
					expander = new PlaylistExpander(p.id,p.title);
					if (expander != null) {
						String[]
							files = r.getStringArray(filesResId),
							titles = r.getStringArray(titlesResId),
							descriptions = r.getStringArray(descriptionsResId),
							trackTypes = r.getStringArray(trackTypesResId);
						PlaylistExpander e = expander;
						// The asset folder, repeat mode, description and author are copied onto
						// the expander before expand() runs.
						e.folder = p.folder;
						e.repeatMode = p.repeatMode;
						e.description = p.description;
						e.author = p.author;
						pExpanded = e.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Cancellation takes priority over any expanded result.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				} else if (pExpanded != null) {
					// Notify the service that the playlist was expanded
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist; currentPlaylist is replaced
					// by pExpanded only afterwards.
					AudioService.onPlaylistExpanded(p);
					if (pExpanded != null) {
						// Signal that the playlist has been expanded
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio515818_PlaylistManager.currentPlaylist = pExpanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pExpanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so receivers may act before the
					// file is written. The status then moves on from EXPANDED.
					if (save) {
						// Save playlist to local storage
						savePlaylist(pExpanded,filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again when its inputs are valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread rather than queued, so it reaches a load or
		// expansion already running in onHandleIntent. Passed on to super, it is queued and then
		// matches no action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset in this instance, so load or expand intents still queued report
			// cancelled.
			cancelled = true;
			if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
