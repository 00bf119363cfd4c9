package com.belsavia.full.ngono;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen, in the order of its resource arrays, with the cursor and the play
 * order that shuffle and repeat give. The id is the owning screen's class name; the folder is the
 * asset folder its bundled tracks live in.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * MANUAL is a press of next; AUTOMATIC is the end of a track, which stops at the end of the
	 * list unless repeat says otherwise.
	 */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	private static final Random RANDOM = new Random();

	public String id;
	public String title;
	public String folder;
	public String description;
	public String author;
	public String imageUrl;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int[] shuffleOrder;
	private int currentIndex = -1;
	/** When the tracks were built; kept across saves and loads, so a saved list ages from then. */
	long timestamp;

	Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	/**
	 * True when a track of the screen is a feed, which has to be fetched and expanded into its
	 * tracks off the main thread.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
	{
		for (String type : context.getResources().getStringArray(trackTypesResId))
		{
			if (AudioItem.Source.fromType(type) == AudioItem.Source.FEED)
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/** -1 clears the current track; other invalid indexes are ignored. */
	public void setCurrentIndex(int index)
	{
		if ((index == -1) || isValidIndex(index))
		{
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if ((url != null) && url.equals(items.get(i).url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist: the same screen's list, even as another object or after a reload.
	 */
	public boolean isSameAs(Playlist other)
	{
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * Makes a new random play order that starts with the current track.
	 */
	public void shuffle()
	{
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; ++i)
		{
			order[i] = i;
		}
		for (int i = order.length - 1; i > 0; --i)
		{
			int j = RANDOM.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		for (int i = 0; i < order.length; ++i)
		{
			if (order[i] == currentIndex)
			{
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order. Returns false, leaving the cursor, when a finished
	 * track has no successor (repeat off at the end of the list); ONE_TRACK repeats a finished
	 * track. A manual advance wraps around.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
		{
			return true;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		if (position + 1 < order.length)
		{
			currentIndex = order[position + 1];
			return true;
		}
		if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.OFF))
		{
			return false;
		}
		currentIndex = order[0];
		return true;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last.
	 */
	public void previous()
	{
		if (items.isEmpty())
		{
			return;
		}
		int[] order = playOrder();
		int position = positionOf(order, currentIndex);
		currentIndex = (position > 0) ? order[position - 1] : order[(position == 0) ? order.length - 1 : 0];
	}

	private int[] playOrder()
	{
		if ((shuffleMode == ShuffleMode.SHUFFLE) && ((shuffleOrder == null) || (shuffleOrder.length != items.size())))
		{
			shuffle();
		}
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; ++i)
		{
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index)
	{
		for (int i = 0; i < order.length; ++i)
		{
			if (order[i] == index)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Saves a playlist to a private JSON file and loads it back. load reads the file and its date;
	 * getPlaylist then makes the playlist. The state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
		/** When the saved tracks were built, in ms since the epoch. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it can't be
		 * read or is not a saved playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (!moveTo(LoaderState.LOADING))
			{
				return;
			}
			try (InputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					bytes.write(buffer, 0, n);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				moveTo(LoaderState.LOADED);
			}
			catch (JSONException e)
			{
				moveTo(LoaderState.FAILED);
				throw new IOException("not a saved playlist: " + filename, e);
			}
			catch (IOException e)
			{
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * The playlist read by load, or null when nothing was read.
		 */
		public Playlist getPlaylist(Context context)
		{
			if ((json == null) || isCancelled())
			{
				return null;
			}
			try
			{
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); ++i)
				{
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
						entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.folder = json.optString("folder", null);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.timestamp = timestamp;
				return loaded;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				moveTo(LoaderState.FAILED);
				return null;
			}
		}

		/**
		 * Writes to a temporary file first, so a failed save leaves the old file whole.
		 */
		public void save(Context context, String filename) throws IOException
		{
			if (!moveTo(LoaderState.SAVING))
			{
				return;
			}
			File file = context.getFileStreamPath(filename);
			File temp = context.getFileStreamPath(filename + ".tmp");
			try (OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE))
			{
				timestamp = (playlist.timestamp != 0) ? playlist.timestamp : System.currentTimeMillis();
				JSONObject saved = new JSONObject();
				saved.put("timestamp", timestamp);
				saved.put("id", playlist.id);
				saved.put("title", playlist.title);
				saved.put("folder", playlist.folder);
				saved.put("description", playlist.description);
				saved.put("author", playlist.author);
				saved.put("imageUrl", playlist.imageUrl);
				saved.put("shuffleMode", playlist.shuffleMode.name());
				saved.put("repeatMode", playlist.repeatMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject entry = new JSONObject();
					entry.put("url", item.url);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("source", item.source.name());
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					array.put(entry);
				}
				saved.put("items", array);
				out.write(saved.toString().getBytes("UTF-8"));
			}
			catch (JSONException | IOException e)
			{
				moveTo(LoaderState.FAILED);
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			if (!temp.renameTo(file))
			{
				moveTo(LoaderState.FAILED);
				throw new IOException("cannot write " + file);
			}
			moveTo(LoaderState.SAVED);
		}

		private synchronized boolean moveTo(LoaderState next)
		{
			LoaderState current;
			do
			{
				current = state;
				if (current == LoaderState.CANCELLED)
				{
					return false;
				}
			}
			while (!STATE.compareAndSet(this, current, next));
			return true;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		public boolean isRunning()
		{
			return isLoading() || isSaving();
		}
	}

	/**
	 * Builds a playlist from a screen's four arrays (files, titles, descriptions, types). expand
	 * also fetches each feed entry (an RSS podcast feed) and puts its audio enclosures in its
	 * place; it blocks, so it runs off the main thread, and cancel stops it.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String title;
		public String folder;
		public String description;
		public String author;
		public String imageUrl;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the arrays as they stand, on the calling thread; feeds are left out.
		 */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			started = true;
			running = true;
			try
			{
				addTracks(files, titles, descriptions, types, true);
			}
			finally
			{
				running = false;
			}
			return this;
		}

		private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds)
		{
			for (int i = 0; (i < files.length) && !cancelled && !failed; ++i)
			{
				AudioItem.Source source = AudioItem.Source.fromType((i < types.length) ? types[i] : null);
				if (source != AudioItem.Source.FEED)
				{
					items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
						(i < descriptions.length) ? descriptions[i] : "", source));
				}
				else if (expandFeeds)
				{
					try
					{
						addFeed(files[i]);
					}
					catch (IOException | XmlPullParserException e)
					{
						failed = !cancelled;
					}
				}
			}
		}

		/**
		 * One remote track per item of the feed that has an audio enclosure.
		 */
		private void addFeed(String url) throws IOException, XmlPullParserException
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			try
			{
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// Once connected, a cancel's disconnect closes the socket; before, only the flag stops it.
				conn.connect();
				if (cancelled)
				{
					return;
				}
				if (conn.getResponseCode() / 100 != 2)
				{
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(conn.getInputStream(), null);
				boolean inItem = false;
				String itemTitle = "";
				String itemDescription = "";
				String enclosure = null;
				for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next())
				{
					String name = parser.getName();
					if ((event == XmlPullParser.START_TAG) && "item".equals(name))
					{
						inItem = true;
						itemTitle = "";
						itemDescription = "";
						enclosure = null;
					}
					else if ((event == XmlPullParser.START_TAG) && inItem && "title".equals(name))
					{
						itemTitle = parser.nextText().trim();
					}
					else if ((event == XmlPullParser.START_TAG) && inItem && "description".equals(name))
					{
						itemDescription = parser.nextText().trim();
					}
					else if ((event == XmlPullParser.START_TAG) && inItem && "enclosure".equals(name))
					{
						String type = parser.getAttributeValue(null, "type");
						if ((type == null) || type.startsWith("audio/"))
						{
							enclosure = parser.getAttributeValue(null, "url");
						}
					}
					else if ((event == XmlPullParser.END_TAG) && "item".equals(name))
					{
						inItem = false;
						if (enclosure != null)
						{
							items.add(new AudioItem(enclosure.trim(), itemTitle, itemDescription, AudioItem.Source.REMOTE));
						}
					}
				}
			}
			finally
			{
				connection = null;
				conn.disconnect();
			}
		}

		/**
		 * The playlist, with no current track; null when a feed could not be expanded.
		 */
		public Playlist build()
		{
			if (failed)
			{
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.folder = folder;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
			HttpURLConnection conn = connection;
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return !started;
		}

		public boolean isRunning()
		{
			return running;
		}
	}
}
