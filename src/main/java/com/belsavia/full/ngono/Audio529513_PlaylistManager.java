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

/******
 	Playlists are loaded, expanded and saved on the worker thread of this intent service so that
	the UI thread is not blocked.
	The intent calling this PlaylistManager service uses 4 possible actions:
	
	- load a playlist from a specified file.
	- save the current playlist to a specified file.
	- expand the current playlist from string array resources, optionally saving it afterwards.
	- cancel a running load or expansion.
	
	Results are reported with local broadcasts.

******/


public class Audio529513_PlaylistManager extends IntentService {


public static final String CLAZZ_NAME = "Audio529513_PlaylistManager";

static final String ACTION_PREFIX = "com.belsavia.full.ngono.Audio529513.PlaylistManager.";
static final String PLAYLIST_MANAGER_PREFIX = "com.belsavia.full.ngono.PlaylistManager.";

// PlayListManager actions received by this service:
static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

// PlayListManager broadcasts send by this service:
static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

// Extras that are to be added to the PlayListManager intent:
static final String EXTRA_FILENAME = PLAYLIST_MANAGER_PREFIX + "extra.FILENAME";
static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_PREFIX + "extra.MAX_AGE_MILLISECS"; 
static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.FILES_RES_ID";
static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TITLES_RES_ID";
static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";
static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";

// Extras that are to be added to PlaylistManager broadcasts:
static final String EXTRA_STATUS = PLAYLIST_MANAGER_PREFIX + "extra.STATUS";
static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PREFIX + "extra.PLAYLIST_ID";

// Variables used for communication with SharedPreferences:
static final String SHARED_PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1);
static final String STATUS_KEY = "STATUS";

// Maximum playlist age used when a LOAD intent does not specify one (one day).
static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

/**
 * Volatile because onDestroy and onStartCommand read these fields on the main thread while
 * onHandleIntent writes them on the worker thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
private LocalBroadcastManager broadcastManager;
private volatile boolean cancelled;
/**
 * Static, so the current playlist outlives individual service instances within the process.
 */
private static Playlist currentPlaylist;



public Audio529513_PlaylistManager() {
	super(Audio529513_PlaylistManager.CLAZZ_NAME);
}


// Creates a LOAD intent for the given file. A maximum age of 0 disables the age check.
static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(Audio529513_PlaylistManager.ACTION_LOAD, null, context, Audio529513_PlaylistManager.class);
	intent.putExtra(Audio529513_PlaylistManager.EXTRA_FILENAME, filename);
	intent.putExtra(Audio529513_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
	return intent;
}


private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	this.loader = new Playlist.PlaylistLoader(); 
	if (this.loader != null) {
		try {
			Playlist playlist = null;
			
			// The loader may be cancelled from another thread.
			long currentTimeMillis = System.currentTimeMillis();			
			this.loader.load(this, filename);
			// On a cancelled or failed read, no status is set here and null is returned. The
			// caller checks for cancellation afterwards.
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				// currentTimeMillis is taken before the read, so the time spent reading does not
				// count toward the age. Example: with maxAgeMillis 86400000, a timestamp 90000000
				// ms old gives STALE. A timestamp in the future gives a negative delta and is also
				// STALE.
				long deltaAge = currentTimeMillis - this.loader.timestamp;
				if (maxAgeMillis > 0 && (deltaAge < 0 || deltaAge > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				
				// Hand the loaded playlist to the AudioService:
				AudioService.onPlaylistLoaded(playlist);  
			}
			return playlist;
		}
		catch (FileNotFoundException ex) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}			
		catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	return null;
}


/**
 * Reads the persisted status rather than the field, so it works without a running instance. The
 * value outlives the service instance that wrote it.
 */
