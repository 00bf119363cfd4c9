/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through PlaylistLoader and checks its age, EXPAND rebuilds the current playlist
 * from string-array resources with PlaylistExpander and may then save it, and SAVE writes the
 * current playlist. The current playlist sits in a static field shared by every instance, so
 * EXPAND and SAVE act on whatever an earlier LOAD or EXPAND stored. Each step records a
 * PlaylistStatus both in memory and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding queries can answer from any component. CANCEL is acted on in
 * onStartCommand, on the main thread, rather than in the worker queue.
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

public class Audio515813_PlaylistManager extends IntentService {

	/**
	 * Actions use this prefix, but extras use EXTRA_PREFIX, which lacks the Audio515813 segment,
	 * so senders and receivers must use these constants rather than rebuilding the strings.
	 */
	public static final String		ACTION_PREFIX						= "com.belsavia.full.ngono.Audio515813.PlaylistManager.";

	public static final String		ACTION_LOAD							= ACTION_PREFIX
																				+ "action.LOAD";

	public static final String		ACTION_SAVE							= ACTION_PREFIX
																				+ "action.SAVE";

	public static final String		ACTION_EXPAND						= ACTION_PREFIX
																				+ "action.EXPAND";

	public static final String		ACTION_CANCEL						= ACTION_PREFIX
																				+ "action.CANCEL";

	public static final String		EXTRA_PREFIX						= "com.belsavia.full.ngono.PlaylistManager.";

	public static final String		EXTRA_FILENAME						= EXTRA_PREFIX
																				+ "extra.FILENAME";

	public static final String		EXTRA_PLAYLIST_ID					= EXTRA_PREFIX
																				+ "extra.PLAYLIST_ID";

	public static final String		EXTRA_FILES_RES_ID					= EXTRA_PREFIX
																				+ "extra.FILES_RES_ID";

	public static final String		EXTRA_TITLES_RES_ID					= EXTRA_PREFIX
																				+ "extra.TITLES_RES_ID";

	public static final String		EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX
																				+ "extra.DESCRIPTIONS_RES_ID";

	public static final String		EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX
																				+ "extra.TRACK_TYPES_RES_ID";

	public static final String		EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX
																				+ "extra.SAVE_AFTER_EXPANDING";

	public static final String		EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX
																				+ "extra.MAX_AGE_MILLISECS";

	public static final String		EXTRA_STATUS						= EXTRA_PREFIX
																				+ "extra.STATUS";

	public static final String		BROADCAST_PREFIX					= ACTION_PREFIX
																				+ "broadcast.";

	public static final String		BROADCAST_ERROR						= BROADCAST_PREFIX
																				+ "ERROR";

	public static final String		BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX
																				+ "PLAYLIST_SAVED";

	public static final String		BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX
																				+ "PLAYLIST_LOADED";

	public static final String		BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX
																				+ "PLAYLIST_NOT_LOADED";

	public static final String		BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX
																				+ "PLAYLIST_EXPANDED";

	/**
	 * Added to every broadcast sent here, so a receiver's IntentFilter must list this category for
	 * the intent to match it.
	 */
	public static final String		BROADCAST_CATEGORY					= Intent.CATEGORY_DEFAULT;

	private static final String		PREFERENCE_PREFIX					= "com.belsavia.full.ngono.Audio515813.PlaylistManager";
	private static final String		PREF_STATUS							= "STATUS";

	/**
	 * Applies only when a LOAD intent carries no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000
	 * ms, which fits in an int before being widened to long.
	 */
	private static final long		DEFAULT_MAX_AGE_MILLISECS			= 1000 * 60 * 60 * 24; // 24
																				// hours

	// instance variables
	private volatile Playlist.PlaylistLoader	loader;
	/**
	 * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander	expander;

	private LocalBroadcastManager			broadcastManager;

	/**
	 * In-memory copy of the last status, whose name goes into broadcasts; setStatus writes the
	 * persisted copy that readStatus reads at the same time.
	 */
	private volatile PlaylistStatus	status								= PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand; checked after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean		cancelled;

	// static members
	private static Playlist			currentPlaylist;

