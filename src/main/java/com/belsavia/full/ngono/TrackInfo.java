/*
 * Holds the four text tags of an audio file, read once through a MediaMetadataRetriever and then
 * fixed; each null the retriever returns is stored as an empty string, so callers can show or
 * compare a tag with no null check.
 */
package com.belsavia.full.ngono;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags; a missing tag is "", never null.
 */
public class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String title, String artist, String album, String year)
	{
		this.title = (title == null) ? "" : title;
		this.artist = (artist == null) ? "" : artist;
		this.album = (album == null) ? "" : album;
		this.year = (year == null) ? "" : year;
	}

	/**
	 * The tags of the retriever's data source.
	 */
	static TrackInfo from(MediaMetadataRetriever retriever)
	{
		// The four keys are read in constructor order (title, artist, album, year), so swapping
		// two arguments would file one tag under another's field.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getYear()
	{
		return year;
	}
}
