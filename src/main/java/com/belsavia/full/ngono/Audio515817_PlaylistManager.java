/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so the static helpers can poll progress, and each ends with a local
 * broadcast. The static currentPlaylist is replaced by LOAD and EXPAND and read by EXPAND and
 * SAVE, so those two need a prior LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand
 * on the main thread.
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

public class Audio515817_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name in this class starts with this text; the extra keys use a
	 * different prefix.
	 */
	private static final String PREFIX = "com.belsavia.full.ngono.Audio515817.PlaylistManager.";
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the loaded or expanded playlist outlives each service instance, which stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel the job
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio515817_PlaylistManager() {
		super("Audio515817_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the same preferences file that setStatus writes and returns UNKNOWN when no status has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = context.getSharedPreferences("com.belsavia.full.ngono.Audio515817.PlaylistManager", 0);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Uses commit rather than apply, so the new status is already on disk when this returns and
	 * readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedpreferences = getSharedPreferences("com.belsavia.full.ngono.Audio515817.PlaylistManager", 0);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name lets receivers tell which step failed; the file name and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException during the write all end as
	 * ERROR_SAVING with an error broadcast; only a clean write gives SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved;
		saved = true;
		if (playlist == null || filename == null || "".equals(filename)) {
			saved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { 
				return;
			}
			try {
				loader.save(this, filename);
			}
			catch (IOException ioexception) {
				ioexception.printStackTrace();
				saved = false;
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the playlist only when it loaded and passed the age check; every other outcome
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancellation or failure returns null without changing the status, so it stays
				// LOADING for the caller to interpret.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: with maxAge 60000 and a stored timestamp 90000 ms before now, age is
				// 90000, which exceeds maxAge, so the file is STALE; a maxAge of 0 accepts any
				// age.
				long age = now - loader.timestamp;
				// A positive maximum age rejects files that are too old or dated in the future
				if (!(maxAge <= 0 || (age >= 0 && age <= maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		} else {
			return playlist;
		}
		
	}
	
	/**
	 * A maximum age of 0 turns off the staleness check, so a load started this way accepts a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.belsavia.full.ngono.Audio515817.PlaylistManager.action.LOAD", null, context, Audio515817_PlaylistManager.class);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save runs, the loader is left alone so the file write can finish even as the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
				// The default here applies only when the extra is absent; createLoadIntent always
				// supplies 0.
				long maxAge = intent.getLongExtra("com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancel overrides a
					// playlist that was already read and is reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory("android.intent.category.DEFAULT");
								// The playlist is stored before the broadcast goes out, so
								// receivers that call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							} 
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader failed.
							broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else {
				if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Expansion starts from the current playlist; if none is set, the outer else
					// reports ERROR_EXPANDING without a playlist id.
					Playlist template = currentPlaylist;
					if (template != null) {
						String playlistId = template.id;
						// Each of the four resource ids falls back to 0 when its extra is missing.
						int filesResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra("com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String fileName = intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
						boolean saveAfterExpanding = false;
						// Only a non-empty name can enable saving; a null name passes this check,
						// and savePlaylist then reports ERROR_SAVING.
						if (!"".equals(fileName)) {
							saveAfterExpanding = intent.getBooleanExtra("com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						Playlist playlist = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, template.id);
							return;
						} else if (template != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the template's id, title, author, folder,
								// description and image URL; the tracks come from the four
								// parallel string arrays.
								expander = new Playlist.PlaylistExpander(template.id, template.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = template.author;
									expander.folder = template.folder;
									expander.description = template.description;
									expander.imageUrl = template.imageUrl;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						} 
						// Cancellation is tested before the result, so a cancelled expansion is
						// never reported as expanded.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the template playlist, not the expanded one.
							AudioService.onPlaylistExpanded(template);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.belsavia.full.ngono.Audio515817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist;
								broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
								// The save runs after the EXPANDED broadcast, so the status then
								// moves on to SAVING and then SAVED or ERROR_SAVING.
								if (saveAfterExpanding) {
									savePlaylist(playlist, fileName);
								}
							} 
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.action.SAVE".equals(action)) {
					// The save uses whatever currentPlaylist holds; if it is null, this ends as
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME"));
				} else if ("com.belsavia.full.ngono.Audio515817.PlaylistManager.action.CANCEL".equals(action)) { 
					/* Do nothing; cancelling is handled in onStartCommand. */
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the job in
		// progress instead of waiting behind it; the queued CANCEL itself does nothing later.
		if (intent != null && "com.belsavia.full.ngono.Audio515817.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
