package com.belsavia.full.ngono;

import android.content.Context;
import android.net.Uri;

import com.belsavia.full.ngono.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per track url, saved to and loaded from a file in the app's private
 * files. It is changed from the main thread, from the screens' sync tasks and from the helper
 * services, so entries live in a concurrent map and each entry is changed under its own lock.
 */
public class AudioCacheMap
{
	/**
	 * Told how a deletion that the map started itself (of a file an entry no longer uses) ended.
	 */
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/** The cache file all screens share. */
	static final String SHARED_FILE = "audio_cache.dat";

	private static final int FORMAT = 0x41434d31;
	private static volatile String directory = "";

	volatile DeleteListener deleteListener;
	volatile CacheBinding.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * The folder of the downloaded files, set by AudioCacheService when it starts.
	 */
	static void setDirectory(String path)
	{
		directory = path;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * The path of a complete downloaded copy of the url in the screens' shared cache, or null.
	 */
	static String getDownloadedPath(String url)
	{
		AudioCacheMap cache = AudioCacheService.getCache(SHARED_FILE);
		String path = ((cache != null) && cache.isInCache(url)) ? cache.getPath(url) : "";
		return new File(path).isFile() ? path : null;
	}

	/**
	 * True when the map holds an entry for the url, whatever its state.
	 */
	public boolean isDownloaded(String url)
	{
		return (url != null) && items.containsKey(url);
	}

	/**
	 * True when the entry's file is complete; whether it still exists is for the caller to check.
	 */
	public boolean isInCache(String url)
	{
		CacheItem item = get(url);
		return item.available && (item.fileName != null) && (item.fileName.length() > 0);
	}

	public CacheItem get(String url)
	{
		CacheItem item = (url != null) ? items.get(url) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheState getState(String url)
	{
		return get(url).state;
	}

	public void setState(String url, CacheState state)
	{
		CacheItem item = item(url);

		synchronized (item)
		{
			item.state = state;
		}
		changed(url, item);
	}

	public void setAvailable(String url, boolean available)
	{
		CacheItem item = item(url);

		synchronized (item)
		{
			item.available = available;
		}
		changed(url, item);
	}

	public void setProgress(String url, int progress)
	{
		CacheItem item = item(url);

		synchronized (item)
		{
			item.progress = progress;
		}
		changed(url, item);
	}

	/**
	 * Stores the entry's file name; a file the entry used before under another name is deleted.
	 */
	public void setPath(String url, String fileName)
	{
		CacheItem item = item(url);

		synchronized (item)
		{
			deleteReplaced(url, item.fileName, fileName);
			item.fileName = fileName;
		}
		changed(url, item);
	}

	/**
	 * The absolute path for a url of the map, or for a bare file name as the screens read it from
	 * CacheItem.fileName; "" when there is none.
	 */
	public String getPath(String urlOrFileName)
	{
		CacheItem item = (urlOrFileName != null) ? items.get(urlOrFileName) : null;
		String fileName = (item != null) ? item.fileName : urlOrFileName;

		// A url that the map does not hold is no file name.
		if ((item == null) && (urlOrFileName != null) && ((urlOrFileName.indexOf('/') >= 0) || (urlOrFileName.indexOf(':') >= 0)))
		{
			return "";
		}
		return ((fileName == null) || (fileName.length() == 0)) ? "" : new File(directory, fileName).getPath();
	}

	/**
	 * A new name in the cache directory for the url's file: a hash of the url, keeping the url's
	 * extension, numbered if that file already exists.
	 */
	public String createFileName(String url)
	{
		String last = Uri.parse(url).getLastPathSegment();
		int dot = (last != null) ? last.lastIndexOf('.') : -1;
		String extension = ((dot >= 0) && (last.length() - dot <= 6)) ? last.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
		String base = Integer.toHexString(url.hashCode());
		String fileName = base + extension;

		for (int i = 1; new File(directory, fileName).exists(); i++)
		{
			fileName = base + "-" + i + extension;
		}
		return fileName;
	}

	/**
	 * Copies the other map's entries into this one; the other map's are the newer. An entry of the
	 * other map without a file keeps this one's file.
	 */
	public void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			CacheItem theirs = entry.getValue();
			CacheItem mine = item(entry.getKey());

			synchronized (mine)
			{
				if ((theirs.fileName != null) && (theirs.fileName.length() > 0))
				{
					deleteReplaced(entry.getKey(), mine.fileName, theirs.fileName);
					mine.fileName = theirs.fileName;
					mine.available = theirs.available;
				}
				mine.state = theirs.state;
				mine.progress = theirs.progress;
			}
		}
	}

	/**
	 * Writes to a temporary file first, so a failed save leaves the old file whole.
	 */
	public void save(Context context, String filename) throws IOException
	{
		File temp = context.getFileStreamPath(filename + ".tmp");

		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp.getName(), Context.MODE_PRIVATE))))
		{
			out.writeInt(FORMAT);

			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();

				synchronized (item)
				{
					out.writeBoolean(true);
					out.writeUTF(entry.getKey());
					out.writeUTF((item.fileName != null) ? item.fileName : "");
					out.writeBoolean(item.available);
					out.writeUTF(item.state.name());
					out.writeInt(item.progress);
				}
			}
			out.writeBoolean(false);
		}

		if (!temp.renameTo(context.getFileStreamPath(filename)))
		{
			throw new IOException("cannot write " + filename);
		}
	}

	/**
	 * Reads a saved map. Nothing is downloading or playing any more when it is read back, so those
	 * states become QUEUED (to be downloaded again) and STOPPED. Throws FileNotFoundException when
	 * there is no such file, IOException when it is not a saved map.
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			if (in.readInt() != FORMAT)
			{
				throw new IOException("not a saved cache: " + filename);
			}

			while (in.readBoolean())
			{
				CacheItem item = map.item(in.readUTF());
				item.fileName = in.readUTF();
				item.available = in.readBoolean();
				item.state = CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();

				if (item.state == CacheState.DOWNLOADING)
				{
					item.state = CacheState.QUEUED;
				}
				else if ((item.state == CacheState.PLAYING) || (item.state == CacheState.STREAMING) || (item.state == CacheState.PAUSED))
				{
					item.state = CacheState.STOPPED;
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("not a saved cache: " + filename, e);
		}
		return map;
	}

	private CacheItem item(String url)
	{
		CacheItem item = items.get(url);

		if (item == null)
		{
			CacheItem created = new CacheItem();
			item = items.putIfAbsent(url, created);
			if (item == null)
			{
				item = created;
			}
		}
		return item;
	}

	private void changed(String url, CacheItem item)
	{
		CacheBinding.StatusListener listener = statusListener;

		if (listener != null)
		{
			listener.onStatusChanged(url, item.state);
		}
	}

	private void deleteReplaced(String url, String oldName, String newName)
	{
		if ((oldName != null) && (oldName.length() > 0) && !oldName.equals(newName))
		{
			String path = new File(directory, oldName).getPath();

			if (new File(path).exists())
			{
				new FileDeleteTask(success -> {
					DeleteListener listener = deleteListener;
					if (listener != null)
					{
						listener.onDeleted(url, path, success);
					}
				}).execute(path);
			}
		}
	}
}
