package com.belsavia.full.ngono;

import android.content.Context;

/**
 * The player settings of the podcast screens. Only streaming is offered.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
