/*
 * Runs the same user-level tests against each listed launcher screen: each test opens the screen
 * through its launcher intent, waits through the Host for its list rows, then drives clicks and
 * options and context menus, checking AudioService, AudioCacheService and the started intents. An
 * HttpServer on localhost:8765 serves a feed whose episode count a test can change, a page read
 * for the live stream's info, and a remote audio file. setUp and tearDown start and stop the Host
 * and the server around every test, and tearDown also destroys any activity left in the
 * controller.
 */
package com.belsavia.full.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each screen as a user meets it, opened from its launcher entry and run in the Host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
	/**
	 * Each name is both an activity class in this package and the prefix of its resource arrays
	 * and title string.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
			{"Audio515811"},
			{"Audio515812"},
			{"Audio515813"},
			{"Audio515814"},
			{"Audio515815"},
			{"Audio515817"},
			{"Audio515818"},
			{"Audio515819"},
			{"Audio515821"},
			{"Audio515824"},
			{"Audio515825"},
			{"Audio515826"},
			{"Audio515837"},
			{"Audio515937"},
			{"Audio522575"},
			{"Audio524372"},
			{"Audio529455"},
			{"Audio529458"},
			{"Audio529461"},
			{"Audio529466"},
			{"Audio529471"},
			{"Audio529485"},
			{"Audio529513"},
		});
	}

	private final String screenName;
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private HttpServer feedServer;
	private ActivityController<? extends Activity> controller;
	/**
	 * Read by the server's handler thread while a test may change it, hence volatile; open also
	 * uses it to predict the row count.
	 */
	private volatile int episodes = 2;

	public ScreenTest(String screenName)
	{
		this.screenName = screenName;
	}

	/**
	 * The screens with a feed read it from the stand-in server's address, which the test serves.
	 */
	@Before
	public void setUp() throws IOException
	{
		host = new Host();
		// The port is fixed at 8765 because the screens' tracks refer to localhost:8765 addresses,
		// so tearDown must stop the server before the next test binds it again.
		feedServer = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		feedServer.createContext("/feed.xml", exchange -> {
			StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Podcast</title>");
			for (int i = 1; i <= episodes; ++i)
			{
				feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://localhost:8765/audio/episode")
					.append(i).append(".wav\" type=\"audio/wav\"/></item>");
			}
			byte[] body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feedServer.createContext("/7.html", exchange -> {
			// From this one line the live-stream info test expects the title to end in Night Song
			// and shows of listeners 5 of 7, peak 9 and bitrate 128.
			byte[] body = "<html><body>5,1,9,100,7,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feedServer.createContext("/audio/remote.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// A thousand zero bytes with an audio type, enough for the cache test to download a
			// file and find it on disk.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.close();
		});
		feedServer.start();
	}

	@After
	public void tearDown()
	{
		if (controller != null)
		{
			// Walks the activity through pause, stop and destroy so its service connections are
			// released before the Host is destroyed.
			controller.pause().stop().destroy();
		}
		host.destroy();
		feedServer.stop(0);
	}

	private int arrayId(String suffix)
	{
		// getIdentifier returns 0 when no array of that name exists.
		return app.getResources().getIdentifier(screenName + suffix, "array", app.getPackageName());
	}

	/**
	 * Opens the screen as the launcher does and waits for its rows: a feed entry stands for its
	 * two episodes.
	 */
	private Activity open() throws ClassNotFoundException
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(app, getClass().getPackage().getName() + "." + screenName);
		assertNotNull("a launcher entry", app.getPackageManager().resolveActivity(launch, 0));
		controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		int tracks = app.getResources().getStringArray(arrayId("_track_files")).length;
		// A feed entry counts as one file but yields its episodes as rows: for example, four files
		// with one feed and 2 episodes give 4 - 1 + 2 = 5 rows.
		int rows = expandable() ? tracks - 1 + episodes : tracks;
		// Waits until the adapter holds that many rows and the first row has a view holder.
		host.run(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows && row(0) != null);
		return controller.get();
	}

	private boolean expandable()
	{
		return Playlist.isExpandable(app, arrayId("_track_types"), arrayId("_track_files"));
	}

	private RecyclerView list()
	{
		return (RecyclerView) controller.get().findViewById(R.id.recycler);
	}

	private View row(int position)
	{
		RecyclerView list = list();
		// Measuring and laying out the list first makes it bind view holders; without a layout
		// pass findViewHolderForAdapterPosition has nothing to return and row gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1600);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return (holder != null) ? holder.itemView : null;
	}

	private String text(int id)
	{
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		controller.get().findViewById(id).performClick();
	}

	/**
	 * The options menu as the action bar shows it.
	 */
	private Menu optionsMenu()
	{
		// onPrepareOptionsMenu runs after onCreateOptionsMenu so the checked and visible states it
		// sets are the ones the test reads.
		Menu menu = new MenuBuilder(controller.get());
		controller.get().onCreateOptionsMenu(menu);
		controller.get().onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Picks the row's context-menu item of the given group, as a long press would offer it.
	 */
	private void chooseFromRowMenu(int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		// Takes the first item in the given group; its id and title are not checked.
		for (int i = 0; i < menu.size(); ++i)
		{
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group)
			{
				controller.get().onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no item of group " + group + " for row " + position);
	}

	@Test
	public void opensFromItsLauncherEntryWithItsTracks() throws Exception
	{
		Activity screen = open();
		assertEquals(app.getString(app.getResources().getIdentifier(screenName + "_activity_title", "string", app.getPackageName())),
			screen.getTitle().toString());
		// Row 0 and adapter item 3 are expected to hold the same tracks on every screen, Morning
		// Tone and Live Radio.
		assertEquals("Morning Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Live Radio", ((PlaylistAdapter) list().getAdapter()).getItem(3).title);
	}

	@Test
	public void playsPausesAndMovesBetweenTracks() throws Exception
	{
		open();
		AudioService player = host.service(AudioService.class);
		// A screen opened from the launcher starts its first track by itself.
		host.run(() -> player.isPlaying() && "Morning Tone".equals(player.getCurrentItem().title));
		// Clicking row 1 must switch playback to Evening Tone, and the controls must then show
		// pause and hide play.
		row(1).performClick();
		host.run(() -> player.isPlaying() && "Evening Tone".equals(player.getCurrentItem().title));
		host.run(() -> text(R.id.track_title).equals("Evening Tone"));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, controller.get().findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		host.run(player::isPaused);
		host.run(() -> controller.get().findViewById(R.id.play).getVisibility() == View.VISIBLE);

		// Previous from Evening Tone goes back to Morning Tone and next returns, both resuming
		// play after the pause.
		click(R.id.prev);
		host.run(() -> player.isPlaying() && "Morning Tone".equals(player.getCurrentItem().title));
		click(R.id.next);
		host.run(() -> player.isPlaying() && "Evening Tone".equals(player.getCurrentItem().title));
		host.run(() -> text(R.id.track_title).equals("Evening Tone"));
	}

	@Test
	public void shuffleAndRepeatAreSetAndRestored() throws Exception
	{
		open();
		AudioService player = host.service(AudioService.class);
		row(0).performClick();
		host.run(player::isPlaying);
		// One click on each indicator is expected to give SHUFFLE and ONE_TRACK; settling lets the
		// clicks reach the player.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		host.settle(50);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		// The modes must survive destroying the screen: the reopened screen's options menu shows
		// them checked.
		controller.pause().stop().destroy();
		open();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTitleAndArtist() throws Exception
	{
		// Every file descriptor the retriever opens maps to the key "bundled track", so the artist
		// registered for that key is what the bundled asset reports.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ngono");
		open();
		// Choosing row 0's item of group 6 must open a dialog showing the track's title and
		// artist.
		chooseFromRowMenu(0, 6);
		host.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
			&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Morning Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Ngono", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStationStatus() throws Exception
	{
		open();
		chooseFromRowMenu(3, 6);
		host.run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
			&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(title, title.startsWith("Live Radio") && title.endsWith("Night Song"));
		assertTrue(status, status.contains(app.getString(R.string.metadata_status_online))
			&& status.contains(app.getString(R.string.metadata_current_listeners, 5, 7))
			&& status.contains(app.getString(R.string.metadata_peak_listeners, 9))
			&& status.contains(app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void sharesWhatIsPlaying() throws Exception
	{
		open();
		AudioService player = host.service(AudioService.class);
		host.run(player::isPlaying);
		row(1).performClick();
		host.run(() -> player.isPlaying() && "Evening Tone".equals(player.getCurrentItem().title));
		assertTrue(controller.get().onOptionsItemSelected(optionsMenu().findItem(R.id.share)));
		Intent shared = shadowOf(app).getNextStartedActivity();
		// The share intent may arrive wrapped in a chooser, so the inner intent is unwrapped
		// before checking.
		if (Intent.ACTION_CHOOSER.equals(shared.getAction()))
		{
			shared = shared.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).contains("Evening Tone"));
	}

	@Test
	public void bundledTrackIsSetAsASoundButALiveStreamIsRefused() throws Exception
	{
		// Writable external storage and its permission are granted before the screen opens.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		ComponentName ringtoneService = new ComponentName(app, SetRingtoneService.class);
		chooseFromRowMenu(0, 3);
		Intent set = shadowOf(app).getAllStartedServices().stream().filter(i -> ringtoneService.equals(i.getComponent())).findFirst().get();
		assertEquals("Morning Tone", ((AudioItem) set.getParcelableExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_ITEM")).title);
		// The folder is the screen name, a fixed middle part and the screen name without its first
		// five characters: Audio515811 gives Audio515811/playlist_954876_820323_515811.
		assertEquals(screenName + "/playlist_954876_820323_" + screenName.substring(5),
			set.getStringExtra("com.belsavia.full.ngono.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.belsavia.full.ngono.SetRingtoneService.RINGTONE_TYPE", 0));

		shadowOf(app).clearStartedServices();
		// Row 3's item of group 2 must not start the ringtone service; instead a toast reports
		// that a live stream cannot be set.
		chooseFromRowMenu(3, 2);
		// The cache service may still be starting its loaders; only the ringtone service must not start.
		assertFalse(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> ringtoneService.equals(i.getComponent())));
		host.settle(50);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
			ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception
	{
		open();
		AudioService player = host.service(AudioService.class);
		host.run(player::isPlaying);
		// Row 2's item of group 11 must play Remote Tone from a downloaded file rather than a
		// stream, with the file present where the cache says.
		chooseFromRowMenu(2, 11);
		host.run(() -> player.isPlaying() && "Remote Tone".equals(player.getCurrentItem().title));
		assertFalse(player.isStreaming());
		AudioCacheService cache = host.service(AudioCacheService.class);
		String url = "http://localhost:8765/audio/remote.wav";
		File downloaded = new File(cache.getPath(url));
		assertTrue(cache.getItem(url).available && downloaded.exists());

		// Group 19 on the same row must clear the cache entry and remove the file.
		chooseFromRowMenu(2, 19);
		host.run(() -> !cache.getItem(url).available);
		assertFalse(downloaded.exists());
	}

	@Test
	public void refreshExpandsTheFeedAgain() throws Exception
	{
		open();
		// Screens whose arrays hold no feed offer no refresh item.
		if (!expandable())
		{
			assertNull(optionsMenu().findItem(R.id.refresh));
			return;
		}
		// With one more episode served, refreshing must give the file count plus 2 rows: minus the
		// feed entry, plus 3 episodes.
		episodes = 3;
		assertTrue(controller.get().onOptionsItemSelected(optionsMenu().findItem(R.id.refresh)));
		host.run(() -> list().getAdapter().getItemCount() == app.getResources().getStringArray(arrayId("_track_files")).length + 2);
	}

	@Test
	public void reopeningFromTheLauncherKeepsTheTrackThatPlays() throws Exception
	{
		open();
		AudioService player = host.service(AudioService.class);
		host.run(player::isPlaying);
		row(1).performClick();
		host.run(() -> player.isPlaying() && "Evening Tone".equals(player.getCurrentItem().title));
		controller.pause().stop().destroy();
		open();
		// Reopening from the launcher must not fall back to the first track.
		host.settle(200);
		assertTrue(player.isPlaying());
		assertEquals("Evening Tone", player.getCurrentItem().title);
	}

	@Test
	public void playerIsBoundAgainAfterItsConnectionWasLost() throws Exception
	{
		Activity screen = open();
		host.run(host.service(AudioService.class)::isPlaying);
		ServiceConnection playerConnection = null;
		// Takes the screen's ServiceConnection field whose name lacks "cache"; if several match,
		// the last one wins.
		for (Field field : screen.getClass().getDeclaredFields())
		{
			if (ServiceConnection.class.isAssignableFrom(field.getType()) && !field.getName().contains("cache"))
			{
				field.setAccessible(true);
				playerConnection = (ServiceConnection) field.get(screen);
			}
		}
		// A lost connection must make stop unbind it and restart bind it again.
		playerConnection.onServiceDisconnected(new ComponentName(app, AudioService.class));
		controller.pause().stop();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(playerConnection));
		controller.restart().resume();
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(playerConnection));
		controller.pause().stop().destroy();
		// Cleared so tearDown does not destroy the activity a second time.
		controller = null;
		host.settle(50);
	}
}
