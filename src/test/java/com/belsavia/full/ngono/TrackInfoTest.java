/*
 * Tests the app's background info tasks under Robolectric: StreamInfoTask fetching a Shoutcast
 * status page from a local HttpServer, and AssetInfoTask and RemoteInfoTask reading tags through
 * the shadowed MediaMetadataRetriever. Each test starts a task, blocks on get() until its
 * background work ends, then idles the main looper so the listener callbacks run. The fields
 * server and page are shared by serveStation and its request handler, and stopServer shuts the
 * server down after each test.
 */
package com.belsavia.full.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private HttpServer server;
	/**
	 * Read by the handler on every request, so a test can change it between fetches; null makes
	 * the handler answer 404.
	 */
	private String page;

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	/**
	 * A station whose status page is given to browsers only, as Shoutcast does; returns its stream url.
	 */
	private String serveStation() throws Exception
	{
		// Port 0 lets the system pick a free port, read back when the url is built.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Only a User-Agent starting with Mozilla gets the status page; any other client gets
			// audio-like text, so a parsed result shows the task sent such an agent.
			byte[] body = ((agent != null) && agent.startsWith("Mozilla") ? page : "RIFF audio").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream address is returned, not /7.html, and the server answers only /7.html, so a
		// parsed result shows the task reached that path from this url.
		return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/**
	 * What the listener was told, in order: codes of onError and infos of onResult.
	 */
	private List<Object> fetchStatus(String url) throws Exception
	{
		List<Object> told = new ArrayList<>();
		new StreamInfoTask(new StreamInfoTask.ResultListener()
		{
			@Override
			public void onResult(ShoutcastInfo info)
			{
				told.add(info);
			}

			@Override
			public void onError(String failedUrl, int code)
			{
				assertEquals(url, failedUrl);
				told.add(code);
			}
		}).execute(url).get(15, TimeUnit.SECONDS);
		// get() returns when the background work ends, but the listener has not run yet because
		// its calls wait on the paused main looper until idle() below.
		assertTrue(told.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return told;
	}

	@Test
	public void statusPageIsParsedIntoItsFields() throws Exception
	{
		String url = serveStation();
		// Counters map in order to current, online, peak, max, unique and bitrate; everything
		// after the sixth comma is the title, commas included, with &amp; decoded to &.
		page = "<html><body>3,1,7,100,5,128,Band - Song, Live &amp; Loud</body></html>";
		List<Object> told = fetchStatus(url);
		assertEquals(1, told.size());
		ShoutcastInfo info = (ShoutcastInfo) told.get(0);
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(7, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band - Song, Live & Loud", info.getSongTitle());

		// Upper-case tags, a meta header and nothing after the bitrate must still parse, giving
		// online 0 and an empty title.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>0,0,7,100,5,0,</BODY></HTML>";
		ShoutcastInfo offline = (ShoutcastInfo) fetchStatus(url).get(0);
		assertEquals(0, offline.online);
		assertEquals("", offline.getSongTitle());
	}

	@Test
	public void failuresAreReportedThenAnsweredWithEmpty() throws Exception
	{
		String url = serveStation();
		page = "<html><body>Icecast 2.4</body></html>";
		List<Object> told = fetchStatus(url);
		// A page without the counters is reported as -3, and onResult then still receives the
		// shared empty instance.
		assertEquals(-3, told.get(0));
		assertSame(ShoutcastInfo.empty(), told.get(1));

		page = null;
		// With page null the handler answers 404, which is reported as -1.
		assertEquals(-1, fetchStatus(url).get(0));

		int closedPort;
		// The socket is closed at once, so the port is free and a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		told = fetchStatus("http://localhost:" + closedPort + "/live");
		assertEquals(-1, told.get(0));
		assertSame(ShoutcastInfo.empty(), told.get(1));
	}

	@Test
	public void assetTagsAreRead() throws Exception
	{
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio515811/playlist_954876_820323_515811/track1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// The shadow keys metadata by the same descriptor, offset and length the task is given, so
		// only this asset gets these tags.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ngono");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		TrackInfo[] told = new TrackInfo[1];
		new AssetInfoTask(info -> told[0] = info).execute(afd).get(15, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Morning", told[0].title);
		assertEquals("Ngono", told[0].getArtist());
		assertEquals("Tones", told[0].getAlbum());
		assertEquals("2019", told[0].getYear());
	}

	@Test
	public void fileWithoutTagsGivesEmptyStringsAndUnreadableGivesNull() throws Exception
	{
		TrackInfo[] told = new TrackInfo[1];
		// No metadata is registered for this url, so every tag is missing, and the task turns each
		// missing tag into an empty string.
		new RemoteInfoTask(info -> told[0] = info).execute("http://localhost:8765/audio/remote.wav").get(15, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(told[0]);
		assertEquals("", told[0].title);
		assertEquals("", told[0].artist);
		assertEquals("", told[0].album);
		assertEquals("", told[0].year);

		String broken = "http://localhost:8765/audio/broken.wav";
		// The shadow throws for this url when the retriever is given it as a source, with an empty
		// header map.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<>()), new IllegalArgumentException());
		new RemoteInfoTask(info -> told[0] = info).execute(broken).get(15, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// told[0] was non-null from the first run, so null here shows the listener was called with
		// null.
		assertNull(told[0]);
	}
}