static PlaylistStatus readStatus(ContextWrapper wrapper) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	SharedPreferences sharedPreferences = wrapper.getSharedPreferences(Audio529513_PlaylistManager.SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	if (sharedPreferences != null) { 
		// The stored string must be a PlaylistStatus constant name, or valueOf throws
		// IllegalArgumentException. If the key is absent, the result is UNKNOWN.
		if (sharedPreferences.contains(Audio529513_PlaylistManager.STATUS_KEY))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(Audio529513_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	}
	return status;
}


static public String getActionPrefix() {
	return Audio529513_PlaylistManager.ACTION_PREFIX;
 }


static void setCurrentPlaylist(Playlist playlist) {
	Audio529513_PlaylistManager.currentPlaylist = playlist;
}


private void savePlaylist(Playlist playlist, String filename) {
	
	// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	// error broadcast.
	if (playlist != null && filename != null && !"".equals(filename)) {
		this.setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so onDestroy and a cancel now see the writing loader.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(Audio529513_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio529513_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				
				return;  // All is well.
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	// Reached on invalid input or when write throws IOException.
	this.setStatus(PlaylistStatus.ERROR_SAVING);
	this.broadcastError(filename,null);
}


private void setStatus(PlaylistStatus newStatus) {			
	this.status = newStatus;

	SharedPreferences sharedPreferences = this.getSharedPreferences(Audio529513_PlaylistManager.SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	if (sharedPreferences != null) { 
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor != null) {

			// Store PlaylistStatus for later use ...
			editor.putString(Audio529513_PlaylistManager.STATUS_KEY, newStatus.name());
			// commit() writes synchronously on the calling thread. This is the worker thread,
			// except in the path from onDestroy.
			editor.commit();
		}
	}
}


private void broadcastError(String filename, String playlistId) {

	// One of the PlaylistManager actions to LOAD, EXPAND or SAVE a playlist has failed or was cancelled. 
	// Send an appropriate broadcast:
	Intent intent = new Intent();
	intent.setAction(Audio529513_PlaylistManager.BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// The broadcast carries the status field, so callers must set the status before calling this
	// method.
	intent.putExtra(Audio529513_PlaylistManager.EXTRA_STATUS, this.status.name());
	if (filename != null)
		intent.putExtra(Audio529513_PlaylistManager.EXTRA_FILENAME, filename);
	if (playlistId != null)
		intent.putExtra(Audio529513_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

	this.broadcastManager.sendBroadcast(intent); 
}


static Playlist getCurrentPlaylist() {
	return Audio529513_PlaylistManager.currentPlaylist;
}


static boolean isExpanding(ContextWrapper wrapper) {
	return Audio529513_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
}


static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
	PlaylistStatus status = Audio529513_PlaylistManager.readStatus(wrapper);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}


static boolean isSavingOrExpanding(ContextWrapper wrapper) {
	PlaylistStatus status = Audio529513_PlaylistManager.readStatus(wrapper);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}


@Override
public void onCreate() {
	super.onCreate();
	this.broadcastManager = LocalBroadcastManager.getInstance(this);
}


@Override
public void onDestroy() {

	// A save in progress is not interrupted.
	if (this.status != PlaylistStatus.SAVING)    
		if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
	// The expander is cancelled even while a save is in progress.
	if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		this.expander.cancel();
	super.onDestroy();
}


@Override
protected void onHandleIntent(Intent intent) {

	if (intent != null) {
		final String action = intent.getAction();
		if (Audio529513_PlaylistManager.ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(Audio529513_PlaylistManager.EXTRA_FILENAME);
			// The default of one day applies only when the extra is absent. createLoadIntent
			// always supplies 0.
			long maxAgeMillis = intent.getLongExtra(Audio529513_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio529513_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS); 
			Playlist playlist = null;
			
			if (filename !=null && !"".equals(filename)) {
				playlist = this.loadPlaylist(filename, maxAgeMillis); 
				
				// Loading or expanding may have been cancelled. Then only an error is broadcast.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; 
				}		
				if (playlist != null) {
					if (playlist != null) {
					
						Intent broadcast = new Intent();
						broadcast.setAction(Audio529513_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
						// The loaded playlist becomes the current playlist.
						Audio529513_PlaylistManager.currentPlaylist = playlist;	
						broadcast.putExtra(Audio529513_PlaylistManager.EXTRA_FILENAME, filename);
						broadcast.putExtra(Audio529513_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id); 
						this.broadcastManager.sendBroadcast(broadcast);
					}
					return;  // Loading was successful.
				}

				// The playlist could not be loaded (not found, stale or an error). The broadcast 
				// PLAYLIST_NOT_LOADED informs the receivers and carries the status.
				Intent broadcast = new Intent();
				broadcast.setAction(Audio529513_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Audio529513_PlaylistManager.EXTRA_STATUS, this.status.name());
				broadcast.putExtra(Audio529513_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast); 
				return;
			}
			
	    	// No filename: broadcast an error message here.
	    	this.setStatus(PlaylistStatus.ERROR_LOADING);
	    	broadcastError(filename, null);
	    	return;
		} 
		if (Audio529513_PlaylistManager.ACTION_EXPAND.equals(action)) {		
			this.setStatus(PlaylistStatus.EXPANDING);

			// The current playlist is expanded. The expanded playlist is saved only if requested.
			Playlist effectivePlaylist;
			Playlist inputPlaylist = Audio529513_PlaylistManager.currentPlaylist;
			
			if (inputPlaylist !=null) {
				final String playlistId = inputPlaylist.id;
				String[] descriptions;
				String[] titles;
				String[] files;
				String[] trackTypeStrings;
				String filename;
				boolean savePlaylist =  false;

				// The contents of the expanded playlist come from string array resources.
				Resources resources;
				// All four ids must be supplied. The default 0 is not a valid resource id, and
				// getStringArray then throws Resources.NotFoundException.
				final int descriptionsResId = intent.getIntExtra(Audio529513_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio529513_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int filesResId = intent.getIntExtra(Audio529513_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio529513_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(Audio529513_PlaylistManager.EXTRA_FILENAME);
				// A missing filename (null) still passes the empty-string test. savePlaylist then
				// rejects it and reports ERROR_SAVING.
				savePlaylist = !"".equals(filename) && intent.getBooleanExtra(Audio529513_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				 
				// Cancelled before an expander was created for this intent, so no resources are
				// read.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, inputPlaylist.id);
					effectivePlaylist = null;					
					return;
				}
				else if (inputPlaylist != null && (resources = this.getResources()) != null 
						 && ((this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title)) != null)) {

					descriptions = resources.getStringArray(descriptionsResId);
					titles = resources.getStringArray(titlesResId);
					files = resources.getStringArray(filesResId);
					trackTypeStrings = resources.getStringArray(trackTypesResId);
					// The expanded playlist keeps the category, options, source and flags of the
					// input playlist.
					this.expander.folder = inputPlaylist.folder;
					this.expander.description = inputPlaylist.description;
					this.expander.author = inputPlaylist.author;
					this.expander.imageUrl = inputPlaylist.imageUrl;
					effectivePlaylist = this.expander.expand(files, titles, descriptions, trackTypeStrings).build(); 
				}
				else {
					effectivePlaylist = null; 
				}
				
				// An expansion cancelled from another thread only broadcasts an error. 
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;  // No intent. 
				}
				if (effectivePlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);		
				}
				else {
					// Broadcast an error here.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}	
				
				// AudioService is told about the input playlist before the current playlist is
				// replaced and before the EXPANDED broadcast.
				AudioService.onPlaylistExpanded(inputPlaylist);

				if (effectivePlaylist != null) {				
					Intent broadcast = new Intent();
					broadcast.setAction(Audio529513_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The expanded playlist becomes the current playlist.
					Audio529513_PlaylistManager.currentPlaylist = effectivePlaylist;
					broadcast.putExtra(Audio529513_PlaylistManager.EXTRA_PLAYLIST_ID, effectivePlaylist.id);  
					this.broadcastManager.sendBroadcast(broadcast);					
				}
				// Saving runs after the EXPANDED broadcast. The persisted status then moves on
				// from EXPANDED to SAVING and SAVED or ERROR_SAVING.
				if (savePlaylist) {
			    	this.savePlaylist(effectivePlaylist, filename);			    			
				}

			}
			else {  // No current playlist to expand.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
			
		} 
		else if (Audio529513_PlaylistManager.ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and replaces it with SAVED or ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(Audio529513_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio529513_PlaylistManager.EXTRA_FILENAME));
		}
		else if (Audio529513_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// The cancel intent still arrives here because onStartCommand passes it to super,
			// which queues it.
			;  // Nothing to do here. Cancelling is handled in onStartCommand().
		}
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {

	// A cancel intent is handled immediately instead of being queued behind the running work.
	if (intent != null) {
		final String action = intent.getAction();
		if (Audio529513_PlaylistManager.ACTION_CANCEL.equals(action)) 
		{
			// Cancel any loading or expanding activity here. 
			this.cancelled = true;
			
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			if (this.expander != null)
				this.expander.cancel();
			// stopSelf() leads to onDestroy, which also cancels the loader and the expander.
			this.stopSelf();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}

}
