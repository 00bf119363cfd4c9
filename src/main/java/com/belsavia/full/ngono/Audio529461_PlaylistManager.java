/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to clients through local broadcasts. Each step records a
 * PlaylistStatus in the volatile field and also in private shared preferences under "STATUS", so
 * the static helpers such as isExpanding can read progress from any ContextWrapper. Loading fills
 * the static sharedPlaylist. Expanding reads sharedPlaylist, replaces it with the expanded result
 * and can then save it. Saving writes sharedPlaylist to a file, so expand and save both need an
 * earlier load or setSharedPlaylist call. Cancellation arrives through onStartCommand, which sets
 * flags on the main thread before handing the intent to the queue.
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

public class Audio529461_PlaylistManager extends IntentService {	
	/**
	 * These actions may be used by clients of this service to build intents
	 * to control it. 
	 */
	private static final String PREFIX = "com.belsavia.full.ngono.Audio529461.PlaylistManager";
	static final String ACTION_LOAD_FILE = PREFIX + ".action.LOAD";
	static final String ACTION_SAVE_FILE = PREFIX + ".action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST = PREFIX + ".action.EXPAND";
	/**
	 * Intercepted in onStartCommand, where the work is done; once queued it reaches
	 * onHandleIntent, which ignores it.
	 */
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	/**
	 * Any of these extras may be sent with intents used to communicate
	 * with this service, depending on the type of intent.
	 */
	private static final String EXTRA_PREFIX = "com.belsavia.full.ngono.PlaylistManager";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries a PlaylistStatus name() string, which receivers turn back into the constant with
	 * PlaylistStatus.valueOf.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/**
	 * These actions may be broadcast by this service to its clients to 
	 * announce or respond to various events.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	
	/**
	 * The Playlist held in memory and available for CRUD operations.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile objects and variables for accessing and managing Loader
	 * and Expander operations. The broadcaster doesn't need to be volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared, so every later intent handled by the same
	 * instance sees it; a new instance starts false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy for this instance; the static helpers read the copy persisted by setStatus
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio529461_PlaylistManager() {
        super("Audio529461_PlaylistManager");
    }
	
	/**
	 * Builds an explicit intent that targets this service. With a max age of 0, loadFile skips the
	 * staleness test entirely.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_FILE, null, context, Audio529461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// For now, force loading from file no matter how old
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Keeps the loader in the field so that onStartCommand and onDestroy can cancel it mid-load.
	 * Returns a playlist only when the loader neither cancelled nor failed and the file is not
	 * stale; then it also notifies AudioService. Otherwise it returns null, with status set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or left at the caller's value when the loader failed or
	 * cancelled without throwing.
	 */
	private Playlist loadFile(String filename, long max_age) {
		Playlist ret = null;
		if ( (loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before load runs, so the age is measured from the start of the load, not
				// its end.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				if ( ! loader.isCancelled() && ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: max_age 86400000 and a timestamp 90000000 ms before now give age
					// 90000000 > max_age, so the status is STALE and null is returned. A negative
					// age (a timestamp in the future) also counts as stale. A max_age of 0 or
					// below disables the test.
					if (max_age > 0
							&& (age < 0 || age > max_age)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}					
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored string that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(
    			PREFIX, MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(
    				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
	}

	/**
	 * Returns PREFIX with a trailing dot, the shared start of every action and broadcast name
	 * here.
	 */
	public static String getPrefix() {
		return PREFIX + ".";
	}

	/**
	 * Stores a ref to p in sharedPlaylist.
	 * @param p the Playlist to store.
	 */
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to the error path. Success
	 * broadcasts PLAYLIST_SAVED and returns early, so ERROR_SAVING is set only on rejection or
	 * IOException. The error broadcast may carry a null filename.
	 */
	private void savePlaylist(Playlist playlist, String outputFilename) {
		if (playlist != null
				&& outputFilename != null
				&& ! "".equals(outputFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so that onDestroy sees a loader that is saving rather than
			// the one from an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, outputFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, outputFilename);
					broadcaster.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFilename, null);
	}

	/**
	 * Saves the specified status to shared preferences and updates the object
	 * property with the new value.
	 * @param ps The new status.
	 */
	private void setStatus(PlaylistStatus ps) {
		// commit() writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		status = ps;
		SharedPreferences prefs =
				getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", ps.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String errFilename, String errPlaylistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status so receivers can tell which step failed; the filename and id
		// extras are added only when non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (errFilename != null)
			i.putExtra(EXTRA_FILENAME, errFilename);
		if (errPlaylistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, errPlaylistId);
		broadcaster.sendBroadcast(i);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call made by any
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any onHandleIntent, since every branch there and in savePlaylist
		// broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, a saving loader is not marked cancelled. Otherwise a loader that
		// is loading or saving, and an expander that is pending or running, are cancelled before
		// the service goes away.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch records its in-progress status first, so the static helpers see it while the
		// work runs.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_FILE.equals(action)) {
				// Load a specified file.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long max_age = intent.getLongExtra(
						EXTRA_MAX_AGE, 86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist pl = loadFile(filename, max_age);
					// Checked after loadFile returns. Any of the three flags gives
					// CANCELLED_LOADING and an error broadcast, even when a playlist was built.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (pl != null) {
						if (pl != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getSharedPlaylist already see the new playlist.
							sharedPlaylist = pl;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(i);
						}
					}
					else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when the loader reported failure without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expand a specified playlist. Normally takes its
				// input from the shared memory playlist, and
				// sends its output there.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expansion uses one playlist even if
				// setSharedPlaylist runs meanwhile.
				Playlist sharedPl = sharedPlaylist;
				if (sharedPl != null) {
					String playlistId = sharedPl.id;
					// Missing resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the save flag still gives
					// saveIt true; savePlaylist then rejects it with ERROR_SAVING.
					boolean saveIt = ! "".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist pl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPl.id);
						return;
					}
					else {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it. It copies its metadata from the shared playlist.
							expander = new Playlist.PlaylistExpander(sharedPl.id, sharedPl.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descs = r.getStringArray(descsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = sharedPl.description;
								expander.folder = sharedPl.folder;
								expander.author = sharedPl.author;
								expander.imageUrl = sharedPl.imageUrl;
								pl = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a playlist that was built anyway.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// sharedPlaylist switches to pl just below.
						AudioService.onPlaylistExpanded(sharedPl);
						if (pl != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = pl;
							i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(i);
						}
						// Runs on the same worker thread, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveIt) {
							savePlaylist(pl, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_FILE.equals(action)) {
				// Save the shared memory playlist to a specified file.
				setStatus(PlaylistStatus.SAVING);
				// A null sharedPlaylist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(sharedPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. The onStartCommand method handles cancellation.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread, possibly while onHandleIntent is busy on the worker, which
			// is why these fields are volatile. The cancel intent is still passed to super and
			// queued.
			if (ACTION_CANCEL.equals(action)) {
				// Set a flag for cancellation and also try to set the loader's
				// flag if it exists.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
