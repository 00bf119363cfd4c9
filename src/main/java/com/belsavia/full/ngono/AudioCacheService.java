/*
 * Keeps a per-file map of downloaded audio URLs and drives the downloader, saver, loader and
 * updater services through intents, listening for their replies as local broadcasts and
 * re-announcing results as AudioCache broadcasts. The current map sits in cache and belongs to
 * currentFile, and a static registry hands maps between this service and other code by file name.
 * Downloads started by download() raise activeCount and put the service in the foreground; each
 * terminal reply for a pending URL lowers it, and at zero the map is saved if it changed and the
 * foreground notification is dropped. savingFile and loadingFile keep a second save or load of the
 * same file from starting, and lastChangeTime against lastSaveTime decides whether a save is
 * needed.
 */
package com.belsavia.full.ngono;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.belsavia.full.ngono.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding so a client bound through onBind can set status, availability and
 * progress on whichever map is current.
 */
public class AudioCacheService extends Service implements CacheBinding
{
	/**
	 * URLs whose downloads this service is tracking; it is set back to null whenever its last
	 * entry is removed, so null means no pending downloads and isPending checks for it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads counted as active; download() increments it, and terminal replies for
	 * active URLs decrement it and clamp it at zero before saving and leaving the foreground.
	 */
	private int activeCount;
	/**
	 * Time of the last change to the map, from status changes and merge-loads; hasChanged compares
	 * it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set to the save's start time, not its end, so a change made while a save runs still counts
	 * as unsaved: a save starting at 1000, a change at 1500 and SAVED at 2000 give 1000 < 1500.
	 */
	private long lastSaveTime;
	/**
	 * Recorded by startSaver and copied into lastSaveTime when the matching SAVED reply arrives.
	 */
	private long saveStartTime;
	/**
	 * File the current map belongs to; download and cancel intents carry it as
	 * AUDIO_CACHE_FILENAME so replies can be matched to this map.
	 */
	private String currentFile = "";
	/**
	 * A file to load once the running save reports back; every path that starts its loader clears
	 * it.
	 */
	private String pendingFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * File a saver is running for; saver replies for other names are ignored, and startSaver will
	 * not start a second save under this name.
	 */
	private String savingFile;
	/**
	 * File a plain load is running for; loader replies for other names are ignored, except
	 * merge-loads, which are not tracked here.
	 */
	private String loadingFile;
	/**
	 * Optional second listener told of status changes; when null only the STATUS_CHANGE broadcast
	 * goes out.
	 */
	private CacheBinding.StatusListener listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Obtained in onCreate; every send method and receiver registration uses it, so none may run
	 * before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles FileDownloader replies. A reply counts as this map's when its AUDIO_CACHE_FILENAME
	 * equals currentFile or the current map already reports the URL as downloaded; DOWNLOADED
	 * replies for another file are handed to the updater instead.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFile = intent.getStringExtra("com.belsavia.full.ngono.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing or names another file, e.g. a download started under
			// "a" after the service switched to "b".
			boolean cacheActive = (cacheFile != null) && cacheFile.equals(currentFile);

			if ("com.belsavia.full.ngono.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.belsavia.full.ngono.extra.FROM_URI");

				if ((url != null) && (url.length() > 0) && (cacheActive || cache.isDownloaded(url)))
				{
					String path = intent.getStringExtra("com.belsavia.full.ngono.extra.TO_PATH");
					// Recording the URL as pending lets the later terminal reply count it as
					// active; adding an existing URL again changes nothing.
					cache.setState(url, CacheState.DOWNLOADING);
					addPending(url);

					AudioCacheService.this.sendDownloading(url, path);
				}
			}

			if ("com.belsavia.full.ngono.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.belsavia.full.ngono.extra.FROM_URI");

