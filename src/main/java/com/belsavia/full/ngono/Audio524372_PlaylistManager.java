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

/**
 * Background service that loads, expands and saves the current playlist and reports
 * the results with local broadcasts.
 */
public class Audio524372_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy, so
	 * a CANCEL can reach the loader or expander that is running right now.
	 */
	private volatile Playlist.PlaylistLoader currentLoader;
	private volatile Playlist.PlaylistExpander currentExpander;
	
	/**
	 * This field is only a copy. The static status checks read the value stored in shared
	 * preferences, so every status change must go through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Stores the current playlist.
	private static Playlist currentPlaylist;
	
	// Set to true when a CANCEL action is received.
	private volatile boolean cancelled;
	
	// Sends local broadcasts with the results of loading, expanding and saving.
	private LocalBroadcastManager broadcaster;

	public Audio524372_PlaylistManager() {
		super("Audio524372_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.belsavia.full.ngono.Audio524372.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Return an intent for forming a LOAD intent to send to the service.
	 * 
	 * @param context
	 * @param filename
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Only the action is used to dispatch. The component class makes the intent explicit.
		Intent intent = new Intent("com.belsavia.full.ngono.Audio524372.PlaylistManager.action.LOAD",
				null, context, Audio524372_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
		// 0 turns off the age check. Without this extra, onHandleIntent uses 24 * 60 * 60 * 1000 =
		// 86,400,000 ms, so a file older than one day would be rejected.
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Return true if the current playlist is in the process of expanding or loading
	 * playlist contents.
	 * 
	 * @param contextWrapper
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// The status is read from shared preferences, so any component can call this without
		// binding to the service.
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return true is saving or expanding is currently taking place.
	 * 
	 * @param contextWrapper
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}		

	/**
	 * Return true if the current playlist is in the process of expanding its contents.
	 * 
	 * @param contextWrapper
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// This local broadcast manager is used for sending events to
		// registered services and activities.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread, possibly while onHandleIntent is still working.
	 */
	@Override
	public void onDestroy() {
		
		// A save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING) {
			
			// If a playlist is currently loading, cancel it.
			if (currentLoader != null) {
				// A loader is cancelled by setting its state directly. A save keeps its loader
				// running.
				if (currentLoader.isRunning() || currentLoader.isPending()) {
					currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}		
		}
		
		// The expander is cancelled even while a save is in progress.
		if (currentExpander != null) {
			if (currentExpander.isRunning() || currentExpander.isPending()) {
				currentExpander.cancel();
			}			
		}
		
		super.onDestroy();
	}
	
	/**
	 * Loads a playlist from a saved file.
	 * 
	 * @param filename		name of saved file in local storage
	 * @param maxAgeMilisecs		if file is older than this many milliseconds,
	 * 										don't use it (0 means no limit)
	 * @return the loaded Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
    	// The new loader replaces any earlier one in the field so that a CANCEL arriving during
    	// the load stops this one.
    	currentLoader = new Playlist.PlaylistLoader();	// Temporary member-level variable 
    	                                                // needed for cancel
        Playlist locallyCreatatedPlaylist = null;
        if (currentLoader != null) {
            try {
            	// The age is measured from when the load started, not from when it finished.
            	long startTime = System.currentTimeMillis();
            	currentLoader.load(this, filename);
            	// Returns null without a status change. The caller then reports the cancellation
            	// or the failure.
            	if (currentLoader.isCancelled() || currentLoader.hasFailed()) {
            		return locallyCreatatedPlaylist;
            	}
            	// Example: startTime 100,000 and timestamp 40,000 give an age of 60,000 ms.
            	long fileAge = startTime - currentLoader.timestamp;
            	// A max age of 0 or less accepts a file of any age. A negative age means the
            	// file's timestamp is in the future, and that also counts as stale.
            	if (maxAgeMilisecs > 0) {
	            	if ((fileAge < 0) || (fileAge > maxAgeMilisecs)) {
	            		setStatus(PlaylistStatus.STALE);
	            		return locallyCreatatedPlaylist;
	            	}
            	}
            	locallyCreatatedPlaylist = currentLoader.getPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
            	// Runs only after the status is FRESH.
            	AudioService.onPlaylistLoaded(locallyCreatatedPlaylist);
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
        
        return locallyCreatatedPlaylist;
	}
	
	/**
	 * Saves the playlist to internal storage as a file. The filename must be
	 * specified.
	 * 
	 * @param playlist		contains the playlist to be saved to internal file
	 * @param filename 		name of file to save playlist contents to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported as ERROR_SAVING and no file is written.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be stored before the loader is replaced so that onDestroy leaves this save
		// running.
		setStatus(PlaylistStatus.SAVING);
		currentLoader = new Playlist.PlaylistLoader(playlist);	// This is temporary so 
																// it can be cancelled
		if (currentLoader == null) {
			return;
		}
		try {
			currentLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
	
	/**
	 * Expands the given playlist with the tracks listed in the given string array
	 * resources. If a cancel was requested, the cancellation is broadcast and null
	 * is returned.
	 * 
	 * @param playlistToExpand		the actual playlist to expand
	 * @param filesResId			resource ID of Strings containing media file names
	 * @param titlesResId			resource ID of Strings containing song titles
	 * @param descriptionsResId		resource ID of Strings containing descriptions of media files
	 * @param trackTypesResId		resource ID of Strings containing track types
	 * 
	 * @return Playlist			the expanded playlist, or null
	 */
	private Playlist expandPlaylist(Playlist playlistToExpand,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		// Checked before any work, so a CANCEL that came earlier stops the expansion. Callers pass
		// a non-null playlist.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpand.id);
			currentExpander = null;
			return null;
		}
		if (playlistToExpand == null) {
			return null;
		}
		
    	Resources res = getResources();
    	if (res == null) {
    		return null;
    	}
    	
    	Playlist expandedPlaylist = null;
    	// Stored in the field so that onStartCommand and onDestroy can cancel it.
    	currentExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
    	if (currentExpander != null) {
    		// A missing extra gives ID 0. Zero names no resource, so getStringArray throws
    		// Resources.NotFoundException.
    		String[] trackList = res.getStringArray(filesResId);
    		String[] titleList = res.getStringArray(titlesResId);
    		String[] descriptionList = res.getStringArray(descriptionsResId);
    		String[] trackTypeList = res.getStringArray(trackTypesResId);
	    	// Copy the playlist's fields to the expander
	    	currentExpander.folder = playlistToExpand.folder;
	    	currentExpander.description = playlistToExpand.description;
	    	currentExpander.author = playlistToExpand.author;
	    	currentExpander.imageUrl = playlistToExpand.imageUrl;
	
			expandedPlaylist = currentExpander.expand(trackList, titleList, descriptionList, trackTypeList).build();
    	}
    	
    	return expandedPlaylist;
	}
	
	/**
	 * Sets the current status of the service and stores it in shared preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is stored with commit(), which writes synchronously, so getStatus sees the
		// new value as soon as this returns.
		this.status = status;
    	SharedPreferences sharedPreferences = this.getSharedPreferences(
    			"com.belsavia.full.ngono.Audio524372.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
        	}
    	}		
	}
	
	/**
	 * Returns the status stored in shared preferences, or PlaylistStatus.UNKNOWN if
	 * no status is stored.
	 * 
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
    			"com.belsavia.full.ngono.Audio524372.PlaylistManager", 
    			Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains("STATUS")) {
            	// The stored text must match a PlaylistStatus constant name, or valueOf throws
            	// IllegalArgumentException.
            	status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", 
            			PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
	}
	
	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// The current status goes out with the error, so callers set the status before calling
		// this.
		Intent intent = new Intent();
		intent.setAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", 
				status.name());
    	if (filename != null) {
    		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
	}

	/**
	 * IntentService handles intents one at a time on a worker thread. This is why CANCEL also acts
	 * in onStartCommand, which runs at once.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.belsavia.full.ngono.Audio524372.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before the filename is checked.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
            	// With no extra, the maximum age is one day.
            	long maxAgeMilisecs = intent.getLongExtra(
            			"com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            	if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
            	// The cancelled flag is checked first. The loader and expander state only matter
            	// if the flag is not set.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else if (((currentLoader != null) && currentLoader.isCancelled()) || 
            			((currentExpander != null) && currentExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else if (playlist != null) {
            		if (playlist != null) {
            			Intent newIntent = new Intent();
            			newIntent.setAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The current playlist changes only when a load succeeds.
            			currentPlaylist = playlist;
            			newIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
                    	newIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            			broadcaster.sendBroadcast(newIntent);
            		}
            	} else {
            		Intent newIntent = new Intent();
                	newIntent.setAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                	newIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", status.name());
                	newIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
                	broadcaster.sendBroadcast(newIntent);
            	}
            	return;
            }
            
            if ("com.belsavia.full.ngono.Audio524372.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expands whatever playlist the last LOAD or setCurrentPlaylist left. If there is
            	// none, only an error is sent.
            	Playlist playlistToExpand = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	if (playlistToExpand == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        			return;
            	}
            	// Taken before expanding, so error broadcasts carry the original ID.
            	String initialPlaylistId = playlistToExpand.id;
            	int filesResId = intent.getIntExtra(
            			"com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra(
            			"com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra(
            			"com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra(
            			"com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String filename = intent.getStringExtra(
            			"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
            	boolean saveAfterExpanding = false;
        		// A null filename passes this check. If saving is then requested, savePlaylist
        		// reports ERROR_SAVING.
        		if (!"".equals(filename)) {
        			saveAfterExpanding = intent.getBooleanExtra (
        					"com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        		}
            	expandedPlaylist = expandPlaylist(playlistToExpand, 
            			filesResId,
   						titlesResId, 
    					descriptionsResId,
    					trackTypesResId);
            	if ((currentExpander != null) && currentExpander.isCancelled()) {
             		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             		broadcastError(null, initialPlaylistId);
             		return;
                } else if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(playlistToExpand);
            		Intent newIntent = new Intent();
                	newIntent.setAction("com.belsavia.full.ngono.Audio524372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	if (expandedPlaylist != null) {
	                	// Replaced before the optional save, so a later SAVE writes the expanded
	                	// playlist.
	                	currentPlaylist = expandedPlaylist;
	                	newIntent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                	broadcaster.sendBroadcast(newIntent);
                	}
            		// The save comes after the EXPANDED broadcast and moves the status on to
            		// SAVING and then SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else if (!cancelled) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, initialPlaylistId);
            	}
            } else if ("com.belsavia.full.ngono.Audio524372.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again once its arguments have passed the check.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, filename);
            	return;
            } else if ("com.belsavia.full.ngono.Audio524372.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so it reaches the work in
    	// progress. The flag stays set for the rest of this service instance.
    	if (intent != null && "com.belsavia.full.ngono.Audio524372.PlaylistManager.action.CANCEL"
    			.equals(intent.getAction())) {
           	cancelled = true;
            if (currentLoader != null) {
            	currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (currentExpander != null) {
            	currentExpander.cancel();
            }
			stopSelf();
    	}
    	
    	// The CANCEL intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