	public Audio515813_PlaylistManager() {
		// IntentService gives this name to its worker thread.
		super("Audio515813_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness test in
	 * loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio515813_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status name, so receivers can tell which phase
	 * failed; the filename and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(BROADCAST_CATEGORY);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the loaded playlist and sets FRESH, or returns null after setting STALE, NOT_FOUND
	 * or ERROR_LOADING; a cancelled or failed loader returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				long loadedTime = loader.timestamp;

				long fileAge = now - loadedTime;

				// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, fileAge is
				// 90,000,000 and exceeds maxAge, so the file is STALE; a maxAge of 0 or less skips
				// the test.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					// a negative age counts as stale too
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException ex) {
				// FileNotFoundException extends IOException, so it has to be caught first to give
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	static boolean isExpanding(	ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, since an expansion can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed; loads are stopped by
		// setting the loader state directly, and a pending or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {

			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise returns the enum whose name
	 * setStatus stored last.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sStatus = contextWrapper
				.getSharedPreferences(PREFERENCE_PREFIX,
						Context.MODE_PRIVATE);

		if (sStatus != null) {
			if (sStatus.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf((sStatus.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name())));
			}
		}
		return status;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		String filename = "";

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before any checks, so an isLoading query sees the request at once.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after loading because a CANCEL that arrives during the load marks the loader
			// cancelled; the outcome is then CANCELLED_LOADING whether or not a playlist came
			// back.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);

				return;
			}

			// The status sent here tells receivers why nothing loaded: STALE, NOT_FOUND,
			// ERROR_LOADING, or still LOADING when the loader reported failure.
			if (playlist == null) {

				Intent broadcast = new Intent();

				broadcast.setAction(Audio515813_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Audio515813_PlaylistManager.BROADCAST_CATEGORY);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcast);

			} else {

				if (playlist != null) {

					// Notify the file has been loaded.

					Intent broadcast = new Intent();
					broadcast
							.setAction(Audio515813_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast
							.addCategory(Audio515813_PlaylistManager.BROADCAST_CATEGORY);

					// Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					setCurrentPlaylist(playlist);

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else {
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the previously loaded playlist, using app resources as
				// the source.

				final Playlist currentPlaylist = getCurrentPlaylist();
				String id = null;
				Playlist playlist = null;

				if (currentPlaylist != null) {

					id = currentPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty-string test; savePlaylist then ends
					// with ERROR_SAVING.
					boolean saveOnCompletion = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL received before this point stops the work before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);

						return;

					} else if (currentPlaylist != null) {

						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);

							if (expander != null) {
								// The four arrays come from the resource ids in the intent, each
								// of which is 0 when its extra is absent, and are passed to expand
								// in this order.
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Copy the fields of the parent
								// playlist to the expandedPlaylist being
								// constructed.

								expander.author = currentPlaylist.author;
								// Author, folder, description and image URL are copied from the
								// current playlist; its id and title were already passed to the
								// constructor.
								expander.folder = currentPlaylist.folder;

								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;

								playlist = expander
										.expand(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}

					// onStartCommand can cancel the expander while expand runs, so its state is
					// checked before the result is used.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);

						return;
					}
					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {

							// Notify we have updated the playlist.

							Intent broadcast = new Intent();

							broadcast
									.setAction(Audio515813_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast
									.addCategory(Audio515813_PlaylistManager.BROADCAST_CATEGORY);

							// Update the playlist with the expanded track
							// items.

							setCurrentPlaylist(playlist);

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);

						}
						if (saveOnCompletion) {

							// Saving runs in the same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and the
							// PLAYLIST_SAVED broadcast follows the EXPANDED one.
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, id);

						return;
					}
				} else {

					// No playlist was loaded before EXPAND, so there is nothing to expand and no
					// id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else {
				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);

					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saves whatever the last LOAD or EXPAND stored; a null playlist or a missing
					// filename ends as ERROR_SAVING.
					savePlaylist(getCurrentPlaylist(), filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// Cancelling is handled in onStartCommand.
				}
			}
		}

	}

	/**
	 * Checks the inputs, then writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED
	 * with the filename; bad input or an IOException ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Held in the loader field so that a CANCEL can reach it and onDestroy can leave it
		// running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(
				playlist);

		if (loader == null)
			return;

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();

			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(BROADCAST_CATEGORY);

			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);

		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// Runs on the main thread as soon as the intent arrives, so a CANCEL can stop work
			// already running on the worker thread instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, which then reaches onHandleIntent and does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after, from any component, sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				PREFERENCE_PREFIX, Context.MODE_PRIVATE);

		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();

		if (editor != null) {
			editor.putString(PREF_STATUS, status.name());
			editor.commit();
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio515813_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
