/*
 * doInBackground reads the url's tags with a MediaMetadataRetriever off the main thread, and
 * onPostExecute hands the TrackInfo.from result to the listener, or null when reading failed.
 */
package com.belsavia.full.ngono;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its url.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public RemoteInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// A url the retriever cannot open makes setDataSource throw a RuntimeException, so the
			// listener gets null.
			retriever.setDataSource(params[0], new HashMap<String, String>());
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
				// Runs on success and failure alike, so the retriever is always released.
				retriever.release();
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
