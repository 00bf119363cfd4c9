/*
 * Drives AudioService under Robolectric with a two-track asset playlist whose tracks the shadow
 * player reports as one second long. Each test sends start intents straight to one bound service
 * and idles the main looper, then compares the recorded broadcast states with the expected
 * sequence and checks playlist, track and foreground state. Time moves only through idleFor, so
 * track ends and scheduled player errors land at exact points.
 */
package com.belsavia.full.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Id of the playlist's screen; the notification is expected to reopen this class.
	 */
	private static final String SCREEN = "com.belsavia.full.ngono.Audio515811";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The STATE extra of each broadcast, or the word ERROR for a broadcast without one.
	 */
	private final List<String> events = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindWithAPlaylist()
	{
		// Every track lasts one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Both actions go to one receiver, so events keeps them in the order they were sent.
		IntentFilter filter = new IntentFilter("com.belsavia.full.ngono.broadcast.STATE_CHANGED");
		filter.addAction("com.belsavia.full.ngono.broadcast.ERROR");
		// A filter matches an intent only if it lists every category the intent carries, so
		// DEFAULT is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				String state = intent.getStringExtra("com.belsavia.full.ngono.extra.STATE");
				events.add((state != null) ? state : "ERROR");
			}
		}, filter);

		Intent bind = new Intent("com.belsavia.full.ngono.audio.action.START", null, context, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// Taking the service from its binder, as a screen does, means direct calls and start
		// intents reach the same instance the controller runs.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
		playlist = twoAssets();
		service.setPlaylist(playlist);
	}

	private Playlist twoAssets()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, null);
		expander.folder = "Audio515811/playlist_954876_820323_515811";
		// Four parallel arrays, one element per track: file, title, description and type; both
		// tracks are assets.
		return expander.expand(new String[] { "track1.wav", "track2.wav" }, new String[] { "One", "Two" },
			new String[] { "", "" }, new String[] { "asset", "asset" }).build();
	}

	private void send(String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index sends the intent with no TRACK_INDEX at all.
		if (trackIndex >= 0)
		{
			intent.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", trackIndex);
		}
		controller.withIntent(intent).startCommand(0, 1);
		// Runs the service's posted work so its broadcasts are in events before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertEvents(String... expected)
	{
		assertEquals(Arrays.asList(expected), events);
		// Cleared so each check sees only what happened since the last one.
		events.clear();
	}

	@Test
	public void playsAnAssetPausesResumesAndSkips()
	{
		// Index 1 is the second track, titled Two.
		send(service.getPlayAction(), 1);
		assertEquals("com.belsavia.full.ngono.audio.action.PLAY", service.getPlayAction());
		// Starting from rest broadcasts Preparing and then Playing.
		assertEvents("Preparing", "Playing");
		assertEquals("Two", service.getTrackTitle());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertEquals(1000, service.getDuration());
		assertFalse(service.isStreaming());

		// The notification reopens the screen that owns the playlist.
		PendingIntent contentIntent = shadowOf(service).getLastForegroundNotification().contentIntent;
		// The saved intent is what tapping the notification would start.
		Intent reopen = shadowOf(contentIntent).getSavedIntent();
		assertEquals(SCREEN, reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), -1);
		assertEvents("Paused");
		// Play with the same index after a pause resumes without preparing again, so only Playing
		// is sent.
		send(service.getPlayAction(), 1);
		assertEvents("Playing");

		// From the second and last track, next wraps round to the first.
		send(service.getNextAction(), -1);
		assertEvents("Preparing", "Playing");
		assertEquals("One", service.getCurrentItem().title);
		// Prev from the first track wraps back to the second.
		send(service.getPrevAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Two", service.getCurrentItem().title);
	}

	@Test
	public void goesOnAtTheEndOfATrackAndStopsAfterTheLast()
	{
		send(service.getPlayAction(), 0);
		// Drops the start's events, so only those caused by the track end are checked.
		events.clear();
		// Each track lasts 1000 ms, so advancing exactly that far ends track one and starts track
		// two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEvents("Preparing", "Playing");
		assertEquals(1, playlist.getCurrentIndex());

		// The end of the last track, in the default repeat mode, stops playback and leaves the
		// foreground.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEvents("Stopped");
		assertEquals(null, service.getCurrentItem());
		assertTrue(shadowOf(service).isForegroundStopped());

		// With ONE_TRACK the end of track two starts the same track again instead of stopping.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 1);
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEvents("Preparing", "Playing");
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void playerErrorIsReportedThenStopsAndUnboundServiceEnds()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			// The shadow player raises an unknown error 100 ms into playback.
			info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The error broadcast comes before the Stopped state.
		assertEvents("Preparing", "Playing", "ERROR", "Stopped");
		// While still bound, the service does not stop itself after the error.
		assertFalse(shadowOf(service).isStoppedBySelf());

		// Unbinding a stopped service makes it end itself.
		controller.get().onUnbind(new Intent());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void playForAnotherPlaylistLoadsItThroughItsManagerThenPlays() throws Exception
	{
		// A second playlist saved under another screen's id and file, so playing it needs a load
		// first.
		Playlist saved = twoAssets();
		saved.id = "com.belsavia.full.ngono.Audio529455";
		new Playlist.PlaylistLoader(saved).save(context, "Audio529455_playlist.json");
		Intent load = Audio529455_PlaylistManager.createLoadIntent(context, "Audio529455_playlist.json");

		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
		play.putExtra("com.belsavia.full.ngono.extra.TRACK_INDEX", 1);
		play.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_ID", saved.id);
		// The load intent travels as a PendingIntent that the service fires when the requested
		// playlist is not the one it holds.
		play.putExtra("com.belsavia.full.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
		controller.withIntent(play).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is broadcast while the playlist is still being loaded.
		assertEvents();

		// Firing the PendingIntent only records a start, so the manager is built and its intent
		// handled by hand.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Audio529455_PlaylistManager.class.getName(), sent.getComponent().getClassName());
		Robolectric.buildIntentService(Audio529455_PlaylistManager.class, sent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Once loaded, the requested track, index 1, is prepared and played.
		assertEvents("Preparing", "Playing");
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals("Two", service.getCurrentItem().title);
	}
}
