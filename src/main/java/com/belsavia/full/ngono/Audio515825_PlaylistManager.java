/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by
 * Intent actions built from a shared prefix. Each step records its progress as a PlaylistStatus,
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static isLoading, isExpanding and isSaving helpers. Outcomes are reported through
 * local broadcasts. A load stores its result in the static currentPlaylist; an expand reads that
 * playlist, builds a fuller one from string-array resources, replaces it and may go on to a save.
 * Cancel requests arrive through onStartCommand and flag the running loader and expander.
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

public class Audio515825_PlaylistManager extends IntentService {

	/**
	 * Last status this instance set, mirrored to preferences by setStatus; volatile because the
	 * worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile	PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand and checked by the worker after loading and before
	 * expanding; nothing resets it, so it lasts for the life of this service instance.
	 */
	private volatile	boolean				cancelled;

	/**
	 * Loader of the latest load or save, replaced each time, so cancel and onDestroy act on the
	 * one in use.
	 */
	private volatile	Playlist.PlaylistLoader		playlistFile;
	private volatile	Playlist.PlaylistExpander	expander;

	/**
	 * Static so it outlives a single request: set by a successful load or expand, read by expand
	 * and save.
	 */
	private	static				Playlist	currentPlaylist;

	// Broadcasts the Intents within the application
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/*** OVERRIDES ***/

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any broadcast is sent; onHandleIntent only runs after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load or save on a loader is flagged
		// cancelled through its state; the expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null) {
				if(playlistFile.isLoading()
				|| playlistFile.isSaving()
				) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending()
			|| expander.isRunning()
			) {
				expander.cancel();
			}
		}
		super.onDestroy();	
	}

	private	static	final	String		STATUS_KEY	= "STATUS";

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value; the
     * worker thread waits for the write.
     */
    private void setStatus(PlaylistStatus status_) {
        status = status_;
        SharedPreferences prefs = getSharedPreferences(
        		"com.belsavia.full.ngono.Audio515825.PlaylistManager", 
        		MODE_PRIVATE
        		);
        if(prefs != null) {
        	 SharedPreferences.Editor editor = prefs.edit();
        	 if(editor != null) {
        		 editor.putString(STATUS_KEY, status.name());
        		 editor.commit();
        	 }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
        		"com.belsavia.full.ngono.Audio515825.PlaylistManager", 
        		MODE_PRIVATE
        		);
        if(prefs != null) {
        	if(prefs.contains(STATUS_KEY)) {
            	String stat = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(stat);
        	}
        }
        return status;
    }

	/**
	 * Broadcast actions are the action prefix plus "broadcast.", keeping them apart from the
	 * "action." request actions.
	 */
	private	static	final	String		BROADCAST_PREFIX					= getActionPrefix() + "broadcast.";
	private	static	final	String		BROADCAST_ERROR						= BROADCAST_PREFIX + "ERROR";
	private	static	final	String		BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private	static	final	String		BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private	static	final	String		BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private	static	final	String		BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public	static			String		getActionPrefix() {
		return "com.belsavia.full.ngono.Audio515825.PlaylistManager.";
	}

    /**
     * Carries the status current at send time, which callers set just before, so receivers learn
     * which step failed; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String uniquePlaylistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(uniquePlaylistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, uniquePlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
	private	static	final	String		ACTION_PREFIX						= getActionPrefix();
	private	static	final	String		ACTION_LOAD							= ACTION_PREFIX + "action.LOAD";
	private	static	final	String		ACTION_EXPAND						= ACTION_PREFIX + "action.EXPAND";
	private	static	final	String		ACTION_SAVE							= ACTION_PREFIX + "action.SAVE";
	private	static	final	String		ACTION_CANCEL						= ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use a different prefix from actions; senders and receivers must use these same keys.
	 */
	private	static	final	String		EXTRA_PREFIX						= "com.belsavia.full.ngono.PlaylistManager.";
	private	static	final	String		EXTRA_FILENAME						= EXTRA_PREFIX + "extra.FILENAME";
	private	static	final	String		EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private	static	final	String		EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private	static	final	String		EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private	static	final	String		EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private	static	final	String		EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private	static	final	String		EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private	static	final	String		EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
     private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Counts EXPANDING as loading too, so an expand in progress also reports true here.
     */
    static	boolean	isLoading(ContextWrapper cw) {
    	boolean isLoading = false;
    	PlaylistStatus status = readStatus(cw);
    	if(status == PlaylistStatus.LOADING
    	|| status == PlaylistStatus.EXPANDING
    	) {
    		isLoading = true;
    	}
    	return isLoading;
    }

	static	boolean	isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

    /**
     * Also true during EXPANDING, since an expand can be followed by a save.
     */
    static	boolean	isSaving(ContextWrapper cw) {
    	boolean isSaving = false;
    	PlaylistStatus status = readStatus(cw);
    	if(status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING
                ) {
    		isSaving = true;
            }
    	return isSaving;
    }

	static	Playlist	getCurrentPlaylist() {
		return currentPlaylist;
	}

	static	void	setCurrentPlaylist(Playlist currentPlaylist_) {
		currentPlaylist = currentPlaylist_;
	}

    static	Intent	createLoadIntent(Context context, String filename) {
        // Explicit intent that targets this service with the LOAD action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio515825_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
        // age is used.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Fallback max age when a load intent carries no max-age extra.
     */
    private	static	final	long		MAX_AGE_MILLIS	= 86400000L; /* 24 hours */

    /**
     * Returns null on cancel, failure, stale cache or IO error; stale and IO cases set their own
     * status, while cancel and failure leave status as it was for onHandleIntent to handle.
     */
    private	Playlist	loadPlaylist(final String filename, long maxAgeMillis) {

    	Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
            	
            	// Taken before the load, so age is measured from when the request started.
            	long currentTimeMillis = System.currentTimeMillis();
            	
            	playlistFile.load(this, filename);
            	if(playlistFile.isCancelled()
            	|| playlistFile.hasFailed()
            	) {
            		return playlist;
            	}
            	long loadedTimeMillis = playlistFile.timestamp;
            	long cachedAgeMillis = currentTimeMillis - loadedTimeMillis;
            	// Example: maxAgeMillis 86400000 and a timestamp 25 hours old gives an age of
            	// 90000000, above the limit, so STALE; a timestamp in the future gives a negative
            	// age and is also stale.
            	if(maxAgeMillis > 0
            	&& (cachedAgeMillis < 0
            			|| cachedAgeMillis > maxAgeMillis)
            	) {

            		setStatus(PlaylistStatus.STALE);
            		return null;

            	}
        		playlist = playlistFile.getPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		// The audio service is told before onHandleIntent publishes the playlist.
        		AudioService.onPlaylistLoaded(playlist);

            }
            catch(FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; any other input, or an IOException from
     * the save, ends in ERROR_SAVING and an error broadcast, while success returns early after the
     * SAVED broadcast.
     */
    private	void	savePlaylist(Playlist playlist, String filename) {
        if(playlist != null
        && filename != null
        && ! "".equals(filename)
        ) {
        	setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch(IOException e) {
                	e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    public Audio515825_PlaylistManager() {
        // Name given to IntentService's worker thread.
        super("Audio515825_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
    	// earlier intent.
    	if(intent != null) {
    		if(ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if(playlistFile != null) {
    				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if(expander != null) {
    				expander.cancel();
    			}
    			// The cancel intent is still passed to super and queued; onHandleIntent treats it
    			// as a no-op.
    			this.stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if(intent != null) {
            final String ACTION = intent.getAction();

            if(ACTION_LOAD.equals(ACTION)) {
            	
        		// Set before validation, so status shows the attempt even when the filename is
        		// then rejected.
        		setStatus(PlaylistStatus.LOADING);
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; createLoadIntent sends 0 to skip the
                // check.
                long maxAge = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, 
                		MAX_AGE_MILLIS
                		);
                
                if(FILENAME == null
                || "".equals(FILENAME)
                ) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(FILENAME, maxAge);
                // Checked after loading, so a cancel overrides even a successful load, whose
                // playlist is then neither stored nor broadcast.
                if(cancelled
                || (playlistFile != null
                && playlistFile.isCancelled())
                || (expander != null
                && expander.isCancelled())
                ) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(FILENAME, null);
                    return;
                }

                if(playlist != null) {

                    if(playlist != null) {
                        Intent intent_LOADED = new Intent();
                        intent_LOADED.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent_LOADED.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        intent_LOADED.putExtra(EXTRA_FILENAME, FILENAME);
                        intent_LOADED.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent_LOADED);
                    }
                }
                else {
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    Intent intent_NOT_LOADED = new Intent();
                    intent_NOT_LOADED.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent_NOT_LOADED.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_NOT_LOADED.putExtra(EXTRA_STATUS, status.name());
                    intent_NOT_LOADED.putExtra(EXTRA_FILENAME, FILENAME);
                    broadcastManager.sendBroadcast(intent_NOT_LOADED);
                }
            }

            else if(ACTION_EXPAND.equals(ACTION)) {
                
        		// Works on the playlist from the last load or expand.
        		setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                
                // No playlist
                
                if(playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

        		String	playlistId				= playlist.id;
        		boolean	shouldBeSaved			= true;

                // Each resource id is 0 when its extra is absent.
                int FILES_RES_ID =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0
                        );

                int TITLES_RES_ID =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0
                        );

                int DESCRIPTIONS_RES_ID =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0
                        );

                int TRACK_TYPES_RES_ID =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0
                        );

                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off; a null one does not, and a save with a
                // null filename then ends in ERROR_SAVING.
                if("".equals(FILENAME)) {
                	shouldBeSaved = false;
                }
                // Saving also needs the caller to ask for it; the extra defaults to false.
                shouldBeSaved =
                		shouldBeSaved
                		&& intent.getBooleanExtra(
                				EXTRA_SAVE_AFTER_EXPANDING,
                				false
                				);

                Playlist expandedPlaylist = null;
                Resources resources = null;
                
                // Cancelled
                
                if(cancelled) {
                	// A cancel received before expansion starts stops here and reports the
                	// playlist id.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
                }
                
                // Playlist not null
                
                else if(playlist != null) {
                	
                	resources = getResources();
                	if(resources != null) {
                		
                        // Seeded with the current playlist's id and title; the rest of its
                        // metadata is copied below.
                        expander =
                        		new Playlist.PlaylistExpander(
                        				playlist.id,
                        				playlist.title
                        				);
                        
                        if(expander != null) {

                    		String[]	files									= null;
                    		String[]	titles									= null;
                    		String[]	descriptions							= null;
                    		String[]	types									= null;
                    		
                        	// Each array is read from the resource id the intent supplied and
                        	// passed to expand in this order.
                        	files = resources.getStringArray(FILES_RES_ID);
                        	titles = resources.getStringArray(TITLES_RES_ID);
                        	descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                        	types = resources.getStringArray(TRACK_TYPES_RES_ID);
                        	
                			// The expanded playlist keeps the folder, description, author and
                			// image of the current one.
                			expander.folder = playlist.folder;
                			expander.description = playlist.description;
                			expander.author = playlist.author;
                			expander.imageUrl = playlist.imageUrl;
                             expandedPlaylist = expander.expand(
                                     files,
                                     titles,
                                     descriptions,
                                     types
                             ).build();
                        }
                		
                	}
                }

                // Cancelled
                
                if(expander != null
                && expander.isCancelled()) {
                	// A cancel during expansion is seen through the expander, not the flag, and
                	// the result is discarded.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }
                
                if(expandedPlaylist != null) {

                	setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the playlist as it was before expansion; the
                    // current playlist is replaced with the expanded one just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if(expandedPlaylist != null) {
                        Intent intent_EXPANDED = new Intent();
                        intent_EXPANDED.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent_EXPANDED.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers fetch the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        intent_EXPANDED.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent_EXPANDED);
                    }
                    // The save runs after the EXPANDED broadcast, moving status on to SAVING, then
                    // SAVED or ERROR_SAVING.
                    if(shouldBeSaved) {
                    	savePlaylist(expandedPlaylist, FILENAME);
                    }
                }
                else {
                	// Reached when no expanded playlist was produced.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            }

            else if(ACTION_SAVE.equals(ACTION)) {
        		// savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist is
        		// current or the filename is missing or empty.
        		setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                		getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME)
                        );
            }

            else if(ACTION_CANCEL.equals(ACTION)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
}
