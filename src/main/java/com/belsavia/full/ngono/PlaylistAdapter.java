/*
 * Binds each row from the Playlist held in playlist, using its current index and playbackState,
 * and from the shared AudioCacheMap read through getCacheItem. onCreateViewHolder wires the click
 * and context-menu listeners once per holder. Those listeners look up the row's position only when
 * the event fires, since a holder moves between rows. On a long press the screen's menuListener
 * fills the menu first, and addCacheItems then appends its own items. setPlaylist swaps the data
 * and rebinds every row, and a null playlist shows as an empty list.
 */
package com.belsavia.full.ngono;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each track's title and description, which one is current and
 * how it plays, and what the audio cache holds of it. A tap selects a track; a long press opens
 * the track's context menu, to which the cache actions the track allows are added.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnTrackSelectedListener
	{
		void onTrackSelected(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Opaque ARGB highlight for the current track's row.
	 */
	private static final int CURRENT_ROW_COLOR = 0xFFE3F2FD;

	private final Context context;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = (TextView) row.findViewById(R.id.row_status);
		}
	}

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackContextMenuListener menuListener,
		Playlist playlist, int rowLayoutResId)
	{
		this.context = context;
		this.selectedListener = selectedListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public AudioItem getItem(int position)
	{
		// Null when no playlist is set, which addCacheItems checks for before using the item.
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView adds the row to parent itself.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// NO_POSITION means the row was removed or the adapter is mid-update, so the tap
				// is dropped rather than reported for a wrong row.
				if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
				{
					selectedListener.onTrackSelected(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
				{
					menuListener.onCreateTrackContextMenu(menu, position);
					addCacheItems(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// playlist cannot be null here: rows are only bound for positions below getItemCount,
		// which is 0 without a playlist.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// 0 is transparent, which clears a highlight that a recycled holder may still show from
		// its previous row.
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);

		StringBuilder status = new StringBuilder();
		// For a paused current track that is also queued, status becomes the row_paused text, then
		// " · ", then the row_queued text.
		if (current && (playlist.playbackState != AudioService.PlaybackState.Stopped))
		{
			status.append(context.getString(playbackStateText(playlist.playbackState)));
		}
		CacheItem cached = getCacheItem(item);
		// A downloaded track shows row_downloaded whatever its state; a state that cacheStateText
		// maps to 0 adds nothing to status.
		int cacheText = cached.available ? R.string.row_downloaded : cacheStateText(cached.state);
		if (cacheText != 0)
		{
			status.append((status.length() > 0) ? " · " : "").append(context.getString(cacheText));
		}
		holder.status.setText(status);
		// With neither playback nor cache text, the status line is hidden.
		holder.status.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
	}

	private static int playbackStateText(AudioService.PlaybackState state)
	{
		switch (state)
		{
			case Preparing:
				return R.string.row_preparing;
			case Playing:
				return R.string.row_playing;
			// Any state other than Preparing and Playing reads as paused; Stopped never reaches
			// here because the caller checks for it first.
			default:
				return R.string.row_paused;
		}
	}

	private static int cacheStateText(CacheItem.CacheState state)
	{
		switch (state)
		{
			case QUEUED:
				return R.string.row_queued;
			case DOWNLOADING:
				return R.string.row_downloading;
			case ERROR:
				return R.string.row_download_failed;
			default:
				// 0 tells onBindViewHolder to add no cache text.
				return 0;
		}
	}

	/**
	 * What the cache holds of a track; the empty item when it knows nothing of it.
	 */
	private static CacheItem getCacheItem(AudioItem item)
	{
		AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILE);
		// A null cache, a null url or a url not reported as downloaded all give CacheItem.empty()
		// without a lookup.
		return ((cache != null) && (item.url != null) && cache.isDownloaded(item.url)) ? cache.get(item.url) : CacheItem.empty();
	}

	/**
	 * The cache actions of a remote file (not a live stream), as its cache state allows; pause and
	 * stop as its playback allows. Each is added as the screens' own items are: the action in the
	 * group id, the row in the item id.
	 */
	private void addCacheItems(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		// Assets and live streams get no cache items.
		if ((item == null) || !item.isCacheable() || item.source.isLive())
		{
			return;
		}
		CacheItem cached = getCacheItem(item);
		// Only the current row carries playbackState; every other row counts as Stopped, so it is
		// offered play but never pause or stop.
		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
		if ((cached.state == CacheItem.CacheState.QUEUED) || (cached.state == CacheItem.CacheState.DOWNLOADING))
		{
			// The group id names the action and the item id is the row's position, so the screen's
			// selection handler can read both back.
			menu.add(13, position, 0, R.string.audio_context_menu_cancel);
		}
		else if (!cached.available)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		else
		{
			// A downloaded track toggles between pause and play and offers stop only while not
			// stopped; reset and delete are always offered.
			if (state == AudioService.PlaybackState.Playing)
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			else
			{
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
			if (state != AudioService.PlaybackState.Stopped)
			{
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			menu.add(18, position, 0, R.string.audio_context_menu_reset);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}
}
