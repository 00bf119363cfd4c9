/*
 * Runs playlist work on the IntentService worker thread: each queued intent loads a playlist from
 * a file, expands the current playlist from string-array resources, or saves it, and the outcome
 * goes out as a local broadcast. Every step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so the static helpers can read progress from any component that
 * holds a context. The loaded or expanded playlist is kept in a static field shared by all
 * instances. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * running loader or expander before the queued work reaches it.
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

public class Audio515812_PlaylistManager extends IntentService {
	
	/**
	 * Added to every broadcast sent here; a receiver's intent filter must list this category for
	 * the broadcast to match.
	 */
	private final static String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	
	/**
	 * setStatus stores the status name under this key in this preference file, and readStatus
	 * reads it back.
	 */
	private final static String PREF_STATUS = "STATUS";
	private final static String PREFS_NAME = "com.belsavia.full.ngono.Audio515812.PlaylistManager";
	
	/**
	 * Written by the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile; broadcasts also carry its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy can mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Local broadcast manager used to report results
	private LocalBroadcastManager broadcaster;
	
	// The current playlist
	private static Playlist currentPlaylist;
	
	// Has the current action been cancelled?
	private volatile boolean cancelled;

	// Action names
	static final String ACTION_CANCEL_LOADING = "com.belsavia.full.ngono.Audio515812.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.belsavia.full.ngono.Audio515812.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.belsavia.full.ngono.Audio515812.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.belsavia.full.ngono.Audio515812.PlaylistManager.action.SAVE";

	// Broadcast names
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.belsavia.full.ngono.Audio515812.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Extra names
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.belsavia.full.ngono.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.belsavia.full.ngono.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public Audio515812_PlaylistManager() {
		super("Audio515812_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, so loadPlaylist accepts the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515812_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a playlist from a file, unless it is older than maxAge milliseconds.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load starts, so the age is measured from the moment loading began.
				long check = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, null is returned and the status stays as
				// the caller left it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (check - loader.timestamp);
					// Age is check minus the file's timestamp: with maxAge 86400000 and a
					// timestamp 90000000 ms before check, age exceeds maxAge, so the status
					// becomes STALE and null is returned. A negative age, a timestamp later than
					// check, also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Only a fresh result is handed to AudioService, and only this path
						// returns a playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, NOT_FOUND, apart from other IO failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the file was stale, missing or unreadable, or when the loader was cancelled or
		// failed.
		return playlist;
	}
		
	/**
	 * Returns UNKNOWN if the key was never written; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String status = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			ps = PlaylistStatus.valueOf(status);
		}
		return ps;
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Sets the playlist that ACTION_EXPAND expands and ACTION_SAVE writes; the field is static, so
	 * every service instance shares it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** 
	 * Save the playlist.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) { 
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED and the saved broadcast are reached only when save returns without
				// throwing.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}		
		// Reached on bad input or an IOException; the error broadcast then carries ERROR_SAVING as
		// its status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field, then persists the name with commit, which writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name; the filename and playlist ID are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Is the stored status expanding?
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the stored status loading or expanding?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the stored status saving or expanding?
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and the save and error helpers all send through this manager, so it must
		// exist before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// Don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// An expander that is pending or running is cancelled before the service goes away.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		// IntentService calls this on its worker thread, one intent at a time, in the order they
		// were queued.
		if (i != null) {
			final String action = i.getAction();

			if (ACTION_LOAD.equals(action)) {

				// The filename to load
				final String name = i.getStringExtra(EXTRA_FILENAME);

				// The max age of a playlist: if lower or equal to zero,
				// the playlist is loaded
				final long age = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// The playlist
				Playlist playlist = null;

				// Stored first: if the loader reports failure without throwing, loadPlaylist
				// leaves LOADING in place, and the not-loaded broadcast carries LOADING.
				setStatus(PlaylistStatus.LOADING);
				if (name != null && !"".equals(name)) {			
					playlist = loadPlaylist(name, age);
					// Only report the result if nothing was cancelled
					if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast an intent to show the playlist got loaded
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(CATEGORY_DEFAULT);
							// Stored as current before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, name);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent);
						} else {
							// Else broadcast an intent to show it didn't get loaded
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(CATEGORY_DEFAULT);
							// Tells receivers why, usually STALE, NOT_FOUND or ERROR_LOADING as
							// set by loadPlaylist.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, name);
							broadcaster.sendBroadcast(intent);
						}
					} else {
						// A cancel that arrives during the load turns even a loaded result into
						// CANCELLED_LOADING, and currentPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(name, null);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(name, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// The Playlist expanded, if any
				Playlist playlist = null;

				// Stored before any work, so isExpanding and isLoadingOrExpanding report true for
				// the whole expansion.
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so the expansion works on one playlist even if setCurrentPlaylist
				// replaces the static field meanwhile.
				Playlist loadedPlaylist = currentPlaylist;

				if (loadedPlaylist != null) {

					// The playlist ID
					final String id = loadedPlaylist.id;

					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] types = null;

					// The playlist resource IDs
					final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Whether to save the playlist after expanding
					final String filename = i.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist is
					// still called and ends in ERROR_SAVING.
					final boolean save = !"".equals(filename)  && i.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that came in earlier skips the expansion before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (loadedPlaylist != null) {						
						Resources res = getResources();
						if (res != null) {
							// The expander copies the asset folder, description, author and image
							// URL from the loaded playlist so the built playlist keeps them.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								// The four arrays come from the resource IDs in the extras and are
								// passed to expand in this order.
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(typesResId);
								expander.folder = loadedPlaylist.folder;
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								playlist = expander.expand(
									files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel seen after expand returns discards even a completed
					// expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the service about the expanded playlist
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (playlist != null) {
							// Broadcast an intent to show the playlist got expanded
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(CATEGORY_DEFAULT);
							// Replaces the static current playlist before the broadcast, so a
							// later ACTION_SAVE writes the expanded playlist.
							currentPlaylist = playlist;
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent);
						}							

						// Save the expanded playlist if asked to
						if (save) {
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED does not stay the stored status.
							savePlaylist(playlist, filename);
						}
					} else {
						// Either resources were unavailable or no playlist was built; the error
						// names the source playlist's ID.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No playlist was loaded or set, so there is no ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_LOADING.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while onHandleIntent is still busy with earlier work.
			if (ACTION_CANCEL_LOADING.equals(action)) {
				// Nothing shown clears this flag, so it stays set for the rest of this service
				// instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Once the stop goes through, onDestroy runs its own cancellation checks on the
				// loader and expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