				if ((url != null) && (url.length() > 0))
				{
					// True for this map's own download or a URL the current map already knows.
					boolean updateCache = cacheActive || cache.isDownloaded(url);

					if (updateCache)
					{
						String path = intent.getStringExtra("com.belsavia.full.ngono.extra.TO_PATH");
						cache.setAvailable(url, true);
						cache.setState(url, CacheState.DOWNLOADED);

						// The PendingIntent was attached by download(); if it was cancelled the
						// exception is dropped and processing goes on.
						if (intent.getBooleanExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT");

							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// Taken before the URL leaves pendingDownloads, because isPending would be
						// false afterwards.
						boolean downloadActive = cacheActive || isPending(url);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						sendDownloaded(url, path);

						// Only active downloads decrement, matching the increment made in
						// download(); at zero the map is saved if changed and stopForeground(true)
						// also removes the notification.
						if (downloadActive)
						{
							activeCount--;

							if (activeCount <= 0)
							{
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// This also runs when the URL was accepted only because the current map
					// reports it downloaded, so such a reply both updates this map and is passed
					// to the updater.
					if (!cacheActive)
					{
						String path = intent.getStringExtra("com.belsavia.full.ngono.extra.TO_PATH");

						// The download belongs to another cache file, so that file is updated in the background
						if ((cacheFile != null) && (cacheFile.length() > 0)
								&& (url != null) && (url.length() > 0)
								&& (path != null) && (path.length() > 0))
						{
							// All extras of the downloader reply, including any autoplay
							// PendingIntent, are copied first, then the file, key and path the
							// updater needs are set over them.
							Intent updaterIntent = new Intent("com.belsavia.full.ngono.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra("com.belsavia.full.ngono.extra.AUDIO_CACHE_FILENAME", cacheFile);
							updaterIntent.putExtra("com.belsavia.full.ngono.extra.KEY", url);
							updaterIntent.putExtra("com.belsavia.full.ngono.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			else if ("com.belsavia.full.ngono.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Shows the last path segment after '/' or, failing that, '\\' as the notification
				// text, e.g. "/files/audio_cache/x.mp3" gives "x.mp3"; a path with neither
				// separator is shown whole.
				String url = intent.getStringExtra("com.belsavia.full.ngono.extra.FROM_URI");

				if ((url != null) && (url.length() > 0)
						&& (cacheActive || cache.isDownloaded(url)))
				{
					long progress = intent.getLongExtra("com.belsavia.full.ngono.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.belsavia.full.ngono.extra.TOTAL_BYTES", 0);
					String name = "";
					String path = intent.getStringExtra("com.belsavia.full.ngono.extra.TO_PATH");

					if (path != null)
					{
						name = path;
						int i = path.lastIndexOf('/');
						if (i < 0)
						{
							i = path.lastIndexOf('\\');
						}

						if (i >= 0)
						{
							name = path.substring(i + 1);
						}
					}

					NotificationCompat.Builder builder = getNotificationBuilder();
					// Byte counts are cast to int for the progress bar.
					Notification notification = builder.setContentText(name).setProgress((int) totalBytes, (int) progress, false).build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			else if ("com.belsavia.full.ngono.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.belsavia.full.ngono.extra.FROM_URI");

				if ((url != null) && (url.length() > 0)
						&& (cacheActive || cache.isDownloaded(url)))
				{
					// Cancellation only sets the state and settles the active count; no separate
					// cancelled broadcast is sent from here.
					cache.setState(url, CacheState.CANCELLED);
					boolean downloadActive = cacheActive || isPending(url);

					if (downloadActive)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeCount--;

						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.belsavia.full.ngono.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.belsavia.full.ngono.extra.FROM_URI");

				if ((url != null) && (url.length() > 0)
						&& (cacheActive || cache.isDownloaded(url)))
				{
					// A non-empty message goes out through the one-argument sendErrorFor, which
					// places it in the FILE extra; otherwise sendError sends an empty FILE.
					cache.setState(url, CacheState.ERROR);
					String message = intent.getStringExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0)
					{
						sendErrorFor(message);
					}

					else
					{
						sendError();
					}

					boolean downloadActive = cacheActive || isPending(url);

					if (downloadActive)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeCount--;

						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Given to every map this service creates or adopts: success broadcasts DELETED, failure
	 * broadcasts ERROR with a formatted message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (key, path, success) -> {
		if (success)
		{
			sendDeleted(key, path);
		}
		else
		{
			sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Current map; onCreate attaches statusListener, setCurrentFile and merge-loads replace it,
	 * and onDestroy detaches and clears it, so public methods check for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Stamps lastChangeTime when the map reports a change, so hasChanged sees unsaved work, then
	 * rebroadcasts and forwards to the optional listener.
	 */
	private CacheBinding.StatusListener statusListener = (key, newState) -> {
		lastChangeTime = System.currentTimeMillis();
		sendStatusChanged(key, newState);

		if (listener != null)
		{
			listener.onStatusChanged(key, newState);
		}
	};

	/**
	 * Process-wide registry of maps by file name, created lazily and shared by all instances of
	 * this service.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Ignores a null or empty name; a null map removes the entry rather than storing null.
	 */
	public static void putCache(String filename, AudioCacheMap cache)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null)
			{
				if (cache != null)
				{
					cacheMaps.put(filename, cache);
				}

				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null when the registry does not exist yet, the name is empty or nothing is
	 * registered under it.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;

		if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
		{
			cache = cacheMaps.get(filename);
		}

		return cache;
	}

	/**
	 * Saves currentFile only when a change is newer than the last completed save; startSaver still
	 * skips an empty name or a save already running for it.
	 */
	private void saveIfChanged()
	{
		if (hasChanged())
		{
			long lastSaveTime = System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Acts only on replies for savingFile; each outcome clears savingFile so a later save can
	 * start, then starts any load waiting in pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belsavia.full.ngono.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFile))
				{
					// The start time is used so changes that arrived during the save still count
					// as unsaved.
					lastSaveTime = saveStartTime;
					sendSaved(filename);
					savingFile = "";

					if ((pendingFile != null) && (pendingFile.length() > 0))
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}

			else if ("com.belsavia.full.ngono.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFile))
				{
					sendCancelled(filename);
					savingFile = "";

					if ((pendingFile != null) && (pendingFile.length() > 0))
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}

			else if ("com.belsavia.full.ngono.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFile))
				{
					sendError();
					savingFile = "";

					if ((pendingFile != null) && (pendingFile.length() > 0))
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Stores a "notfound_" flag in private preferences; loadIfNotFound reads it and skips that
	 * file, and the flag persists across restarts.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor preferenceEditor = preferences.edit();

				if (preferenceEditor != null)
				{
					preferenceEditor.putBoolean("notfound_" + filename, true);
					preferenceEditor.apply();
				}
			}
		}
	}

	/**
	 * Handles loader replies. Plain loads are matched against currentFile or loadingFile;
	 * merge-loads from loadIfNotFound adopt another file's map and retire that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belsavia.full.ngono.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

				if ((filename != null) && (filename.length() > 0))
				{
					// A merge-load of currentFile itself is ignored; nothing happens unless a map
					// is registered under the loaded name.
					if (intent.getBooleanExtra("com.belsavia.full.ngono.extra.MERGE_AND_DELETE", false))
					{
						if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile))
						{
							AudioCacheMap loadedCache = getCache(filename);

							if (loadedCache != null)
							{
								// The adopted map gets this service's listeners so its changes and
								// deletions are reported here.
								loadedCache.deleteListener = deleteListener;
								loadedCache.statusListener = statusListener;

								if ((loadedCache != cache) && (cache != null))
								{
									// The loaded map's merge is given the current map, and the
									// loaded map then becomes current.
									loadedCache.merge(cache);
								}

								cache = loadedCache;
								// Registered under currentFile so the next save writes the merged
								// map under the current name.
								putCache(currentFile, cache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();

								if (file.exists())
								{
									// The callback ignores the result; the file's entry is retired
									// whatever the deletion outcome.
									FileDeleteTask deleteTask = new FileDeleteTask(deleted -> {
									});
									deleteTask.execute(path);
								}

								// Marking it not found and removing it from the registry keeps the
								// same file from being merged again.
								markNotFound(AudioCacheService.this, filename);

								if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
								{
									cacheMaps.remove(filename);
								}

								// Stamps a change so the next saveIfChanged writes the merged
								// result.
								lastChangeTime = System.currentTimeMillis();
								sendLoaded(filename);
							}
						}
					}

					else if (filename.equals(currentFile))
					{
						// loadingFile still holds this name here, so if no map is registered and
						// setCurrentFile calls startLoader, that call sees the same name and
						// starts no second load.
						setCurrentFile(filename, true);

						if (filename.equals(pendingFile))
						{
							pendingFile = "";
						}

						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
						loadingFile = "";
					}
				}
			}

			else if ("com.belsavia.full.ngono.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

				if ((filename != null) && filename.equals(loadingFile))
				{
					sendCancelled(filename);
					loadingFile = "";
				}
			}

			else if ("com.belsavia.full.ngono.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

				// A missing file during a merge-load is only remembered, with no error broadcast,
				// so later merge-loads skip it.
				if (intent.getBooleanExtra("com.belsavia.full.ngono.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}

				else if ((filename != null) && filename.equals(loadingFile))
				{
					sendError();
					loadingFile = "";
				}
			}

			else if ("com.belsavia.full.ngono.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

				// Errors from merge-loads are dropped; only the tracked plain load reports an
				// error.
				if (!intent.getBooleanExtra("com.belsavia.full.ngono.extra.MERGE_AND_DELETE", false))
				{
					if ((filename != null) && filename.equals(loadingFile))
					{
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from the updater, which marks downloads belonging to another file; the key
	 * extra carries the URL, and a pending URL is settled exactly as a DOWNLOADED reply would
	 * settle it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belsavia.full.ngono.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String url = intent.getStringExtra("com.belsavia.full.ngono.extra.KEY");

				if ((url != null) && (url.length() > 0))
				{
					String path = intent.getStringExtra("com.belsavia.full.ngono.extra.PATH");

					if (intent.getBooleanExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT");

						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// When the URL is not pending only the DOWNLOADED broadcast is sent and the
					// count is left alone.
					boolean downloadActive = isPending(url);

					if (downloadActive)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						sendDownloaded(url, path);
						activeCount--;

						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

					else
					{
						sendDownloaded(url, path);
					}
				}
			}

			else if ("com.belsavia.full.ngono.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.belsavia.full.ngono.extra.KEY");

				if ((url != null) && (url.length() > 0))
				{
					boolean downloadActive = isPending(url);

					if (downloadActive)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeCount--;

						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.belsavia.full.ngono.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.belsavia.full.ngono.extra.KEY");

				if ((url != null) && (url.length() > 0))
				{
					boolean downloadActive = isPending(url);

					if (downloadActive)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeCount--;

						if (activeCount <= 0)
						{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Registers the map under the name before starting AudioCacheSaver, which receives only the
	 * file name; a null map, an empty name or a save already running under that name starts
	 * nothing.
	 */
	private void startSaver(String filename, AudioCacheMap cacheToSave)
	{
		if ((filename != null) && (filename.length() > 0) && (cacheToSave != null) && !filename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);

			putCache(filename, cacheToSave);

			intent.putExtra("com.belsavia.full.ngono.extra.FILENAME", filename);
			savingFile = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Adopts the registered map for the file or, when none exists, a new map that is registered
	 * and loaded. With add true the previous map is merged in; switchFile passes false when it
	 * already had a file. currentFile changes after the loader starts, while its reply comes later
	 * by broadcast.
	 */
	private void setCurrentFile(String filename, boolean add)
	{
		AudioCacheMap newCache = getCache(filename);

		if (newCache == null)
		{
			AudioCacheMap previousCache = cache;
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;

			if (add && (previousCache != null))
			{
				cache.merge(previousCache);
			}
			putCache(filename, cache);
			startLoader(filename);
		}

		else
		{
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;

			if (add && (cache != null) && (newCache != cache))
			{
				newCache.merge(cache);
			}
			cache = newCache;
		}
		currentFile = filename;
	}

	/**
	 * Both times start at zero, so a fresh service reports no change until a status change or
	 * merge-load stamps lastChangeTime.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so text set by a progress update stays until download() resets it to
	 * ""; it uses the "audio_cache" channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final void sendLoaded(String filename)
	{
		// The send methods all add CATEGORY_DEFAULT, which the receivers registered in this
		// service also require in their filters.
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.belsavia.full.ngono.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.belsavia.full.ngono.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendStatusChanged(String url, CacheState state)
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name, so receivers must parse the string back.
		i.putExtra("com.belsavia.full.ngono.extra.STATUS", state.name());
		i.putExtra("com.belsavia.full.ngono.extra.FILE", url);
		broadcastManager.sendBroadcast(i);
	}

	private void sendDownloading(String url, String path)
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.belsavia.full.ngono.extra.FROM_URI", url);
		i.putExtra("com.belsavia.full.ngono.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void sendDownloaded(String url, String path)
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.belsavia.full.ngono.extra.FROM_URI", url);
		i.putExtra("com.belsavia.full.ngono.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	final void sendCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.belsavia.full.ngono.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void sendDeleted(String url, String path)
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.belsavia.full.ngono.extra.FROM_URI", url);
		i.putExtra("com.belsavia.full.ngono.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	private void sendErrorFor(String message)
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the two-argument form, this puts the message in the FILE extra and sends no
		// ERROR_MESSAGE.
		i.putExtra("com.belsavia.full.ngono.extra.FILE", message);
		broadcastManager.sendBroadcast(i);
	}

	final void sendErrorFor(String url, String message)
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.belsavia.full.ngono.extra.ERROR_MESSAGE", message);
		i.putExtra("com.belsavia.full.ngono.extra.FILE", url);
		broadcastManager.sendBroadcast(i);
	}

	final void sendError()
	{
		Intent i = new Intent();
		i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is sent as "", meaning no particular file or message.
		i.putExtra("com.belsavia.full.ngono.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	private void saveCache(String cacheFile)
	{
		// Saves the current map under the given name, which need not be currentFile.
		startSaver(cacheFile, cache);
	}

	final void startLoader(String filename)
	{
		// Skips an empty name or a load already running for it; the loader is started as a plain
		// service and clears pendingFile when it names the same file.
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.belsavia.full.ngono.extra.FILENAME", filename);
			loadingFile = filename;

			startService(intent);

			if (filename.equals(pendingFile))
			{
				pendingFile = "";
			}
		}
	}

	private void addPending(String url)
	{
		if (pendingDownloads == null)
		{
			// Created lazily because the set is dropped to null each time it empties.
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(url);
	}

	final boolean isPending(String url)
	{
		// Null-safe for both an empty set and a null URL.
		return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Sets the map directory statically to audio_cache under the app's files directory before
		// any map builds paths.
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());

		// Low importance, hidden from the lock screen and without badge, lights or vibration, so
		// download progress stays quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A missing or shared EMPTY map is replaced so changes are never written into the shared
		// instance.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
		{
			cache = new AudioCacheMap(deleteListener);
		}
		// Attached here because the field initializer runs before statusListener is assigned.
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.belsavia.full.ngono.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.belsavia.full.ngono.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.belsavia.full.ngono.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.belsavia.full.ngono.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.belsavia.full.ngono.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.belsavia.full.ngono.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Registering starts with no save in progress.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.belsavia.full.ngono.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.belsavia.full.ngono.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.belsavia.full.ngono.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belsavia.full.ngono.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.belsavia.full.ngono.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.belsavia.full.ngono.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no replies arrive during teardown, then unsaved changes
	 * are saved while cache is still set; the listeners are detached because the map may stay in
	 * the static registry and would otherwise call into this stopped service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM only start the service; START_NOT_STICKY means the system does not
		// restart it with a null intent after killing it.
		String action = intent.getAction();

		if (action.equals("com.belsavia.full.ngono.AudioCache.action.START"))
		{
		}

		else if (action.equals("com.belsavia.full.ngono.AudioCache.action.SAVE_CACHE"))
		{
			String cacheFile = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

			// An empty name falls back to currentFile; if both are empty startSaver does nothing.
			if (((cacheFile == null) || (cacheFile.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
			{
				cacheFile = currentFile;
			}

			// With ONLY_IF_CHANGED the save runs only when hasChanged is true; without it the save
			// is unconditional.
			if (!intent.getBooleanExtra("com.belsavia.full.ngono.extra.ONLY_IF_CHANGED", false) || hasChanged())
			{
				saveCache(cacheFile);
			}
		}

		else if (action.equals("com.belsavia.full.ngono.AudioCache.action.LOAD_CACHE"))
		{
			String id = intent.getStringExtra("com.belsavia.full.ngono.extra.FILENAME");

			// Falls back to currentFile the same way; startLoader drops an empty name or a load
			// already running.
			if (((id == null) || (id.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0))
			{
				id = this.currentFile;
			}
			startLoader(id);
		}

		else if (action.equals("com.belsavia.full.ngono.AudioCache.action.SET_ITEM"))
		{
		}

		else if (action.equals("com.belsavia.full.ngono.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("com.belsavia.full.ngono.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.belsavia.full.ngono.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.belsavia.full.ngono.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, pendingIntent);
		}

		else if (action.equals("com.belsavia.full.ngono.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("com.belsavia.full.ngono.extra.FROM_URI");
			deleteFromCache(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder wrapping this service is returned for each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks for onRebind on later binds instead of onBind.
		return true;
	}

	@Override
	public final void setStatus(String url, CacheState state)
	{
		// These binding calls silently do nothing after onDestroy has cleared cache.
		if (cache != null)
		{
			cache.setState(url, state);
		}
	}

	@Override
	public final void setAvailable(String url, boolean available)
	{
		if (cache != null)
		{
			cache.setAvailable(url, available);
		}
	}

	@Override
	public final void setProgress2(String url, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(url, progress);
		}
	}

	/**
	 * Switching to the current file does nothing; with no current file the target is adopted and
	 * merged with the existing map. Otherwise the current map is registered and saved under its
	 * own name before the new file is adopted without merging; with no map the save is skipped.
	 */
	public final void switchFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cache != null)
			{
				if (fileName.equals(currentFile))
				{
					return;
				}

				if ((currentFile == null) || (currentFile.length() <= 0))
				{
					setCurrentFile(fileName, true);
					return;
				}

				putCache(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrentFile(fileName, false);
		}
	}

	/**
	 * Starts a merge-load of another file unless it is the current file or was flagged not found;
	 * replies are handled by the merge branches of AudioCacheLoaderReceiver.
	 */
	public final void loadIfNotFound(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			String id = fileName;

			if ((id != null) && (id.length() > 0))
			{
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

				if (preferences != null)
				{
					notFound = preferences.getBoolean("notfound_" + id, false);
				}
			}

			if (!notFound)
			{
				if ((fileName != null) && !fileName.equals(currentFile))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.belsavia.full.ngono.extra.FILENAME", fileName);
					intent.putExtra("com.belsavia.full.ngono.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	public final boolean downloadFile(String url)
	{
		// Plain download without overwrite or autoplay.
		return download(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, its cached file exists, or a download was
	 * started; false with no map, an empty URL or caching disabled. The overwrite flag only skips
	 * the in-cache check here.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		if (isPending(url))
		{
			return true;
		}

		if ((cache != null) && (url != null) && (url.length() > 0))
		{
			// An entry whose file has gone missing falls through and is downloaded again.
			if (!overwrite && cache.isInCache(url))
			{
				String path = cache.getPath(url);
				File file = new File(path);

				if (file.exists())
				{
					// A cached file is reported as READY with ALREADY_IN_CACHE, with no download
					// and no change to activeCount.
					cache.setState(url, CacheState.READY);
					Intent i = new Intent();
					i.setAction("com.belsavia.full.ngono.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.belsavia.full.ngono.extra.FROM_URI", url);
					i.putExtra("com.belsavia.full.ngono.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
					return true;
				}
			}

			if (CacheSettings.isEnabled())
			{
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Every download that is started raises activeCount and enters the
				// foreground. Terminal broadcasts for the url lower the count again.
				activeCount++;
				startForeground(R.id.audio_download_notification, notification);
				cache.setState(url, CacheState.QUEUED);
				// Creates the cache directory before a path inside it is assigned.
				File directory = new File(cache.getDirectory());
				directory.mkdirs();
				// The generated name is stored and then read back through getPath, so TO_PATH
				// carries whatever full path the map keeps.
				String fileName = cache.createFileName(url);
				cache.setPath(url, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", url);
				intent.putExtra("com.belsavia.full.ngono.extra.TO_PATH", cache.getPath(url));
				intent.putExtra("com.belsavia.full.ngono.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY", autoplay);
				// Lets the receiver tell whether a reply belongs to the map that was current when
				// the download began.
				intent.putExtra("com.belsavia.full.ngono.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.belsavia.full.ngono.extra.TIMESTAMP", System.currentTimeMillis());

				if (pendingIntent != null)
				{
					intent.putExtra("com.belsavia.full.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// The downloader itself is sent OVERWRITE false whatever the caller passed.
				intent.putExtra("com.belsavia.full.ngono.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				// An HTML response is listed as unacceptable alongside the audio Accept header.
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.belsavia.full.ngono.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				// Marked pending right away so a repeat request returns early; the DOWNLOADING
				// reply adds it again with no effect.
				addPending(url);
				return true;
			}
		}
		return false;
	}

	public final boolean isInCache(String url)
	{
		if (cache != null)
		{
			return cache.isInCache(url);
		}
		return false;
	}

	/**
	 * Returns true whenever the URL is in the cache, even when its path is empty and nothing is
	 * done. A missing file is just marked unavailable; an existing file is deleted asynchronously
	 * and reported in the callback.
	 */
	public final boolean deleteFromCache(String url)
	{
		if (cache != null)
		{
			if ((url != null) && (url.length() > 0))
			{
				if (CacheSettings.isEnabled())
				{
					if (cache.isInCache(url))
					{
						String path = cache.getPath(url);
						if ((path != null) && (path.length() > 0))
						{
							if ((new File(path)).exists())
							{
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onDeleted(boolean success)
									{
										if (success)
										{
											// The callback runs later and acts on whichever map is
											// in cache at that time.
											cache.setAvailable(url, false);
											cache.setState(url, CacheState.READY);
											sendDeleted(url, path);
										}
										else
										{
											sendErrorFor(url, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								deleteTask.execute(path);
							}
							else
							{
								cache.setAvailable(url, false);
								cache.setState(url, CacheState.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	public final CacheItem getItem(String key)
	{
		if (cache != null)
		{
			return cache.get(key);
		}
		// Returns CacheItem.empty() rather than null when no map exists.
		return CacheItem.empty();
	}

	public final boolean isDownloaded(String url)
	{
		if (cache != null)
		{
			return cache.isDownloaded(url);
		}
		return false;
	}

	public final String getPath(String url)
	{
		if (cache != null)
		{
			return cache.getPath(url);
		}
		// Returns "" rather than null when no map exists.
		return "";
	}

	public final void cancelDownload(String url)
	{
		if ((cache != null) && (url != null) && (url.length() > 0))
		{
			CacheState cacheState = cache.getState(url);

			// Only queued or running downloads are cancelled; activeCount drops later, when the
			// CANCELLED reply for the URL arrives.
			if ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING))
			{
				Intent intent = new Intent("com.belsavia.full.ngono.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.belsavia.full.ngono.extra.FROM_URI", url);
				intent.putExtra("com.belsavia.full.ngono.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.belsavia.full.ngono.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}
}
