package com.belsavia.full.ngono;

import android.content.Context;

/**
 * The app's name, for the share text when nothing is playing.
 */
final class AppLabels
{
	private AppLabels()
	{
	}

	/**
	 * The string resource of the app's label; 0 when the label is not a resource.
	 */
	static int getLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int labelId)
	{
		return (labelId != 0) ? context.getString(labelId)
			: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
