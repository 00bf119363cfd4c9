/*
 * Exercises the per-screen playlist managers, which are intent services, by building one with an
 * intent and handling it on the test thread, then checking the local broadcasts, the status the
 * manager reports and the playlist it holds statically. The first two tests follow one screen's
 * manager: expanding from resource arrays, saving, loading back, and refusing a file that is
 * missing or too old. The last test loops over every screen and reaches each manager's static
 * playlist setter by reflection.
 */
package com.belsavia.full.ngono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 23 playlist managers run the same code under other names; this drives one by its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * A manager's actions and broadcasts are this prefix followed by "action." or "broadcast." and
	 * a name.
	 */
	private static final String PREFIX = "com.belsavia.full.ngono.Audio515811.PlaylistManager.";
	/**
	 * Extra names share one prefix across every manager.
	 */
	private static final String EXTRA = "com.belsavia.full.ngono.PlaylistManager.extra.";
	/**
	 * File in app storage that SAVE writes and LOAD reads.
	 */
	private static final String FILE = "Audio515811_playlist.json";

	private final ContextWrapper context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();

	@Before
	public void listen()
	{
		// One receiver for all five broadcasts, so events keeps their order.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				String action = intent.getAction();
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Records the last dot-separated part of the action plus the STATUS extra when
				// sent, so a stale load reads "PLAYLIST_NOT_LOADED STALE".
				events.add(action.substring(action.lastIndexOf('.') + 1) + ((status != null) ? " " + status : ""));
			}
		}, filter);
	}

	private void handle(Intent intent)
	{
		// handleIntent runs the work on the test thread, so it is done before idle delivers the
		// broadcasts it queued.
		Robolectric.buildIntentService(Audio515811_PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent intent(String action)
	{
		Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio515811_PlaylistManager.class);
		// Every action carries the file name, which LOAD and SAVE both use.
		intent.putExtra(EXTRA + "FILENAME", FILE);
		return intent;
	}

	private void assertEvents(String... expected)
	{
		assertEquals(Arrays.asList(expected), events);
		events.clear();
	}

	@Test
	public void expandsSavesAndLoadsBackTheScreenPlaylist()
	{
		// The header a screen hands over before it asks for the expansion.
		Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(context);
		header.folder = "Audio515811/playlist_954876_820323_515811";
		header.id = "com.belsavia.full.ngono.Audio515811";
		// The expanded playlist keeps this header's folder, as checked below.
		Audio515811_PlaylistManager.setCurrentPlaylist(header.build());

		Intent expand = intent("EXPAND");
		// Resource ids of four parallel arrays; the expansion builds one track from each index.
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio515811_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio515811_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515811_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515811_track_types);
		handle(expand);
		assertEvents("PLAYLIST_EXPANDED");
		assertEquals(PlaylistStatus.EXPANDED, Audio515811_PlaylistManager.getStatus(context));
		Playlist expanded = Audio515811_PlaylistManager.getCurrentPlaylist();
		// The resource arrays hold four tracks.
		assertEquals(4, expanded.size());
		assertEquals(header.folder, expanded.folder);

		handle(intent("SAVE"));
		assertEvents("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, Audio515811_PlaylistManager.getStatus(context));

		// Clearing the held playlist means the checks below can pass only on what was read back
		// from the file.
		Audio515811_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio515811_PlaylistManager.createLoadIntent(context, FILE));
		assertEvents("PLAYLIST_LOADED");
		// A list just loaded from file reports FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio515811_PlaylistManager.getStatus(context));
		Playlist loaded = Audio515811_PlaylistManager.getCurrentPlaylist();
		assertEquals(header.id, loaded.id);
		assertEquals(header.folder, loaded.folder);
		// Index 1 is the second entry of the resource arrays.
		assertEquals("Evening Tone", loaded.getItem(1).title);
	}

	@Test
	public void missingOrStaleFileIsNotLoaded() throws IOException
	{
		// Nothing has been saved yet in this test, so the file does not exist.
		handle(intent("LOAD"));
		assertEvents("PLAYLIST_NOT_LOADED NOT_FOUND");

		// Without a max age a saved list is good for a day.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		Playlist old = expander.withResources(context, R.array.Audio515811_track_files, R.array.Audio515811_track_titles,
			R.array.Audio515811_track_descriptions, R.array.Audio515811_track_types).build();
		// 25 hours back, one hour past the day a saved list is good for.
		old.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
		new Playlist.PlaylistLoader(old).save(context, FILE);
		handle(intent("LOAD"));
		assertEvents("PLAYLIST_NOT_LOADED STALE");
	}

	@Test
	public void expandAfterCancelReportsOnlyTheCancel() throws Exception
	{
		// Each row's first element is a screen id; every screen's manager gets the same check.
		for (Object[] screen : ScreenTest.screens())
		{
			String id = (String) screen[0];
			String prefix = "com.belsavia.full.ngono." + id + ".PlaylistManager.";
			List<String> heard = new ArrayList<>();
			IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
			filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// A receiver per screen, hearing only that screen's ERROR and PLAYLIST_EXPANDED.
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context c, Intent intent)
				{
					// Strips the screen prefix, leaving for example "broadcast.ERROR
					// CANCELLED_EXPANDING".
					heard.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
				}
			}, filter);

			Class<?> manager = Class.forName("com.belsavia.full.ngono." + id + "_PlaylistManager");
			Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(context);
			header.id = "com.belsavia.full.ngono." + id;
			// Any static method taking just a Playlist is called with the header, whatever its
			// name in that manager.
			for (Method method : manager.getDeclaredMethods())
			{
				if (Modifier.isStatic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), new Class<?>[] { Playlist.class }))
				{
					method.setAccessible(true);
					method.invoke(null, header.build());
				}
			}
			Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager);
			// Every manager gets the same screen's arrays, since only the cancel path is checked.
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio515811_track_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio515811_track_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515811_track_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515811_track_types);
			@SuppressWarnings("unchecked")
			IntentServiceController<?> controller = Robolectric.buildIntentService((Class) manager, expand).create();
			// CANCEL goes through onStartCommand before EXPAND is handled, so the expansion starts
			// already cancelled.
			controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
			controller.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();

			// The screen id is the failure message, naming the manager that broke.
			assertEquals(id, Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), heard);
			// The status is also kept in SharedPreferences named by the prefix without its
			// trailing dot.
			assertEquals(id, "CANCELLED_EXPANDING",
				context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
		}
	}
}
