package com.belsavia.full.ngono;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base: it sets the subclass's layout before the subclass's onCreate goes on, shows
 * the title in the action bar, and calls the swatch and ad hooks once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether the activity's theme is of the named kind.
	 */
	public static class ThemeChecker
	{
		/**
		 * "material" matches a theme that defines the material colour attributes.
		 */
		public boolean matchesTheme(Context context, String themeName)
		{
			return "material".equalsIgnoreCase(themeName)
				&& context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * -1 for either colour means "no colour": the subclass keeps its theme's colours.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
	}

	/**
	 * Runs after the subclass's onCreate, when its views exist.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * The screens inflate their own items; true shows the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
	{
		return true;
	}
}
