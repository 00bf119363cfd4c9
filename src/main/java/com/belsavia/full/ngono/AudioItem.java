package com.belsavia.full.ngono;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The url is a file name relative to the playlist's asset folder for a
 * bundled track, or an http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from, taken from its entry in the screen's track-types array.
	 */
	public enum Source
	{
		ASSET("asset"), REMOTE("url"), LIVE("live"), FEED("feed");

		final String type;

		Source(String type)
		{
			this.type = type;
		}

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * Unknown or empty types are read as bundled assets.
		 */
		static Source fromType(String type)
		{
			for (Source source : values())
			{
				if (source.type.equalsIgnoreCase(type == null ? "" : type.trim()))
				{
					return source;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.ASSET);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String url;
	public Source source;

	AudioItem(String url, String title, String description, Source source)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * Stands in for "no track": it matches no real item, since its url is null.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other)
	{
		return (other != null) && (url != null) && url.equals(other.url)
			&& TextUtils.equals(title, other.title) && (source == other.source);
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/**
	 * A remote file can be downloaded; a live stream or a bundled file cannot.
	 */
	public boolean isCacheable()
	{
		return source == Source.REMOTE;
	}

	/**
	 * True when the url is an address worth showing to others (not a bundled file name).
	 */
	public boolean hasUrl()
	{
		return !isAsset() && !TextUtils.isEmpty(url);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
