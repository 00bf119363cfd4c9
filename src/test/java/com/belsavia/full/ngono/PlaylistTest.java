/*
 * Exercises Playlist and its PlaylistExpander and PlaylistLoader helpers under Robolectric. The
 * tests build the four tracks of the Audio515811 resource arrays, save and load them, move through
 * them under repeat and shuffle modes, and expand RSS feeds served by a local HttpServer,
 * including cancelling a running expansion. Every test builds its own playlist, so no position or
 * mode carries over between tests. serveFeed is the only place that sets server, and stopServer
 * shuts it down after each test.
 */
package com.belsavia.full.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer()
	{
		if (server != null)
		{
			// A delay of 0 stops the server without waiting for open exchanges to finish.
			server.stop(0);
		}
	}

	private Playlist screenPlaylist()
	{
		// Folder and id are set straight on the expander, so the built playlist carries them into
		// the save and load test.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.folder = "Audio515811/playlist_954876_820323_515811";
		expander.id = "com.belsavia.full.ngono.Audio515811";
		return expander.withResources(context, R.array.Audio515811_track_files, R.array.Audio515811_track_titles,
			R.array.Audio515811_track_descriptions, R.array.Audio515811_track_types).build();
	}

	@Test
	public void buildsTheScreenArraysIntoTracks()
	{
		Playlist playlist = screenPlaylist();
		assertFalse(Playlist.isExpandable(context, R.array.Audio515811_track_types, R.array.Audio515811_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio515812_track_types, R.array.Audio515812_track_files));
		// Four array entries give four tracks, and the index stays -1 until something advances or
		// sets it.
		assertEquals(4, playlist.size());
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals("Morning Tone", playlist.getItem(0).title);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(2).isCacheable());
		assertTrue(playlist.getItem(3).source.isLive());
		assertFalse(playlist.getItem(3).isCacheable());
		assertEquals(3, playlist.indexOfUrl("http://localhost:8765/live"));
		assertNull(playlist.getItem(4));
		assertTrue(playlist.isSameAs(screenPlaylist()));
		assertFalse(playlist.isSameAs(null));
	}

	@Test
	public void savedPlaylistLoadsBackAndAges() throws IOException
	{
		Playlist playlist = screenPlaylist();
		new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		assertFalse(loader.hasFailed());
		assertEquals(playlist.timestamp, loader.timestamp);
		Playlist loaded = loader.getPlaylist(context);
		assertEquals(playlist.folder, loaded.folder);
		assertEquals(playlist.id, loaded.id);
		assertTrue(loaded.getItem(1).isSameAs(playlist.getItem(1)));
		assertTrue(loaded.getItem(3).source.isLive());

		// Saving the loaded list again keeps the date of its tracks, so it still ages from then.
		loaded.timestamp = 1000L;
		new Playlist.PlaylistLoader(loaded).save(context, "test_playlist.json");
		Playlist.PlaylistLoader again = new Playlist.PlaylistLoader();
		again.load(context, "test_playlist.json");
		assertEquals(1000L, again.timestamp);
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileIsNotFound() throws IOException
	{
		new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
	}

	@Test
	public void unreadableFileFailsAndCancelledLoaderDoesNothing() throws IOException
	{
		try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// FileNotFoundException is a subclass of IOException, so it has to be caught first: a file
		// that exists but holds no JSON must fail with some other IOException and leave the loader
		// marked failed.
		try
		{
			loader.load(context, "bad.json");
			throw new AssertionError("expected an IOException");
		}
		catch (FileNotFoundException e)
		{
			throw new AssertionError("a present file is not missing");
		}
		catch (IOException expected)
		{
			assertTrue(loader.hasFailed());
		}

		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// With the state set to CANCELLED before load, even a missing file throws nothing and no
		// playlist is produced.
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.load(context, "no_such_playlist.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.getPlaylist(context));
	}

	@Test
	public void nextAndPreviousFollowRepeatMode()
	{
		Playlist playlist = screenPlaylist();
		// From index -1 a manual advance lands on 0, and previous from 0 wraps round to the last
		// index, 3.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());
		// Under the default repeat mode an automatic advance from the last track returns false and
		// leaves the index at 3, while a manual one wraps to 0.
		assertFalse(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent()
	{
		Playlist playlist = screenPlaylist();
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The index current after shuffling is recorded first; automatic advances under the
		// default repeat mode then return false once the shuffled order is used up, which ends the
		// loop.
		playlist.shuffle();
		Set<Integer> seen = new HashSet<>();
		seen.add(playlist.getCurrentIndex());
		while (playlist.advance(Playlist.AdvanceReason.AUTOMATIC))
		{
			// add returns false for an index already seen, so a track visited twice fails here;
			// four distinct indexes afterwards means every track was visited.
			assertTrue(seen.add(playlist.getCurrentIndex()));
		}
		assertEquals(4, seen.size());
	}

	private String serveFeed(CountDownLatch release) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			try
			{
				// The handler holds its reply until the latch opens or five seconds pass, letting
				// a test keep a feed request in flight; an interrupt just ends the wait early.
				release.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException ignored)
			{
			}
			byte[] body = ("<rss version=\"2.0\"><channel><title>Feed</title>"
				+ "<item><title>Episode 1</title><description>First</description>"
				+ "<enclosure url=\"http://localhost/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
				+ "<item><title>Notes</title><enclosure url=\"http://localhost/notes.pdf\" type=\"application/pdf\"/></item>"
				+ "<item><title>Episode 2</title><enclosure url=\"http://localhost/e2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
	}

	@Test
	public void feedIsExpandedIntoItsAudioEnclosures() throws IOException
	{
		CountDownLatch release = new CountDownLatch(0);
		String feed = serveFeed(release);
		Playlist playlist = new Playlist.PlaylistExpander("id", "title")
			.expand(new String[] {"track1.wav", feed}, new String[] {"Tone", "Podcast"}, new String[] {"", ""}, new String[] {"asset", "feed"})
			.build();
		// The asset entry stays as track 0 and the feed entry is replaced by its two audio
		// episodes, giving 3; the PDF enclosure yields no track.
		assertEquals(3, playlist.size());
		assertEquals("Episode 1", playlist.getItem(1).title);
		assertEquals("First", playlist.getItem(1).description);
		assertEquals("http://localhost/e2.mp3", playlist.getItem(2).url);
		assertTrue(playlist.getItem(2).isCacheable());

		// No context serves /missing.xml, so the request gets an error response and build returns
		// null for a list whose only entry could not be expanded.
		Playlist unreachable = new Playlist.PlaylistExpander("id", "title")
			.expand(new String[] {feed.replace("/feed.xml", "/missing.xml")}, new String[] {"x"}, new String[] {""}, new String[] {"feed"})
			.build();
		assertNull(unreachable);
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception
	{
		// With a count of one the server keeps the feed request waiting, so the expansion stays
		// running until cancel is called.
		CountDownLatch release = new CountDownLatch(1);
		String feed = serveFeed(release);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		assertTrue(expander.isPending());
		Thread worker = new Thread(() -> expander.expand(new String[] {feed}, new String[] {"x"}, new String[] {""}, new String[] {"feed"}));
		worker.start();
		while (!expander.isRunning())
		{
			Thread.sleep(10);
		}
		expander.cancel();
		worker.join(5000);
		// The latch opens only after the join, so a worker still alive here means cancel did not
		// end the blocked expansion.
		release.countDown();
		assertFalse(worker.isAlive());
		assertTrue(expander.isCancelled());
		assertNotNull(expander.build());
		assertEquals(0, expander.build().size());
	}
}
