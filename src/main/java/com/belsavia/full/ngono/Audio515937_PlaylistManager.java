/*
 * Runs playlist jobs sent as intents: load a playlist from a cache file, expand the current
 * single-entry playlist into many entries from four resource string arrays, and save the current
 * playlist to a file. Jobs run one at a time on the IntentService worker thread. Results go out as
 * local broadcasts. Each step's status is kept both in a volatile field and in SharedPreferences,
 * so the static isLoading, isExpanding and isSaving checks can read it from other components. The
 * static currentPlaylist links the jobs: a load or an expansion sets it, and expand and save read
 * it. A cancel intent is acted on in onStartCommand on the main thread, which sets flags that the
 * running job checks.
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

/*
	This IntentService loads a playlist from a file, expands a single-entry playlist into multiple entries using
	string arrays from the resources, and saves a playlist to a file. Being an IntentService, it handles one
	request at a time on a background thread.
 */

public class Audio515937_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by onHandleIntent; a CANCEL intent is acted on in onStartCommand, and its
	 * queued copy then does nothing.
	 */
	public static final String ACTION_LOAD =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME =
			"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.belsavia.full.ngono.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
			"com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Broadcasts sent through the LocalBroadcastManager; ERROR always carries EXTRA_STATUS and
	 * adds the file name or playlist ID when they are known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			"com.belsavia.full.ngono.Audio515937.PlaylistManager.broadcast.ERROR";
	static final String PREFIX = "com.belsavia.full.ngono.Audio515937.PlaylistManager.";
	/**
	 * SharedPreferences file in which setStatus stores the status name under the key "STATUS".
	 */
	static private final String PREFS_NAME = "com.belsavia.full.ngono.Audio515937.PlaylistManager";
	/**
	 * 86,400,000 ms, the maximum age used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	static private final long MILLISECS_PER_DAY = 24L*60*60*1000;

	// Shared state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and can cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent; the load and expand jobs check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate and used by every broadcast, so it exists before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	// Static (preserved across instantiations in the same process)
	static private Playlist currentPlaylist;

	/**
	 * Builds an explicit intent for this service; unlike the one-day default, the zero max age
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String cacheFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515937_PlaylistManager.class);
		intent.putExtra(Audio515937_PlaylistManager.EXTRA_FILENAME, cacheFileName);
		// A max age of zero disables the staleness check
		intent.putExtra(Audio515937_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or throws;
	 * on an exception or a stale file the status records why. A cancelled or failed load leaves
	 * the status as LOADING so that the caller can decide what to report.
	 */
	private Playlist loadPlaylist(String cacheFileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Create a new PlaylistLoader for this fileName and load it
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, cacheFileName);
				// Nothing to return if the load was cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return null;
				// If a maxAge was specified and the file's timestamp falls outside of the allowable range, don't
				// return this as a valid playlist
				long ageMillisecs = now - playlistLoader.timestamp;
				// A timestamp later than now gives a negative age and counts as stale. Example:
				// with a max age of 86,400,000 and a file saved two days ago, the age is
				// 172,800,000, so the status becomes STALE and null is returned.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Get the newly loaded playlist
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Hand the loaded playlist to the service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last written by setStatus, which survives a restart of the process. Returns
	 * UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static public String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a PlaylistLoader, which does the writing.
	 */
	private void savePlaylist(Playlist playlist, String cacheFileName)
	{
		if (playlist == null || cacheFileName == null || "".equals(cacheFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(cacheFileName, null);
			return;
		}
		// While the status is SAVING, onDestroy does not cancel the loader, so a save in progress
		// is allowed to finish.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, cacheFileName);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast a success message
				Intent bcIntent = new Intent();
				bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra(EXTRA_FILENAME, cacheFileName);
				broadcastManager.sendBroadcast(bcIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(cacheFileName, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and the stored copy. commit() writes synchronously, so
	 * readStatus sees the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the status field, so callers set the failure status first; null arguments are left
	 * out of the intent.
	 */
	private void broadcastError(String sourceFileName, String playlistId)
	{
		// Broadcast an error
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFileName != null)
			bcIntent.putExtra(EXTRA_FILENAME, sourceFileName);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio515937_PlaylistManager()
	{
		super("Audio515937_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread when the service stops, after the queue is empty or after stopSelf
	 * from a cancel.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a load or save in progress unless a save is under way, and cancel any expansion in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets a status before it
	 * broadcasts, because broadcastError and the NOT_LOADED broadcast report that status.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means the one-day limit, whereas createLoadIntent sends 0, which
			// means no limit.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			if (cacheFileName == null || "".equals(cacheFileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(cacheFileName, null);
				return;
			}
			// Load the playlist
			Playlist playlist = loadPlaylist(cacheFileName, maxAgeMillisecs);
			// If the load was cancelled...
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				// A cancel can show up as the flag, the loader's state or an expander's state. Any
				// of them turns the result into CANCELLED_LOADING, even if a playlist was
				// returned.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(cacheFileName, null);
				return;
			}
			// If the playlist was loaded, make it current and then broadcast the fact
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					bcIntent.putExtra(EXTRA_FILENAME, cacheFileName);
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcIntent);
				}
			}
			// Otherwise, report that it was not loaded
			else
			{
				// Broadcast a failure message
				Intent bcIntent = new Intent();
				bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
				// the loader failed without throwing.
				bcIntent.putExtra(EXTRA_STATUS, status.name());
				bcIntent.putExtra(EXTRA_FILENAME, cacheFileName);
				broadcastManager.sendBroadcast(bcIntent);
			}
			return;
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// The source is whatever currentPlaylist holds, so a load, an expansion or
			// setCurrentPlaylist must have run first.
			setStatus(PlaylistStatus.EXPANDING);
			// Get the currently loaded playlist
			Playlist sourceSingleItemPlaylist = getCurrentPlaylist();
			// Just in case
			if (sourceSingleItemPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = sourceSingleItemPlaylist.id;
			Resources res = getResources();
			// All four IDs must be given; getStringArray throws Resources.NotFoundException for an
			// ID that doesn't resolve, which includes the 0 default.
			int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing file name is null, not "", so shouldSave can still be true; savePlaylist
			// then rejects the null name with ERROR_SAVING and an error broadcast.
			boolean shouldSave = !"".equals(cacheFileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Holds the expanded playlist
			Playlist expandedPlaylist = null;
			// Expand the source playlist
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceSingleItemPlaylist.id);
				return;
			}
			else
			{
				if (sourceSingleItemPlaylist != null && res != null)
				{
					playlistExpander = new Playlist.PlaylistExpander(sourceSingleItemPlaylist.id,
							sourceSingleItemPlaylist.title);
					if (playlistExpander != null)
					{
						String[] fileUris = res.getStringArray(fileArrayResId);
						String[] titles = res.getStringArray(titleArrayResId);
						String[] descriptions = res.getStringArray(descArrayResId);
						String[] trackTypes = res.getStringArray(typeArrayResId);
						// The entries come from the arrays, while folder, description, author and
						// imageUrl are copied from the source playlist.
						playlistExpander.folder = sourceSingleItemPlaylist.folder;
						playlistExpander.description = sourceSingleItemPlaylist.description;
						playlistExpander.author = sourceSingleItemPlaylist.author;
						playlistExpander.imageUrl = sourceSingleItemPlaylist.imageUrl;
						Playlist.PlaylistExpander expander = playlistExpander.expand(fileUris, titles, descriptions,
								trackTypes);
						expandedPlaylist = expander.build();
					}
				}
			}
			// If the expansion was cancelled...
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				// The expander's cancel() may be called from onStartCommand or onDestroy while
				// expand() is running.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			// If the playlist was expanded, then broadcast the fact
			if (expandedPlaylist != null)
			{
				// Order: EXPANDED status, AudioService told about the source playlist, the
				// expanded playlist made current and broadcast by ID, then the optional save,
				// which moves the status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// Let the service know the source playlist was expanded
				AudioService.onPlaylistExpanded(sourceSingleItemPlaylist);
				if (expandedPlaylist != null)
				{
					// Broadcast a success message
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcIntent);
				}
				// If requested, overwrite the playlist file after having expanded it
				if (shouldSave)
					savePlaylist(expandedPlaylist, cacheFileName);
			}
			// Otherwise, report that it was not expanded
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever playlist is current, loaded or expanded. With none, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job already
	 * running on the worker thread. stopSelf ends the service once the current job returns, and
	 * the cancel intent is still passed on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
