/*
 * doInBackground reads the track's tags into a TrackInfo, and onPostExecute passes that result to
 * the listener, or null when reading fails.
 */
package com.belsavia.full.ngono;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length limit reading to this track's bytes inside the packed asset
			// file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.from(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// The retriever is released before the descriptor is closed, and an IOException
				// from close is ignored.
				retriever.release();
				afd.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
