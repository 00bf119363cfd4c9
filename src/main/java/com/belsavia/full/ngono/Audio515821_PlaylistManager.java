/*
 * Runs playlist load, expand and save requests as an IntentService: each queued intent is handled
 * in turn on one worker thread by onHandleIntent, which picks the branch by action string. Each
 * step records a PlaylistStatus both in the status field and in shared preferences, so the static
 * getStatus and is-helpers can report progress to callers outside the service. Results go out as
 * local broadcasts. The static currentPlaylist is shared state: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it to a file. CANCEL is caught in onStartCommand on the calling
 * thread, where it sets flags that the worker checks around each load and expand.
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

public class Audio515821_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of this class and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist; it holds the last loaded or expanded playlist and is what SAVE writes.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set by a CANCEL intent in onStartCommand and never cleared, so later LOAD and EXPAND intents
	 * handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * loader and expander the worker is using; each LOAD or SAVE replaces the loader, and each
	 * expansion replaces the expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio515821_PlaylistManager() {
		super("Audio515821_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which turns off the age check in loadPlaylist,
	 * so a saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				"com.belsavia.full.ngono.Audio515821.PlaylistManager.action.LOAD",
				null, context, Audio515821_PlaylistManager.class);

		result.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
				filename);
		result.putExtra(
				"com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return result;
	}

	/**
	 * Returns the loaded playlist, or null when loading is cancelled, fails, is rejected as stale
	 * or throws; the status field says which, except that a failure the loader reports without an
	 * exception leaves the status onHandleIntent set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}

				// A positive maximum age rejects playlists that are too old or
				// dated in the future.
				long age = now - loader.timestamp;
				// Example: with now at 10,000 and a maximum of 5,000, a timestamp of 4,000 gives
				// an age of 6,000 and is stale. A timestamp of 12,000 gives -2,000 and is stale
				// too. A maximum of 0 skips the test.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist here, before onHandleIntent checks for
				// cancellation and broadcasts the result.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it works from any component with a ContextWrapper, not only
	 * the service, and returns UNKNOWN when nothing has been stored yet. The stored string must
	 * match a PlaylistStatus name, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.belsavia.full.ngono.Audio515821.PlaylistManager", 0);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Prefix shared by the action and broadcast names used here; the extra keys use a different
	 * prefix without Audio515821.
	 */
	public static String getActionPrefix() {
		return "com.belsavia.full.ngono.Audio515821.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the file and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast, which
	 * carries the filename only when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(
							"com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcast);
					// Returning here keeps the success path from reaching the error status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Keeps the status in memory and persists it for other components.
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.belsavia.full.ngono.Audio515821.PlaylistManager", 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made right after this one sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast with the current status name; the filename and playlist id extras
	 * are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				"com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belsavia.full.ngono.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			broadcast.putExtra(
					"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
					"com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other is-helpers, this goes by the persisted status, which keeps its last value
	 * after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must exist before any intent is handled, because every outcome is
		// announced through it.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only while it is loading or saving and the status is not
		// SAVING, so a save in progress is not flagged here; a pending or running expansion is
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belsavia.full.ngono.Audio515821.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored first, so observers see it for the whole load; the outcomes
				// below overwrite it.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
						"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
				// The default applies only when the extra is absent; createLoadIntent always sets
				// 0.
				long maxAgeMillis = intent.getLongExtra(
						"com.belsavia.full.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, so a CANCEL that arrives mid-load
					// turns even a successful result into CANCELLED_LOADING and leaves
					// currentPlaylist unchanged. An expander left cancelled by an earlier EXPAND
					// in this instance also counts.
					if (!this.cancelled
							&& (this.loader == null || !this.loader.isCancelled())
							&& (this.expander == null || !this.expander
									.isCancelled())) {
						// The NOT_LOADED broadcast carries whatever status loadPlaylist left, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									"com.belsavia.full.ngono.PlaylistManager.extra.STATUS",
									this.status.name());
							broadcast.putExtra(
									"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(
										"com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only once the load has passed the
								// cancellation check.
								currentPlaylist = playlist;
								broadcast.putExtra(
										"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME",
										filename);
								broadcast.putExtra(
										"com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is rejected without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.belsavia.full.ngono.Audio515821.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on currentPlaylist, so a LOAD must have succeeded, or
				// setCurrentPlaylist must have been called, beforehand; otherwise this ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					Playlist result = null;
					// Each id must name a string-array resource, since getStringArray throws
					// Resources.NotFoundException for one that does not, including the default 0.
					int filesResId = intent.getIntExtra(
							"com.belsavia.full.ngono.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.belsavia.full.ngono.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.belsavia.full.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.belsavia.full.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
					// Saving is skipped for an empty filename. A missing (null) filename still
					// reads the flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false
							: intent.getBooleanExtra(
									"com.belsavia.full.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.title);
								if (this.expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The expander starts from the current playlist's id and title
									// and copies its other metadata, so the built result keeps
									// them while expand works from the four arrays.
									this.expander.description = playlist.description;
									this.expander.folder = playlist.folder;
									this.expander.author = playlist.author;
									this.expander.imageUrl = playlist.imageUrl;
									result = expander
											.expand(files, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}

					// If the expander was cancelled during expand, that outcome wins over any
					// result it returned.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the playlist from before expansion;
							// currentPlaylist is set to the expanded result just after this.
							AudioService.onPlaylistExpanded(playlist);

							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(
										"com.belsavia.full.ngono.Audio515821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(
										"com.belsavia.full.ngono.PlaylistManager.extra.PLAYLIST_ID",
										result.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Saving runs after the EXPANDED broadcast, so listeners learn of the
							// expansion before they hear the outcome of the save.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.belsavia.full.ngono.Audio515821.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; when it holds nothing, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
						"com.belsavia.full.ngono.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.belsavia.full.ngono.Audio515821.PlaylistManager.action.CANCEL"
					.equals(action)) {
			}
		}
	}

	// Cancellation is handled here so it takes effect while a queued intent
	// is still being processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.belsavia.full.ngono.Audio515821.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// This runs on the main thread while the worker may be inside loadPlaylist or
				// expand, so the loader and expander are flagged directly as well, and stopSelf
				// ends the service.
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super, so it is queued and reaches onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
