/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can check progress from any context without queuing work. A loaded or
 * expanded playlist is kept in a static field that getCurrentPlaylist returns directly. A CANCEL
 * intent is acted on in onStartCommand before it reaches the queue, flagging the running loader or
 * expander so the worker reports a cancelled status.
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

/**
 * Loads, expands, saves and keeps a static reference to the playlist.
 * Reports the status of background operations via "Intent broadcasts".
 */
public class Audio529466_PlaylistManager extends IntentService
{
	//ACTIONS
	private static final String ACTION_PREFIX = "com.belsavia.full.ngono.Audio529466."+
	                                            "PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	//EXTRA DATA
	private static final String EXTRA_PREFIX = "com.belsavia.full.ngono."+
	                                           "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+
	                                                      "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+
	                                                  "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+
	                                                        "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+
	                                                       "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+
	                                                         "SAVE_AFTER_"+
	                                                         "EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	//BROADCASTS
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+
	                                                        "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+
	                                                       "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+
	                                                          "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+
	                                                            "PLAYLIST_NOT_"+
	                                                            "LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	//MISC CONSTANTS
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;  //one day
	/**
	 * Key of the status entry in the preferences file that setStatus writes and readStatus reads.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service; it is written by the worker after
	 * a successful load or expand and by setCurrentPlaylist, and read by getCurrentPlaylist
	 * outside the queue.
	 */
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
	 * name is also sent in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand when CANCEL arrives and checked by the worker after a load and before
	 * an expansion; nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel the current work from outside
	 * the worker; each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Sets the intent's action to be LOAD; adds an extra containing the name
	 * of the file to be loaded; adds an extra with the max age (in milliseconds).
	 * Returns the intent.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio529466_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age check and accept any file that loads,
		// instead of the one-day default onHandleIntent uses when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long currMillis = System.currentTimeMillis();
				loader.load(this, fileName);

				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a max age of 86,400,000 ms and a file saved 100,000,000 ms
					// earlier, the age exceeds the limit, status becomes STALE and null is
					// returned; a timestamp later than currMillis gives a negative age and is
					// treated as stale too.
					final long loaderAge = (currMillis - loader.timestamp);

					if(maxAgeMillis > 0L &&
					   (loaderAge < 0L || loaderAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only this fresh path builds the playlist and notifies AudioService; the
						// caller then stores it in currentPlaylist.
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch(final FileNotFoundException notFound)
			{
				// A missing file gets its own status, separate from other read errors; a loader
				// that fails or is cancelled without throwing leaves the status as LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null on every path except a fresh, successful load.
		return p;
	}

	/**
	 * Reads the status from shared preferences, without needing to enqueue this
	 * in the IntentService.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preferences file is named after ACTION_PREFIX without its trailing dot, the same
		// name setStatus writes to, so UNKNOWN is returned until a status has been stored there.
		final SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);

		if(sp != null)
		{
			if(sp.contains(PREF_KEY_STATUS))
			{
				// The stored value is always an enum name written by setStatus, so valueOf maps it
				// back to the constant.
				result = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}

	private void savePlaylist(final Playlist p, final String fileName)
	{
		// A null playlist or a null or empty file name goes straight to the error branch without
		// touching the loader.
		if(p != null && fileName != null && !("").equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is held in the field while saving, but onDestroy leaves it alone because
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(p);

			if(loader != null)
			{
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
				}
				catch(final IOException ioException)
				{
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		// The field is set first, then the name is committed synchronously, so a readStatus call
		// from another context after this returns sees the new value.
		status = newStatus;

		final SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);

		if(sp != null)
		{
			final SharedPreferences.Editor spEditor = sp.edit();
			if(spEditor != null)
			{
				spEditor.putString(PREF_KEY_STATUS, status.name());
				spEditor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which step failed; the file name and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves the current playlist without enqueuing the request on the
	 * IntentService.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other status helpers, this reads the persisted value rather than the field, so it
	 * works without a running service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus pStatus = readStatus(context);
		return pStatus == PlaylistStatus.LOADING ||
		       pStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus pStatus = readStatus(context);
		return pStatus == PlaylistStatus.SAVING ||
		       pStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while saving, so a save in progress can finish; a pending or
		// running load is cancelled by setting its state directly.
		if(status != PlaylistStatus.SAVING && loader != null &&
		   (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Process incoming Intents.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after
		// a LOAD sees the playlist the load stored.
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{	
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day (86,400,000 ms), but createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if(fileName == null || ("").equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else 
				{
					final Playlist p = loadPlaylist(fileName, maxAge);
					
					// Cancellation is checked after loading returns, so it wins even over a
					// successful load: the playlist is discarded and CANCELLED_LOADING is
					// reported.
					if(cancelled || (loader != null && loader.isCancelled()) ||
								(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(p == null)
					{
						// The status carried here explains the miss: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if(p != null) //all OK, playlist was loaded and it's fresh
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is updated before the broadcast, so a receiver
						// calling getCurrentPlaylist gets this playlist.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								                 p.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current playlist; with none loaded,
				// ERROR_EXPANDING is broadcast with neither file name nor id.
				Playlist pOld = currentPlaylist;
				Playlist pNew = null;
				
				if(pOld != null)
				{
					final String oldId = pOld.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// Because "".equals(null) is false, a null file name with the flag set still
					// leads to savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion ends the request early with the old
					// playlist's id.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pOld.id);
						return;
					}
					else if(pOld != null)
					{
						final Resources res = getResources();

						if(res != null)
						{
							// The expander is seeded with the old id and title, so the expanded
							// playlist keeps the same id.
							expander = new Playlist.PlaylistExpander(pOld.id, pOld.title);

							if(expander != null)
							{
								final String[] fixedFiles = res.getStringArray(filesResId);
								final String[] fixedTitles = res.getStringArray(titlesResId);
								final String[] fixedDescriptions = res.getStringArray(descriptionsResId);
								final String[] fixedTrackTypes = res.getStringArray(trackTypesResId);
								
								// The old playlist's asset folder and details carry over to the
								// expanded one.
								expander.folder = pOld.folder;

								expander.description = pOld.description;
								expander.author = pOld.author;
								expander.imageUrl = pOld.imageUrl;

								pNew = expander.expand(fixedFiles, fixedTitles, fixedDescriptions, fixedTrackTypes).build();
							}
						}
					}

					// A cancel that lands during expansion is checked afterwards and takes
					// precedence over a built playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
					else if(pNew != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, before currentPlaylist is
						// replaced by the new one.
						AudioService.onPlaylistExpanded(pOld);

						if(pNew != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pNew;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pNew.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs in the same worker call, after the expanded broadcast, and
						// stores the new playlist.
						if(saveAfterExpanding)
						{
							savePlaylist(pNew, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				final Playlist p = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// The command to cancel is handled immediately by onStartCommand(),
				// to short-circuit the queue -- do nothing here
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			//cancel current operation:
			if(ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so these
				// volatile writes reach a worker that is mid-operation.
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which again cancels any pending or
				// running loader and expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	public Audio529466_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio529466_PlaylistManager");
	}
}
