/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent picks loadPlaylist,
 * the expand branch or savePlaylist by the intent action, and each of these records a
 * PlaylistStatus through setStatus. setStatus keeps the status in a field and also writes it to
 * shared preferences, so the static helpers can read it from any context. A successful load or
 * expand stores its playlist in the static currentPlaylist, which a later save writes out.
 * Cancellation arrives through onStartCommand on the main thread, ahead of the work queue.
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

public class Audio529485_PlaylistManager extends IntentService 
{
	/**
	 * Preference file holding the KEY_STATUS entry, written by setStatus and read by the static
	 * getStatus helpers.
	 */
	static final String PREFS_NAME = "com.belsavia.full.ngono.Audio529485.PlaylistManager";
	private static final String ACTION_PREFIX = "com.belsavia.full.ngono.Audio529485.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.belsavia.full.ngono.PlaylistManager.extra.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcasts go out through LocalBroadcastManager, so they reach only receivers registered
	 * with it inside this app's process.
	 */
	static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Shared by every service instance and by static callers. It is set by a successful load or
	 * expand or by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio529485_PlaylistManager()
	{
		super("Audio529485_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist; a load intent
	 * without this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null,context, Audio529485_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough. Every other path returns null and leaves the reason in status (STALE,
	 * NOT_FOUND, ERROR_LOADING), or, for a cancelled or failed loader, whatever status was set
	 * before.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// now is taken before load, so the age is measured from the start of the read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long lastModified = loader.timestamp;
					// base age on system time
					long age = now - lastModified;
					// Example: with the one-day default of 86,400,000 ms, a file stamped two days
					// ago has age 172,800,000 and is STALE. A timestamp in the future gives a
					// negative age and is STALE too. With maxAgeMillisecs of 0 or less, any age
					// passes.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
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
	 * Reads the status last committed by any instance's setStatus, or UNKNOWN when none has been
	 * stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
		if (settings != null && settings.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio529485_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a loader for writing; on success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value. The
	 * field copy feeds broadcastError and onDestroy.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Sends the current status field, so callers set the failure status first. Filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the stored status, so they reflect the last recorded step, even one
	 * written by a service instance that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// Marks an in-flight load as cancelled but leaves the loader alone while status is SAVING,
		// so a save under way is not cut short. A running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * ACTION_EXPAND and ACTION_SAVE work on the static currentPlaylist, so they depend on an
	 * earlier load or setCurrentPlaylist having set it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long millisPerDay = 1000l * 60l * 60l * 24l;
				// A missing extra means one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, millisPerDay);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result: even if a playlist came back, a cancel flag
					// on the service, loader or expander turns it into CANCELLED_LOADING.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load.
							Audio529485_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached for stale, missing or unreadable files. The STATUS extra tells
						// receivers which, or stays LOADING if the loader failed without an
						// exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Builds a new playlist from the current one's metadata plus four string arrays
				// named by resource IDs in the intent, then optionally saves it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist currentPlaylist = Audio529485_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
					Resources resources = null;
					int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one leaves the choice to the
					// extra, and savePlaylist then rejects the null with ERROR_SAVING.
					boolean saveAfterExpansion = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null && (resources = getResources()) != null)
					{
						// The expander gets the current playlist's id, title, author, description,
						// folder and image URL before expand and build run.
						expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expandTask != null)
						{
							String[] files = resources.getStringArray(fileIds);
							String[] titles = resources.getStringArray(titleIds);
							String[] descriptions = resources.getStringArray(descriptionIds);
							String[] trackTypes = resources.getStringArray(trackTypeIds);
							
							expandTask.author = currentPlaylist.author;
							expandTask.description = currentPlaylist.description;
							expandTask.folder = currentPlaylist.folder;
							expandTask.imageUrl = currentPlaylist.imageUrl;
							playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during expand, through onStartCommand or onDestroy, discards the
					// result as CANCELLED_EXPANDING.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion; the
							// static is replaced with the built one only afterwards.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio529485_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving runs in the same intent after the PLAYLIST_EXPANDED
							// broadcast, so receivers see EXPANDED before SAVING and SAVED.
							if (saveAfterExpansion)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Without a current playlist, the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					// can't proceed unless a current playlist has been set.
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds when this intent is reached in the queue.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio529485_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// noop as ACTION_CANCEL is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * load or expansion still in progress on the worker thread.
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
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed to super, where onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
