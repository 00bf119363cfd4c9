package com.belsavia.full.ngono;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes read from the current theme's attributes.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour an attribute names, or black when the theme doesn't set it.
	 */
	static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
		{
			return Color.BLACK;
		}
		if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT))
		{
			return value.data;
		}
		return ContextCompat.getColor(context, value.resourceId);
	}

	/**
	 * The theme or style an attribute names; 0 when the theme doesn't set it.
	 */
	static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of a themed context.
	 */
	static int getTextColor(Context themed)
	{
		return getColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	/**
	 * The secondary text colour of a themed context, with the active colour as the fallback.
	 */
	static int getInactiveColor(Context themed, int activeColor)
	{
		return getColor(themed, android.R.attr.textColorSecondary, activeColor);
	}

	private static int getColor(Context themed, int attr, int fallback)
	{
		TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
		try
		{
			return array.getColor(0, fallback);
		}
		finally
		{
			array.recycle();
		}
	}
}
