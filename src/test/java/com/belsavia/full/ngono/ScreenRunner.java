/*
 * Opens one launcher screen of the app in Robolectric, lets the Host run it for a while, then
 * renders the window into a 720 by 1280 PNG and prints every visible non-empty text, walking the
 * view tree depth first.
 */
package com.belsavia.full.ngono;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric, as a user opens it: the launcher entry of the screen
 * named by -Dscreen (Audio515811 unless given), run for -Dmillis ms (3000), then saves a picture
 * of its window to -Dpng (target/screen.png) and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRunner
{
	@Test
	public void run() throws IOException, ClassNotFoundException
	{
		Application app = RuntimeEnvironment.getApplication();
		String screen = System.getProperty("screen", "Audio515811");
		Intent launch = null;
		// Queries launcher activities of this package only and keeps the last one whose class name
		// ends in a dot plus the screen name, so Audio515811 does not also match a class ending in
		// XAudio515811.
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0))
		{
			if (entry.activityInfo.name.endsWith("." + screen))
			{
				launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, entry.activityInfo.name);
			}
		}
		if (launch == null)
		{
			throw new IllegalArgumentException("no launcher entry " + screen);
		}

		Host host = new Host();
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Settling before measuring lets the screen finish the work that setup started before it
		// is drawn.
		host.settle(Long.getLong("millis", 3000L));

		View window = activity.getWindow().getDecorView();
		// The window is measured and laid out at exactly the bitmap's size, so the drawing fills
		// the 720 by 1280 picture whatever size the configured qualifiers give.
		window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 720, 1280);
		Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		String png = System.getProperty("png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen + " -> " + png);
		printTexts(window);
		host.destroy();
	}

	private static void printTexts(View view)
	{
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0))
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
