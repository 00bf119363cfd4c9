/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Each job moves a PlaylistStatus through setStatus, which also commits it to
 * shared preferences so the static readStatus helpers can query it from any context without the
 * service instance. The result lives in the static currentPlaylist: LOAD sets it, EXPAND reads it
 * as its source and replaces it, and SAVE writes it out, so EXPAND and SAVE need an earlier
 * successful LOAD. A CANCEL intent is caught in onStartCommand on the main thread and flags the
 * running loader and expander through volatile fields, which the worker checks after loading and
 * after expanding.
 */
package com.belsavia.full.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio515815_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; onDestroy and broadcastError read it on this
	 * instance, while other components use readStatus.
	 */
	private volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save, so cancelling reaches only the most recent loader; volatile
	 * because onStartCommand and onDestroy write through it on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster;
	
	private static Playlist currentPlaylist=null;
	
	public static String getActionPrefix() {
		return "com.belsavia.full.ngono.Audio515815.PlaylistManager.";
	}
	
	public Audio515815_PlaylistManager(){
		super("Audio515815_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD",null,context, Audio515815_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any file that is read without
		// failure counts as fresh.
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm = ctx.getSharedPreferences("com.belsavia.full.ngono.Audio515815.PlaylistManager", 0);
		if (pm != null) {
			if (pm.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences pm = getSharedPreferences("com.belsavia.full.ngono.Audio515815.PlaylistManager", 0);
		if (pm != null) {
			SharedPreferences.Editor pme = pm.edit();
			if (pme != null) {
				pme.putString("STATUS", s.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				pme.commit();
			}
		}		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running load is cancelled, unless the service is saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAgePlaylistMillisecs) {
		Playlist playlist=null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				// The two exceptions map below to NOT_FOUND and ERROR_LOADING; a failure reported
				// only through hasFailed leaves the status as the caller set it, LOADING on the
				// LOAD path.
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// loading was cancelled
				}
				else if ( !loader.hasFailed()) {
					// Example: with max age 86400000 and a timestamp three hours old, ageMillisecs
					// is 10800000, within range, so FRESH; at 25 hours old it is 90000000, so
					// STALE.
					long ageMillisecs = nowMillisecs - loader.timestamp;
					// a playlist dated in the future or older than the max age is stale
					if (maxAgePlaylistMillisecs<=0L
						|| (ageMillisecs>=0L && ageMillisecs<=maxAgePlaylistMillisecs))
					{
						// This is the only path that returns a non-null playlist, which
						// onHandleIntent treats as success.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time so receivers can tell which failure occurred.
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands queued intents to this worker-thread method one at a time, so LOAD,
		// EXPAND and SAVE jobs never overlap each other.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		
		if ((getActionPrefix()+"action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
			// The one-day default of 86400000 ms applies only when the extra is absent; intents
			// from createLoadIntent carry 0.
			long graceTimeMillisecs = intent.getLongExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			Playlist playlist;
			
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, graceTimeMillisecs);
			
			// Checked after loading because CANCEL is set from the main thread while load runs;
			// cancellation wins even if a playlist was read.
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled()) )
			{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
			}

			if (playlist != null) {
				// status is FRESH at this point
				if (playlist != null)
				{
					Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Publishing the result here is what lets a later EXPAND or SAVE work on it.
					currentPlaylist=playlist;
					resultIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
					resultIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(resultIntent);
				}
			}
			else
			{
				Intent resultIntent = new Intent();
				// The status extra tells receivers why nothing loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				resultIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", status.name());
				resultIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(resultIntent);
			}
		}
		else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Expansion starts from whatever LOAD or an earlier EXPAND left in currentPlaylist.
			Playlist fullTextPlaylist = currentPlaylist;
			
			if (fullTextPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = fullTextPlaylist.id;
			
			// Each extra names a string-array resource; the four arrays go to expand in files,
			// titles, descriptions, types order.
			int filesResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",0);
			int titlesResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",0);
			int descResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
			int trackTypeResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
			String filename = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding  = !("".equals(filename))
					&& intent.getBooleanExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, fullTextPlaylist.id);
				return;
			}
			else if (fullTextPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes id and title in its constructor and the rest of the
					// source metadata through its fields before expand runs.
					expander = new Playlist.PlaylistExpander(fullTextPlaylist.id, fullTextPlaylist.title);
					if (expander != null) {
						String[] filesList = res.getStringArray(filesResId);
						String[] trackTitleList = res.getStringArray(titlesResId);
						String[] trackDescList = res.getStringArray(descResId);
						String[] trackTypeList = res.getStringArray(trackTypeResId);
						expander.description = fullTextPlaylist.description;
						expander.folder = fullTextPlaylist.folder;
						expander.author = fullTextPlaylist.author;
						expander.imageUrl = fullTextPlaylist.imageUrl;
						
						expandedPlaylist = expander
								.expand(filesList, trackTitleList, trackDescList, trackTypeList)
								.build();
					}
				}
			}
			
			// A CANCEL that arrives while expand runs is only seen here, after the expander
			// returns.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The listener receives the source playlist, while currentPlaylist and the
				// broadcast use the expanded one.
				AudioService.onPlaylistExpanded(fullTextPlaylist);
				
				if (expandedPlaylist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					resultIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(resultIntent);
				}
				
				// Saving runs after the EXPANDED broadcast, so receivers see that first and then
				// PLAYLIST_SAVED or an ERROR broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME")
				);
		}
		
	}
	
	/**
	 * Ends with PLAYLIST_SAVED on success, or with an ERROR broadcast carrying ERROR_SAVING for
	 * invalid arguments or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets CANCEL reach the saving loader; onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent notify = new Intent();
					notify.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notify);
				}
				catch(java.io.IOException e){
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	// a CANCEL action stops any running load or expansion and the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so cancellation reaches a job already
      // running on the worker; the intent still goes to super and is queued, where onHandleIntent
      // matches none of its actions.
      if ((intent != null)
    	  && ((getActionPrefix()+"action.CANCEL").equals(intent.getAction())))
      {
    	  cancelled = true;
    	  if (loader != null) {
    		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	  }
    	  if (expander != null) {
    		  expander.cancel();
    	  }
    	  stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
    }
	
}
